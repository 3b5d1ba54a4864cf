package cyou.rimuru.mrityu.boss.attack;

import net.minecraft.world.phys.Vec3;

/**
 * Where one target point of a move comes from and when it is fixed: ticks relative to the end of
 * the wind-up, a source, how far ahead of a moving target it leads (and how far at most) and an
 * offset in the attack's frame.
 */
public final class TargetPoint {

    /** Tick of a point that is known from the start. */
    private static final int FROM_START = Integer.MIN_VALUE / 2;
    /** Blocks the lead may carry a point at most. */
    private static final float MAX_LEAD = 16.0F;

    private final Source kind;
    private final int tick;
    private final float lead;
    private final Vec3 offset;

    private TargetPoint(Source kind, int tick, float lead, Vec3 offset) {
        this.kind = kind;
        this.tick = tick;
        this.lead = lead;
        this.offset = offset;
    }

    /** The first valid player near the attack, fixed at {@code tick}. */
    public static TargetPoint firstPlayer(int tick) {
        return new TargetPoint(Source.if_, tick, 0.0F, Vec3.ZERO);
    }

    /** The attack's target, fixed at {@code tick}, led by {@code lead} seconds of its motion. */
    public static TargetPoint target(int tick, float lead) {
        return new TargetPoint(Source.do_, tick, lead, Vec3.ZERO);
    }

    /** A fixed point in the attack's frame. */
    public static TargetPoint fixed(double x, double y, double z) {
        return new TargetPoint(Source.int_, FROM_START, 0.0F, new Vec3(x, y, z));
    }

    /** The same point taken from the last valid player instead of the first. */
    public TargetPoint fromLastPlayer() {
        return new TargetPoint(Source.for_, tick, lead, offset);
    }

    public Source source() {
        return kind;
    }

    public int fixedAt() {
        return tick;
    }

    public float lead() {
        return lead;
    }

    /** How far the lead may carry the point, in blocks. */
    public float maxLead() {
        return MAX_LEAD;
    }

    public Vec3 offset() {
        return offset;
    }

    /** The boss's own position, fixed at {@code tick}. */
    public static TargetPoint boss(int tick) {
        return new TargetPoint(Source.new_, tick, 0.0F, Vec3.ZERO);
    }

    /** The same point moved by an offset in the attack's frame. */
    public TargetPoint offsetBy(double x, double y, double z) {
        return new TargetPoint(kind, tick, lead, new Vec3(x, y, z));
    }

    /** Sources of a target point. */
    public enum Source {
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
