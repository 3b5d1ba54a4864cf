// Stand-in for Minecraft's Fluid: a kind of fluid; the stand-in only names it in tags.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
