package cyou.rimuru.mrityu.client.boss;

// Cubes of the boss model that move on their own instead of with their part (I1II.submit draws a
// cube from freeCubeTransforms's transforms when freeCubeSlot gives it a slot), and joint values set on its limbs.
// Here every cube moves with its part, and no joint value is kept.
final class IIll {
    private static final double[] NO_CUBES = new double[0];

    private IIll() {
    }

    /** Takes the loaded rig. */
    static void setRig(cyou.rimuru.mrityu.boss.rig.ModelRig rig) {
    }

    /** Slot of a part's cube among the free cubes, or -1 when it moves with its part. */
    static int freeCubeSlot(int part, int box) {
        return -1;
    }

    /** Transforms of the free cubes, 12 per slot, for the boss at this time and place. */
    static double[] freeCubeTransforms(int entityId, double partial, double x, double y, double z, float yaw, double[] transforms) {
        return NO_CUBES;
    }

    // Stands for setting the value of a limb's joint; no value is kept.
    static void setJointValue(int jointIndex, int limb, double value) {
    }
}
