/*
 * Keeps an index of loaded living entities for each dimension, filled by Fabric entity load and
 * unload events and corrected on server ticks, and uses it to answer target queries by UUID,
 * radius, XZ range or box. Queries take players straight from the level's player list and take
 * other entities from the index, either by a linear pass or through a per-dimension grid of
 * 32-block cells rebuilt at most once per game tick. The find queries other than findById pass
 * each candidate through isValidTarget. The maps are unsynchronized HashMaps used by both event
 * callbacks and queries. A few constants (the excluded type's namespace and path, the cell-key
 * mask and the grid's starting tick) are produced on first use by reflective bootstrap methods and
 * cached in Linkage cells.
 */
package cyou.rimuru.mrityu.boss;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import standin.StandIn;

/**
 * Tracks living entities per dimension and answers target queries (by id, radius, XZ area or box),
 * using a per-tick grid of 32-block cells for smaller searches.
 */
public final class LivingEntities {
    // track entities per dimension
    private static final Map<ResourceKey<Level>, Map<UUID, LivingEntity>> entitiesByDimension = new HashMap<>();
 
    /**
     * One grid per dimension, reused across calls; its buckets are only current for the game tick
     * stored in it.
     */
    private static final Map<ResourceKey<Level>, ChunkIndex> gridCaches = new HashMap<>();

    /**
     * Set when the server starts and refreshed every tick; set back to null by the stopping
     * handler, so server() can return null.
     */
    private static MinecraftServer server;

    private LivingEntities() {
    }

