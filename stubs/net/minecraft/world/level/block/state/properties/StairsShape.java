// Stand-in for Minecraft's StairsShape: the corner shape of a stair (only straight is used).
package net.minecraft.world.level.block.state.properties;

public enum StairsShape {
    STRAIGHT
}
