/*
 * Runs one boss attack on a grid of 16-block cells whose corner sits two cells west and north of
 * the cell holding the arena center. Each tick, if__5 counts how long each nearby player stays
 * away from cell edges (from tick 60 on), drops a delayed marker under anyone who stays 40 ticks,
 * fires markers and walls during their short active windows, then prunes expired ones. At each
 * start tick listed in BossEventKind.IIII.WALL_START_TICKS it scores the grid lines against player positions and
 * raises one or two walls. if__6 packs the live markers and walls into a fixed 40-int array. The
 * static constants are resolved lazily through method-handle lookups cached in Linkage cells.
 */
package cyou.rimuru.mrityu.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Arena attack: markers under players who linger in one grid cell, plus walls along the arena grid. */
final class IIl1l extends BossBattle {

    /**
     * Each constantIntN runs once during class initialization and caches its result in a Linkage
     * cell; if resolving fails, the stored LinkageError is thrown from class initialization.
     */
    static final int SCAN_INTERVAL = constantInt0();
    static final int SPAWN_INTERVAL = constantInt1();
    static final double PLAYER_MARGIN = 2.5;

    static final int MARKER_DELAY = constantInt2();
    static final int WALL_DELAY = constantInt3();
    static final int MARKER_SLOTS = constantInt4();
    static final int TRACK_TICKS = constantInt5();
    static final float ATTACK_RANGE = 5f;
    static final int MARKER_TICKS = constantInt6();
    static final int STAY_TICKS = constantInt7();
    static final double MARKER_RADIUS = 1.5;
    static final double WALL_HALF_LENGTH = 200;
    static final double WALL_HEIGHT = 30;
    static final float WALL_REACH = 6;
    static final double SAFE_DISTANCE = 2.5;
    static final int WAVE_COUNT = constantInt8();
    static final int WALL_COUNT = constantInt9();

    /**
     * Grid corner in block coordinates, always a multiple of 16; e.g. a center x of 37 gives cell
     * 2 and originX 0, while x of -5 gives cell -1 and originX -48.
     */
    private final int originX;
    private final int originZ;
    /**
     * Ground height under the arena center, sampled once and used as the vertical base of every
     * wall box.
     */
    private final double groundY;
    /**
     * Seed-derived value in 0..10; floorMod keeps it non-negative even when the folded seed is
     * negative.
     */
    private final int variant;

    /**
     * Last tick passed to if__5 or set by for__2; hasMarkerFor reads this field rather than a
     * parameter.
     */
    private int tick;
    /**
     * Entries are created the first time a player is seen and are kept for the rest of this
     * attack.
     */
    private final Map<UUID, IIII> playerTracks = new HashMap<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Wall> walls = new ArrayList<>();

    IIl1l(II1l level, long seed) {
        super(BossEventKind.true_, level, seed);
        Vec3 center = level.position();
        // Mth.floor rounds toward negative infinity, so negative coordinates map to the cell below
        // instead of cell 0.
        int cx = Mth.floor(center.x / 16.0);
        int cz = Mth.floor(center.z / 16.0);
        this.originX = (cx - 2) * 16;
        this.originZ = (cz - 2) * 16;
        this.groundY = do__12(center.x, center.z);
        this.variant = Math.floorMod((int) (seed ^ (seed >>> 29)), 11);
        this.extraInts.add(originX);
        this.extraInts.add(originZ);
        // Height is stored in eighths of a block so a fractional value survives as an int; 64.3
        // becomes 514.
        this.extraInts.add((int) Math.round(groundY * 8.0));
        this.extraInts.add(variant);
    }

    /**
     * Cell index relative to the grid corner, not world chunks; with originX 0, x 37.9 gives 2 and
     * x -0.1 gives -1.
     */
    int toChunkX(double x) {
        return Mth.floor((x - originX) / 16.0);
    }

    int toChunkZ(double z) {
        return Mth.floor((z - originZ) / 16.0);
    }

    private List<Player> getNearbyPlayers() {
        return do__15(serverLevel, do__3);
    }

