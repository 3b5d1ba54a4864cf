package cyou.rimuru.mrityu.boss.attack;

import net.minecraft.world.phys.Vec3;

/**
 * Where one target point of a move comes from and when it is fixed: ticks relative to the end of
 * the wind-up, a source, how far ahead of a moving target it leads (and how far at most) and an
 * offset in the attack's frame.
 */
public final class IIII {

    /** Tick of a point that is known from the start. */
    private static final int FROM_START = Integer.MIN_VALUE / 2;
    /** Blocks the lead may carry a point at most. */
    private static final float MAX_LEAD = 16.0F;

    private final IIII_2 kind;
    private final int tick;
    private final float lead;
    private final Vec3 offset;

    private IIII(IIII_2 kind, int tick, float lead, Vec3 offset) {
        this.kind = kind;
        this.tick = tick;
        this.lead = lead;
        this.offset = offset;
    }

    /** The first valid player near the attack, fixed at {@code tick}. */
    public static IIII do_(int tick) {
        return new IIII(IIII_2.if_, tick, 0.0F, Vec3.ZERO);
    }

    /** The attack's target, fixed at {@code tick}, led by {@code lead} seconds of its motion. */
    public static IIII do__2(int tick, float lead) {
        return new IIII(IIII_2.do_, tick, lead, Vec3.ZERO);
    }

    /** A fixed point in the attack's frame. */
    public static IIII do__3(double x, double y, double z) {
        return new IIII(IIII_2.int_, FROM_START, 0.0F, new Vec3(x, y, z));
    }

    /** The same point taken from the last valid player instead of the first. */
    public IIII do__4() {
        return new IIII(IIII_2.for_, tick, lead, offset);
    }

    public IIII_2 do__5() {
        return kind;
    }

    public int do__6() {
        return tick;
    }

    public float do__7() {
        return lead;
    }

    /** How far the lead may carry the point, in blocks. */
    public float do__8() {
        return MAX_LEAD;
    }

    public Vec3 do__9() {
        return offset;
    }

    /** The boss's own position, fixed at {@code tick}. */
    public static IIII if_(int tick) {
        return new IIII(IIII_2.new_, tick, 0.0F, Vec3.ZERO);
    }

    /** The same point moved by an offset in the attack's frame. */
    public IIII if__2(double x, double y, double z) {
        return new IIII(kind, tick, lead, new Vec3(x, y, z));
    }

    /** Sources of a target point. */
    public enum IIII_2 {
        /** The attack's target. */
        do_,
        /** The first valid player near the attack. */
        if_,
        /** The last valid player near the attack. */
        for_,
        /** A fixed point in the attack's frame. */
        int_,
        /** The boss. */
        new_
    }
}
