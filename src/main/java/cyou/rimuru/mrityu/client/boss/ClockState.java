package cyou.rimuru.mrityu.client.boss;

// Whether a boss effect holds the client clock while ticking is frozen; ClientLevelClockMixin reads it.
// Nothing in the mod sets it, so the clock runs on only for the signal effect (llIl).
public final class ClockState {
    private static boolean frozen;

    private ClockState() {
    }

    public static boolean isFrozen() {
        return frozen;
    }
}
