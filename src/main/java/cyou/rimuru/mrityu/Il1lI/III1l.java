package cyou.rimuru.mrityu.Il1lI;

// The column effect's overlay clock: the clock tick it was last updated at, and whether it has ended.
final class III1l {
    private final III1I owner;
    private int lastTick = -1;
    private boolean ended;

    III1l(III1I owner) {
        this.owner = owner;
    }

    /** Updates the overlay to this clock tick. */
    void do_(int tick) {
        if (!ended) {
            lastTick = Math.max(lastTick, tick);
        }
    }

    /** Ends the overlay. */
    void do__2() {
        ended = true;
    }
}
