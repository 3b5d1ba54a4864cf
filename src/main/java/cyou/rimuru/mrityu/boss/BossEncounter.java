/*
 * Tracks one boss fight on the server: which players take part, whether the boss is searching for
 * a target, and when later phases may begin. start fills the participant set and marks the search
 * active. tick, called with the current game time, asks findTarget for a player and calls engage
 * once that player is stable or has been targeted long enough; engage ends the search and stamps
 * phaseStart. isWithinWindow, isReadyAt and the idle branch of tick then measure time from
 * phaseStart. A static map filled by a network receiver feeds isStable, and the timing offsets are
 * resolved once and cached in Linkage cells.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.I1II1;
import cyou.rimuru.mrityu.Il1lI.ActiveSkills;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

/** Boss encounter state: participants, target selection and phase timing. */
public final class BossEncounter {
    /**
     * Static, so it is shared by every encounter. Network callbacks write it and tick-time code
     * reads it, which is why it is a concurrent map rather than a plain one.
     */
    private static final Map<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();

    private final II1l boss;
    /**
     * Replaced wholesale by each start call; findTarget reads it to decide who may be chosen.
     */
    private final Set<UUID> participants = new HashSet<>();
    /**
     * True while searching for a target; engage clears it and the idle branch of tick can set it
     * again.
     */
    private boolean active;
    /**
     * findTarget counts the search length from here, and it turns on forced targeting once
     * longConstant9 ticks have passed.
     */
    private long startTick;
    /**
     * Null means no remembered target, so findTarget scans the level again.
     */
    private UUID targetId;
    /**
     * Set only when a new target is picked, so keeping the same target keeps its timer running
     * toward the longConstant3 fallback in tick.
     */
    private long targetSince;
    /**
     * Reference time for every window check; engage sets it to the engage time.
     */
    private long phaseStart = longConstant0();
    /**
     * Starts true so isReadyAt stays silent until the first engage clears it.
     */
    private boolean ready = true;

    BossEncounter(II1l boss) {
        this.boss = boss;
    }

