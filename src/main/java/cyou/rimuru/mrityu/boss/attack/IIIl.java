/*
 * Queues block edits for boss attacks as per-level tasks and applies them later, at the end of
 * each server tick. The public carve methods cut their area into tasks, one per chunk in
 * forEachColumn or one per 24 sample points in scheduleCarve, and add them to the level's queue.
 * Each task reads the world only when it runs and returns a map of edits. tick drains the queues
 * and flush paints each map through CarveApi. The column helpers clear blocks, stay away from
 * fluid and protected blocks, lay a weighted floor block and harden falling blocks left without
 * support. Linkage caches the three encoded constants and the handle that resolves them, keeping
 * either the value or the error.
 */
package cyou.rimuru.mrityu.boss.attack;

import cyou.rimuru.mrityu.Il1lI.lIII1;
import cyou.rimuru.mrityu.boss.SanctumDimension;
import cyou.rimuru.mrityu.boss.Il1I;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/** Queued terrain carving for boss attacks, applied in time-budgeted slices each server tick. */
public final class IIIl {

    /** Decoded at class load from an encoded constant. */
    public static final int MAX_DEPTH = readMaxDepth();

    /**
     * Candidate floor blocks for pickBlock, paired by index with BLOCK_WEIGHTS.
     */
    private static final Block[] BLOCK_CHOICES = { Blocks.BLACKSTONE, Blocks.BASALT, Blocks.DEEPSLATE };
    /**
     * Weights sum to 100 to match the roll in pickBlock: a roll of 0–93 gives the first block,
     * 94–96 the second and 97–99 the third.
     */
    private static final int[] BLOCK_WEIGHTS = { 94, 3, 3 };

    /**
     * One FIFO per level whose entries are suppliers, so block states are read when a task runs,
     * not when it is queued. tick removes a level once its queue is empty.
     */
    private static final Map<ServerLevel, ArrayDeque<Supplier<Map<BlockPos, BlockState>>>> PENDING_TASKS
            = new HashMap<>();

    /**
     * Keeps repeated init calls from registering the tick handler and the time-turn callback more
     * than once.
     */
    private static boolean initialized;

