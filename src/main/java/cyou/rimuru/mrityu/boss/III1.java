/*
 * Runs the server-side per-tick logic for three kinds of boss move and counts player hits on the
 * boss inside a timed window. tick is the entry point: it lazily creates one AttackState per move
 * instance, seeds the window values in II11.do__8 slots 7, 8 and 9 on that first creation, then
 * hands control to sweep or pull according to the move's Special kind. onPlayerHurt and inWindow
 * read and write the same slots, keyed by the boss UUID. release closes an open window early and
 * frees the entities that sweep holds; once an instance has been released, a further tick on it
 * counts as a repeated registration. Log text and numeric thresholds come from the load* methods,
 * each resolved once and cached in its own Linkage slot.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.I1Ill;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.tamper.II11;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Boss 技能的服务器端逻辑：
 * <ul>
 * <li>{@code for_} —— 把周围实体按角度分格，平滑移到 Boss 周围的落点。</li>
 * <li>{@code if_} —— 受击计数窗口，窗口内玩家的攻击会累计次数。</li>
 * <li>{@code int_} —— 在帧区间内把目标牵引向锚点，靠近锚点时造成伤害。</li>
 * </ul>
 * 类名参与常量解码（见 {@link #idJ}），因此不能改名。
 */
final class III1 {

    /**
     * Read during class initialisation, so if slot 0 cannot be resolved, initialisation of III1
     * itself fails with that error.
     */
    static final int SEED = loadSeed();

    /** 每个技能实例的跟踪状态 */
    private static final Map<IIlI, AttackState> states = new IdentityHashMap<>();

    /** 已创建过状态的实例；同一实例再次创建状态视为篡改 */
    private static final Set<IIlI> registered = Collections.newSetFromMap(new WeakHashMap<>());

    private III1() {
    }

    /**
     * A move of kind Special.do_ and a move whose boss is no longer live are ignored entirely, so
     * neither gets any tracked state.
     */
    static void tick(IIlI instance, int elapsed) {
        MoveDefinition attack = instance.do__14;
        if (attack.special == MoveDefinition.Special.do_) {
            return;
        }
        II1l tracked = instance.liveBoss();
        if (tracked == null) {
            return;
        }
        long gameTime = instance.serverLevel.getGameTime();
        AttackState state = states.get(instance);
        if (state == null) {
            // Back-dates the start so that startTime + windup equals gameTime - elapsed, which
            // means elapsed counts from the end of the windup. For example, gameTime 1000, elapsed
            // 5 and windup 20 give startTime 975, and the window base is 995.
            state = new AttackState(instance, tracked, gameTime - (elapsed + attack.windup));
            states.put(instance, state);
            // registered is never cleared by release, so a second tick on an instance after
            // release creates a new state, add returns false and TamperWatch is called; in that
            // case the window is not reseeded.
            if (!registered.add(instance)) {
                TamperWatch.trespass(loadTrespassMessage());
            }
            else if (attack.special == MoveDefinition.Special.if_) {
                long start = state.startTime + attack.windup;
                // Slot 7 becomes the window start and slot 8 the window end, each the window base
                // plus the first and second clamped values from pointAt. Slot 9, the hit counter,
                // is reset to 0.
                II11.do__8.do__44(tracked.getUuid(), 7, start + state.pointAt(0));
                II11.do__8.do__44(tracked.getUuid(), 8, start + state.pointAt(1));
                II11.do__8.do__44(tracked.getUuid(), 9, 0L);
            }
        }
        switch (attack.special) {
            case for_ -> sweep(state, elapsed);
            case int_ -> pull(state, elapsed);
            default -> { }
        }
    }

