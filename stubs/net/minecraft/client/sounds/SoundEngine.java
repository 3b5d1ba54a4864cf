// Stand-in for Minecraft's SoundEngine: what SoundManager.play answers with, and the pitch a sound plays at; it plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {

    /** Whether a sound asked to play was started. */
    public enum PlayResult {
        STARTED,
        NOT_STARTED
    }

    // The target of client.mixin.SoundEnginePitchMixin; the game calls it.
    /** The pitch the sound plays at. */
    private float calculatePitch(SoundInstance sound) {
        return sound.getPitch();
    }
}