    private IIIl() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Without this registration queued tasks never run and the queues only grow.
        ServerTickEvents.END_SERVER_TICK.register(IIIl::tick);
        // Hands CarveApi the map's remove, so that callback can drop a level's queue with its
        // tasks unrun.
        CarveApi.onTimeTurn(PENDING_TASKS::remove);
    }

    /** Carve a trench along a beam from origin in the yaw direction. */
    public static void carveBeam(ServerLevel level, Vec3 origin, double yawDegrees,
                                 double length, double halfWidth, int maxDepth) {
        // checkLoaded is false, so trenchSink is 0 and the trench floor sits at maxDepth across
        // its whole width.
        carveBeamChecked(level, origin, yawDegrees, length, halfWidth, maxDepth, false);
    }

    /**
     * Beam carve down to Y {@code maxDepth}; with checkLoaded and the origin chunk loaded, the
     * trench floor rises toward the edges, by at most the origin's ground height above maxDepth.
     */
    public static void carveBeamChecked(ServerLevel level, Vec3 origin, double yawDegrees,
                                        double length, double halfWidth, int maxDepth,
                                        boolean checkLoaded) {
        // The projection math below uses this vector's x and z as a unit horizontal axis.
        Vec3 direction = Shape.do__11(yawDegrees);
        Vec3 end = origin.add(direction.scale(length));
        // One block beyond halfWidth so the bounding box holds every column whose centre can pass
        // the rectangle test.
        double margin = halfWidth + 1.0;
        int originX = Mth.floor(origin.x);
        int originZ = Mth.floor(origin.z);
        // Example: halfWidth 3.7, Il1lI.IIll.surfaceY at the origin gives 70 and maxDepth is 60, so min(3,
        // 10) = 3. A negative difference clamps to 0, and an unloaded origin chunk also gives 0.
        int trenchSink = checkLoaded && level.hasChunk(originX >> 4, originZ >> 4)
                ? Math.max(0, Math.min((int) Math.floor(halfWidth),
                        cyou.rimuru.mrityu.Il1lI.IIll.surfaceY(level, originX, originZ) - maxDepth))
                : 0;
        forEachColumn(level, origin,
                Math.min(origin.x, end.x) - margin, Math.min(origin.z, end.z) - margin,
                Math.max(origin.x, end.x) + margin, Math.max(origin.z, end.z) + margin,
                (x, z) -> {
                    // x and z here are column centres (block + 0.5) handed in by forEachColumn.
                    double dx = x - origin.x;
                    double dz = z - origin.z;
                    // along is the projection onto the beam axis and the cross term is the
                    // sideways distance, so columns pass only inside the rectangle from origin to
                    // end with total width 2·halfWidth.
                    double along = dx * direction.x + dz * direction.z;
                    return along >= 0 && along <= length
                            && Math.abs(dx * direction.z - dz * direction.x) <= halfWidth;
                },
                (lvl, x, z, edits) -> {
                    // The sink shrinks with distance from the axis. With trenchSink 3 and
                    // halfWidth 3.7, a column 0.2 off the axis gets floor(3.5) = 3 and depth
                    // maxDepth. A column 3.5 off gets floor(0.2) = 0 and depth maxDepth + 3, so
                    // the floor rises toward the edges.
                    int depth = maxDepth + Math.max(0, trenchSink - (int) Math.floor(Math.max(0,
                            halfWidth - Math.abs(
                                    (x + 0.5 - origin.x) * direction.z - (z + 0.5 - origin.z) * direction.x))));
                    // Uses topY, the real top non-air block when the chunk is loaded, rather than
                    // Il1lI.IIll.surfaceY directly.
                    int surfaceY = topY(lvl, x, z);
                    // Skips columns whose top is already below the floor, and columns with fluid
                    // from the floor's base layer to the top, two blocks higher in the column
                    // itself, or in the four neighbours.
                    if (surfaceY >= depth && !hasFluidAround(lvl, x, z, depth - 1, surfaceY)) {
                        carveColumn(lvl, x, z, surfaceY, depth, edits);
                        // Recoats the layer just under the cleared range, which carveColumn leaves
                        // in place.
                        carveBase(lvl, x, depth - 1, z, edits);
                        // Runs after the clearing so stateAt sees the new air when it looks for
                        // unsupported falling blocks.
                        placeFallingSupport(lvl, x, z, depth - 1, surfaceY + 2, edits);
                    }
                });
    }

    /** Topmost non-air block of the column; falls back to the height lookup when the chunk isn't loaded. */
    private static int topY(ServerLevel level, int x, int z) {
        // getChunkNow only returns an already loaded chunk and gives null rather than loading one.
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) return cyou.rimuru.mrityu.Il1lI.IIll.surfaceY(level, x, z);
        LevelChunkSection[] sections = chunk.getSections();
        // Scans sections from the top down, skipping all-air sections, and returns the first
        // non-air block at this column's local x and z.
        for (int index = sections.length - 1; index >= 0; index--) {
            if (sections[index].hasOnlyAir()) continue;
            // Section Y times 16 gives the block Y of the section's bottom layer.
            int sectionBaseY = chunk.getSectionYFromSectionIndex(index) << 4;
            for (int local = 15; local >= 0; local--) {
                if (!sections[index].getBlockState(x & 15, local, z & 15).isAir()) {
                    return sectionBaseY + local;
                }
            }
        }
        // Every section in the column is air.
        return level.getMinY();
    }

    /** Carve a filled crater; depth falls off toward the rim. */
    public static void carveCircle(ServerLevel level, Vec3 center, double radius, int maxDepth) {
        forEachColumn(level, center,
                center.x - radius - 1, center.z - radius - 1, center.x + radius + 1, center.z + radius + 1,
                (x, z) -> Math.hypot(x - center.x, z - center.z) <= radius,
                (lvl, x, z, edits) -> {
                    // Radial fraction from the column centre. The 0.001 floor keeps a zero radius
                    // from dividing by zero.
                    double fraction = Math.hypot(x + 0.5 - center.x, z + 0.5 - center.z) / Math.max(0.001, radius);
                    // A hemispherical profile. With maxDepth 8 and fraction 0.6: sqrt(1 − 0.36) =
                    // 0.8, then 6.4 rounds up to 7. At the rim the depth reaches 0 and carveDepth
                    // does nothing.
                    int depth = (int) Math.ceil(maxDepth * Math.sqrt(Math.max(0, 1.0 - fraction * fraction)));
                    carveDepth(lvl, x, z, depth, edits);
                });
    }

    /** Carve a ring of the given band width around the radius. */
    public static void carveRing(ServerLevel level, Vec3 center, double radius, double band, int depth) {
        carveRingExcept(level, center, radius, band, depth, null);
    }

    /** Carve a ring, skipping the columns the predicate spares. */
    public static void carveRingExcept(ServerLevel level, Vec3 center, double radius, double band,
            int depth, SparePredicate spare) {
        // The box must reach radius + band, plus one block for column centres.
        double margin = radius + band + 1.0;
        forEachColumn(level, center,
                center.x - margin, center.z - margin, center.x + margin, center.z + margin,
                (x, z) -> {
                    double distance = Math.hypot(x - center.x, z - center.z);
                    // band is the half-thickness of the ring. Radius 10 with band 2 takes columns
                    // whose centres lie 8 to 12 blocks out.
                    return Math.abs(distance - radius) <= band;
                },
                (lvl, x, z, edits) -> {
                    // spare is asked when the task runs, once per column inside the ring.
                    if (spare != null && spare.spares(x, z)) return;
                    carveDepth(lvl, x, z, depth, edits);
                });
    }

    /**
     * Queue shallow carves around the frame's sample points within reach, nearest first,
     * in batches of 24 points per task.
     */
    public static void do__8(ServerLevel level, Shape.Orbit frame, AttackFrame step,
                                     Vec3[] anchors, double reach) {
        // A null level, or a level whose dimension is SanctumDimension.KEY, queues nothing.
        if (isSkipped(level)) return;
        Vec3 origin = Shape.do__9(frame.do__11(), step, anchors);
        int originX = Mth.floor(origin.x);
        int originZ = Mth.floor(origin.z);
        // Grid half-extent. Example: reach 10 and frame.do__12() 4 give ceil(2.5) + 1 = 4, so dx
        // and dz run from −5 to 4 and the negative side gets one extra cell.
        int cells = (int) Math.ceil(reach / frame.do__12()) + 1;
        List<double[]> columns = new ArrayList<>();
        for (int dx = -cells - 1; dx <= cells; dx++) {
            for (int dz = -cells - 1; dz <= cells; dz++) {
                // LayoutHash.jitteredCell turns the grid offset into a world offset, which is added to the
                // floored origin.
                double[] world = LayoutHash.jitteredCell(dx, dz,
                        frame.if__2(), frame.do__12(), frame.if__3());
                double worldX = originX + world[0];
                double worldZ = originZ + world[1];
                double toCenter = Math.hypot(worldX - origin.x, worldZ - origin.z);
                // A point is dropped when it lies beyond reach, when LayoutHash.unitHash is at or above
                // frame.if_ for its distance, or when frame.do__9 holds for its offset.
                if (toCenter > reach || LayoutHash.unitHash(dx, dz,
                        frame.if__2(), 2) >= frame.if_(toCenter)
                        || frame.do__9(worldX - origin.x, worldZ - origin.z)) continue;
                // Each entry is {worldX, worldZ, distance to origin}; the distance is used only
                // for sorting.
                columns.add(new double[] { worldX, worldZ, toCenter });
            }
        }
        // Nearest points first, so the queue carves outward from the origin.
        columns.sort((left, right) -> Double.compare(left[2], right[2]));
        // Read once here and captured by every batch's task.
        double width = frame.for__2();
        ArrayDeque<Supplier<Map<BlockPos, BlockState>>> queue = taskQueue(level);
        for (int index = 0; index < columns.size(); index += 24) {
            // subList views stay valid because columns is not changed after sorting.
            List<double[]> band = columns.subList(index, Math.min(columns.size(), index + 24));
            queue.add(() -> {
                Map<BlockPos, BlockState> edits = new HashMap<>();
                for (double[] column : band) {
                    int minX = Mth.floor(column[0] - width);
                    int minZ = Mth.floor(column[1] - width);
                    // Covers ceil(2·width) + 2 blocks per axis from floor(centre − width). With
                    // width 1.5 and centre 10.2 that is x = 8 to 12.
                    for (int x = minX; x <= minX + (int) Math.ceil(2 * width) + 1; x++) {
                        for (int z = minZ; z <= minZ + (int) Math.ceil(2 * width) + 1; z++) {
                            // Only blocks whose centres lie within width of the point, and only in
                            // loaded chunks. Overlapping points in one batch share the edits map.
                            if (Math.hypot(x + 0.5 - column[0], z + 0.5 - column[1]) <= width
                                    && level.hasChunk(x >> 4, z >> 4)) {
                                // Fixed depth of 3 for every block.
                                carveDepth(level, x, z, 3, edits);
                            }
                        }
                    }
                }
                return edits;
            });
        }
    }

    /** Scar the surface in a disc, skipping the columns the predicate spares. */
    public static void carveSphere(ServerLevel level, Vec3 center, double radius,
                                   SparePredicate spare) {
        forEachColumn(level, center,
                center.x - radius, center.z - radius, center.x + radius, center.z + radius,
                (x, z) -> Math.hypot(x - center.x, z - center.z) <= radius,
                (lvl, x, z, edits) -> {
                    if (spare != null && spare.spares(x, z)) return;
                    // Scars without digging: clears loose blocks above and recoats the surface
                    // block.
                    carveSurface(lvl, x, z, edits);
                });
    }

    /** Carve a square crater with a surface-scarred rim. */
    public static void carveCube(ServerLevel level, Vec3 center, double half, int maxDepth) {
        // The test takes columns within half + 1. The inner square, within half, is carved to
        // maxDepth and the one-block rim beyond it is only surface-scarred. The extra 0.5 of
        // margin covers the column-centre offset.
        double margin = half + 1.5;
        forEachColumn(level, center,
                center.x - margin, center.z - margin, center.x + margin, center.z + margin,
                (x, z) -> Math.max(Math.abs(x - center.x), Math.abs(z - center.z)) <= half + 1.0,
                (lvl, x, z, edits) -> {
                    if (Math.max(Math.abs(x + 0.5 - center.x), Math.abs(z + 0.5 - center.z)) <= half) {
                        carveDepth(lvl, x, z, maxDepth, edits);
                    } else {
                        carveSurface(lvl, x, z, edits);
                    }
                });
    }

    private static boolean isSkipped(ServerLevel level) {
        // Same skip rule as scheduleCarve, applied before any task is built.
        return level == null || level.dimension() == SanctumDimension.KEY;
    }

    private static ArrayDeque<Supplier<Map<BlockPos, BlockState>>> taskQueue(ServerLevel level) {
        // Creates a level's queue on first use. tick removes it again when it empties.
        return PENDING_TASKS.computeIfAbsent(level, ignored -> new ArrayDeque<>());
    }

    /**
     * Queue ColumnAction over every column in the bounds, one task per chunk, nearest chunk
     * first; each task returns its block edits for one batched paint.
     */
    private static void forEachColumn(ServerLevel level, Vec3 origin,
                                      double boundMinX, double boundMinZ, double boundMaxX, double boundMaxZ,
                                      ColumnTest inside, ColumnAction action) {
        if (isSkipped(level)) return;
        // Arithmetic shift of the floored coordinate gives the chunk index for negative values
        // too, e.g. −1 >> 4 = −1.
        int chunkMinX = Mth.floor(boundMinX) >> 4;
        int chunkMinZ = Mth.floor(boundMinZ) >> 4;
        int chunkMaxX = Mth.floor(boundMaxX) >> 4;
        int chunkMaxZ = Mth.floor(boundMaxZ) >> 4;
        List<long[]> chunks = new ArrayList<>();
        for (int cx = chunkMinX; cx <= chunkMaxX; cx++) {
            for (int cz = chunkMinZ; cz <= chunkMaxZ; cz++) {
                // Squared distance from the chunk centre to the origin, truncated to a long as the
                // sort key.
                double dx = cx * 16 + 8 - origin.x;
                double dz = cz * 16 + 8 - origin.z;
                chunks.add(new long[] { cx, cz, (long) (dx * dx + dz * dz) });
            }
        }
        chunks.sort((left, right) -> Long.compare(left[2], right[2]));
        // Block bounds captured so each task can clip them to its own chunk.
        int minX = Mth.floor(boundMinX);
        int minZ = Mth.floor(boundMinZ);
        int maxX = Mth.floor(boundMaxX);
        int maxZ = Mth.floor(boundMaxZ);
        ArrayDeque<Supplier<Map<BlockPos, BlockState>>> queue = taskQueue(level);
        for (long[] chunk : chunks) {
            int cx = (int) chunk[0];
            int cz = (int) chunk[1];
            // One task per chunk, so the unit of work that tick can stop between is a single
            // chunk.
            queue.add(() -> {
                Map<BlockPos, BlockState> edits = new HashMap<>();
                // Skip chunks that are no longer loaded when the task runs.
                if (!level.hasChunk(cx, cz)) return edits;
                // Bounds intersected with the chunk's 16 × 16 columns.
                int startX = Math.max(minX, cx * 16);
                int endX = Math.min(maxX, cx * 16 + 15);
                int startZ = Math.max(minZ, cz * 16);
                int endZ = Math.min(maxZ, cz * 16 + 15);
                for (int x = startX; x <= endX; x++) {
                    for (int z = startZ; z <= endZ; z++) {
                        // The test gets the column centre; the action gets integer block
                        // coordinates.
                        if (inside.in(x + 0.5, z + 0.5)) action.column(level, x, z, edits);
                    }
                }
                return edits;
            });
        }
    }

    private static void tick(MinecraftServer server) {
        // Nothing queued in any level.
        if (PENDING_TASKS.isEmpty()) return;
        // One start time for all levels, so levels reached later in the iteration have less of the
        // budget left.
        long start = System.nanoTime();
        var levels = PENDING_TASKS.entrySet().iterator();
        while (levels.hasNext()) {
            var entry = levels.next();
            ServerLevel level = entry.getKey();
            ArrayDeque<Supplier<Map<BlockPos, BlockState>>> queue = entry.getValue();
            boolean first = true;
            // The first flag makes each level run at least one task per tick, even when the budget
            // is already spent.
            while (!queue.isEmpty() && (first || System.nanoTime() - start < readTimeBudget())) {
                first = false;
                // get() runs the task now, reading the world as it stands at this moment.
                flush(level, queue.pollFirst().get());
            }
            // Removing through the iterator avoids a concurrent modification and lets the empty
            // check above short-circuit later ticks.
            if (queue.isEmpty()) levels.remove();
        }
    }

    /**
     * Paint one task's edits; a batch of 2048 or more first prepares every touched chunk
     * section and then paints through Il1I.runSuppressed.
     */
    private static void flush(ServerLevel level, Map<BlockPos, BlockState> edits) {
        if (edits.isEmpty()) return;
        // Batches under 2048 edits are painted directly.
        if (edits.size() < 2048) {
            CarveApi.paint(level, edits);
            return;
        }
        // Keys of sections already passed to Il1I.onSectionChanged, so each section is prepared once per
        // batch.
        LongOpenHashSet refreshed = new LongOpenHashSet();
        for (BlockPos pos : edits.keySet()) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) continue;
            int index = chunk.getSectionIndex(pos.getY());
            // Positions outside the chunk's section range are skipped.
            if (index < 0 || index >= chunk.getSections().length) continue;
            // The key is built from chunk x, section index and chunk z. It is used only to dedupe
            // within this batch.
            if (refreshed.add(SectionPos.asLong(pos.getX() >> 4, index, pos.getZ() >> 4))) {
                Il1I.onSectionChanged(chunk, index);
            }
        }
        // All preparation finishes before the single paint inside Il1I.runSuppressed.
        Il1I.runSuppressed(() -> CarveApi.paint(level, edits));
    }

    private static boolean isProtected(BlockState state) {
        // Bedrock, lIII1.INVISIBLE_BLOCK and any block with a block entity are never cleared or replaced.
        return state.is(Blocks.BEDROCK) || state.is(lIII1.INVISIBLE_BLOCK) || state.hasBlockEntity();
    }

    /** Clear non-colliding blocks up to two above the carved surface. */
    private static void carveAbove(ServerLevel level, int x, int z, int surfaceY,
                                   Map<BlockPos, BlockState> edits) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Only the two blocks above the surface, and never at or above max Y.
        for (int y = surfaceY + 1; y <= surfaceY + 2 && y < level.getMaxY(); y++) {
            BlockState state = level.getBlockState(cursor.set(x, y, z));
            // Removes only non-fluid, non-colliding blocks such as plants. Solid blocks above the
            // surface stay.
            if (!state.isAir() && state.getFluidState().isEmpty()
                    && state.getCollisionShape(level, cursor).isEmpty()
                    && !isProtected(state)) {
                // putIfAbsent keeps an edit already queued for this position.
                edits.putIfAbsent(cursor.immutable(), Blocks.AIR.defaultBlockState());
            }
        }
    }

    private static void carveColumn(ServerLevel level, int x, int z, int surfaceY, int depth,
                                    Map<BlockPos, BlockState> edits) {
        carveAbove(level, x, z, surfaceY, edits);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Inclusive from surfaceY down to depth. The minimum Y layer is never cleared.
        for (int y = surfaceY; y >= Math.max(depth, level.getMinY() + 1); y--) {
            BlockState state = level.getBlockState(cursor.set(x, y, z));
            if (!state.isAir() && !isProtected(state)) {
                // Overwrites any earlier edit at this position.
                edits.put(cursor.immutable(), Blocks.AIR.defaultBlockState());
            }
        }
    }

    private static void carveDepth(ServerLevel level, int x, int z, int maxDepth,
                                   Map<BlockPos, BlockState> edits) {
        // A depth of zero or less, e.g. at a crater rim, carves nothing.
        if (maxDepth <= 0) return;
        int surfaceY = cyou.rimuru.mrityu.Il1lI.IIll.surfaceY(level, x, z);
        // Example: surfaceY 70 and maxDepth 3 check fluid over 67..70 (up to 72 in the column
        // itself), clear 70..68, recoat 67 and check supports over 67..72.
        if (hasFluidAround(level, x, z, surfaceY - maxDepth, surfaceY)) return;
        carveColumn(level, x, z, surfaceY, surfaceY - maxDepth + 1, edits);
        carveBase(level, x, surfaceY - maxDepth, z, edits);
        placeFallingSupport(level, x, z, surfaceY - maxDepth, surfaceY + 2, edits);
    }

    private static void carveSurface(ServerLevel level, int x, int z,
                                     Map<BlockPos, BlockState> edits) {
        int surfaceY = cyou.rimuru.mrityu.Il1lI.IIll.surfaceY(level, x, z);
        // Any fluid from the surface up to two above skips the column entirely.
        if (hasFluid(level, x, z, surfaceY, surfaceY + 2)) return;
        carveAbove(level, x, z, surfaceY, edits);
        // Replaces the solid surface block itself with a floor block.
        carveBase(level, x, surfaceY, z, edits);
    }

    private static boolean hasFluid(ServerLevel level, int x, int z, int minIncl, int maxIncl) {
        // An unloaded neighbour counts as fluid-free, so it never blocks a carve.
        if (!level.hasChunk(x >> 4, z >> 4)) return false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Range clamped to the level's build height, both ends inclusive.
        for (int y = Math.max(minIncl, level.getMinY());
                y <= Math.min(maxIncl, level.getMaxY() - 1); y++) {
            if (!level.getBlockState(cursor.set(x, y, z)).getFluidState().isEmpty()) return true;
        }
        return false;
    }

    /** True if fluid is in the column (up to two above the range) or in any of its four neighbours. */
    private static boolean hasFluidAround(ServerLevel level, int x, int z, int minIncl, int maxIncl) {
        // Only the column itself is checked two blocks higher. Neighbours use the plain range.
        if (hasFluid(level, x, z, minIncl, maxIncl + 2)) return true;
        return hasFluid(level, x + 1, z, minIncl, maxIncl) || hasFluid(level, x - 1, z, minIncl, maxIncl)
                || hasFluid(level, x, z + 1, minIncl, maxIncl) || hasFluid(level, x, z - 1, minIncl, maxIncl);
    }

    /** Harden falling blocks in and beside the column that would have nothing under them. */
    private static void placeFallingSupport(ServerLevel level, int x, int z, int minY, int maxY,
                                            Map<BlockPos, BlockState> edits) {
        // Direction 0 is the column itself; 1 to 4 are +x, −x, +z and −z.
        for (int direction = 0; direction < 5; direction++) {
            int nx = x + (direction == 1 ? 1 : direction == 2 ? -1 : 0);
            int nz = z + (direction == 3 ? 1 : direction == 4 ? -1 : 0);
            if (!level.hasChunk(nx >> 4, nz >> 4)) continue;
            // Goes bottom-up, so a replacement placed at y is the pending block under y + 1.
            for (int y = Math.max(minY, level.getMinY() + 1);
                    y <= Math.min(maxY, level.getMaxY() - 1); y++) {
                BlockPos pos = new BlockPos(nx, y, nz);
                BlockState state = replacementFor(stateAt(level, pos, edits));
                // Because the replacement at y is read back through stateAt, only the lowest
                // unsupported block of a falling stack is hardened. The blocks above it now rest
                // on it.
                if (state != null && FallingBlock.isFree(stateAt(level, pos.below(), edits))) {
                    edits.put(pos, state);
                }
            }
        }
    }

    /** Account for this carve's pending edits before choosing a replacement. */
    private static BlockState stateAt(ServerLevel level, BlockPos pos,
                                      Map<BlockPos, BlockState> edits) {
        // A pending edit from this task takes priority over the world state.
        BlockState pending = edits.get(pos);
        return pending != null ? pending : level.getBlockState(pos);
    }

    /** A stable support choice; null means the block has no configured replacement. */
    private static BlockState replacementFor(BlockState state) {
        if (state.is(Blocks.SAND) || state.is(Blocks.SUSPICIOUS_SAND)) {
            return Blocks.SANDSTONE.defaultBlockState();
        }
        if (state.is(Blocks.RED_SAND)) return Blocks.RED_SANDSTONE.defaultBlockState();
        if (state.is(Blocks.GRAVEL) || state.is(Blocks.SUSPICIOUS_GRAVEL)) {
            return Blocks.TUFF.defaultBlockState();
        }
        // Any block outside the map, or not named above, gets null and is left alone.
        Block concrete = POWDER_TO_CONCRETE.get(state.getBlock());
        return concrete == null ? null : concrete.defaultBlockState();
    }

    /**
     * One entry per dye colour. Map.ofEntries would fail class initialization on a duplicate key.
     */
    private static final Map<Block, Block> POWDER_TO_CONCRETE = Map.ofEntries(
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.WHITE), Blocks.CONCRETE.pick(DyeColor.WHITE)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.ORANGE), Blocks.CONCRETE.pick(DyeColor.ORANGE)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.MAGENTA), Blocks.CONCRETE.pick(DyeColor.MAGENTA)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.LIGHT_BLUE), Blocks.CONCRETE.pick(DyeColor.LIGHT_BLUE)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.YELLOW), Blocks.CONCRETE.pick(DyeColor.YELLOW)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.LIME), Blocks.CONCRETE.pick(DyeColor.LIME)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.PINK), Blocks.CONCRETE.pick(DyeColor.PINK)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.GRAY), Blocks.CONCRETE.pick(DyeColor.GRAY)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.LIGHT_GRAY), Blocks.CONCRETE.pick(DyeColor.LIGHT_GRAY)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.CYAN), Blocks.CONCRETE.pick(DyeColor.CYAN)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.PURPLE), Blocks.CONCRETE.pick(DyeColor.PURPLE)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.BLUE), Blocks.CONCRETE.pick(DyeColor.BLUE)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.BROWN), Blocks.CONCRETE.pick(DyeColor.BROWN)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.GREEN), Blocks.CONCRETE.pick(DyeColor.GREEN)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.RED), Blocks.CONCRETE.pick(DyeColor.RED)),
            Map.entry(Blocks.CONCRETE_POWDER.pick(DyeColor.BLACK), Blocks.CONCRETE.pick(DyeColor.BLACK)));

    private static void carveBase(ServerLevel level, int x, int surfaceY, int z,
                                  Map<BlockPos, BlockState> edits) {
        // No floor block at or below the minimum Y.
        if (surfaceY <= level.getMinY()) return;
        BlockPos pos = new BlockPos(x, surfaceY, z);
        BlockState state = level.getBlockState(pos);
        // Air, fluid, non-colliding and protected blocks are left as they are. Only solid blocks
        // are recoated.
        if (state.isAir() || !state.getFluidState().isEmpty()
                || state.getCollisionShape(level, pos).isEmpty() || isProtected(state)) return;
        // Overwrites any pending edit at this position.
        edits.put(pos, pickBlock(x, z));
    }

    private static BlockState pickBlock(int x, int z) {
        // The roll is LayoutHash.unitHash scaled by 100 and truncated. A roll of 95 gives 95 − 94 = 1, then
        // 1 − 3 = −2, which selects the second block.
        int roll = (int) (LayoutHash.unitHash(x, z, readDecayScale(), 3) * 100.0);
        for (int index = 0; index < BLOCK_CHOICES.length; index++) {
            roll -= BLOCK_WEIGHTS[index];
            if (roll < 0) return BLOCK_CHOICES[index].defaultBlockState();
        }
        // A roll of 100 or more falls through to the first block.
        return BLOCK_CHOICES[0].defaultBlockState();
    }

    /**
     * Per-column filter and per-column work used by forEachColumn. Both receive the same column
     * grid.
     */
    private interface ColumnTest { boolean in(double x, double z); }
    private interface ColumnAction { void column(ServerLevel level, int x, int z, Map<BlockPos, BlockState> edits); }

    /** Returns true to spare a column from a carve. */
    public interface SparePredicate {
        /**
         * Receives integer block coordinates and is called only for columns already inside the
         * shape.
         */
        boolean spares(int x, int z);
    }

    /** Cached result of resolving one encoded constant or bootstrap handle; errors rethrow on each use. */
    private static final class Linkage {
        /**
         * Slots: 0 max depth, 1 bootstrap handle, 2 time budget, 3 decay scale.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first result if callers race. Everyone then reads back the
            // same stored linkage.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // A failed resolution is rethrown on every use and never retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            // Errors pass through. The result must be a CallSite whose target type equals
            // arguments[2].
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Otherwise
                // it fails at once.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for arguments[2] casts or unboxes the bootstrap result, e.g.
                // to int for readMaxDepth. A mismatch throws, and the catch below wraps it.
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /** Maps a reflective lookup failure to the matching LinkageError. */
        static LinkageError failure(ReflectiveOperationException cause) {
            // Reuses a LinkageError cause directly. Otherwise the reflective exception type maps
            // to its LinkageError and keeps the original as cause.
            return cause.getCause() instanceof LinkageError ? (LinkageError) cause.getCause()
                : (LinkageError)
                (cause instanceof IllegalAccessException ? new IllegalAccessError(cause.getMessage())
                : cause instanceof NoSuchMethodException ? new NoSuchMethodError(cause.getMessage())
                : cause instanceof NoSuchFieldException ? new NoSuchFieldError(cause.getMessage())
                : new IncompatibleClassChangeError(cause.getMessage()))
                .initCause(cause.getCause() == null ? cause : cause.getCause());
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // The unchecked cast lets a checked throwable escape without a throws clause. The
            // return type lets callers write throw pass(cause).
            throw (T) cause;
        }
    }

    /** The handle for the decoding bootstrap {@code t}. */
    private static MethodHandle bootstrapHandle() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                // Looks up the static method t with the shape from bootstrapType.
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(IIIl.class, "t", bootstrapType()), null);
            } catch (ReflectiveOperationException resolution) {
                // A failed lookup is stored as its LinkageError, so later calls rethrow it.
                cached = Linkage.keep(1, null, Linkage.failure(resolution));
            } catch (LinkageError resolution) {
                cached = Linkage.keep(1, null, resolution);
            }
        }
        return (MethodHandle) cached.get();
    }

    /** The (Lookup, String, Class, String) -> Object shape of {@code t}. */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static int readMaxDepth() {
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                // Only LinkageError is caught. constant wraps every other failure in
                // BootstrapMethodError, a LinkageError, so all failures end up cached.
                cached = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "XSkm", int.class, "\uC8B6\u8772"), null);
            } catch (LinkageError resolution) {
                cached = Linkage.keep(0, null, resolution);
            }
        }
        return (int) cached.get();
    }

    /** Nanoseconds a tick may spend on queued tasks after the first one. */
    private static long readTimeBudget() {
        // Resolved on the first call and cached. tick calls this on every loop iteration.
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "TmFT", long.class, "\u91EF\u3254\uB5FA\uC02A"), null);
            } catch (LinkageError resolution) {
                cached = Linkage.keep(2, null, resolution);
            }
        }
        return (long) cached.get();
    }

    private static int readDecayScale() {
        // Read on every pickBlock call; resolved only once.
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "VcOx", int.class, "\uD001\u4081"), null);
            } catch (LinkageError resolution) {
                cached = Linkage.keep(3, null, resolution);
            }
        }
        return (int) cached.get();
    }

    /** Decodes {@code encoded} with a key from the caller class name and the site name. */
    private static Object t(MethodHandles.Lookup caller, String name, Class<?> type, String encoded) {
        // The key depends on this class's name and the site name, so renaming either changes the
        // value decoded from the same string.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode();
        var letters = encoded.toCharArray();
        int state = key ^ 0x5C08FD95;
        for (int i = 0; i < letters.length; i++) {
            // Multiply-and-add per character. int overflow wraps.
            state = state * 1103515245 + 12345;
            // XORs each character with the high 16 bits of the state, truncated to a char.
            letters[i] ^= (state >>> 16);
        }
        // long results join four chars high-first, 16 bits each. int results join two, and any
        // other type becomes an interned string.
        if (type == long.class) {
            return ((long) letters[0] << 48)
                | ((long) letters[1] << 32)
                | ((long) letters[2] << 16)
                | ((long) letters[3]);
        } else if (type == int.class) {
            return (letters[0] << 16)
                | (letters[1]);
        } else {
            return new String(letters).intern();
        }
    }

}
