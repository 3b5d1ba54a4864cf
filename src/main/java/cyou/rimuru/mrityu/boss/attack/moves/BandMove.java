package cyou.rimuru.mrityu.boss.attack.moves;

/** The band move: its hits alternate between the even and the odd bands of the rings, the first on the even ones. */
public final class BandMove {
    private BandMove() {
    }

    /** Parity of the bands that hit {@code n} strikes: 0 for even, 1 for odd. */
    public static float bandParity(int n) {
        return n & 1;
    }
}
