package cyou.rimuru.mrityu.Il1lI;

// Whether the arena light pass runs this frame for the dawn: while a dawn runs its own lights need the
// pass, whatever the arena lights show.
public final class Ill1l {
    private Ill1l() {
    }

    public static boolean do_(float partialTick) {
        return Ill11.do__4() && Ill11.do__5(partialTick) >= 0F;
    }
}