    /**
     * Order matters: markers and walls are placed, then fired, then pruned, so an object always
     * gets its whole active window before it can be removed.
     */
    @Override
    protected void if__5(int tick) {
        this.tick = tick;
        List<Player> nearby = getNearbyPlayers();
        // For the first 60 ticks no stay time is counted and no markers are placed.
        if (tick >= 60) {
            trackPlayers(tick, nearby);
        }
        activateMarkers(tick);
        // A start tick listed twice in do__3 would spawn walls twice on that tick.
        for (int start : BossEventKind.GridTimeline.WALL_START_TICKS) {
            if (tick == start) {
                spawnWalls(tick, nearby);
            }
        }
        hitWalls(tick);
        // A marker lives 16 delay plus 3 active plus 30 ticks; one spawned at tick 100 is removed
        // on tick 150. Walls use 18 plus 4 plus 30, so one spawned at 100 goes at 153.
        markers.removeIf(m -> tick > m.spawnTick + 16 + 3 + 30);
        walls.removeIf(w -> tick > w.spawnTick + 18 + 4 + 30);
    }

    @Override
    protected void onActive(int tick) {
        // Offsets the received tick by the inherited if__5 value, and calls if__7 only on the
        // first tick.
        this.tick = startedAt + tick;
        if (tick == 0) markForceSync();
    }

    private void trackPlayers(int tick, List<Player> nearby) {
        for (Player player : nearby) {
            IIII track = playerTracks.computeIfAbsent(player.getUUID(), id -> new IIII());
            int cx = toChunkX(player.getX());
            int cz = toChunkZ(player.getZ());
            // Position inside the current cell, in the range 0 to 16 on each axis.
            double inChunkX = player.getX() - originX - cx * 16;
            double inChunkZ = player.getZ() - originZ - cz * 16;
            // Distance to the nearest cell border; at in-cell (3, 10) it is min(3, 13, 10, 6) = 3.
            double edgeDist = Math.min(Math.min(inChunkX, 16.0 - inChunkX), Math.min(inChunkZ, 16.0 - inChunkZ));
            // cx fills the upper 32 bits and cz, after masking with the constantLong10 value,
            // fills the lower bits, giving one key per cell.
            long chunkKey = ((long) cx << 32) | (cz & constantLong10());
            Integer lastVisit = track.lastVisit.get(chunkKey);
            // lastVisit holds the tick at which a cell's cooldown ends; the cell counts as recent
            // until then.
            boolean recentVisit = lastVisit != null && tick < lastVisit;
            // Standing within 2.5 blocks of a border or in a cooling cell resets the count, so a
            // player cannot build stay time while hugging an edge or in a cell that just produced
            // a marker.
            if (edgeDist <= PLAYER_MARGIN || recentVisit) {
                track.stayTicks = 0;
                track.chunkX = cx;
                track.chunkZ = cz;
                continue;
            }
            // Moving to another cell restarts the count from zero.
            if (cx != track.chunkX || cz != track.chunkZ) {
                track.chunkX = cx;
                track.chunkZ = cz;
                track.stayTicks = 0;
            }
            track.stayTicks++;
            // A player who enters a cell's interior at tick 100 and stays reaches 40 on tick 139
            // and gets a marker then, provided the tick is at most 280, fewer than 8 markers are
            // listed and no earlier marker of theirs is still waiting.
            if (track.stayTicks >= 40 && tick <= 280 && markers.size() < 8 && !hasMarkerFor(player.getUUID())) {
                // The marker sits on the ground height at the player's x and z, not at the
                // player's own y.
                Vec3 pos = new Vec3(player.getX(), do__12(player.getX(), player.getZ()), player.getZ());
                markers.add(new Marker(player.getUUID(), pos, tick));
                track.stayTicks = 0;
                // Starts a 56-tick cooldown on this cell; a marker at tick 139 blocks the cell
                // until tick 195.
                track.lastVisit.put(chunkKey, tick + 16 + 40);
                markForceSync();
            }
        }
    }

    /**
     * A marker blocks a new one for the same owner only until its active window ends at spawn plus
     * 19, so a fired marker still waiting to be pruned does not block.
     */
    private boolean hasMarkerFor(UUID owner) {
        for (Marker marker : markers) {
            if (marker.owner.equals(owner) && this.tick <= marker.spawnTick + 16 + 3) {
                return true;
            }
        }
        return false;
    }

