package cyou.rimuru.mrityu.client.boss;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.world.phys.Vec3;

// Points on each boss's posed model for the effects drawn around it: I1II.prepareState hands over
// the part transforms of every frame, I1II.fillPoseData lays out the skeleton's points in them, and
// jointOffset/limbOffset turn a skeleton joint or limb end into an offset from the boss in blocks, unturned
// (boss.II1l.rotateOffset turns it by the boss's yaw).
public final class BossAnchors {
    /** Number of limb ends. */
    public static final int LIMB_ENDS = cyou.rimuru.mrityu.boss.rig.Skeleton.LIMB_ENDS.length;
    /** Model units per block and the model's lift, as I1II.submit draws it. */
    static final double UNIT = 0.06288371F;
    static final double LIFT = 18.0;
    /** Per boss id: the points fillPoseData lays out, two joints, the limb ends, then the anchor. */
    private static final Int2ObjectOpenHashMap<double[]> POINTS = new Int2ObjectOpenHashMap<>();

    private BossAnchors() {
    }

    static void update(int bossId, double[] transforms) {
        if (POINTS.size() > 32 && !POINTS.containsKey(bossId)) {
            POINTS.clear();
        }
        double[] points = new double[6 + LIMB_ENDS * 3 + 3];
        I1II.fillPoseData(transforms, points);
        POINTS.put(bossId, points);
    }

    /** A joint's offset, or null before the boss was posed. */
    public static Vec3 jointOffset(int bossId, int joint) {
        double[] points = POINTS.get(bossId);
        return points == null ? null : offset(points, joint == cyou.rimuru.mrityu.boss.rig.Skeleton.Joint.BEAM_ANCHOR ? 0 : 3);
    }

    /** A limb end's offset; the boss's own position before it was posed. */
    public static Vec3 limbOffset(int bossId, int limb) {
        double[] points = POINTS.get(bossId);
        return points == null ? Vec3.ZERO : offset(points, 6 + limb * 3);
    }

    private static Vec3 offset(double[] points, int at) {
        return new Vec3(points[at] * UNIT, (points[at + 1] + LIFT) * UNIT, points[at + 2] * UNIT);
    }
}