    /**
     * Wires the index to Fabric events; nothing is tracked until this has run.
     */
    public static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof LivingEntity living) {
                // LinkedHashMap keeps load order, so linear scans visit entities in the order they
                // loaded, and equal-distance sort ties keep that order.
                entitiesByDimension
                        .computeIfAbsent(world.dimension(), key -> new LinkedHashMap<>())
                        .put(living.getUUID(), living);
            }
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof LivingEntity living) {
                var map = entitiesByDimension.get(world.dimension());
                // Identity check: if another instance has since been stored under the same UUID,
                // this unload leaves the newer entry in place.
                if (map != null && map.get(entity.getUUID()) == entity) {
                    map.remove(entity.getUUID());
                }
                // Boss health bookkeeping is dropped on every living unload, even when the index
                // entry was not removed.
                BossHealth.untrack(living);
            }
        });
        ServerLifecycleEvents.SERVER_STARTED.register(started -> server = started);
        ServerLifecycleEvents.SERVER_STOPPING.register(stopping -> {
            // Clearing happens only when isStopped() already reports true; otherwise the handler
            // returns and the maps and server are kept.
            if (!stopping.isStopped()) {
                return;
            }
            entitiesByDimension.clear();
            gridCaches.clear();
            server = null;
        });
        ServerTickEvents.END_SERVER_TICK.register(LivingEntities::tick);
    }

    /** Re-adds online players every tick; every 200 ticks prunes stale entries and rescans the levels. */
    private static void tick(MinecraftServer current) {
        server = current;
        // Players are re-added each tick with putIfAbsent, so a player missing from its
        // dimension's map reappears within a tick, while an existing entry is never replaced.
        for (var player : current.playerList.getPlayers()) {
            if (player.isRemoved()) continue;
            entitiesByDimension
                    .computeIfAbsent(player.level().dimension(), key -> new LinkedHashMap<>())
                    .putIfAbsent(player.getUUID(), player);
        }
        // Only tick counts that are multiples of 200 (0, 200, 400, ...) run the maintenance pass
        // below; other ticks stop here.
        if (current.getTickCount() % 200 != 0) {
            return;
        }

        for (var level : current.getAllLevels()) {
            var levelEntities = entitiesByDimension.computeIfAbsent(level.dimension(),
                    key -> new LinkedHashMap<>());
            // Drops removed entities and entries whose level is no longer this one, which the
            // unload listener may not have cleared.
            levelEntities.values().removeIf(entity -> entity.isRemoved() || entity.level() != level);
            // The full entity rescan is only paid for levels where IllI.activeBossesIn reports
            // something; other levels are just pruned.
            if (IllI.activeBossesIn(level).isEmpty()) {
                continue;
            }
            for (var enumerated : level.getAllEntities()) {
                if (enumerated instanceof LivingEntity living && !living.isRemoved()) {
                    // putIfAbsent keeps the instance already indexed under a UUID rather than
                    // overwriting it.
                    levelEntities.putIfAbsent(living.getUUID(), living);
                }
            }
        }
    }

    /** Players and living mobs are valid targets; armor stands, {@link StandIn} instances and the excluded type are not. */
    public static boolean isValidTarget(Entity entrance) {
        // Server players stop here: their validity is exactly what l1ll.shouldShieldDeath returns,
        // and none of the checks below apply to them.
        if (entrance instanceof ServerPlayer player) {
            return l1ll.shouldShieldDeath(player);
        }
        if (!(entrance instanceof LivingEntity entity) || entity.isRemoved()) {
            return false;
        }
        if (entrance instanceof ArmorStand || entrance instanceof StandIn || isExcludedType(entrance)) {
            return false;
        }
        // Only Player instances that are not ServerPlayer reach this spectator check.
        if (entrance instanceof Player player && player.isSpectator()) {
            return false;
        }
        if (BossForce.forced(entrance)) {
            return false;
        }
        if (entity.deathTime > 0 || BossHealth.isErased(entity)) {
            return false;
        }
        // Written as !(health > 0) so NaN health also counts as not alive; such an entity is still
        // valid if BossHealth tracks it, and otherwise BossHealth.isLive decides.
        if (!(entity.getEntityData().get(LivingEntity.DATA_HEALTH_ID) > 0.0F)
                && !BossHealth.isTracked(entity)) {
            return BossHealth.isLive(entity);
        }
        return true;
    }

    /**
     * Squared distance is compared against a squared radius so no square root is taken; e.g.
     * (0,0,0) to (3,4,0) gives 25, which passes a radius of 5 since 25 is not greater than 25.
     */
    public static double distanceSquared(Vec3 point, Vec3 case_) {
        double dx = point.x - case_.x;
        double dy = point.y - case_.y;
        double dz = point.z - case_.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Strict comparisons mean boxes that only touch count as disjoint, e.g. a maxX of 5 against a
     * minX of 5 gives false.
     */
    public static boolean intersects(AABB point, AABB aarect) {
        return point.minX < aarect.maxX && point.maxX > aarect.minX
                && point.minY < aarect.maxY && point.maxY > aarect.minY
                && point.minZ < aarect.maxZ && point.maxZ > aarect.minZ;
    }

    /** True for the entity type whose registry namespace and path match the encoded constants. */
    private static boolean isExcludedType(Entity entrance) {
        // A null registry key means not excluded; because of short-circuiting, targetNamespace is
        // only fetched for a non-null key and targetPath only after the namespace matched.
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entrance.getType());
        return id != null && targetNamespace().equals(id.getNamespace())
                && targetPath().equals(id.getPath());
    }

    /**
     * A null UUID yields null. A UUID belonging to an online player never falls back to the index:
     * that player is returned only if not removed and in this level, otherwise null.
     */
    public static LivingEntity findById(ServerLevel reference, UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // check if player is online
        var player = reference.getServer().playerList.getPlayer(uuid);
        if (player != null) {
            return !player.isRemoved() && player.level() == reference ? player : null;
        }
        var level = entitiesByDimension.get(reference.dimension());
        var entity = level == null ? null : level.get(uuid);
        // Index hits are rechecked for removal and level, since entries can be stale between
        // maintenance passes.
        return entity != null && !entity.isRemoved() && entity.level() == reference ? entity : null;
    }

    /**
     * Level players first, then every indexed non-player; unlike the find methods this applies no
     * validity, removal or level filter.
     */
    static List<LivingEntity> allTargets(ServerLevel reference) {
        var levels = new ArrayList<LivingEntity>(reference.players());
        var level = entitiesByDimension.get(reference.dimension());
        if (level != null) {
            for (var value : level.values()) {
                if (value instanceof ServerPlayer) {
                    continue;
                }
                levels.add(value);
            }
        }
        return levels;
    }

    /** Sorted by ascending 3D distance. Uses grid backend up to 192 blocks, linear scan otherwise. */
    public static List<LivingEntity> findNearby(
            ServerLevel reference,
            Vec3 sampler,
            double direction
    ) {
        var levels = new ArrayList<LivingEntity>();
        double distance2 = direction * direction;
        List<ServerPlayer> players = reference.players();
        for (var player : players) {
            if (distanceSquared(player.position(), sampler) > distance2
                    || !isValidTarget(player)) {
                continue;
            }
            levels.add(player);
        }

        // A radius of exactly 192 still takes the grid path; only larger radii scan the whole
        // index linearly.
        if (direction > 192.0D) {
            var levelz = entitiesByDimension.get(reference.dimension());
            if (levelz != null) {
                for (var value : levelz.values()) {
                    // The level check is needed because index entries can point to another
                    // dimension until the next prune.
                    if (value instanceof ServerPlayer || value.level() != reference
                            || distanceSquared(value.position(), sampler) > distance2
                            || !isValidTarget(value)) {
                        continue;
                    }
                    levels.add(value);
                }
            }
        } else {
            // The grid is asked for the axis-aligned cube around the sphere, so its results still
            // include the cube's corners.
            collectFromGrid(
                    reference,
                    new AABB(
                            sampler.x - direction, sampler.y - direction, sampler.z - direction,
                            sampler.x + direction, sampler.y + direction, sampler.z + direction
                    ),
                    levels
            );
            // Trims those corners: with radius 10 (distance2 100), an entity at offset (8, 8, 0)
            // is inside the cube but 128 > 100, so it is removed. Players already passed the same
            // test above, so only grid results are affected.
            levels.removeIf(entity -> distanceSquared(entity.position(), sampler) > distance2);
        }

        // Both paths end sorted nearest first; List.sort is stable, so at equal distance players
        // stay ahead of other entities.
        levels.sort(Comparator.comparingDouble(entity -> distanceSquared(entity.position(), sampler)));
        return levels;
    }

    /**
     * Range membership comes from IlII.withinRange on full positions, ordering from
     * IlII.distanceSquared on X and Z only; unlike findNearby this always scans the index
     * linearly.
     */
    public static List<LivingEntity> findNearbyXZ(ServerLevel reference, Vec3 sampler) {
        var levels = new ArrayList<LivingEntity>();
        for (var player : reference.players()) {
            if (!IlII.withinRange(player.position(), sampler)
                    || !isValidTarget(player)) {
                continue;
            }
            levels.add(player);
        }
        var levelz = entitiesByDimension.get(reference.dimension());
        if (levelz != null) {
            for (var value : levelz.values()) {
                if (value instanceof ServerPlayer || value.level() != reference) {
                    continue;
                }
                if (!IlII.withinRange(value.position(), sampler)
                        || !isValidTarget(value)) {
                    continue;
                }
                levels.add(value);
            }
        }
        levels.sort(Comparator.comparingDouble(value -> IlII.distanceSquared(
                value.getX(), value.getZ(), sampler.x, sampler.z
        )));
        return levels;
    }


    /** Grid-accelerated for boxes up to 768 blocks in X and Z, linear scan otherwise. */
    public static List<LivingEntity> findInBox(ServerLevel reference, AABB case_) {
        // The result is not sorted: players first, then entities in index or grid order.
        var levels = new ArrayList<LivingEntity>();
        for (var player : reference.players()) {
            if (!intersects(player.getBoundingBox(), case_)
                    || !isValidTarget(player)) {
                continue;
            }
            levels.add(player);
        }

        // fall back to linear scan
        if (case_.getXsize() > 768.0D || case_.getZsize() > 768.0D) {
            var levelz = entitiesByDimension.get(reference.dimension());
            if (levelz != null) {
                for (var value : levelz.values()) {
                    if (value instanceof ServerPlayer || value.level() != reference
                            || !intersects(value.getBoundingBox(), case_)
                            || !isValidTarget(value)) {
                        continue;
                    }
                    levels.add(value);
                }
            }
            return levels;
        }

        // The grid path applies the same exact-box and validity tests inside collectFromGrid.
        collectFromGrid(reference, case_, levels);
        return levels;
    }

    // adds the valid targets from grid cells within 4 blocks of the box that intersect it.
    private static void collectFromGrid(ServerLevel reference, AABB case_, List<LivingEntity> values) {
        var cache = grid(reference);
        // Example: minX 10.5 floors to 10, minus 4 is 6, floorDiv gives cell 0; maxX 70 plus 4 is
        // 74, cell 2; so cells 0 to 2 are read. floorDiv rounds toward negative infinity, so minX
        // −3 becomes −7 and cell −1, where plain division would give 0.
        int minX = Math.floorDiv((int) Math.floor(case_.minX) - 4, 32);
        int maxX = Math.floorDiv((int) Math.floor(case_.maxX) + 4, 32);
        int minZ = Math.floorDiv((int) Math.floor(case_.minZ) - 4, 32);
        int maxZ = Math.floorDiv((int) Math.floor(case_.maxZ) + 4, 32);
        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                // Empty cells have no bucket, so absent keys are simply skipped.
                var chunkIndex = cache.buckets.get(chunkKey(chunkX, chunkZ));
                if (chunkIndex == null) {
                    continue;
                }
                for (var value : chunkIndex) {
                    // A cell only roughly overlaps the box, so each candidate's bounding box is
                    // tested against the exact box before validation.
                    if (!intersects(value.getBoundingBox(), case_)
                            || !isValidTarget(value)) {
                        continue;
                    }
                    values.add(value);
                }
            }
        }
    }

    // rebuilds the dimension's grid at most once per game tick.
    private static ChunkIndex grid(ServerLevel reference) {
        // Game time, not the server tick count, decides freshness; every query in one tick shares
        // one build, so an entity that moved during that tick is still filed under the cell
        // computed at build time.
        var cache = gridCaches.computeIfAbsent(reference.dimension(), key -> new ChunkIndex());
        long size = reference.getGameTime();
        if (cache.lastTick == size) {
            return cache;
        }
        cache.lastTick = size;
        // A stale grid is rebuilt from scratch; players are left out because every query adds them
        // from the level's player list, which also keeps them from appearing twice.
        cache.buckets.clear();
        var levels = entitiesByDimension.get(reference.dimension());
        if (levels == null) {
            return cache;
        }
        for (var entity : levels.values()) {
            if (entity instanceof ServerPlayer || entity.isRemoved()
                    || entity.level() != reference) {
                continue;
            }
            // The cell comes from block coordinates: blockX 31 gives 0, 32 gives 1, and −1 gives
            // −1.
            long key = chunkKey(Math.floorDiv(entity.getBlockX(), 32), Math.floorDiv(entity.getBlockZ(), 32));
            var value = cache.buckets.get(key);
            if (value == null) {
                value = new ArrayList<>(4);
                cache.buckets.put(key, value);
            }
            value.add(entity);
        }
        return cache;
    }

    // Packs the grid cell into a long, x in the high 32 bits.
    private static long chunkKey(int moveX, int moveZ) {
        // x is widened to long before the shift so its bits land in the upper half; z passes
        // through zMask() before being ORed in.
        return ((long) moveX << 32) | (moveZ & zMask());
    }

    // Grid of non-player living entities in 32-block cells, keyed by the game tick it was built for.
    private static final class ChunkIndex {
        /**
         * The starting value comes from initialTick(); the first grid() call rebuilds whenever the
         * game time differs from it.
         */
        long lastTick = initialTick();

        final Long2ObjectMap<List<LivingEntity>> buckets = new Long2ObjectOpenHashMap<>();

        // Bootstrap for the encoded constants; looked up reflectively by name.
        private static Object le(MethodHandles.Lookup lookup, String variant, Class<?> kind, String sealed) {
            // Since + binds tighter than ^, the seed is (31 times the class-name hash plus the
            // name hash) XOR the constant. Each char is XORed with the top bits of a linear
            // congruential step (times 1103515245 plus 12345). A long result packs the first four
            // chars 16 bits each, an int the first two, and any other kind returns the interned
            // String.
            int state = 31 * lookup.lookupClass().getName().hashCode() + variant.hashCode() ^ 0x27633809;
            char[] data = sealed.toCharArray();
            for (int i = 0; i < data.length; i++) {
                state = state * 1103515245 + 12345;
                data[i] = (char) (data[i] ^ (state >>> 16));
            }
            if (kind == long.class) {
                return ((long) data[0] << 48)
                        | ((long) data[1] << 32)
                        | ((long) data[2] << 16)
                        | (long) data[3];
            }
            if (kind == int.class) {
                return (data[0] << 16) | data[1];
            }
            return new String(data).intern();
        }

        /**
         * Cached in Linkage cell 4; a LinkageError from the first attempt is stored and rethrown
         * on every later call instead of retrying.
         */
        private static long initialTick() {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(
                            4,
                            Linkage.constant(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    long.class,
                                    ""
                            ),
                            null
                    );
                } catch (LinkageError failed) {
                    linked = Linkage.keep(4, null, failed);
                }
            }
            // Unboxes the stored Object to long; Linkage.constant has already converted the result
            // to the requested class.
            return (long) linked.get();
        }

        /**
         * Handle to ChunkIndex's own bootstrap, cached in cell 5; reflective lookup failures are
         * turned into LinkageErrors by Linkage.failure so they can be stored like any other
         * failure.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(
                            5,
                            MethodHandles.lookup().findStatic(ChunkIndex.class, "", bootstrapType()),
                            null
                    );
                } catch (ReflectiveOperationException failed) {
                    linked = Linkage.keep(5, null, Linkage.failure(failed));
                } catch (LinkageError failed) {
                    linked = Linkage.keep(5, null, failed);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * The type (Lookup, String, Class, String) returning Object, matching the parameter list
         * of le.
         */
        private static MethodType bootstrapType() {
            Class<?>[] parameters = new Class<?>[] {
                    MethodHandles.Lookup.class,
                    String.class,
                    Class.class,
                    String.class
            };
            return MethodType.methodType(Object.class, parameters);
        }
    }

    /**
     * Null before SERVER_STARTED and after the stopping handler clears it.
     */
    static MinecraftServer server() {
        return server;
    }

    /** Drops the entity from its dimension's index if it is still the tracked instance. */
    static void forget(ServerLevel reference, LivingEntity entity) {
        var map = entitiesByDimension.get(reference.dimension());
        if (map != null && map.get(entity.getUUID()) == entity) {
            map.remove(entity.getUUID());
        }
    }

    // Bootstrap for the encoded constants; looked up reflectively by name.
    private static Object Y(MethodHandles.Lookup lookup, String variant, Class<?> kind, String sealed) {
        // Same scheme as ChunkIndex.le with a different XOR constant; it serves cells 0 to 3
        // through the outer bootstrapHandle().
        int state = 31 * lookup.lookupClass().getName().hashCode() + variant.hashCode() ^ 0xbc6b84d4;
        char[] data = sealed.toCharArray();
        for (int i = 0; i < data.length; i++) {
            state = state * 1103515245 + 12345;
            data[i] = (char) (data[i] ^ (state >>> 16));
        }
        if (kind == long.class) {
            return ((long) data[0] << 48)
                    | ((long) data[1] << 32)
                    | ((long) data[2] << 16)
                    | (long) data[3];
        }
        if (kind == int.class) {
            return (data[0] << 16) | data[1];
        }
        return new String(data).intern();
    }

    // Each cell holds a linked value or the LinkageError its linking threw; the first stored result wins.
    private static final class Linkage {
        /**
         * Slots: 0 namespace, 1 outer bootstrap handle, 2 path, 3 cell-key mask, 4 grid starting
         * tick, 5 ChunkIndex bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means only the first result is kept; when two threads race,
            // the loser's result is discarded and both return the stored one.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on each access, so a failed link stays failed for the
            // life of the class.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object produced = bootstrap.invokeWithArguments(arguments);
                if (!(produced instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) produced).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return produced;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects handles with fewer than two parameters or whose first parameter is not a Lookup,
         * then runs the bootstrap and passes its result through an identity handle of the
         * requested class (arguments[2]), which casts or unboxes it to that type. Errors pass
         * through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is reused as is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError fixup = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                fixup = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                fixup = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                fixup = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, else the
            // exception itself.
            fixup.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return fixup;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Cell 0, linked through the outer bootstrap on first use; isExcludedType compares it with the
     * registry namespace.
     */
    private static String targetNamespace() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        0,
                        Linkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                ""
                        ),
                        null
                );
            } catch (LinkageError failed) {
                linked = Linkage.keep(0, null, failed);
            }
        }
        return (String) linked.get();
    }

    /**
     * Handle to the outer class's bootstrap Y, cached in cell 1 and shared by cells 0, 2 and 3.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(LivingEntities.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException failed) {
                linked = Linkage.keep(1, null, Linkage.failure(failed));
            } catch (LinkageError failed) {
                linked = Linkage.keep(1, null, failed);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same parameter list as Y, returning Object, so findStatic can resolve it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                String.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2; compared with the registry path only after the namespace already matched.
     */
    private static String targetPath() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        2,
                        Linkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                String.class,
                                ""
                        ),
                        null
                );
            } catch (LinkageError failed) {
                linked = Linkage.keep(2, null, failed);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3, read on every chunkKey call; after the first successful link each read is a single
     * array lookup.
     */
    private static long zMask() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        3,
                        Linkage.constant(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                long.class,
                                ""
                        ),
                        null
                );
            } catch (LinkageError failed) {
                linked = Linkage.keep(3, null, failed);
            }
        }
        return (long) linked.get();
    }

}