    private void activateMarkers(int tick) {
        II1l level = liveBoss();
        for (Marker marker : markers) {
            int age = tick - marker.spawnTick - 16;
            // Active only at ages 0 to 2, that is ticks spawn+16 through spawn+18.
            if (age < 0 || age >= 3) continue;
            for (LivingEntity entity : do__14(marker.pos, 2.8, 64.0, 4096.0)) {
                // The affected set makes each entity take this marker's hit at most once across
                // its three active ticks.
                if (marker.affected.add(entity.getUUID())) {
                    BossDamageHelper.hitKnockbackForced(serverLevel, entity, level, 5.0F, marker.pos, 0.4);
                }
            }
        }
    }

    private void spawnWalls(int tick, List<Player> nearby) {
        // With no players nearby, no wall is placed and if__7 is not called.
        if (nearby.isEmpty()) return;
        // Walls are centered along their length on the level's do__11 point, or on do__3 when
        // do_() returns null.
        Vec3 playersCenter = liveBoss() != null ? liveBoss().position() : do__3;
        double bestScore = -1, secondScore = -1;
        int bestIndex = -1, secondIndex = -1;
        // Indices 0 to 5 are x lines at originX + 16i; indices 6 to 11 are z lines at originZ +
        // 16(i - 6).
        for (int i = 0; i < 12; i++) {
            int axis = i < 6 ? 0 : 1;
            double line = axis == 0 ? (double) (originX + 16 * i) : originZ + 16 * (i - 5 - 1);
            double score = 0.0;
            for (Player player : nearby) {
                double dist = Math.abs((axis == 0 ? player.getX() : player.getZ()) - line);
                // Each player within 6 blocks adds 1000, so the count of close players decides;
                // the 1/(1+dist) part breaks ties toward nearer lines. Players at 2 and 10 blocks
                // score 1000 + 1/3 + 1/11, about 1000.42.
                score += (dist <= 6 ? 1000.0 : 0.0) + 1.0 / (1.0 + dist);
            }
            // Strict comparison keeps the lower index on a tie for best; the displaced best
            // becomes second.
            if (score > bestScore) {
                secondScore = bestScore;
                secondIndex = bestIndex;
                bestScore = score;
                bestIndex = i;
            } else if (score > secondScore) {
                secondScore = score;
                secondIndex = i;
            }
        }
        addWall(bestIndex, playersCenter, tick);
        // A second wall is added only when three or more players are nearby.
        if (nearby.size() >= 3 && secondIndex >= 0) addWall(secondIndex, playersCenter, tick);
        markForceSync();
    }

    private void addWall(int cellIndex, Vec3 playersCenter, int tick) {
        int axis = cellIndex < 6 ? 0 : 1;
        // Index 8 gives axis 1 and coord originZ + 32; the along value is then the center's x.
        double coord = axis == 0 ? (double) (originX + 16 * cellIndex) : originZ + 16 * (cellIndex - 5 - 1);
        walls.add(new Wall(axis, coord, axis == 0 ? playersCenter.z : playersCenter.x, tick));
    }

    private void hitWalls(int tick) {
        II1l level = liveBoss();
        for (Wall wall : walls) {
            // Walls hit only at ages 0 to 3, ticks spawn+18 through spawn+21.
            int age = tick - wall.spawnTick - 18;
            if (age < 0 || age >= 4) continue;
            double wallThickness = 1.8;
            // The box is 3.6 blocks thick across the line, runs from 6 below to 30 above groundY
            // and spans 200 blocks each way from the along point.
            AABB box = wall.side == 0
                    ? new AABB(wall.coord - wallThickness, groundY - 6, wall.along - WALL_HALF_LENGTH,
                    wall.coord + wallThickness, groundY + 30, wall.along + WALL_HALF_LENGTH)
                    : new AABB(wall.along - WALL_HALF_LENGTH, groundY - 6, wall.coord - wallThickness,
                    wall.along + WALL_HALF_LENGTH, groundY + 30, wall.coord + wallThickness);
            for (LivingEntity entity : LivingEntities.findInBox(serverLevel, box)) {
                if (wall.affected.add(entity.getUUID())) {
                    // The hit source is placed on the wall plane beside the entity at its own
                    // height.
                    Vec3 origin = wall.side == 0
                            ? new Vec3(wall.coord, entity.getY(), entity.getZ())
                            : new Vec3(entity.getX(), entity.getY(), wall.coord);
                    // As with markers, the affected set limits each entity to one wall hit per
                    // wall.
                    BossDamageHelper.hitKnockbackForced(serverLevel, entity, level, 6.0F, origin, 0.6);
                }
            }
        }
    }

