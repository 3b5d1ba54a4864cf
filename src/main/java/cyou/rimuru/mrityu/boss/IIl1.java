/*
 * Keeps attack state for each boss, keyed by boss UUID, creating it on first use and dropping it
 * once the boss is no longer listed alive at the end of a server tick. Player damage, player ticks
 * and the end-of-tick sweep become fight events through recordEvent, which feeds the boss's
 * AttackController, remembers the player behind each event kind and appends to a shared log.
 * Attack selection builds a MoveRequest from the boss's tier and stage, asks the controller for a
 * move, then applies cooldowns and arms timers that the sweep later turns into events. Constants
 * come from lazily linked cells in Linkage$, each filled once.
 */
package cyou.rimuru.mrityu.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

/**
 * Tracks attack state per boss, keyed by the boss's UUID, and forwards player actions and
 * stage/phase changes to each boss's attack controller.
 */
public final class IIl1 {
    /**
     * Holds one entry per boss UUID. stateOf adds entries and onServerTick removes every entry
     * whose boss was not seen alive that tick, so a controller's history lasts only while its boss
     * stays alive.
     */
    private static final Map<UUID, IIIl> bossStates = new HashMap<>();
    /**
     * Shared by all bosses, with the oldest entry at the head. Only recordEvent appends to it or
     * trims it.
     */
    private static final ArrayDeque<RecentEvent> recentEvents = new ArrayDeque<>();

    private IIl1() {
    }

