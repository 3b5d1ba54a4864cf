package cyou.rimuru.mrityu.tamper;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The types of the boss store ({@link II11}): a boss's authoritative state and a recorded violation. */
public final class IlII {

    private IlII() {
    }

    /**
     * The authoritative state of one boss. The store changes it; the boss mirrors it. The object stays
     * the same for as long as the store holds the boss.
     */
    public static final class IIII {
        float barrier;
        float max;
        int tier = 1;
        /** Hits taken at the top tier; the boss's stage follows from it. */
        int life;
        boolean charging;
        boolean defeated;
        boolean enraged;
        boolean loot;
        boolean placed;
        boolean engaged;
        ResourceKey<Level> dimension;
        double x;
        double y;
        double z;

        IIII(float max) {
            this.max = max;
            this.barrier = max;
        }

        /** Barrier left. */
        public float do_() {
            return barrier;
        }

        /** Full barrier. */
        public float if_() {
            return max;
        }

        public int do__2() {
            return tier;
        }

        public int if__2() {
            return life;
        }

        public boolean do__3() {
            return charging;
        }

        public boolean for_() {
            return defeated;
        }

        public boolean new_() {
            return enraged;
        }

        /** Whether the loot was handed out. */
        public boolean int_() {
            return loot;
        }

        /** Whether the store holds a position for the boss; the boss is then kept there. */
        public boolean try_() {
            return placed;
        }

        /** Whether the encounter was started. */
        public boolean if__3() {
            return engaged;
        }

        public ResourceKey<Level> do__4() {
            return dimension;
        }

        public double do__5() {
            return x;
        }

        public double if__4() {
            return y;
        }

        public double for__2() {
            return z;
        }
    }

    /** A violation the store found: the boss it concerns, what happened, and the object involved. */
    public record IIIl(UUID do_, String do__2, Object do__3) {
    }
}
