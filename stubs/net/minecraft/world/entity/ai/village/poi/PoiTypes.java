// Stand-in for Minecraft's PoiTypes: block states that are points of interest (beds, workstations); none are registered in the stand-in.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.world.level.block.state.BlockState;

public class PoiTypes {
    public static boolean hasPoi(BlockState state) {
        return false;
    }
}