    @Override
    protected float powerOf(UUID playerId) {
        return currentPower(playerId);
    }

    @Override
    protected void onFight(List<LivingEntity> hit) {
        II1l level = liveBoss();
        for (LivingEntity entity : hit) {
            BossDamageHelper.do__10(serverLevel, entity, level);
        }
    }

    @Override
    protected int[] extraData() {
        int[] data = new int[40];
        int i = 0;
        for (int slot = 0; slot < 8; slot++) {
            // Markers are written in list order, oldest first; trackPlayers keeps the list at 8 or
            // fewer, so none are dropped.
            if (slot < markers.size()) {
                Marker marker = markers.get(slot);
                data[i++] = (int) Math.round(marker.pos.x * 8.0);
                data[i++] = (int) Math.round(marker.pos.y * 8.0);
                data[i++] = (int) Math.round(marker.pos.z * 8.0);
                data[i++] = marker.spawnTick;
            } else {
                data[i++] = 0;
                data[i++] = 0;
                data[i++] = 0;
                data[i++] = -1;
            }
        }
        for (int slot = 0; slot < 2; slot++) {
            if (slot < walls.size()) {
                // Walls are written newest first, so when more than two are live the older ones
                // are left out.
                Wall wall = walls.get(walls.size() - 1 - slot);
                // Wall slots use the order side, coord, spawnTick, along, which differs from the
                // marker slot order.
                data[i++] = wall.side;
                data[i++] = (int) Math.round(wall.coord * 8.0);
                data[i++] = wall.spawnTick;
                data[i++] = (int) Math.round(wall.along * 8.0);
            } else {
                data[i++] = 0;
                data[i++] = 0;
                data[i++] = -1;
                data[i++] = 0;
            }
        }
        return data;
    }

    /** Marker placed at a lingering player's position; it hits once after a short delay. */
    private static final class Marker {
        final UUID owner;
        final Vec3 pos;
        final int spawnTick;
        /**
         * Holds the UUIDs of entities this marker has already hit.
         */
        final Set<UUID> affected = new HashSet<>();

        Marker(UUID owner, Vec3 pos, int spawnTick) {
            this.owner = owner;
            this.pos = pos;
            this.spawnTick = spawnTick;
        }
    }

    /** Walls snap to the arena grid and hit a few ticks after they are placed. */
    private static final class Wall {
        /**
         * 0 means a line of constant x and 1 a line of constant z; along is the center coordinate
         * on the other axis.
         */
        final int side;
        final double coord;
        final double along;
        final int spawnTick;
        final Set<UUID> affected = new HashSet<>();

        Wall(int side, double coord, double along, int spawnTick) {
            this.side = side;
            this.coord = coord;
            this.along = along;
            this.spawnTick = spawnTick;
        }
    }

    /** Per-player tracker of how long a player stays inside one grid cell. */
    private static final class IIII {
        /**
         * Starting cell comes from resolved constants rather than the player's position, so the
         * first tracked tick usually counts as a cell change.
         */
        int chunkX = constantInt11();
        int chunkZ = constantInt12();
        int stayTicks;
        /**
         * Maps a packed cell key to the tick at which its cooldown ends.
         */
        final Map<Long, Integer> lastVisit = new HashMap<>();

        // Decodes constants keyed by the calling class name and the lookup name.
        private static Object bootstrap(MethodHandles.Lookup lookup, String name, Class type, String data) {
            // Mixing in the lookup class name and the requested name means the same data string
            // yields different values for different callers.
            int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6911f672;

            char[] chars = data.toCharArray();

            for (int i = 0; i < chars.length; i++) {

                // Linear congruential step that wraps on int overflow; each char is XORed with the
                // state's upper 16 bits.
                key = key * 1103515245 + 12345;

                chars[i] ^= key >>> 16;

            }

            // A long is built from four 16-bit chars, most significant first, an int from two; any
            // other type gets the interned string.
            if (type == long.class) {
                return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];

            }

            if (type == int.class) {
                return (chars[0] << 16) | chars[1];

            }

            return new String(chars).intern();

        }

