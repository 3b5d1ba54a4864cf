// Stand-in for Minecraft's SoundEngine: only what SoundManager.play answers with; it plays nothing.
package net.minecraft.client.sounds;

public class SoundEngine {

    /** Whether a sound asked to play was started. */
    public enum PlayResult {
        STARTED,
        NOT_STARTED
    }
}
