package cyou.rimuru.mrityu.client.boss;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.world.phys.Vec3;

// Points on each boss's posed model for the effects drawn around it: I1II.prepareState hands over
// the part transforms of every frame, and do__5/do__6 turn a skeleton joint or limb end into an
// offset from the boss in blocks, unturned (boss.II1l.do__57 turns it by the boss's yaw).
public final class I1I1 {
    /** Number of limb ends. */
    public static final int do_ = cyou.rimuru.mrityu.boss.rig.IIll.do_.length;
    /** Model units per block and the model's lift, as I1II.submit draws it. */
    private static final double UNIT = 0.06288371F;
    private static final double LIFT = 18.0;
    private static final Int2ObjectOpenHashMap<double[]> TRANSFORMS = new Int2ObjectOpenHashMap<>();

    private I1I1() {
    }

    static void do_(int bossId, double[] transforms) {
        if (TRANSFORMS.size() > 32 && !TRANSFORMS.containsKey(bossId)) {
            TRANSFORMS.clear();
        }
        TRANSFORMS.put(bossId, transforms.clone());
    }

    /** A joint's offset, or null before the boss was posed. */
    public static Vec3 do__5(int bossId, int joint) {
        double[] transforms = TRANSFORMS.get(bossId);
        if (transforms == null) {
            return null;
        }
        double[] point = new double[3];
        I1II.getSkeleton().do__2(transforms, joint, point);
        return offset(point);
    }

    /** A limb end's offset; the boss's own position before it was posed. */
    public static Vec3 do__6(int bossId, int limb) {
        double[] transforms = TRANSFORMS.get(bossId);
        if (transforms == null) {
            return Vec3.ZERO;
        }
        double[] point = new double[3];
        I1II.getSkeleton().do__3(transforms, limb, point);
        return offset(point);
    }

    private static Vec3 offset(double[] point) {
        return new Vec3(point[0] * UNIT, (point[1] + LIFT) * UNIT, point[2] * UNIT);
    }
}
