// Stand-in for Minecraft's JukeboxSong: only named as the type of a registry key.
package net.minecraft.world.item;

public final class JukeboxSong {
}
