package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.I11lI;
import cyou.rimuru.mrityu.Il1lI.SkillInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A timed boss event of one kind ({@link BossEventKind}): the boss-cast form of a running skill, stepped
 * by the skill runtime (lIlI1) once a tick. Subclasses get the tick in {@link #runTick(int)}, end
 * through {@link #hasRunCourse()} and clean up in {@link #onDropped()}; {@link #extraInts} holds the extra ints
 * of the start snapshot ({@link #startSnapshot()}) that clients get.
 */
public abstract class TimedBossEvent extends SkillInstance {
    /** Level the event runs in. */
    protected final ServerLevel serverLevel;
    /** Extra ints of the start snapshot. */
    protected final List<Integer> extraInts = new ArrayList<>();
    /** Id of the boss that owns the event. */
    public final UUID bossUuid;
    /** Ticks run so far. */
    protected int ticksRun;
    private boolean ended;

    protected TimedBossEvent(BossEventKind kind, II1l owner, Vec3 origin, Vec3 target, long startTick) {
        super(kind, owner, origin, target, startTick);
        this.serverLevel = level;
        this.bossUuid = ownerId;
    }

    /** The owning boss while it is alive in this level, else null. */
    protected final II1l liveBoss() {
        return boss;
    }

    /** Priority of the event among the boss's events. */
    public int priority() {
        return 0;
    }

    @Override
    public int getPriority() {
        return priority();
    }

    /** Runs one tick, counted from 0. */
    protected abstract void runTick(int tick);

    @Override
    protected final void applyTick(int tick) {
        ticksRun = tick;
        runTick(tick);
    }

    /** Whether the event has run its course; by default once it has run its kind's length. */
    protected boolean hasRunCourse() {
        return super.isExpired();
    }

    @Override
    protected final boolean isExpired() {
        ticksRun = tick;
        return hasRunCourse();
    }

    /** Runs once when the event is dropped, whether it ended or was stopped. */
    protected void onDropped() {
    }

    @Override
    protected final void onDispose() {
        ended = true;
        onDropped();
    }

    /** Runs when the event is stopped before its end. */
    protected void onStopped() {
    }

    @Override
    protected final void onEnd() {
        ended = true;
        onStopped();
    }

    /** Whether the event marks its ticks with an effect itself (through {@link #markTickEffect()}). */
    protected boolean marksEffectsItself() {
        return false;
    }

    @Override
    protected final boolean isStopped() {
        return marksEffectsItself();
    }

    protected final void markTickEffect() {
        markEffect();
    }

    protected final boolean hasTickEffect() {
        return hasEffect();
    }

    /** Ends the event at once. */
    protected final void endNow() {
        ended = true;
        terminate();
    }

    /** Ticks run so far. */
    protected final int getTicksRun() {
        return ticksRun;
    }

    /** Whether the event was stopped, ended or dropped. */
    protected final boolean isEnded() {
        return ended;
    }

    protected final void byte_() {
        syncTamper();
    }

    /** The start snapshot sent to clients. */
    public final I11lI startSnapshot() {
        return toSnapshot();
    }

    /** Where the event is: the boss while it is here, else the origin. */
    public Vec3 eventPosition() {
        return currentPosition();
    }

    /** Distance within which players get the event. */
    public double sendRange() {
        return super.getMaxRange();
    }

    @Override
    public final double getMaxRange() {
        return sendRange();
    }

    public final Vec3 targetPoint() {
        return getTarget();
    }

    /** Adds a position to the extra ints, in eighths of a block. */
    protected final void addPosition(Vec3 position) {
        extraInts.add((int) Math.round(position.x * 8.0D));
        extraInts.add((int) Math.round(position.y * 8.0D));
        extraInts.add((int) Math.round(position.z * 8.0D));
    }

    @Override
    protected final int[] getExtraIndexes() {
        return extraInts.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Height of the ground at x, z: above the highest motion-blocking block, the level's bottom where there is none. */
    static double groundHeight(ServerLevel level, double x, double z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }

    /** The players of the level within {@code range} of {@code centre}. */
    static List<ServerPlayer> playersNear(ServerLevel level, Vec3 centre, double range) {
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(centre) <= range * range) {
                near.add(player);
            }
        }
        return near;
    }

    /**
     * Where the entity is expected {@code ticks} ticks from now (before now when negative): its
     * horizontal motion of the last tick, from its position history where it has one, over
     * {@code ticks} ticks and at most {@code cap} blocks, as the clients draw the point.
     */
    static Vec3 predictPosition(LivingEntity entity, int ticks, float cap) {
        Vec3 motion = entity.getDeltaMovement();
        if (entity instanceof ServerPlayer player) {
            PositionHistory.Snapshot last = PositionHistory.getSnapshot(player, 1);
            if (last != null) {
                motion = entity.position().subtract(last.position());
            }
        }
        Vec3 drift = new Vec3(motion.x, 0.0D, motion.z).scale(ticks);
        return entity.position().add(drift.length() > cap ? drift.normalize().scale(cap) : drift);
    }
}