    /**
     * 在帧区间内把目标的速度补到指向锚点的最小分量，并对足够靠近锚点的目标各造成一次伤害。
     * 牵引速度按 stepFrames 帧一级递增。
     */
    private static void pull(AttackState state, int elapsed) {
        MoveDefinition a = state.attack();
        // Params 5 and 6 give an inclusive range of elapsed frames; outside it nothing happens.
        // With the default of 0 for both, the pull runs only at elapsed 0.
        int begin = Math.round(a.param(5, 0f));
        int end = Math.round(a.param(6, 0f));
        if (elapsed < begin || elapsed > end) {
            return;
        }
        // A negative point index anchors the pull at the move's centre. Otherwise it uses the
        // indexed point, and a null result skips the whole tick.
        int pointIndex = Math.round(a.param(0, 0f));
        Vec3 anchor = pointIndex < 0
                ? state.instance.do__15.centre()
                : state.instance.do__21(pointIndex);
        if (anchor == null) {
            return;
        }
        double range = a.param(1, 24f);
        double hurt = a.param(2, 1.5f);
        // Knockback defaults to 0, and the damage branch requires knockback > 0, so a move without
        // param 3 pulls but never hurts.
        float knockback = a.param(3, 0f);
        int stepFrames = Math.max(1, Math.round(a.param(4, 8f)));
        // Integer division makes the speed rise in steps. For example, begin 10, elapsed 27 and
        // stepFrames 8 give 17 / 8 = 2 steps, so 0.04 + 0.02 × 2 = 0.08.
        double speed = a.param(7, 0.04f)
                + a.param(8, 0.02f) * ((elapsed - begin) / stepFrames);
        ServerLevel level = state.instance.serverLevel;
        for (LivingEntity target : LivingEntities.findNearby(level, anchor, range)) {
            if (!BossDamageHelper.isValidTarget(target)) {
                continue;
            }
            Vec3 eye = target.position().add(0, target.getBbHeight() * 0.5d, 0);
            Vec3 toward = anchor.subtract(eye);
            double distance = toward.length();
            // Skips the pull when the target's mid-height is practically at the anchor, which
            // avoids dividing by a near-zero length.
            if (distance > 1.0E-3d) {
                Vec3 direction = toward.scale(1.0d / distance);
                Vec3 velocity = target.getDeltaMovement();
                double along = velocity.dot(direction);
                // Only the missing part of the velocity along the anchor direction is added, so
                // sideways motion is kept. A target already moving toward the anchor at the pull
                // speed or faster is left alone.
                if (along < speed) {
                    target.setDeltaMovement(velocity.add(direction.scale(speed - along)));
                    target.syncVelocity = true;
                }
            }
            double gap = cyou.rimuru.mrityu.boss.attack.Shape.do__15(anchor, target.position(),
                    target.position().add(0, target.getBbHeight(), 0));
            // The hit radius is widened by half the target's width. hitIds.add is checked last, so
            // an entity id is recorded only when it is actually hit, and each id is hit at most
            // once for the life of this state.
            if (knockback > 0 && gap <= hurt + target.getBbWidth() * 0.5d && state.hitIds.add(target.getId())) {
                BossDamageHelper.hitKnockback(level, target, state.tracked, knockback, anchor, 0.0d);
                log(loadHitPrefix() + target.getId());
            }
        }
    }

    /** 移除实例的状态；受击计数窗口未结束时把窗口终点提前到当前时刻 */
    static void release(IIlI instance) {
        if (instance.do__14.special == MoveDefinition.Special.if_ && instance.bossUuid != null) {
            long now = instance.serverLevel.getGameTime();
            // If the window end in slot 8 is still in the future, it is moved to now, so inWindow
            // stops counting hits as soon as the move ends.
            if (now < II11.do__8.do__43(instance.bossUuid, 8, loadDefaultTime())) {
                II11.do__8.do__44(instance.bossUuid, 8, now);
            }
        }
        AttackState state = states.remove(instance);
        if (state != null) {
            // Held entities are freed before the state is dropped; otherwise their holds would
            // stay active with no state left to release them.
            clearPillars(state);
        }
    }

    /**
     * 玩家在受击计数窗口内击中 Boss 时累计次数，并把次数写入对应技能状态。
     *
     * @return 本次攻击是否被计入
     */
    public static boolean onPlayerHurt(II1l tracked, DamageSource source) {
        // The hit is rejected for a null source, for a source entity that is not a Player, and
        // when l11I.do__7 returns true for the loaded key.
        if (source == null || !(source.getEntity() instanceof Player) || l11I.do__7(loadExemptKey())) {
            return false;
        }
        if (!inWindow(tracked)) {
            return false;
        }
        // The counter in slot 9 is incremented and stored before any state is updated, so it keeps
        // rising even when no matching state exists.
        long hurt = II11.do__8.do__43(tracked.getUuid(), 9, 0L) + 1L;
        II11.do__8.do__44(tracked.getUuid(), 9, hurt);
        // Only the first if_ state for the same boss object that has not yet escalated gets the
        // new count. Once escalated is set, later hits still raise the counter but no longer
        // notify the instance through if__6.
        for (AttackState state : states.values()) {
            if (state.tracked == tracked && state.attack().special == MoveDefinition.Special.if_ && !state.escalated) {
                state.stage = (int) hurt;
                state.escalated = hurt >= loadEscalateAt();
                state.instance.if__6(state.stage);
                break;
            }
        }
        if (hurt >= loadAlertAt()) {
            log(loadAlertMessage());
        }
        // Returns true for every counted hit, whether or not a state was updated.
        return true;
    }