        private static int constantInt11() {
            // Cell 12 caches this value; later calls return the stored result or rethrow the
            // stored error.
            Linkage linked = Linkage.cells.get(12);

            if (linked == null) {
                try {
                    linked = Linkage.keep(12,

                            Linkage.constant(bootstrapHandle1(), MethodHandles.lookup(), "PBU", int.class, "\u199c\u599b"),

                            null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(12, null, error);

                }

            }

            return (int) linked.get();

        }

        private static MethodHandle bootstrapHandle1() {
            // Finds this nested class's bootstrap once and caches the handle in cell 13;
            // reflective failures are turned into matching LinkageErrors.
            Linkage linked = Linkage.cells.get(13);

            if (linked == null) {
                try {
                    linked = Linkage.keep(13,

                            MethodHandles.lookup().findStatic(IIII.class, "bootstrap", bootstrapType1()),

                            null);
                } catch (ReflectiveOperationException error) {

                    linked = Linkage.keep(13, null, Linkage.failure(error));

                } catch (LinkageError error) {

                    linked = Linkage.keep(13, null, error);

                }

            }

            return (MethodHandle) linked.get();

        }

        private static MethodType bootstrapType1() {
            // Shape is (Lookup, String, Class, String) returning Object, matching the bootstrap
            // methods here.
            Class<?>[] shape = {MethodHandles.Lookup.class, String.class, Class.class,

                    String.class};

            return MethodType.methodType(Object.class, shape);

        }

        private static int constantInt12() {
            // Same pattern as constantInt11, cached in cell 14.
            Linkage linked = Linkage.cells.get(14);

            if (linked == null) {
                try {
                    linked = Linkage.keep(14,

                            Linkage.constant(bootstrapHandle1(), MethodHandles.lookup(), "wufc", int.class, "\ub7ea\ue61a"),

                            null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(14, null, error);

                }

            }

            return (int) linked.get();

        }
    }
    private static final class Linkage {

        /**
         * Cells 0 to 11 belong to the outer class and 12 to 14 to the nested tracker class; each
         * cell is filled at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;

            this.error = error;

        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs a result only into an empty cell, so threads that lose a race
            // all get the first stored result.
            cells.compareAndSet(cell, null, new Linkage(value, error));

            return cells.get(cell);

        }

        Object get() {
            // A failed resolution keeps failing with the same error on every later call.
            if (error != null) {
                throw error;
            }

            return value;

        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);

                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // The resulting CallSite's target type must equal the third argument, otherwise
                // WrongMethodTypeException is thrown and wrapped.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {

                    throw new WrongMethodTypeException();

                }

                return result;

            } catch (Error e) {

                throw e;

            } catch (Throwable t) {

                throw new BootstrapMethodError(t);

            }

        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with Lookup first.
                if (bootstrap.type().parameterCount() < 2

                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Routing the result through identity of the requested class unboxes it to that
                // type, so a value of the wrong type fails with an error instead of being
                // returned.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));

            } catch (Error e) {

                throw e;

            } catch (Throwable t) {

                throw new BootstrapMethodError(t);

            }

        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is reused as is; otherwise the reflective exception maps to the
            // matching error, with IncompatibleClassChangeError as the default.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }

            failure.initCause(e.getCause() == null ? e : e.getCause());

            return failure;

        }

        /**
         * The unchecked generic cast lets any throwable escape without a throws clause; the
         * RuntimeException return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;

        }

    }

    // Decodes constants keyed by the calling class name and the lookup name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, Class type, String data) {
        // Same scheme as the nested bootstrap, with a different fixed XOR value.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x072_00a99;

        char[] chars = data.toCharArray();

        for (int i = 0; i < chars.length; i++) {

            key = key * 1103515245 + 12345;

            chars[i] ^= key >>> 16;

        }

        if (type == long.class) {
            return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];

        }

        if (type == int.class) {
            return (chars[0] << 16) | chars[1];

        }

        return new String(chars).intern();

    }

    private static int constantInt0() {
        // Cell 0; the first constant resolved also resolves the shared bootstrap handle in cell 1.
        Linkage linked = Linkage.cells.get(0);

        if (linked == null) {
            try {
                linked = Linkage.keep(0,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "XPkN", int.class, "\u2b53\u935d"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);

            }

        }

        return (int) linked.get();

    }

    private static MethodHandle bootstrapHandle0() {
        // Handle to the outer bootstrap, shared by every constant in cells 0 and 2 to 11.
        Linkage linked = Linkage.cells.get(1);

        if (linked == null) {
            try {
                linked = Linkage.keep(1,

                        MethodHandles.lookup().findStatic(IIl1l.class, "bootstrap", bootstrapType0()),

                        null);
            } catch (ReflectiveOperationException error) {

                linked = Linkage.keep(1, null, Linkage.failure(error));

            } catch (LinkageError error) {

                linked = Linkage.keep(1, null, error);

            }

        }

        return (MethodHandle) linked.get();

    }

    private static MethodType bootstrapType0() {
        // Identical shape to bootstrapType1; kept per class so each looks up its own bootstrap.
        Class<?>[] shape = {MethodHandles.Lookup.class, String.class, Class.class,

                String.class};

        return MethodType.methodType(Object.class, shape);

    }

    private static int constantInt1() {
        // Same pattern as constantInt0, cached in cell 2.
        Linkage linked = Linkage.cells.get(2);

        if (linked == null) {
            try {
                linked = Linkage.keep(2,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "IEUR", int.class, "\u457b\u537f"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);

            }

        }

        return (int) linked.get();

    }

    private static int constantInt2() {
        // Same pattern, cached in cell 3.
        Linkage linked = Linkage.cells.get(3);

        if (linked == null) {
            try {
                linked = Linkage.keep(3,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "NJ", int.class, "\u0701\u9fa2"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);

            }

        }

        return (int) linked.get();

    }

    private static int constantInt3() {
        // Same pattern, cached in cell 4.
        Linkage linked = Linkage.cells.get(4);

        if (linked == null) {
            try {
                linked = Linkage.keep(4,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "Kn", int.class, "\u8836\u3caa"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);

            }

        }

        return (int) linked.get();

    }

    private static int constantInt4() {
        // Same pattern, cached in cell 5.
        Linkage linked = Linkage.cells.get(5);

        if (linked == null) {
            try {
                linked = Linkage.keep(5,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "Mt", int.class, "\u1e30\u233e"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);

            }

        }

        return (int) linked.get();

    }

    private static int constantInt5() {
        // Same pattern, cached in cell 6.
        Linkage linked = Linkage.cells.get(6);

        if (linked == null) {
            try {
                linked = Linkage.keep(6,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "xzj", int.class, "\u47d3\u33b2"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);

            }

        }

        return (int) linked.get();

    }

    private static int constantInt6() {
        // Same pattern, cached in cell 7.
        Linkage linked = Linkage.cells.get(7);

        if (linked == null) {
            try {
                linked = Linkage.keep(7,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "Lcgv", int.class, "\u5575\u1e9e"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);

            }

        }

        return (int) linked.get();

    }

    private static int constantInt7() {
        // Same pattern, cached in cell 8.
        Linkage linked = Linkage.cells.get(8);

        if (linked == null) {
            try {
                linked = Linkage.keep(8,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "GL", int.class, "\u2983\u79b0"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);

            }

        }

        return (int) linked.get();

    }

    private static int constantInt8() {
        // Same pattern, cached in cell 9.
        Linkage linked = Linkage.cells.get(9);

        if (linked == null) {
            try {
                linked = Linkage.keep(9,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "pn", int.class, "\uf8f6\u2dd5"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);

            }

        }

        return (int) linked.get();

    }

    private static int constantInt9() {
        // Same pattern, cached in cell 10.
        Linkage linked = Linkage.cells.get(10);

        if (linked == null) {
            try {
                linked = Linkage.keep(10,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "GDOG", int.class, "\uffad\u59b8"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);

            }

        }

        return (int) linked.get();

    }

    private static long constantLong10() {
        // Called for every tracked player on every tick, but after the first call it is only a
        // cell read; the long is assembled from four chars.
        Linkage linked = Linkage.cells.get(11);

        if (linked == null) {
            try {
                linked = Linkage.keep(11,

                        Linkage.constant(bootstrapHandle0(), MethodHandles.lookup(), "YbT", long.class,

                                "\ufc74\u01c9\u1440\ubc90"),

                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);

            }

        }

        return (long) linked.get();

    }

}
