package cyou.rimuru.mrityu.boss.rig;

/**
 * Points on the boss model in its rest pose, in blocks from its feet with +Z forward: the beam
 * sources on its crown, the crown's centre ({@code do__2}, where it drops and casts from) and the
 * beam anchor ({@code if__2}). They are the fixed points the moves cast beams from.
 */
public final class IIII {

    public static final double[][] do__3 = {
        {-5.5338, 17.5896, 2.4762},
        {0.0, 22.9638, 2.3296},
        {5.5338, 17.5896, 2.4762}
    };
    public static final double[] do__2 = do__3[1];
    public static final double[] if__2 = do__3[1];

    private IIII() {
    }
}
