/*
 * Each server tick, this code checks every player's horizontal distance to each II1l that
 * IllI.bossesIn returns for the player's level, using a 400-block radius. While a player is in
 * range it grants survival flight, records their position history and, every fourth tick, moves
 * them out of a wall if they are stuck in one. Outside the range it takes that flight away again.
 * The static expiry map and fallProtected set are shared between tick and the public query
 * methods. register must run before tick is ever called. Tag strings are resolved lazily through
 * the Linkage cells, and each resolved value is cached by slot index.
 */
package cyou.rimuru.mrityu.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class IlII {
    /**
     * The range is measured in blocks but always compared as a squared distance, 400² = 160000, so
     * no square root is needed.
     */
    public static final double RANGE = 400.0;

    /**
     * Maps a player UUID to the game time until which fly grace lasts; tick drops the entry once
     * it has passed or the player is dead.
     */
    private static final Map<UUID, Long> expiry = new HashMap<>();
    /**
     * tick removes a UUID once that player is on the ground, dead or a spectator.
     */
    private static final Set<UUID> fallProtected = new HashSet<>();

    private IlII() {
    }

    /**
     * Example: point at (0,0) and entity at (300,250) gives 90000 + 62500 = 152500, which is at
     * most 160000, so true; an II1l whose hasFlagFour is true never counts as in range.
     */
    public static boolean do__5(BaseEntity point, Entity entity) {
        if (point instanceof II1l ii1l && ii1l.hasFlagFour()) {
            return false;
        }
        return do__2(point, entity) <= RANGE * RANGE;
    }

    public static boolean withinRange(Vec3 a, Vec3 b) {
        return withinRange(a.x, a.z, b.x, b.z);
    }

    public static boolean withinRange(double ax, double az, double bx, double bz) {
        return distanceSquared(ax, az, bx, bz) <= RANGE * RANGE;
    }

    public static II1l nearest(ServerLevel level, Vec3 pos) {
        II1l nearest = null;
        // Starting the best distance at RANGE² means only an II1l within range can win; with <=, a
        // tie goes to the later one in the list, and an empty list or no match returns null.
        double nearestDistance = RANGE * RANGE;
        for (II1l mine : IllI.bossesIn(level)) {
            double distance = distanceSquared(mine.getX(), mine.getZ(), pos.x, pos.z);
            if (distance <= nearestDistance) {
                nearest = mine;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    public static boolean hasFlyGrace(Entity entity) {
        Long until = expiry.get(entity.getUUID());
        // The result is false when no entry exists; otherwise it is true only strictly before the
        // stored game time.
        return until != null && entity.level().getGameTime() < until;
    }

    public static boolean isFallProtected(Entity entity, DamageSource source) {
        // Only damage types in the fall tag are blocked, and only while the UUID stays in
        // fallProtected.
        return source.is(DamageTypeTags.IS_FALL) && fallProtected.contains(entity.getUUID());
    }

    public static void markFallProtected(ServerPlayer player) {
        fallProtected.add(player.getUUID());
    }

    /**
     * Y is ignored, so this is a horizontal distance; for example (3,4) against (0,0) gives 25.
     */
    public static double distanceSquared(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz;
    }

    public static double do__2(BaseEntity point, Entity entity) {
        return distanceSquared(point.getX(), point.getZ(), entity.getX(), entity.getZ());
    }

    public static void register() {
        // Each call adds another listener, so calling this twice would run tick twice per server
        // tick.
        ServerTickEvents.END_SERVER_TICK.register(IlII::tick);
    }

    private static void tick(MinecraftServer server) {
        // Flight granting and removal run only on ticks divisible by 5, while the other steps run
        // every tick.
        boolean checkFlight = server.getTickCount() % 5 == 0;
        for (ServerLevel level : server.getAllLevels()) {
            List<II1l> mine = IllI.bossesIn(level);
            for (ServerPlayer player : level.players()) {
                boolean near = false;
                boolean unstick = false;
                for (II1l vessel : mine) {
                    // near ORs together the results for all II1l instances, so an empty list
                    // leaves it false.
                    near |= do__5(vessel, player);
                }
                unstick = near;

                // History is kept only while the player is near, alive and not a spectator; any
                // other state wipes it.
                if (near && player.isAlive() && !player.isSpectator()) {
                    PositionHistory.record(player, level.getGameTime());
                } else {
                    PositionHistory.clear(player.getUUID());
                }

                // Wall rescue runs only on ticks divisible by 4, and only for living,
                // non-spectator players in range.
                if (unstick && player.isAlive() && !player.isSpectator()
                        && server.getTickCount() % 4 == 0 && player.isInWall()) {
                    moveOutOfWall(level, player);
                }

                // While grace is active and the player is alive, flight is reset every tick and
                // the rest of the loop is skipped, including fall-protection cleanup and flight
                // granting; once grace expires or the player dies, the entry is removed.
                if (expiry.containsKey(player.getUUID())) {
                    if (hasFlyGrace(player) && player.isAlive()) {
                        resetFlight(player);
                        continue;
                    }
                    expiry.remove(player.getUUID());
                }
                if (fallProtected.contains(player.getUUID())
                        && (player.onGround() || !player.isAlive() || player.isSpectator())) {
                    fallProtected.remove(player.getUUID());
                }

                if (!checkFlight) {
                    continue;
                }
                boolean tagged = player.entityTags().contains(linkedString1());
                boolean survival = player.gameMode().isSurvival();
                // mayfly is set, and onUpdateAbilities is called, only when mayfly actually
                // changes.
                if (near && survival && player.isAlive()) {
                    if (!player.getAbilities().mayfly) {
                        player.getAbilities().mayfly = true;
                        player.onUpdateAbilities();
                    }
                    if (!tagged) {
                        player.addTag(linkedString2());
                    }
                } else if (tagged && !near) {
                    removeFlight(player);
                }
            }
        }
    }

    // Searches outward ring by ring for the closest column whose top is at most 3 blocks above the player.
    private static void moveOutOfWall(ServerLevel level, ServerPlayer player) {
        // The default target is the top of the player's own column, and it is used if no ring
        // within radius 12 qualifies.
        int originX = Mth.floor(player.getX());
        int originZ = Mth.floor(player.getZ());
        int bestX = originX;
        int bestZ = originZ;
        int bestY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, originX, originZ);
        double bestDistance = Double.MAX_VALUE;

        // The bestDistance check ends the search after the first radius that yields any candidate.
        for (int radius = 1; radius <= 12 && bestDistance == Double.MAX_VALUE; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Only cells on the square ring's edge are kept; for example, radius 2 gives
                    // the 16 cells where max(|x|,|z|) = 2.
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                        continue;
                    }
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, originX + x, originZ + z);
                    if (top > player.getY() + 3.0) {
                        continue;
                    }
                    // Within a ring, the squared Euclidean distance prefers edge midpoints: at
                    // radius 1, (1,0) scores 1 and beats (1,1) at 2, and strict < keeps the first
                    // cell found on a tie.
                    double distance = x * x + z * z;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestX = originX + x;
                        bestZ = originZ + z;
                        bestY = top;
                    }
                }
            }
        }

        // The player lands at the block centre, 0.05 above the top, and fallDistance is cleared so
        // the move itself causes no fall damage.
        player.connection.teleport(bestX + 0.5, bestY + 0.05, bestZ + 0.5, player.getYRot(), player.getXRot());
        player.fallDistance = 0.0F;
    }

    private static void removeFlight(ServerPlayer player) {
        // The tag is removed in every game mode, but abilities are changed only in survival.
        player.removeTag(linkedString3());
        if (!player.gameMode().isSurvival()) {
            return;
        }

        boolean wasFlying = player.getAbilities().flying;
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
        if (wasFlying || !player.onGround()) {
            // Slow falling lasts 200 ticks at amplifier 0, is not ambient, shows no particles and
            // does show its icon.
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false, true));
        }
    }

    private static void resetFlight(ServerPlayer player) {
        boolean changed = false;
        // flying is always cleared, mayfly is cleared only in survival, and the client is updated
        // only when something changed.
        changed |= player.getAbilities().flying;
        player.getAbilities().flying = false;
        if (player.gameMode().isSurvival() && player.getAbilities().mayfly) {
            player.getAbilities().mayfly = false;
            changed = true;
        }
        if (changed) {
            player.onUpdateAbilities();
        }
    }

    /**
     * This resolves through cell 0 during class initialization, so a linkage failure surfaces when
     * the class first loads.
     */
    public static final String STRING_CONSTANT = linkedString0();

    /**
     * Each of the 5 slots memoizes either a value or an error: slot 0 and slots 2–4 serve
     * linkedString0–3, and slot 1 serves bootstrapHandle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // With compareAndSet, the first stored result wins and a thread that loses the race
            // reads the winner's result; errors are cached too, so later calls rethrow the same
            // error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap and requires a CallSite whose target type equals args[2]; any
         * throwable that is not an Error is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * args is ordered lookup, name, type, extra; the bootstrap must take a Lookup first and at
         * least two parameters, and passing the result through identity of args[2] makes a result
         * of the wrong type fail as a wrapped ClassCastException.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // An existing LinkageError cause is reused; otherwise the reflective exception kind
            // picks the matching Error subclass, with IncompatibleClassChangeError as the
            // fallback.
            if (error.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // The unchecked cast is erased, so any throwable is rethrown without being declared.
            throw (T) error;
        }
    }

    private static String linkedString0() {
        // Resolves once, stores either the value or the failure in cell 0, and on every later call
        // returns the value or rethrows that failure.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(0, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // A ReflectiveOperationException from findStatic is converted through
                // Linkage.failure before being cached in cell 1.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IlII.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This matches SI's signature: (Lookup, String, Class, String) returning Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, String.class);
    }

    // Bootstrap that decodes the linked constants with a seeded linear congruential keystream.
    private static Object SI(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // By Java precedence this evaluates as (classHash*31 + nameHash) ^ constant, so the XOR
        // applies to the whole sum.
        int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x777bc29;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The multiply and add wrap on int overflow; the unsigned shift takes bits 16 to 31 of
            // the state as the mask for each char.
            state = state * 1103515245 + 12345;
            chars[i] ^= state >>> 16;
        }
        if (type == long.class) {
            // The first four chars are packed big-endian into a long and the first two into an
            // int; fewer chars than that throws ArrayIndexOutOfBoundsException.
            return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
        }
        if (type == int.class) {
            return (chars[0] << 16) | chars[1];
        }
        return new String(chars).intern();
    }

    private static String linkedString1() {
        // Same pattern as linkedString0, caching in cell 2; linkedString2 and linkedString3 use
        // cells 3 and 4.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String linkedString2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String linkedString3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(4, null, failure);
            }
        }
        return (String) linked.get();
    }
}
