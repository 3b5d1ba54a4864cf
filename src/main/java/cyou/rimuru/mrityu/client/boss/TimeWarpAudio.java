package cyou.rimuru.mrityu.client.boss;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

// The audio side of the rewind and time-freeze effects: the count-down before a rewind (startCountdown), the
// warp held through it (holdWarp, ended by releaseWarp) and the timed warp of a time turn (startTimedWarp), ticked by
// tick and cleared by reset. They bend the pitch of what plays (pitchFactor, read by
// client.mixin.SoundEnginePitchMixin): the count-down lowers it towards half, and a warp slides its
// depth towards the one asked at its rate per tick, holds it, then slides back. While a warp holds,
// the client clock runs on through frozen ticks (ClockState).
public final class TimeWarpAudio {
    /** How far the count-down lowers the pitch by its end. */
    private static final double COUNTDOWN_DEPTH = 0.5;

    private static int countdownTicks;
    private static int countdownLength;
    private static boolean held;
    private static int timedTicks;
    private static double rate;
    private static double depth;
    private static double warp;

    private TimeWarpAudio() {
    }

    public static void reset() {
        countdownTicks = 0;
        held = false;
        timedTicks = 0;
        warp = 0;
        ClockState.frozen = false;
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft.isPaused()) {
            return;
        }
        if (countdownTicks > 0) {
            countdownTicks--;
        }
        if (timedTicks > 0) {
            timedTicks--;
        }
        double target = held || timedTicks > 0 ? depth : 0;
        warp = warp < target ? Math.min(target, warp + rate) : Math.max(target, warp - rate);
        ClockState.frozen = held || timedTicks > 0;
    }

    /** A warp of the given depth for the given seconds, reached and left at the rate per tick. */
    public static void startTimedWarp(double rate, double seconds, double depth) {
        TimeWarpAudio.rate = rate;
        TimeWarpAudio.depth = depth;
        timedTicks = (int) Math.round(seconds * 20);
        ClockState.frozen = true;
    }

    static void startCountdown(double seconds) {
        countdownLength = (int) Math.round(seconds * 20);
        countdownTicks = countdownLength;
    }

    /** A warp held until releaseWarp, reached and left at the rate per tick; it takes over the count-down. */
    static void holdWarp(double rate, double depth) {
        warp = Math.max(warp, countdownDepth());
        countdownTicks = 0;
        TimeWarpAudio.rate = rate;
        TimeWarpAudio.depth = depth;
        held = true;
        ClockState.frozen = true;
    }

    static void releaseWarp() {
        held = false;
    }

    // TimeWarpAudio plays no sound of its own (it bends the pitch of what plays), so none is let through the
    // rewind's hold for it.
    static boolean letsThrough(SoundInstance sound) {
        return false;
    }

    /** The factor on the pitch of every sound that plays now. */
    public static float pitchFactor() {
        return (float) (1.0 - Math.max(warp, countdownDepth()));
    }

    private static double countdownDepth() {
        return countdownTicks > 0 ? COUNTDOWN_DEPTH * (countdownLength - countdownTicks) / countdownLength : 0;
    }
}
