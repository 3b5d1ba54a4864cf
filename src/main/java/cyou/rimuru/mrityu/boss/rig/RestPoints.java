package cyou.rimuru.mrityu.boss.rig;

/**
 * Points on the boss model in its rest pose, in blocks from its feet with +Z forward: the beam
 * sources on its crown, the crown's centre ({@code CROWN_CENTRE}, where it drops and casts from) and the
 * beam anchor ({@code BEAM_ANCHOR}). They are the fixed points the moves cast beams from.
 */
public final class RestPoints {

    public static final double[][] BEAM_SOURCES = {
        {-5.5338, 17.5896, 2.4762},
        {0.0, 22.9638, 2.3296},
        {5.5338, 17.5896, 2.4762}
    };
    public static final double[] CROWN_CENTRE = BEAM_SOURCES[1];
    public static final double[] BEAM_ANCHOR = BEAM_SOURCES[1];

    private RestPoints() {
    }
}
