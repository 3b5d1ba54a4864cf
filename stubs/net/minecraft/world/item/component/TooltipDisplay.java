// Stand-in for Minecraft's TooltipDisplay: which tooltip parts are shown; only passed through.
package net.minecraft.world.item.component;

public final class TooltipDisplay {
}
