package cyou.rimuru.mrityu.client.boss;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

// The audio side of the rewind and time-freeze effects: the count-down before a rewind (do__5), the
// warp held through it (do__6, ended by if__2) and the timed warp of a pulse (do__4), ticked by
// do__3 and cleared by do__2. IlI1 lets the sounds it plays through (do__7). The mod names no sound
// for it, so it plays none and holds no warp.
public final class II11 {

    private II11() {
    }

    public static void do__2() {
    }

    public static void do__3(Minecraft minecraft) {
    }

    public static void do__4(double startSeconds, double lengthSeconds, double strength) {
    }

    static void do__5(double seconds) {
    }

    static void do__6(double rate, double depth) {
    }

    static void if__2() {
    }

    static boolean do__7(SoundInstance sound) {
        return false;
    }
}
