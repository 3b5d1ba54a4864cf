// Stand-in for Minecraft's Half: the upper or lower half of a block.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP,
    BOTTOM
}
