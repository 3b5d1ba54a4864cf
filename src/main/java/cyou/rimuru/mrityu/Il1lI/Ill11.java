package cyou.rimuru.mrityu.Il1lI;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

// The ritual's dawn cinematic running on the client (one at a time), and the start ticks of the dawns
// already shown, so a resent start does not play twice.
public final class Ill11 {
    /** Tick of the dawn's last flash, after which the arena lights go out. */
    static final float LIGHTS_OUT = 456F;

    private static Il1Il current;
    private static final Set<Long> started = new HashSet<>();

    private Ill11() {
    }

    /** The dawn starts. */
    public static void do_(Il1Il dawn) {
        current = dawn;
        started.add(dawn.do__4);
    }

    /** The dawn ends; true when it was the running one. */
    public static boolean do__2(Il1Il dawn) {
        if (current != dawn) {
            return false;
        }
        current = null;
        return true;
    }

    /** Whether the dawn of this start tick has been shown. */
    public static boolean do__3(long startTick) {
        return started.contains(startTick);
    }

    /** Whether a dawn runs. */
    public static boolean do__4() {
        return current != null;
    }

    /** The dawn's time at this partial tick, -1 without one. */
    public static float do__5(float partialTick) {
        return current == null ? -1F : current.timeAt(partialTick);
    }

    /** The dawn's centre, or null. */
    public static Vec3 do__6() {
        return current == null ? null : current.getCenter();
    }

    /** Whether a dawn runs with the player near it (its cutscene plays). */
    public static boolean for_() {
        return current != null && current.isPlayerNear();
    }

    /** Whether a dawn runs with the player near it. */
    public static boolean if__2() {
        return for_();
    }

    /** Strength of the arena lights: full, going out at the dawn's last flash. */
    public static float if__3(float partialTick) {
        return current == null ? 1F : 1F - IllI.do_((current.timeAt(partialTick) - LIGHTS_OUT) / 16F);
    }
}