    /** 当前时刻是否处在受击计数窗口内，且次数未达上限 */
    static boolean inWindow(II1l tracked) {
        long gameTime = tracked.getLevel().getGameTime();
        UUID uuid = tracked.getUuid();
        // Start is inclusive and end is exclusive: gameTime must lie in [slot 7, slot 8), and the
        // slot 9 count must still be below the loaded maximum.
        return gameTime >= II11.do__8.do__43(uuid, 7, loadWindowStart())
                && gameTime < II11.do__8.do__43(uuid, 8, loadWindowEnd())
                && II11.do__8.do__43(uuid, 9, 0L) < loadMaxCount();
    }

    /**
     * Captures all nearby entities once, at the spawn frame, moves them over lifespan frames, then
     * frees them on the following frame. The swept flag prevents a second capture for the same
     * state.
     */
    private static void sweep(AttackState state, int elapsed) {
        MoveDefinition a = state.attack();
        int spawn = Math.round(a.param(0, 18f));
        int lifespan = Math.max(1, Math.round(a.param(1, 40f)));
        ServerLevel level = state.instance.serverLevel;
        if (!state.swept && elapsed >= spawn) {
            state.swept = true;
            double baseDeg = a.param(2, 0f);
            double slot = Math.max(1.0d, a.param(3, 60f));
            double minReach = a.param(4, 6f);
            double maxReach = a.param(5, 36f);
            Vec3 origin = state.instance.do__15.centre();
            double yaw = Math.toRadians(state.instance.do__15.yaw());
            Vec3 right = new Vec3(-Math.sin(yaw), 0.0d, Math.cos(yaw));
            Vec3 forward = new Vec3(Math.cos(yaw), 0.0d, Math.sin(yaw));
            // Every living entity within maxReach + 12 of the centre is captured; no target check
            // is applied.
            for (LivingEntity target : LivingEntities.findNearby(level, origin, maxReach + 12.0d)) {
                Vec3 relative = target.position().subtract(origin);
                double reach = Math.hypot(relative.x, relative.z);
                // 角度吸附到以 baseDeg 为起点、间隔 slot 度的格上
                double deg = Math.toDegrees(Math.atan2(relative.dot(forward), relative.dot(right)));
                deg = baseDeg + Math.round((deg - baseDeg) / slot) * slot;
                double rad = Math.toRadians(deg);
                // Horizontal distance is clamped to the reach range: with the defaults, 3 becomes
                // 6 and 50 becomes 36.
                reach = Math.max(minReach, Math.min(maxReach, reach));
                Vec3 from = origin.add(right.scale(Math.cos(rad) * reach)).add(forward.scale(Math.sin(rad) * reach));
                // The end point is the ground directly below the snapped position; the start point
                // is the entity's current position, not the snapped point.
                Vec3 to = new Vec3(from.x, TimedBossEvent.groundHeight(level, from.x, from.z), from.z);
                EntityHolds.Hold handle = new EntityHolds.Hold(target, state.tracked.getEyePosition());
                state.pillars.add(new Pillar(handle, target.position(), to));
                if (target instanceof ServerPlayer view) {
                    // Players are told action 1 with a duration 30 frames longer than the movement
                    // itself.
                    sendPacket(view, 1, lifespan + 30);
                }
            }
            state.instance.if__6(state.pillars.size());
            log(loadWaveMessage() + state.pillars.size());
        }
        if (elapsed >= spawn && elapsed <= spawn + lifespan) {
            // smoothstep 插值，高度不低于地面
            float t = (float) (elapsed - spawn) / lifespan;
            float eased = t * t * (3.0f - 2.0f * t);
            for (Pillar pillar : state.pillars) {
                Vec3 target = pillar.from.lerp(pillar.to, eased);
                double ground = TimedBossEvent.groundHeight(level, target.x, target.z);
                // Height is not interpolated: the lower of the two end heights is used, raised to
                // the ground at the current x and z.
                pillar.handle.moveTo(new Vec3(target.x, Math.max(ground, Math.min(pillar.from.y, pillar.to.y)), target.z), elapsed - spawn);
            }
        }
        // Fires on the first frame after the last movement frame. The list is emptied there, so
        // later calls have nothing left to move or release.
        if (elapsed >= spawn + lifespan + 1) {
            clearPillars(state);
        }
    }

