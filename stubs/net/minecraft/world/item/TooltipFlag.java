// Stand-in for Minecraft's TooltipFlag: how detailed a tooltip is; only passed through.
package net.minecraft.world.item;

public interface TooltipFlag {
}
