// Stand-in for Minecraft's SoundSource: the volume channels sounds play on.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    RECORDS,
    HOSTILE,
    PLAYERS,
    BLOCKS,
    AMBIENT,
    UI
}
