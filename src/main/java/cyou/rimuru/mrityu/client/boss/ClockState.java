package cyou.rimuru.mrityu.client.boss;

// Whether a boss effect holds the client clock while ticking is frozen; ClientLevelClockMixin reads it.
// TimeWarpAudio sets it while the warp of a rewind or time turn holds.
public final class ClockState {
    static boolean frozen;

    private ClockState() {
    }

    public static boolean isFrozen() {
        return frozen;
    }
}
