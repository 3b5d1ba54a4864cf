package cyou.rimuru.mrityu.boss.rig;

/** A pose of the boss model: rotation, position and scale offsets, three values per bone. */
public final class BonePose {

    public final double[] rotation;
    public final double[] position;
    public final double[] scale;

    public BonePose(int bones) {
        this.rotation = new double[bones * 3];
        this.position = new double[bones * 3];
        this.scale = new double[bones * 3];
    }

    /** Clears the given bones. */
    public void clear(int[] bones) {
        for (int bone : bones) {
            for (int axis = 0; axis < 3; axis++) {
                rotation[bone * 3 + axis] = 0;
                position[bone * 3 + axis] = 0;
                scale[bone * 3 + axis] = 0;
            }
        }
    }

    /** Blends the given bones toward {@code other}: this times {@code keep} plus other times {@code weight}. */
    public void blend(BonePose other, int[] bones, double keep, double weight) {
        for (int bone : bones) {
            for (int axis = 0; axis < 3; axis++) {
                int i = bone * 3 + axis;
                rotation[i] = rotation[i] * keep + other.rotation[i] * weight;
                position[i] = position[i] * keep + other.position[i] * weight;
                scale[i] = scale[i] * keep + other.scale[i] * weight;
            }
        }
    }
}
