package cyou.rimuru.mrityu.Il1lI;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

// The ritual's dawn cinematic running on the client (one at a time), and the start ticks of the dawns
// already shown, so a resent start does not play twice.
public final class DawnTracker {
    /** Tick of the dawn's last flash, after which the arena lights go out. */
    static final float LIGHTS_OUT = 456F;

    private static Il1Il current;
    private static final Set<Long> started = new HashSet<>();

    private DawnTracker() {
    }

    /** The dawn starts. */
    public static void start(Il1Il dawn) {
        current = dawn;
        started.add(dawn.do__4);
    }

    /** The dawn ends; true when it was the running one. */
    public static boolean end(Il1Il dawn) {
        if (current != dawn) {
            return false;
        }
        current = null;
        return true;
    }

    /** Whether the dawn of this start tick has been shown. */
    public static boolean wasShown(long startTick) {
        return started.contains(startTick);
    }

    /** Whether a dawn runs. */
    public static boolean isRunning() {
        return current != null;
    }

    /** The dawn's time at this partial tick, -1 without one. */
    public static float timeAt(float partialTick) {
        return current == null ? -1F : current.timeAt(partialTick);
    }

    /** The dawn's centre, or null. */
    public static Vec3 center() {
        return current == null ? null : current.getCenter();
    }

    /** Whether a dawn runs with the player near it (its cutscene plays). */
    public static boolean isCutscenePlaying() {
        return current != null && current.isPlayerNear();
    }

    /** Whether a dawn runs with the player near it. */
    public static boolean isPlayerNear() {
        return isCutscenePlaying();
    }

    /** Strength of the arena lights: full, going out at the dawn's last flash. */
    public static float arenaLightStrength(float partialTick) {
        return current == null ? 1F : 1F - Easing.smoothStep((current.timeAt(partialTick) - LIGHTS_OUT) / 16F);
    }
}
