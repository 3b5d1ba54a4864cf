package cyou.rimuru.mrityu.Il1lI;

// The time of the running attack drawn by IlIIl, whose caption the HUD shows.
public final class l111 {
    private l111() {
    }

    /** That attack's time at this partial tick, or NaN when none runs. */
    public static float timeAt(float partialTick) {
        for (IlIl attack : AttackRuntime.getAttacks()) {
            if (attack.source instanceof IlIIl && !Float.isNaN(attack.current)) {
                return attack.current;
            }
        }
        return Float.NaN;
    }
}
