package cyou.rimuru.mrityu.boss.rig;

/** A pose of the boss model: rotation, position and scale offsets, three values per bone. */
public final class IIlI {

    public final double[] do_;
    public final double[] if_;
    public final double[] for_;

    public IIlI(int bones) {
        this.do_ = new double[bones * 3];
        this.if_ = new double[bones * 3];
        this.for_ = new double[bones * 3];
    }

    /** Clears the given bones. */
    public void do__2(int[] bones) {
        for (int bone : bones) {
            for (int axis = 0; axis < 3; axis++) {
                do_[bone * 3 + axis] = 0;
                if_[bone * 3 + axis] = 0;
                for_[bone * 3 + axis] = 0;
            }
        }
    }

    /** Blends the given bones toward {@code other}: this times {@code keep} plus other times {@code weight}. */
    public void do__3(IIlI other, int[] bones, double keep, double weight) {
        for (int bone : bones) {
            for (int axis = 0; axis < 3; axis++) {
                int i = bone * 3 + axis;
                do_[i] = do_[i] * keep + other.do_[i] * weight;
                if_[i] = if_[i] * keep + other.if_[i] * weight;
                for_[i] = for_[i] * keep + other.for_[i] * weight;
            }
        }
    }
}
