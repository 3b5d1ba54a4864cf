package cyou.rimuru.mrityu.boss.rig;

/**
 * The boss model's skeleton: the rest points of {@link cyou.rimuru.mrityu.boss.rig.RestPoints} (its named
 * joints, and its limb ends, set on the beam sources of its crown), each carried by the bone whose pivot
 * is nearest to it, so that the bone transforms of a pose ({@link ModelRig#poseTransforms}) move them with the
 * model. Points are in model units: RestPoints's blocks over the model's scale, less its lift.
 */
public final class Skeleton {
    /** Model units per block and the model's lift, as the model is drawn. */
    private static final double UNIT = 0.06288371F;
    private static final double LIFT = 18.0;
    /**
     * Rest points of the limb ends, in blocks from the feet: six, a pair for each of the three phase
     * slots of the boss's cues (client.boss.BossAudio), as client.boss.I1II.fillPoseData lays them out.
     * Ends 0, 3 and 1 are the crown's left, top and right beam sources, the order in which the
     * telegraph Il1lI.ll1I takes them; each end's pair is its mirror, and the third pair takes the
     * sides again.
     */
    public static final double[][] LIMB_ENDS = {
        cyou.rimuru.mrityu.boss.rig.RestPoints.BEAM_SOURCES[0], cyou.rimuru.mrityu.boss.rig.RestPoints.BEAM_SOURCES[2],
        cyou.rimuru.mrityu.boss.rig.RestPoints.BEAM_SOURCES[1], cyou.rimuru.mrityu.boss.rig.RestPoints.BEAM_SOURCES[1],
        cyou.rimuru.mrityu.boss.rig.RestPoints.BEAM_SOURCES[0], cyou.rimuru.mrityu.boss.rig.RestPoints.BEAM_SOURCES[2]
    };
    /** Rest points of the named joints, in blocks from the feet, indexed by {@link RestPoints}. */
    private static final double[][] JOINTS = {
        cyou.rimuru.mrityu.boss.rig.RestPoints.BEAM_ANCHOR, cyou.rimuru.mrityu.boss.rig.RestPoints.CROWN_CENTRE
    };

    private final int[] jointBones;
    private final double[][] jointPoints;
    private final int[] limbBones;
    private final double[][] limbPoints;

    public Skeleton(ModelRig rig) {
        double[] rest = new double[rig.boneCount() * 12];
        rig.poseTransforms(new BonePose(rig.boneCount()), rest);
        jointBones = new int[JOINTS.length];
        jointPoints = new double[JOINTS.length][];
        bind(rig, rest, JOINTS, jointBones, jointPoints);
        limbBones = new int[LIMB_ENDS.length];
        limbPoints = new double[LIMB_ENDS.length][];
        bind(rig, rest, LIMB_ENDS, limbBones, limbPoints);
    }

    /** A named joint ({@link RestPoints}) in the pose the transforms give. */
    public void joint(double[] transforms, int joint, double[] out) {
        place(transforms, jointBones[joint], jointPoints[joint], out);
    }

    /** A limb end in the pose the transforms give. */
    public void limbEnd(double[] transforms, int limb, double[] out) {
        place(transforms, limbBones[limb], limbPoints[limb], out);
    }

    private static void place(double[] transforms, int bone, double[] local, double[] out) {
        if (bone < 0) {
            System.arraycopy(local, 0, out, 0, 3);
            return;
        }
        ModelRig.transformPoint(transforms, bone, local[0], local[1], local[2], out);
    }

    /** Gives each point the bone of the nearest pivot and its place in that bone's rest frame. */
    private static void bind(ModelRig rig, double[] rest, double[][] points, int[] bones, double[][] locals) {
        for (int i = 0; i < points.length; i++) {
            double[] p = {points[i][0] / UNIT, points[i][1] / UNIT - LIFT, points[i][2] / UNIT};
            int nearest = -1;
            double best = Double.MAX_VALUE;
            for (int bone = 0; bone < rig.boneCount(); bone++) {
                double[] pivot = rig.pivotOf(bone);
                double dx = p[0] - pivot[0], dy = p[1] - pivot[1], dz = p[2] - pivot[2];
                double d = dx * dx + dy * dy + dz * dz;
                if (d < best) {
                    best = d;
                    nearest = bone;
                }
            }
            bones[i] = nearest;
            locals[i] = nearest < 0 ? p : toLocal(rest, nearest * 12, p);
        }
    }

    /** The point before the affine transform at {@code o}: its inverse applied to {@code p}. */
    private static double[] toLocal(double[] t, int o, double[] p) {
        double a = t[o], b = t[o + 1], c = t[o + 2];
        double d = t[o + 3], e = t[o + 4], f = t[o + 5];
        double g = t[o + 6], h = t[o + 7], k = t[o + 8];
        double det = a * (e * k - f * h) - b * (d * k - f * g) + c * (d * h - e * g);
        if (Math.abs(det) < 1.0E-12) {
            return p.clone();
        }
        double x = p[0] - t[o + 9], y = p[1] - t[o + 10], z = p[2] - t[o + 11];
        return new double[] {
            ((e * k - f * h) * x + (c * h - b * k) * y + (b * f - c * e) * z) / det,
            ((f * g - d * k) * x + (a * k - c * g) * y + (c * d - a * f) * z) / det,
            ((d * h - e * g) * x + (b * g - a * h) * y + (a * e - b * d) * z) / det
        };
    }

    /** The named joints. */
    public static final class Joint {
        /** The beam anchor. */
        public static final int BEAM_ANCHOR = 0;
        /** The crown's centre. */
        public static final int CROWN_CENTRE = 1;

        private Joint() {
        }
    }
}
