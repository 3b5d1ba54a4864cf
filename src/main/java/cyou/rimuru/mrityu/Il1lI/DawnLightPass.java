package cyou.rimuru.mrityu.Il1lI;

// Whether the arena light pass runs this frame for the dawn: while a dawn runs its own lights need the
// pass, whatever the arena lights show.
public final class DawnLightPass {
    private DawnLightPass() {
    }

    public static boolean isNeeded(float partialTick) {
        return DawnTracker.isRunning() && DawnTracker.timeAt(partialTick) >= 0F;
    }
}
