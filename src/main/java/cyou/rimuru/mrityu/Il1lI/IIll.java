/*
 * Queues terrain-carving work per server level and applies it at the end of each server tick,
 * within one shared time budget. do__3 turns each area of an TerrainEdit.Carve into a delayed Task
 * whose loader builds its change map through buildChanges only when it runs, and buildChanges uses
 * surfaceY to find each column's top. onServerTick drains due tasks, paints their maps through
 * CarveApi and lifts any living entity left inside a suffocating block back to the surface. The
 * queues map is state shared by the tick callback, do__3 and clearQueue, and do_ must run once
 * for the tick and time-turn hooks to exist. Two long constants are decoded lazily through
 * bootstrap and cached in Linkage cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.api.CarveApi;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

// The class name is part of the key used to decode the constants below.
public final class IIll {

    /**
     * Upper limit on how many blocks surfaceY walks up or down from the heightmap top in one call.
     */
    private static final int MAX_SCAN = 96;
    /**
     * Change maps with at least this many entries go through filterUnloadedChunks and boss.Il1I.runSuppressed
     * instead of being painted directly.
     */
    static final int MAX_BATCH_SIZE = 2048;

    /**
     * One FIFO of pending tasks per level; a level's entry is dropped once its queue empties or
     * clearQueue runs, and is recreated by the next do__3.
     */
    private static final Map<ServerLevel, ArrayDeque<Task>> queues = new HashMap<>();

    private static boolean registered;

    private IIll() {
    }

    public static void init() {
        // The flag makes repeat calls no-ops, so the tick handler and the time-turn hook are each
        // registered once.
        if (registered) return;
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(IIll::onServerTick);
        // On a CarveApi time turn the level's whole pending queue is discarded, including tasks
        // not yet due.
        CarveApi.onTimeTurn(IIll::clearQueue);
    }

    public static void clearQueue(ServerLevel level) {
        queues.remove(level);
    }

    /**
     * The delay comes from batchSize, clamped at zero: at game time 1000 with batchSize 40, every
     * task becomes due at 1040. Levels whose dimension equals SanctumDimension.KEY get nothing queued. Each
     * area in fill.do_() becomes its own task, so one large undo is spread across ticks, and the
     * change map is built only when the task runs, against the world as it is then, with
     * fill.if_() as the depth.
     */
    public static void schedule(ServerLevel level, TerrainEdit undo, long dueTime, int batchSize) {
        long due = level.getGameTime() + Math.max(0, batchSize);
        if (level.dimension() == cyou.rimuru.mrityu.boss.SanctumDimension.KEY) return;

        ArrayDeque<Task> q = queues.computeIfAbsent(level, k -> new ArrayDeque<>());
        // Only the TerrainEdit.Carve case queues any work.
        switch (undo) {
            case TerrainEdit.Carve fill -> {
                for (Grid.Cell box : fill.do_()) {
                    q.add(new Task(due, () -> buildChanges(level, box, fill.if_())));
                }
            }
        }
    }

    /**
     * One time budget, read from firstLong() as nanoseconds, is shared by all levels in the tick
     * because start is taken once, so later levels may get no work when earlier ones use it up.
     */
    private static void onServerTick(MinecraftServer server) {
        if (queues.isEmpty()) return;
        long start = System.nanoTime();
        Iterator<Map.Entry<ServerLevel, ArrayDeque<Task>>> it = queues.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ServerLevel, ArrayDeque<Task>> e = it.next();
            ServerLevel level = e.getKey();
            ArrayDeque<Task> q = e.getValue();
            long time = level.getGameTime();
            List<Task> requeue = new ArrayList<>();
            // Tasks not yet due are moved into requeue rather than stopping the loop, so due tasks
            // behind them still run this tick.
            while (!q.isEmpty() && System.nanoTime() - start < firstLong()) {
                Task t = q.pollFirst();
                if (t.dueTime > time) {
                    requeue.add(t);
                    continue;
                }
                // The loader runs here, so the world is scanned on the same tick that applies the
                // result.
                Map<BlockPos, BlockState> changes = t.loader.get();
                // Maps of 2048 entries or more first lose positions in unloaded chunks, then are
                // painted through boss.Il1I.runSuppressed; smaller empty maps, such as those from an unloaded
                // area, are skipped.
                if (changes.size() >= MAX_BATCH_SIZE) {
                    Map<BlockPos, BlockState> stamped = filterUnloadedChunks(level, changes);
                    cyou.rimuru.mrityu.boss.Il1I.runSuppressed(() -> CarveApi.paint(level, stamped));
                    unstickEntities(level, stamped);
                } else if (!changes.isEmpty()) {
                    CarveApi.paint(level, changes);
                    unstickEntities(level, changes);
                }
            }
            // Walking requeue backwards with addFirst puts the postponed tasks back at the front
            // in their original order, ahead of any tasks the budget left untouched.
            for (int i = requeue.size() - 1; i >= 0; i--) q.addFirst(requeue.get(i));
            // Removing through the iterator lets a level's entry disappear mid-iteration without a
            // ConcurrentModificationException.
            if (q.isEmpty()) it.remove();
        }
    }

    /**
     * Returns the same map when every touched chunk is loaded, otherwise a copy without positions
     * in unloaded chunks. Along the way it passes each distinct section of a loaded chunk to
     * boss.Il1I.onSectionChanged exactly once.
     */
    private static Map<BlockPos, BlockState> filterUnloadedChunks(ServerLevel level, Map<BlockPos, BlockState> changes) {
        LongOpenHashSet touchedSections = new LongOpenHashSet();
        LongOpenHashSet unloadedChunks = new LongOpenHashSet();
        LevelChunk last = null;
        // Starts from the constant secondLong(); getChunkNow runs again only when the packed chunk
        // key differs from the previous position's, so consecutive positions in one chunk share a
        // lookup.
        long lastChunkKey = secondLong();
        for (BlockPos pos : changes.keySet()) {
            // The shift by 4 rounds toward negative infinity, so x = -1 maps to chunk -1 and x =
            // 17 to chunk 1.
            long ck = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
            if (ck != lastChunkKey) {
                lastChunkKey = ck;
                // getChunkNow does not load chunks; a null result marks the chunk unloaded and its
                // positions are left out.
                last = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (last == null) unloadedChunks.add(ck);
            }
            if (last == null) continue;
            int index = last.getSectionIndex(pos.getY());
            // Positions above or below the chunk's section array are skipped.
            if (index < 0 || index >= last.getSections().length) continue;
            // The key packs the section index where a section Y would go; it serves only to
            // deduplicate within this call.
            if (touchedSections.add(SectionPos.asLong(pos.getX() >> 4, index, pos.getZ() >> 4))) {
                cyou.rimuru.mrityu.boss.Il1I.onSectionChanged(last, index);
            }
        }
        if (unloadedChunks.isEmpty()) return changes;

        Map<BlockPos, BlockState> filtered = new HashMap<>(changes.size());
        for (Map.Entry<BlockPos, BlockState> e : changes.entrySet()) {
            BlockPos pos = e.getKey();
            if (!unloadedChunks.contains(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) {
                filtered.put(pos, e.getValue());
            }
        }
        return filtered;
    }

    /**
     * Builds one box around every changed position, then moves only those entities in it whose
     * feet or eye block now suffocates them.
     */
    private static void unstickEntities(ServerLevel level, Map<BlockPos, BlockState> paints) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : paints.keySet()) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        // The maxima get +1 so the box covers whole blocks: positions (0,60,0) and (3,64,2) give a
        // box from (0,60,0) to (4,65,3).
        AABB box = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        List<LivingEntity> stuck = level.getEntitiesOfClass(LivingEntity.class, box);
        for (LivingEntity e : stuck) {
            BlockPos feet = e.blockPosition();
            BlockPos head = BlockPos.containing(e.getX(), e.getEyeY(), e.getZ());
            if (!(level.getBlockState(feet).isSuffocating(level, feet)
                    || level.getBlockState(head).isSuffocating(level, head))) continue;
            int surfaceY = surfaceY(level, feet.getX(), feet.getZ());
            // The entity lands one block above surfaceY at its own x and z, and clearing fall
            // distance keeps the move from counting as a fall.
            e.teleportTo(e.getX(), surfaceY + 1.0, e.getZ());
            e.resetFallDistance();
        }
    }

    /**
     * Finds a column's top solid block starting from the MOTION_BLOCKING heightmap. If the top
     * block is passable it walks down to the first non-passable one: 70 and 69 passable with stone
     * at 68 returns 68. Otherwise it walks up while the block above is still solid: 70 and 71
     * solid with air at 72 returns 71. Reaching the build limit or MAX_SCAN steps returns the y
     * reached so far.
     */
    public static int surfaceY(ServerLevel level, int x, int z) {
        // The heightmap holds the y just above the highest blocking block, hence the - 1.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, top, z);
        int y;
        if (isPassable(level, m, level.getBlockState(m))) {
            y = top;
            int min = level.getMinY();
            while (y > min && top - y < MAX_SCAN && isPassable(level, m.setY(y), level.getBlockState(m))) y--;
        } else {
            y = top;
            int max = level.getMaxY() - 1;
            while (y < max && y - top < MAX_SCAN && !isPassable(level, m.setY(y + 1), level.getBlockState(m))) y++;
        }
        return y;
    }

    /**
     * Air, or a block with no fluid and an empty collision shape; fluids always count as
     * obstacles.
     */
    static boolean isPassable(ServerLevel level, BlockPos pos, BlockState state) {
        return state.isAir() || (state.getFluidState().isEmpty()
                && state.getCollisionShape(level, pos).isEmpty());
    }

    /**
     * Only the two cells above the surface that are passable but not air get cleared; solid blocks
     * and air are left alone, and putIfAbsent keeps any state already recorded there.
     */
    private static void clearAboveSurface(ServerLevel level, int x, int z, int surfaceY, Map<BlockPos, BlockState> changes) {
        BlockPos.MutableBlockPos a = new BlockPos.MutableBlockPos();
        for (int y = surfaceY + 1; y <= surfaceY + 2 && y < level.getMaxY(); y++) {
            BlockState state = level.getBlockState(a.set(x, y, z));
            if (state.isAir() || !isPassable(level, a, state)) continue;
            changes.putIfAbsent(a.immutable(), Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Tests only the chunks under two opposite corners of the square: an origin x of 10 with side
     * 20 checks chunk x 0 and (10 + 19) >> 4 = 1.
     */
    public static boolean isAreaLoaded(ServerLevel level, Grid.Cell area) {
        return level.hasChunk(area.getX() >> 4, area.getZ() >> 4)
                && level.hasChunk((area.getX() + area.for_() - 1) >> 4, (area.getZ() + area.for_() - 1) >> 4);
    }

    /**
     * Blocks that buildChanges never replaces, neither in the carved column nor at the floor.
     */
    private static boolean isUnbreakable(BlockState state) {
        return state.is(Blocks.BEDROCK) || state.is(lIII1.INVISIBLE_BLOCK);
    }

    /**
     * Starts at the level's minimum Y, so an area with side 0 returns that value.
     */
    public static int do__12(ServerLevel level, Grid.Cell area) {
        int max = level.getMinY();
        for (int x = area.getX(); x < area.getX() + area.for_(); x++) {
            for (int z = area.getZ(); z < area.getZ() + area.for_(); z++) {
                max = Math.max(max, surfaceY(level, x, z));
            }
        }
        return max;
    }

    /**
     * For each column it clears passable blocks above the surface, sets depth blocks from the
     * surface down to air, and swaps the block just below them for GroundFloor.floorFor(biome, state). With
     * depth 3 and surface 64, y 64, 63 and 62 become air and 61 is replaced. An area failing
     * isAreaLoaded gives an empty map, which onServerTick skips.
     */
    private static Map<BlockPos, BlockState> buildChanges(ServerLevel level, Grid.Cell area, int depth) {
        Map<BlockPos, BlockState> changes = new HashMap<>();
        if (!isAreaLoaded(level, area)) return changes;

        // One value from GroundSample.ofSquare for the whole area is reused for every floor block.
        GroundKind biome = GroundSample.ofSquare(level, area.getX(), area.getZ(), area.for_()).kind();

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        for (int x = area.getX(); x < area.getX() + area.for_(); x++) {
            for (int z = area.getZ(); z < area.getZ() + area.for_(); z++) {
                int surfaceY = surfaceY(level, x, z);
                clearAboveSurface(level, x, z, surfaceY, changes);
                // The bound y > min Y stops carving before the level's lowest layer.
                for (int y = surfaceY; y > surfaceY - depth && y > level.getMinY(); y--) {
                    BlockState current = level.getBlockState(mutablePos.set(x, y, z));
                    if (isUnbreakable(current)) continue;

                    // immutable() copies the reused mutable position; storing it directly would
                    // let later set calls change keys already in the map.
                    changes.put(mutablePos.immutable(), Blocks.AIR.defaultBlockState());
                }
                BlockPos floorPos = new BlockPos(x, surfaceY - depth, z);
                BlockState floorState = level.getBlockState(floorPos);
                // Air is not replaced, so a column carved into open space gets no floor.
                if (!isUnbreakable(floorState) && !floorState.isAir()) {
                    changes.put(floorPos, GroundFloor.floorFor(biome, floorState));
                }
            }
        }
        return changes;
    }

    /**
     * dueTime is in game ticks and is compared with getGameTime(); loader runs once, when the task
     * is taken from the queue.
     */
    private record Task(long dueTime, Supplier<Map<BlockPos, BlockState>> loader) {}

    // Decodes a constant keyed by the caller class name and the constant name.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, Class<?> type, String encoded) {
        // The key mixes the caller class name with the constant name; + binds tighter than ^, so
        // the XOR applies to the sum.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6A8B9D27;
        char[] data = encoded.toCharArray();
        for (int i = 0; i < data.length; i++) {
            // Each char is XORed with the upper 16 bits of one linear congruential step, so the
            // same key, name and encoded text always give the same output.
            key = key * 1103515245 + 12345;
            data[i] ^= key >>> 16;
        }
        // A long is built from four decoded chars, highest first, and an int from two; any other
        // type yields the interned string.
        if (type == long.class) {
            return ((long) data[0] << 48) | ((long) data[1] << 32) | ((long) data[2] << 16) | data[3];
        }

        if (type == int.class) return (data[0] << 16) | data[1];
        return new String(data).intern();
    }

    /**
     * Decodes once and caches the result in cell 0; a failure is cached too and rethrown on every
     * later call.
     */
    private static long firstLong() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "Ga", long.class, "\u62BC\uB00B\u9A70\u3327"), null);
            } catch (LinkageError link) {
                linked = Linkage.keep(0, null, link);
            }
        }
        return (long) linked.get();
    }

    /**
     * Resolves the handle to bootstrap once and caches it in cell 1; reflective failures are
     * turned into the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(IIll.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError link) {
                linked = Linkage.keep(1, null, link);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's signature exactly, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] shape = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, shape);
    }

    /**
     * Same pattern as firstLong, using cell 2 with its own name and encoded text.
     */
    private static long secondLong() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "Jol", long.class, "\uB4FF\uC7FB\u87F8\uCE8E"), null);
            } catch (LinkageError link) {
                linked = Linkage.keep(2, null, link);
            }
        }
        return (long) linked.get();
    }

    /**
     * Write-once cells that hold either a resolved value or the LinkageError that stopped it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError fault;

        Linkage(Object value, LinkageError fault) {
            this.value = value;
            this.fault = fault;
        }

        static Linkage keep(int index, Object value, LinkageError fault) {
            // compareAndSet lets only the first writer of a slot win; a racing caller gets the
            // stored result back instead of its own.
            cells.compareAndSet(index, null, new Linkage(value, fault));
            return cells.get(index);
        }

        Object get() {
            if (fault != null) {
                // A stored fault is thrown again on every get, so a failed linkage keeps failing.
                throw fault;
            }
            return value;
        }

        /**
         * Accepts a bootstrap result only if it is a CallSite whose target type equals
         * constants[2]; Errors pass through and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... constants) {
            try {
                Object result = bsm.invokeWithArguments(constants);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(constants[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... constants) {
            try {
                // Requires a bootstrap that takes a Lookup first and has at least two parameters.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Routing the result through identity for the type in constants[2] makes a value
                // that doesn't convert to that type fail, wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) constants[2]).invoke(bsm.invokeWithArguments(constants));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is; otherwise the exception's
            // type picks the matching error, with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError le) return le;
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Throws any Throwable without declaring it, and the declared return type lets a caller
         * write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
