package cyou.rimuru.mrityu.Il1lI;

// Whether the arena light pass runs this frame for the dawn: while a dawn runs its own lights need the
// pass, whatever the arena lights show.
public final class Ill1l {
    private Ill1l() {
    }

    public static boolean isNeeded(float partialTick) {
        return Ill11.isRunning() && Ill11.timeAt(partialTick) >= 0F;
    }
}
