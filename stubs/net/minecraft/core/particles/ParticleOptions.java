// Stand-in for Minecraft's ParticleOptions: what kind of particle to spawn, with its settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