    /**
     * Each call registers another end-of-tick listener, so calling this twice would run the sweep
     * twice per tick.
     */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(IIl1::onServerTick);
        cyou.rimuru.mrityu.boss.attack.IIIl.init();
    }

    /**
     * Serves as the controller's priority function, passed in the IIIl constructor. The result is
     * the attack's duration in ticks, plus 16 if the boss is immune during it. For example, a
     * 40-tick attack with immunity gives 56.
     */
    static int priorityOf(String attackId) {
        try {
            BossEventKind attack = BossEventKind.valueOf(attackId);
            int immunityBoost = BossBrain.isImmuneDuring(attack) ? 16 : 0;
            return attack.durationTicks + immunityBoost;
        } catch (IllegalArgumentException ignored) {
            return 60;
        }
    }

    /**
     * The seed is the UUID's low 64 bits XORed with a fixed constant, so a given boss always seeds
     * its controller the same way. A state that was pruned and is created again starts with an
     * empty history.
     */
    static IIIl stateOf(II1l context) {
        return bossStates.computeIfAbsent(context.getUuid(), uuid -> new IIIl(
                uuid.getLeastSignificantBits() ^ constant$0()));
    }

    static cyou.rimuru.mrityu.boss.attack.AttackController.MoveRequest createRequest(II1l context,
                                                                       long gameTime,
                                                                       Predicate<cyou.rimuru.mrityu.boss.attack.AttackController.MoveOption> canUse) {
        // Tier is clamped to 1..4, so 0 becomes 1 and 7 becomes 4. Phase is used only at stage 4,
        // where it is capped at 5, so stage 6 gives phase 5. Below stage 4 the phase is always 1,
        // and the flag and charging inputs are forced false.
        int bossStage = Math.max(1, Math.min(4, context.getTier()));
        int phase = bossStage >= 4 ? Math.min(5, context.getStage()) : 1;
        return new cyou.rimuru.mrityu.boss.attack.AttackController.MoveRequest(
                bossStage,
                phase,
                bossStage >= 4 && context.hasFlagEight(),
                bossStage >= 4 && context.isCharging(),
                gameTime,
                canUse);
    }

    static cyou.rimuru.mrityu.boss.attack.AttackController.PickedMove startAttack(II1l context,
                                                                                          long gameTime,
                                                                                          Predicate<cyou.rimuru.mrityu.boss.attack.AttackController.MoveOption> canUse) {
        // Builds a fresh request each call, so the controller sees the boss's current tier, stage
        // and flags.
        return stateOf(context).controller.next(createRequest(context, gameTime, canUse));
    }

    static cyou.rimuru.mrityu.boss.attack.AttackController.PickedMove queueAttack(II1l context,
                                                                                          long gameTime,
                                                                                          Predicate<cyou.rimuru.mrityu.boss.attack.AttackController.MoveOption> canUse) {
        return stateOf(context).controller.queueNext(createRequest(context, gameTime, canUse));
    }

    static void markUsed(II1l context, cyou.rimuru.mrityu.boss.attack.MoveDefinition attack, long gameTime) {
        stateOf(context).controller.markUsed(attack, gameTime);
    }

    /**
     * Fetches the picked option's cooldown and applies it using a request built with a null
     * usability predicate. It then arms the per-boss timers that onServerTick watches.
     */
    static void applyCooldowns(II1l context,
                               cyou.rimuru.mrityu.boss.attack.AttackController.PickedMove result,
                               long gameTime) {
        IIIl state = stateOf(context);
        int cooldown = state.controller.cooldownTicks(result.do_());
        state.controller.applyCooldown(createRequest(context, gameTime, null),
                result,
                gameTime,
                cooldown);
        // When the option's if_() equals a stored constant, the cooldown timer is armed. For
        // example, game time 1000 with cooldown 80 gives 1080, and a tier-3 boss then gets an
        // else_ event when the sweep reaches that tick.
        if (constant$1().equals(result.do_().if_())) {
            state.cooldownEnd = gameTime + cooldown;
        }

        // The option's move definition may be null, and then no recharge is armed.
        cyou.rimuru.mrityu.boss.attack.MoveDefinition domain = result.do_().do__3();
        if (domain != null
                && domain.name.contains(constant$2())
                && domain.try_() > 0) {
            // Worked example: game time 1000, windup 20 and intParam(0) of 100 set rechargeEnd to
            // 1120, when the sweep records char_.
            state.rechargeEnd = gameTime + domain.windup
                    + domain.intParam(0);
        }
    }

    /**
     * Returns the player last recorded for the option's event kind, or null if none was stored. It
     * also returns null if that UUID no longer resolves to a Player in the level, or the player
     * fails any of the three target checks.
     */
    static Player resolvePlayer(II1l context,
                                        cyou.rimuru.mrityu.boss.attack.AttackController.MoveOption use,
                                        ServerLevel level) {
        UUID attackerUuid = stateOf(context).attackers.get(use.do__6());
        if (attackerUuid == null) {
            return null;
        }

        // The pattern match turns both a missing entity and a non-player entity into null.
        Player player = LivingEntities.findById(level, attackerUuid)
                instanceof Player resolved ? resolved : null;
        if (player == null || !BossDamageHelper.isValidTarget(player)) {
            return null;
        }
        if (!TargetFilter.isTargetable(player) || !IlII.do__5(
                context,
                player)) {
            return null;
        }
        return player;
    }

    /**
     * Whether the given attack may be used at the boss's current stage and phase.
     */
    public static boolean canUse(II1l context, BossEventKind attack) {
        // Every attack is allowed below tier 4. At tier 4, charging blocks all attacks; otherwise
        // new_ and byte_ need phase 3 or more and try_ needs phase 4 or more, so phase 3 allows
        // new_ but not try_.
        if (context.getTier() < 4) {
            return true;
        }
        if (context.isCharging()) {
            return false;
        }

        int phase = context.getStage();
        return switch (attack) {
            case new_, byte_ -> phase >= 3;
            case try_ -> phase >= 4;
            default -> true;
        };
    }

    /**
     * Passes an event to the boss's attack controller, remembers the player who caused it and
     * keeps the most recent 64 events.
     */
    public static void recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent event,
                                   II1l context,
                                   ServerPlayer player) {
        // Ignores the do_ kind, and drops all events while l11I.do__7 reports true for a stored
        // key.
        if (context == null || event == null
                || event == cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.do_
                || l11I.do__7(
                constant$3())) {
            return;
        }

        // The same game time stamps both the controller's event and the log entry, so the two
        // agree.
        long gameTime = context.getLevel().getGameTime();
        IIIl state = stateOf(context);
        state.controller.recordEvent(event, gameTime);
        // Events without a player, such as those from the sweep, leave the stored attacker
        // unchanged, so resolvePlayer keeps returning the player from an earlier event of that
        // kind.
        if (player != null) {
            state.attackers.put(event, player.getUUID());
        }

        // When no player is given, a stored placeholder replaces the scoreboard name.
        recentEvents.addLast(new RecentEvent(event,
                context.getId(),
                player == null
                        ? constant$4()
                        : player.getScoreboardName(),
                gameTime));
        // Trimming from the head drops the oldest entries, keeping the newest 64 from all bosses
        // together.
        while (recentEvents.size() > 64) {
            recentEvents.removeFirst();
        }
    }

    /**
     * Only server players count, and byte_ is recorded for every such hit. The else-if records at
     * most one of int_ (a critical arrow) or for_ (the player is the direct entity and is falling
     * in mid-air, not in water or on a ladder). A lethal hit adds new_, and III1l.onEntityHit runs
     * last.
     */
    public static void onPlayerDamaged(II1l context,
                                       Entity target,
                                       DamageSource source,
                                       boolean lethal) {
        if (!(target instanceof ServerPlayer player)
                || l11I.do__7(
                constant$5())) {
            return;
        }
        recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.byte_, context, player);

        // A null source yields no direct entity, so neither the arrow case nor the falling case is
        // recorded.
        Entity directEntity = source == null ? null : source.getDirectEntity();
        if (directEntity instanceof AbstractArrow arrow && arrow.isCritArrow()) {
            recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.int_, context, player);
        } else if (directEntity == player
                && player.fallDistance > 0.0
                && !player.onGround()
                && !player.isInWater()
                && !player.onClimbable()) {
            recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.for_, context, player);
        }

        if (lethal) {
            recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.new_, context, player);
        }

        III1l.onEntityHit(context, player);
    }

    /**
     * Records try_ every tick for the boss nearest the player in a server level. Players in other
     * levels, or with no nearby boss, record nothing.
     */
    static void onPlayerTick(ServerPlayer player) {
        II1l context = player.level() instanceof ServerLevel level
                ? IlII.nearest(level, player.position())
                : null;
        if (context == null) {
            return;
        }
        recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.try_, context, player);
    }

    /**
     * For each alive boss, marks it active, lets the controller drop old events, turns phase
     * rises, flag drops and expired timers into events, and finally prunes the state of bosses not
     * seen this tick.
     */
    private static void onServerTick(MinecraftServer server) {
        Set<UUID> activeBosses = new HashSet<>();
        for (II1l context : IllI.allBosses()) {
            if (!context.isAlive()) {
                continue;
            }

            activeBosses.add(context.getUuid());
            IIIl state = stateOf(context);
            long gameTime = context.getLevel().getGameTime();
            state.controller.forgetOldEvents(gameTime);

            if (context.getTier() >= 4) {
                int phase = context.getStage();
                // A lastPhase of -1 means no baseline yet, so the first tick at tier 4 only
                // records the phase. A later rise such as 2 to 3 emits char_; a fall emits
                // nothing.
                if (state.lastPhase >= 0 && phase > state.lastPhase) {
                    recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.char_, context, null);
                }
                state.lastPhase = phase;

                boolean flag = context.hasFlagEight();
                // Only the change from true to false emits else_; a change from false to true is
                // just stored.
                if (state.lastFlag && !flag) {
                    recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.else_, context, null);
                }
                state.lastFlag = flag;
            } else {
                // Resetting here means a boss that returns to tier 4 starts without a baseline and
                // does not emit a false phase rise.
                state.lastPhase = -1;
                state.lastFlag = false;
            }

            // A timer counts as armed only while it is non-negative. When it expires it is set
            // back to a stored constant, so it fires once, and only a tier-3 boss records else_
            // for it.
            if (state.cooldownEnd >= 0 && gameTime >= state.cooldownEnd) {
                state.cooldownEnd = constant$6();
                if (context.getTier() == 3) {
                    recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.else_, context, null);
                }
            }
            // Unlike the cooldown timer, recharge expiry records char_ at any tier.
            if (state.rechargeEnd >= 0 && gameTime >= state.rechargeEnd) {
                state.rechargeEnd = constant$7();
                recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.char_, context, null);
            }
        }
        // Removes the state of dead or unlisted bosses. If such a boss shows up again, stateOf
        // gives it new state.
        bossStates.keySet().retainAll(activeBosses);
    }

    // Bootstrap for the constants below; the key depends on the calling class's name.
    private static Object d(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // Because ^ binds looser than +, the key is (classNameHash*31 + nameHash) XOR the fixed
        // mask.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xc25e2941;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Each character steps a linear congruential generator (multiply by 1103515245, add
            // 12345) and is XORed with the key's upper bits, truncated to 16 bits.
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        // A long is built from the first four chars, 16 bits each from high to low, and an int
        // from the first two, so shorter input throws ArrayIndexOutOfBoundsException.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Returns the value cached in cell 0. The first call links it through the handle$0 bootstrap
     * and caches either the value or the LinkageError.
     */
    private static long constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                // The failure is cached too, so every later call rethrows the same error and does
                // not try to link again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Looks up the static bootstrap in IIl1 with type$0's signature and caches the handle in cell
     * 1. Reflective failures are turned into the matching LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(IIl1.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, Class, String) returning Object, the same signature as d.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same lazy pattern as constant$0, using cell 2 and a String result.
     */
    private static String constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3, a String tested with contains in applyCooldowns.
     */
    private static String constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 4, the key passed to l11I.do__7 in recordEvent.
     */
    private static String constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 5, the log's placeholder for a missing player.
     */
    private static String constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 6, the key that gates onPlayerDamaged.
     */
    private static String constant$5() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 7, the value cooldownEnd takes after it fires.
     */
    private static long constant$6() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 8, the value rechargeEnd takes after it fires.
     */
    private static long constant$7() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * One log entry: the event kind, the boss's numeric id, the attacker's scoreboard name or a
     * placeholder, and the game time.
     */
    public record RecentEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent event,
                              int bossId,
                              String attackerName,
                              long gameTime) {
    }

    /**
     * Mutable state for one boss. lastPhase and lastFlag are the baselines for edge detection, the
     * two timers count as armed only while non-negative, and attackers holds the last player UUID
     * for each event kind.
     */
    static final class IIIl {
        final cyou.rimuru.mrityu.boss.attack.AttackController controller;
        int lastPhase = -1;
        boolean lastFlag;
        long cooldownEnd = constant$8();
        long rechargeEnd = constant$9();
        /**
         * An EnumMap rejects null keys, which recordEvent avoids by returning early on a null
         * event.
         */
        final Map<cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent, UUID> attackers =
                new EnumMap<>(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.class);

        /**
         * The controller gets the seed from stateOf and uses priorityOf to rank attacks.
         */
        IIIl(long seed) {
            this.controller = new cyou.rimuru.mrityu.boss.attack.AttackController(
                    seed,
                    IIl1::priorityOf);
        }

        // Bootstrap for this class's constants; the key depends on the calling class's name.
        private static Object c(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
            // Uses the same scheme as d with a different mask, reached through this class's own
            // handle.
            int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xbbe88723;
            char[] chars = encoded.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                key = key * 1103515245 + 12345;
                chars[index] ^= key >>> 16;
            }
            if (type == long.class) {
                return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
            }
            if (type == int.class) {
                return chars[0] << 16 | chars[1];
            }
            return new String(chars).intern();
        }

        /**
         * Cell 9, linked through handle$1, gives the starting value of cooldownEnd.
         */
        private static long constant$8() {
            Linkage$ linked = Linkage$.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(9,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", long.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(9, null, error);
                }
            }
            return (long) linked.get();
        }

        /**
         * Binds IIIl's own bootstrap, cached in cell 10.
         */
        private static MethodHandle handle$1() {
            Linkage$ linked = Linkage$.cells.get(10);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(10, MethodHandles.lookup().findStatic(IIIl.class, "", type$1()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(10, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(10, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType type$1() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }

        /**
         * Cell 11 gives the starting value of rechargeEnd.
         */
        private static long constant$9() {
            Linkage$ linked = Linkage$.cells.get(11);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(11,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", long.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(11, null, error);
                }
            }
            return (long) linked.get();
        }
    }

    private static final class Linkage$ {
        /**
         * Twelve slots, indices 0 to 11, shared by both classes; each slot is written at most
         * once.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Uses compareAndSet from null, so the first writer wins when threads race. Every caller
         * gets back what is stored, and a losing thread's own result is thrown away.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first. Its result
         * passes through identity for the requested class, which casts or unboxes it. Any failure
         * other than an Error is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as is. Otherwise it maps the exception to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError, with the cause set to the original cause or to the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