    /**
     * Must run before isStable can see any state. Each payload replaces the player's previous
     * record and is stamped with the server tick count when it arrives. Payloads with no player or
     * no server are dropped.
     */
    public static void init() {
        RimuNet.receive(I1II1.do__3, (payload, context) -> {
            I1II1 state = (I1II1) payload;
            ServerPlayer player = context.player();
            if (player != null && player.level().getServer() != null) {
                playerStates.put(player.getUUID(), new PlayerState(
                        state.do__3(), state.do__4(), player.level().getServer().getTickCount()));
            }
        });
        // Removing the entry on disconnect means a returning player needs a fresh report, and the
        // map does not keep entries for players who have left.
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> playerStates.remove(handler.getPlayer().getUUID()));
    }

    /**
     * True only when a record exists, reports active, names the player's current dimension, and is
     * at least 20 server ticks old. For example, a record stamped at tick 100 makes the player
     * stable from tick 120, unless a newer report arrives first and restarts the count.
     */
    private static boolean isStable(ServerPlayer player) {
        PlayerState state = playerStates.get(player.getUUID());
        return state != null && state.active()
                && state.dimension().equals(player.level().dimension().identifier().toString())
                && player.level().getServer().getTickCount() - state.tick() >= 20;
    }

    /**
     * Ignores an empty id collection and any call while boss.byte__2() is true.
     */
    void start(Collection<UUID> ids) {
        if (ids.isEmpty() || boss.isDefeated()) {
            return;
        }
        // A call while the search is already active still resets it, replacing the participants
        // and restarting the clock. When the search is inactive, the reset depends on ActiveSkills.isActive
        // returning false for the boss.
        if (active || !ActiveSkills.isActive(BossEventKind.null_, boss.getUuid())) {
            participants.clear();
            participants.addAll(ids);
            active = true;
            // Uses the game time from boss.do__8(), so the forced-targeting timer in findTarget
            // counts from this moment.
            startTick = boss.getLevel().getGameTime();
            // Clearing the target makes findTarget choose again from the new participants.
            targetId = null;
            phaseStart = longConstant1();
            ready = true;
            boss.setFlag(32, true);
            boss.setFlag(2, true);
            boss.setPendingPush(Vec3.ZERO);
        }
    }

    /**
     * True for the whole search, and after an engage until longConstant2 ticks past phaseStart.
     */
    boolean isWithinWindow(long now) {
        return active || now < phaseStart + longConstant2();
    }

    boolean isActive() {
        return active;
    }

    /**
     * Returns whether the encounter still needs ticking. While searching it always returns true.
     * After an engage it returns true until phaseStart plus longConstant4, and returns false from
     * then on.
     */
    boolean tick(ServerLevel level, long now) {
        if (active) {
            ServerPlayer player = findTarget(level, now);
            if (player != null
                    && (isStable(player) || now - targetSince >= longConstant3())) {
                engage(level, now, player);
            }
            return true;
        }
        if (now < phaseStart + longConstant4()) {
            // Re-arms the search during the idle window, but only when boss.case__3() holds, a
            // further delay (longConstant5 plus longConstant6) has passed, and ActiveSkills.isActive is
            // false.
            if (boss.isShielded() && now > phaseStart + longConstant5() + longConstant6()
                    && !ActiveSkills.isActive(BossEventKind.null_, boss.getUuid())) {
                active = true;
                targetId = null;
                phaseStart = longConstant7();
                // Restarting startTick means forced targeting is timed from the re-arm and not
                // from the original start.
                startTick = now;
            }
            return true;
        }
        return false;
    }

    /**
     * Fires once per engage. The first call at or after phaseStart plus longConstant8 returns true
     * and sets ready, so later calls return false until engage clears ready again.
     */
    boolean isReadyAt(long now) {
        if (!ready && now >= phaseStart + longConstant8()) {
            ready = true;
            return true;
        }
        return false;
    }

    /**
     * Works in three passes. It first keeps the remembered target if that player is in this level,
     * alive, not spectating, and either accepted by TargetFilter.isTargetable or past the forced time. Otherwise
     * it takes the first participant accepted by TargetFilter.isTargetable. Only when forced does it widen to any
     * living non-spectator who is a participant or is accepted by IlII.do__5. It returns null when
     * no one qualifies.
     */
    private ServerPlayer findTarget(ServerLevel level, long now) {
        // Forced once the search has lasted longConstant9 ticks since startTick.
        boolean forced = now - startTick >= longConstant9();
        ServerPlayer current = targetId == null ? null : level.getServer().getPlayerList().getPlayer(targetId);
        if (current != null && current.level() == level && current.isAlive() && !current.isSpectator()
                && (forced || TargetFilter.isTargetable(current))) {
            return current;
        }
        // Cleared before rescanning, so a search that finds no one leaves no stale target.
        targetId = null;
        // When several players qualify, the order of level.players() decides which one wins.
        for (ServerPlayer candidate : level.players()) {
            if (participants.contains(candidate.getUUID()) && candidate.isAlive()
                    && !candidate.isSpectator() && TargetFilter.isTargetable(candidate)) {
                targetId = candidate.getUUID();
                targetSince = now;
                return candidate;
            }
        }
        // Before the forced time, only participants accepted by TargetFilter.isTargetable can be chosen.
        if (!forced) {
            return null;
        }
        for (ServerPlayer candidate : level.players()) {
            if (candidate.isAlive() && !candidate.isSpectator()
                    && (participants.contains(candidate.getUUID()) || IlII.do__5(boss, candidate))) {
                targetId = candidate.getUUID();
                targetSince = now;
                return candidate;
            }
        }
        return null;
    }

    /**
     * The fields are updated before the new EngagementEvent is handed to ActiveSkills.add, so the encounter has
     * already left the search state by that call.
     */
    private void engage(ServerLevel level, long now, ServerPlayer player) {
        targetId = player.getUUID();
        active = false;
        ready = false;
        phaseStart = now;
        ActiveSkills.add(new EngagementEvent(boss, player, spawnPoint(level, player.position())));
    }

    /**
     * Centres on the respawn block when the server respawn point is in this level's dimension. For
     * example, respawn (10, 64, -3) gives (10.5, 64, -2.5). In any other dimension it falls back
     * to the column at 0.5, 0.5, at the player's height.
     */
    static Vec3 spawnPoint(ServerLevel level, Vec3 playerPos) {
        LevelData.RespawnData respawn = level.getServer().getRespawnData();
        if (respawn != null && respawn.dimension() == level.dimension()) {
            BlockPos pos = respawn.pos();
            return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        }
        return new Vec3(0.5D, playerPos.y, 0.5D);
    }

    /**
     * Looks 14 blocks in front of the player along the facing from getYRot; a yaw of 0 gives
     * forward (0, 0, 1) and side (1, 0, 0). It tries three lanes in turn: straight ahead, then 7
     * blocks to a random side, then the opposite side. Each lane is tested at heights 2 to 14
     * above the player's feet in steps of 2. It keeps the point with the strictly lowest score, so
     * the first one wins ties, and returns null if no score drops below intConstant10.
     */
    static Vec3 findSafeSpot(ServerLevel level, ServerPlayer player, RandomSource random) {
        double yaw = Math.toRadians(player.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 side = new Vec3(forward.z, 0.0D, -forward.x);
        // Chooses which side lane is tried second.
        double primary = random.nextBoolean() ? 1.0D : -1.0D;
        double start = 14.0D;
        Vec3 target = null;
        int bestScore = intConstant10();
        for (double direction : new double[]{0.0D, primary, -primary}) {
            Vec3 base = player.position()
                    .add(forward.scale(start))
                    .add(side.scale(7.0D * direction));
            for (int offset = 0; offset <= 12; offset += 2) {
                Vec3 candidate = new Vec3(base.x, player.getY() + 2.0D + offset, base.z);
                int score = countSolidBlocks(level, candidate);
                if (score < bestScore) {
                    bestScore = score;
                    target = candidate;
                }
                // A score of zero cannot be beaten, so the rest of the lane is skipped.
                if (score == 0) {
                    break;
                }
            }
            // Returns as soon as a lane has found a point with no blocks, leaving any remaining
            // lanes untried.
            if (bestScore == 0) {
                return target;
            }
        }
        return target;
    }

    /**
     * Samples a sparse grid above the floored centre. The radius is ceil(4.5) = 5, so x and z take
     * the values -5, -2, 1 and 4, which is not symmetric around the centre. y runs 0 to 24 in
     * steps of 3, giving 9 layers. That makes 4 × 4 × 9 = 144 samples, and the result counts those
     * with a non-empty collision shape, from 0 to 144.
     */
    private static int countSolidBlocks(ServerLevel level, Vec3 center) {
        int blocks = 0;
        int footprintRadius = Mth.ceil(4.5D);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = 0; y <= Mth.ceil(24.0F); y += 3) {
            for (int x = -footprintRadius; x <= footprintRadius; x += 3) {
                for (int z = -footprintRadius; z <= footprintRadius; z += 3) {
                    cursor.set(Mth.floor(center.x) + x, Mth.floor(center.y) + y, Mth.floor(center.z) + z);
                    if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                        blocks++;
                    }
                }
            }
        }
        return blocks;
    }

    /**
     * Holds the last reported dimension string and active flag, plus the server tick count when
     * the report arrived.
     */
    private record PlayerState(String dimension, boolean active, int tick) {
    }
    /**
     * Builds a key from the lookup class name hash and the constant name, then steps it through a
     * linear congruential update once per char and XORs its high bits into that char. The key
     * comes from the class name, so moving or renaming the class changes every result.
     */
    private static Object LAP(MethodHandles.Lookup caller, String name, Class<?> type, String data) {
        // Addition binds tighter than XOR here, so this is (classHash * 31 + nameHash) XOR the
        // mask.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x1FD3FC25;
        char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            key = key * 1103515245 + 12345;
            chars[index] = (char) (chars[index] ^ (key >>> 16));
        }
        // A long is packed from four chars, 16 bits each, with chars[0] in the top bits; chars are
        // unsigned, so no sign extension occurs. An int uses two chars in the same way, and any
        // other type yields an interned string.
        if (type == long.class) return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        if (type == int.class) return chars[0] << 16 | chars[1];
        return new String(chars).intern();
    }

    /**
     * Resolves the value once through LAP and caches it in cell 0. A LinkageError is cached too,
     * so every later call rethrows the same error. The other constant methods follow this pattern,
     * each with its own cell.
     */
    private static long longConstant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "mEu",
                        long.class,
                        "\u7be1\u0e65\u723d\u4296"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Linkage.get throws the cached error instead of returning a value.
        return ((Long) linked.get()).longValue();
    }

    /**
     * Cell 1 holds the handle to LAP, which is why the constant cells skip index 1. A reflective
     * failure is turned into a LinkageError by Linkage.failure and cached in the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        BossEncounter.class, "LAP", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This must match LAP's parameter and return types exactly, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                String.class
        });
    }

    /**
     * Cell 2; start resets phaseStart to this value.
     */
    private static long longConstant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "nCm",
                        long.class,
                        "\u4180\u3795\u998d\u218d"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    /**
     * Cell 3; this is the window length used by isWithinWindow.
     */
    private static long longConstant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "WRqm",
                        long.class,
                        "\u74b5\u125c\ub159\u61b5"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    private static long longConstant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "RVG",
                        long.class,
                        "\uae83\u88e7\ud5b3\ud763"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    private static long longConstant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "jroD",
                        long.class,
                        "\udfd3\u226d\u083e\ud08e"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    private static long longConstant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "JE",
                        long.class,
                        "\ufec9\uca58\u7ba3\uac28"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    private static long longConstant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "ZAhD",
                        long.class,
                        "\u0ac6\u8c6a\u5d42\u46fe"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    /**
     * Cell 8; the idle branch of tick resets phaseStart to this value when it re-arms the search.
     */
    private static long longConstant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "VD",
                        long.class,
                        "\u8dda\u98fd\u8d83\ud1ea"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    private static long longConstant8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "NO",
                        long.class,
                        "\u6c96\uab75\ubd73\u43a3"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    private static long longConstant9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "tjgi",
                        long.class,
                        "\ua4f2\uc209\ubfb2\ucf2d"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return ((Long) linked.get()).longValue();
    }

    /**
     * Cell 11; this is the starting score bound in findSafeSpot, so a candidate must score below
     * it to be chosen.
     */
    private static int intConstant10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "bcE",
                        int.class,
                        "\u4f6c\ucb2a"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return ((Integer) linked.get()).intValue();
    }

    /**
     * Twelve write-once cells: 0 and 2 to 11 hold constants and 1 holds the bootstrap handle. Each
     * cell holds either a value or an error.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell, so when two threads resolve the same index
            // at once both end up returning the first stored result.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap, then requires that the result is a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged, and any other throwable is wrapped
         * in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Rejects a bootstrap whose first parameter is not a Lookup. The result is then passed
         * through an identity handle of the class in arguments[2], so a value that cannot convert
         * to that type fails as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Returns a LinkageError cause unchanged. Otherwise it picks the matching subtype,
         * defaulting to IncompatibleClassChangeError, and attaches the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError linkage) return linkage;
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * The unchecked cast lets any Throwable be thrown without being declared. The return type
         * lets a caller write throw pass(error).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

}
