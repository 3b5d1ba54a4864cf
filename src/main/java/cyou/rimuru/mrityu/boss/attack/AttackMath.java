package cyou.rimuru.mrityu.boss.attack;

/**
 * Reach and fade maths shared by the hit shapes and their telegraphs, and the telegraph timings
 * of each kind of move.
 */
public final class AttackMath {

    /** Fade value below which a point counts as beyond a shape's reach. */
    private static final double CUTOFF = 0.08;

    /** Telegraph timings per kind (index: {@link TimingRow#ordinal()}), in ticks. Travel starts this long before a hit. */
    public static final int[] TRAVEL_TICKS = {20, 20, 30, 10, 20};
    /** Lead from the start of the travel (or from a slot's resolve tick) to the first mark. */
    public static final int[] MARK_LEAD_TICKS = {6, 6, 10, 4, 6};
    /** Time before the hit at which the closing mark shows. */
    public static final int[] CLOSE_MARK_TICKS = {4, 4, 6, 2, 4};
    /** Hold after the hit. */
    public static final int[] HOLD_TICKS = {4, 4, 6, 4, 4};
    /** Linger after the hold. */
    public static final int[] LINGER_TICKS = {8, 8, 12, 6, 8};
    /** Fade after the linger. */
    public static final int[] FADE_TICKS = {10, 10, 16, 8, 10};
    /** Screen shake strength at the hit. */
    public static final float[] HIT_SHAKE = {0.4F, 0.5F, 0.8F, 0.3F, 0.5F};

    private AttackMath() {
    }

    /** 1 at the origin, falling linearly to 0 at {@code reach}. */
    public static double fade(double run, double reach) {
        return reach <= 0 ? 0 : Math.max(0, Math.min(1, 1 - run / reach));
    }

    /** The distance at which {@link #fade(double, double)} falls to the cutoff. */
    public static double cutoffDistance(double reach) {
        return reach * (1 - CUTOFF);
    }

    /** Smoothstep of {@code x} from {@code a} (0) to {@code b} (1). */
    public static double smoothstep(double a, double b, double x) {
        if (b == a) {
            return x < a ? 0 : 1;
        }
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /** Telegraph timing row of each kind of move, named as {@link MoveDefinition.MoveKind}. */
    public enum TimingRow {
        do_, if_, for_, new_, int_;

        public static TimingRow of(MoveDefinition.MoveKind kind) {
            return values()[kind.ordinal()];
        }
    }
}
