// Stand-in for Minecraft's SoundEngine: what SoundManager.play answers with, and the pitch a sound plays at; it plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {

    /** Whether a sound asked to play was started. */
    public enum PlayResult {
        STARTED,
        NOT_STARTED
    }

    // Called by no line of the mod: kept as the target of client.mixin.SoundEnginePitchMixin.
    /** The pitch the sound plays at. */
    private float calculatePitch(SoundInstance sound) {
        return sound.getPitch();
    }
}
