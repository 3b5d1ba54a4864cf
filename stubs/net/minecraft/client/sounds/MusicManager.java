// Stand-in for Minecraft's MusicManager: the background music track (the stand-in plays none).
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {
    }
}