    /**
     * Releases each hold and then empties the list, so a second call, for example from release
     * after the sweep has ended, does nothing.
     */
    private static void clearPillars(AttackState state) {
        for (Pillar pillar : state.pillars) {
            pillar.handle.release();
        }
        state.pillars.clear();
    }

    private static void sendPacket(ServerPlayer player, int action, int param) {
        // Sends only when the player's connection accepts the I1Ill channel; otherwise the packet
        // is silently dropped.
        if (RimuNet.canSend(player, I1Ill.do__2)) {
            RimuNet.send(player, new I1Ill(action, param));
        }
    }

    private static void log(String message) {
        // The message is passed as the single argument to the loaded format string.
        MrityuDemo.LOGGER.info(loadLogFormat(), new Object[]{message});
    }

    /** 用调用类名与名称派生的线性同余序列对数据逐字符异或解码 */
    private static Object idJ(MethodHandles.Lookup lookup, String name, Class<?> type, String data) {
        // + binds tighter than ^, so the seed is (classHash × 31 + nameHash) XOR the constant.
        // Each character then advances the state and is XORed with its upper 16 bits, which the
        // compound assignment truncates to a char.
        int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xa6fb23a5;
        char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            state = state * 1103515245 + 12345;
            chars[index] ^= state >>> 16;
        }
        // For numbers, the decoded characters are packed big-endian at 16 bits each: four for a
        // long and two for an int. data must therefore hold at least that many characters, or the
        // array access fails.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    private static int loadSeed() {
        // Each load* method below uses its own fixed slot from 0 to 13. The first call resolves
        // the value, and any LinkageError is cached, so every later call rethrows that same error
        // instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(III1.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError by failure, so
                // they can be cached and rethrown like any other resolution error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The same parameter list and Object return as idJ: lookup, name, requested type and
        // encoded data.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String loadTrespassMessage() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String loadHitPrefix() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long loadDefaultTime() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String loadExemptKey() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long loadEscalateAt() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long loadAlertAt() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String loadAlertMessage() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long loadWindowStart() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long loadWindowEnd() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long loadMaxCount() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String loadWaveMessage() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String loadLogFormat() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Mutable per-instance progress that tick creates lazily and release removes; pull, sweep and
     * onPlayerHurt all write to it.
     */
    static final class AttackState {

        final IIlI instance;
        final II1l tracked;
        final long startTime;
        /**
         * The latest hit count given to the instance; escalated freezes it once the count reaches
         * the loaded threshold.
         */
        int stage;
        boolean escalated;
        boolean swept;
        final List<Pillar> pillars = new ArrayList<>();
        /**
         * Entity ids already damaged by pull, so each entity takes at most one hit per state.
         */
        final Set<Integer> hitIds = new HashSet<>();

        AttackState(IIlI instance, II1l tracked, long startTime) {
            this.instance = instance;
            this.tracked = tracked;
            this.startTime = startTime;
        }

        MoveDefinition attack() {
            return instance.do__14;
        }

        /** 第 index 个值，索引钳制在有效范围内；没有值时为 0 */
        int pointAt(int index) {
            int count = attack().try_();
            // For example, with two values, index 5 is clamped to 1; with no values the result is
            // 0 instead of an out-of-range read.
            return count == 0 ? 0 : attack().intParam(Math.max(0, Math.min(count - 1, index)));
        }
    }

    /**
     * One captured entity, its hold, and the positions at the start and end of the sweep.
     */
    record Pillar(EntityHolds.Hold handle, Vec3 from, Vec3 to) {
    }

    /** 运行期常量的缓存：每个槽位首次使用时解析一次，解析失败的错误也被缓存并在读取时抛出 */
    private static final class Linkage {

        /**
         * Fourteen slots, matching indices 0 through 13 used by the load methods and bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever result was stored first; a thread that loses the race
            // returns the winner's entry, so every caller sees the same value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // Accepts the result only if it is a CallSite whose target type equals the
                // requested type in arguments[2].
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires the bootstrap handle to take at least two parameters with a Lookup
                // first. The identity handle for the requested type then converts the result to
                // that type, unboxing it for int and long.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as it is. Otherwise, access, method and field
            // failures map to their matching LinkageError subclasses, with
            // IncompatibleClassChangeError as the fallback.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast to a type parameter lets any Throwable be rethrown without being
            // declared.
            throw (T) thrown;
        }
    }
}
