/*
 * Keeps a 512×512 RGB float texture of column heights for a 32×32-chunk region around the player,
 * and a CPU mirror of it in heightData. Chunks map to grid cells by floorMod of their chunk
 * coordinates, so when the region moves, cells that still hold an in-range chunk keep their data.
 * update is the per-frame driver: it rebases the region when the player drifts from the grid
 * centre, drains a small queue of chunk neighbourhoods, refills missing or dirty cells
 * nearest-first under an upload cap and a time budget, and re-samples one central cell. fillCell
 * samples columns through fillColumn into the shared chunkHeights scratch, and uploadCell sends
 * that scratch to the GPU, so these calls need a current GL context. The time budgets and the
 * initial token are long constants resolved once through a bootstrap handle and cached in Linkage
 * slots.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

public final class IIllI {
    static final int TEXTURE_SIZE = 512;
    private static final int CHUNK_SIZE = 16;
    private static final int REGION_SIZE = 32;
    /**
     * Sentinel written to all three channels of a column that has no sampled data: an unloaded
     * chunk, a column with no blocking block, or a cell dropped on rebase.
     */
    static final float EMPTY_HEIGHT = -10000.0F;

    /**
     * Caps the fillCell calls made by the nearest-first loop in one update. Reaching the cap also
     * skips that update's sweep step.
     */
    private static final int MAX_UPLOADS = 6;
    /**
     * When all four slots are taken, enqueueChunk overwrites slot 0 rather than growing the queue.
     */
    private static final int QUEUE_LIMIT = 4;
    /**
     * An entry is dropped once its count of incomplete passes exceeds this, that is, on its 121st
     * pass that still leaves a cell missing.
     */
    private static final int MAX_ATTEMPTS = 120;
    /**
     * Serves two roles: the rebase distance in chunks in update, and the number of blocks
     * fillColumn scans above the ground.
     */
    private static final int UNLOAD_LIMIT = 4;
    /**
     * Distance in blocks on either axis between consecutive update positions that counts as a jump
     * and re-enqueues the player's chunk.
     */
    private static final double MOVE_THRESHOLD = 32.0;
    /**
     * Length of the sweep cycle over the front of CELL_ORDER, and also the row stride used to pack
     * NEAR_OFFSETS.
     */
    private static final int SWEEP_LENGTH = 64;
    /**
     * Missing cells that already hold their chunk are retried by the main loop only on every 20th
     * update, so unloaded chunks are not resampled each frame.
     */
    private static final int FRAME_MODULO = 20;
    private static final int FLUSH_LIMIT = 4;

    /**
     * Maximum number of blocks findTreeTop descends below a tree block before it gives up.
     */
    private static final int TREE_SEARCH_DEPTH = 48;
    private static final int BATCH_LIMIT = 4;

    /**
     * All 1024 region positions, sorted by distance from the region centre. The main loop and the
     * sweep walk it so that nearby cells fill first.
     */
    private static final int[] CELL_ORDER = buildCellOrder();
    /**
     * Neighbour offsets that processQueue visits around each queued chunk, nearest first.
     */
    private static final int[] NEAR_OFFSETS = buildNearOffsets();

    private static final int CHANNELS = 3;
    /**
     * CPU copy of the whole texture, row-major with 512 texels per row and 3 floats per texel.
     * fillCell compares against it so that unchanged cells are not uploaded again.
     */
    private static final float[] heightData = new float[TEXTURE_SIZE * TEXTURE_SIZE * CHANNELS];
    /**
     * Scratch for one 16×16 chunk. fillColumn and rebase write it, and uploadCell always uploads
     * whatever it currently holds, so it must be filled just before each upload.
     */
    private static final float[] chunkHeights = new float[CHUNK_SIZE * CHUNK_SIZE * CHANNELS];
    private static final FloatBuffer chunkUploadBuffer = BufferUtils.createFloatBuffer(CHUNK_SIZE * CHUNK_SIZE * CHANNELS);
    /**
     * cellChunkX and cellChunkZ record which chunk a cell currently holds. Chunks 32 apart share a
     * cell, so a cell counts as covering a chunk only when it is loaded and both coordinates
     * match.
     */
    private static final int[] cellChunkX = new int[REGION_SIZE * REGION_SIZE];
    private static final int[] cellChunkZ = new int[REGION_SIZE * REGION_SIZE];
    private static final boolean[] cellLoaded = new boolean[REGION_SIZE * REGION_SIZE];
    /**
     * True when the cell was last filled while its chunk was absent from the level, so it holds
     * sentinels and needs another attempt.
     */
    private static final boolean[] cellMissing = new boolean[REGION_SIZE * REGION_SIZE];

    private static final int[] queueChunkX = new int[QUEUE_LIMIT];
    private static final int[] queueChunkZ = new int[QUEUE_LIMIT];
    private static final int[] queueAttempts = new int[QUEUE_LIMIT];
    /**
     * Position in NEAR_OFFSETS where a deadline stopped a pass. A value equal to
     * NEAR_OFFSETS.length marks an entry that has finished one full pass.
     */
    private static final int[] queueCursor = new int[QUEUE_LIMIT];
    /**
     * Number of processQueue calls to skip before the entry is worked on.
     */
    private static final int[] queueDelay = new int[QUEUE_LIMIT];
    /**
     * Cells whose chunk has been reported changed or loaded. dirtyCount is kept equal to the
     * number of true flags.
     */
    private static final boolean[] cellDirty = new boolean[REGION_SIZE * REGION_SIZE];
    /**
     * Reused position shared by fillColumn, surfaceHeight and findTreeTop, so these must never run
     * concurrently.
     */
    private static final BlockPos.MutableBlockPos cursorPos = new BlockPos.MutableBlockPos();

    /**
     * Zero until createTexture runs, and update uses that to create the texture lazily.
     */
    private static int textureId;
    private static ClientLevel lastLevel;
    /**
     * originX and originZ are block coordinates of the region's minimum corner. rebase sets them
     * only to multiples of 16, so >> 4 gives the base chunk exactly.
     */
    private static int originX;
    private static int originZ;
    /**
     * False until the first rebase after texture creation or a level change. While false, update
     * always rebases and the refresh and dirty paths do nothing.
     */
    private static boolean ready;
    private static boolean active;
    /**
     * Counts cells in the region that are uncovered or filled with sentinels. rebase recomputes it
     * from scratch, fills decrement it on a missing-to-present change and increment it on a
     * present-to-missing change.
     */
    private static int missingCount;
    private static int sweepIndex;
    private static int tickCount;
    private static int queueSize;
    private static int dirtyCount;
    private static boolean registered;

    /**
     * Token from the last update. maybeUpdate reruns update only when AttackStages.frameToken() returns a
     * different value.
     */
    private static long lastToken = initialToken();
    /**
     * NaN means no earlier position, so the first update never counts as a jump.
     */
    private static double lastX = Double.NaN;
    private static double lastZ = Double.NaN;

    private IIllI() {}

    static int getTextureId() {
        return textureId;
    }

    static boolean isActive() {
        return active;
    }

    /**
     * Texels are placed by floorMod, not by offset from this origin. World x maps to texel column
     * floorMod(x, 512): for example x = -1 gives chunk -1, cell 31, local 15, so texel 31*16+15 =
     * 511. The origin only bounds the valid range [originX, originX + 512).
     */
    static int getOriginX() {
        return originX;
    }

    static int getOriginZ() {
        return originZ;
    }

    /**
     * Enqueues the chunk under the given point, then drains the queue at once under the frame
     * budget. The enqueue happens before the readiness checks, so if they fail, the entry still
     * waits for the next update.
     */
    public static void refreshAround(Vec3 center) {
        if (!isFinitePos(center)) {
            return;
        }

        int chunkX = Math.floorDiv(net.minecraft.util.Mth.floor(center.x), CHUNK_SIZE);
        int chunkZ = Math.floorDiv(net.minecraft.util.Mth.floor(center.z), CHUNK_SIZE);
        enqueueChunk(chunkX, chunkZ, 0);

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Processing needs a created texture, a rebased region and the same level the cells were
        // filled from. Otherwise cell state would describe another world.
        if (textureId == 0 || !ready || level != lastLevel || level == null || AttackRuntime.isFlatWorld()) {
            return;
        }

        processQueue(level, System.nanoTime() + frameBudgetNanos());
    }

    /**
     * The second argument becomes the new entry's delay in processQueue calls, clamped to zero.
     * The neighbourhood filled is always the fixed NEAR_OFFSETS disc.
     */
    public static void enqueueAround(Vec3 center, int radiusChunks) {
        if (!isFinitePos(center)) {
            return;
        }

        int centerX = Math.floorDiv(net.minecraft.util.Mth.floor(center.x), CHUNK_SIZE);
        int centerZ = Math.floorDiv(net.minecraft.util.Mth.floor(center.z), CHUNK_SIZE);
        enqueueChunk(centerX, centerZ, Math.max(0, radiusChunks));
    }

    /**
     * Marks a (2r+1)×(2r+1) square of chunks. A negative radius marks nothing. Only cells that
     * already hold the named chunk are flagged, through markChunkDirty.
     */
    public static void markAreaDirty(Vec3 center, int radiusChunks) {
        if (!isFinitePos(center) || !ready) {
            return;
        }

        int centerX = Math.floorDiv(net.minecraft.util.Mth.floor(center.x), CHUNK_SIZE);
        int centerZ = Math.floorDiv(net.minecraft.util.Mth.floor(center.z), CHUNK_SIZE);
        for (int offsetZ = -radiusChunks; offsetZ <= radiusChunks; offsetZ++) {
            for (int offsetX = -radiusChunks; offsetX <= radiusChunks; offsetX++) {
                markChunkDirty(centerX + offsetX, centerZ + offsetZ);
            }
        }
    }

    private static boolean isFinitePos(Vec3 center) {
        return center != null && Double.isFinite(center.x) && Double.isFinite(center.z);
    }

    /**
     * Chunks outside [base, base+32) on either axis, or not held by their cell, are ignored. A
     * not-yet-covered cell is refilled as missing anyway.
     */
    private static void markChunkDirty(int chunkX, int chunkZ) {
        int baseChunkX = originX >> 4;
        int baseChunkZ = originZ >> 4;
        if (chunkX < baseChunkX || chunkZ < baseChunkZ || chunkX >= baseChunkX + REGION_SIZE || chunkZ >= baseChunkZ + REGION_SIZE) {
            return;
        }

        int cell = cellIndex(chunkX, chunkZ);
        if (!cellLoaded[cell] || cellChunkX[cell] != chunkX || cellChunkZ[cell] != chunkZ) {
            return;
        }

        // The counter only moves on a false-to-true change, so repeated marks of one chunk count
        // once.
        if (!cellDirty[cell]) {
            cellDirty[cell] = true;
            dirtyCount++;
        }
    }

    /**
     * Registers the chunk-load listener at most once per run. The listener marks a newly loaded
     * chunk dirty so that its sentinel-filled cell is resampled with real data.
     */
    private static void registerChunkEvents() {
        if (registered) {
            return;
        }

        registered = true;
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> {
            if (level != lastLevel || !ready) {
                return;
            }

            markChunkDirty(chunk.getPos().x(), chunk.getPos().z());
        });
    }

    /**
     * Skips the whole update while the token matches the one stored by the last update.
     */
    static void maybeUpdate(Vec3 vec3d) {
        if (lastToken != AttackStages.frameToken()) {
            update(vec3d);
        }
    }

    /**
     * Stores the token first, so even an early return below counts as done for maybeUpdate.
     */
    static void update(Vec3 vec3d) {
        long token = AttackStages.frameToken();
        lastToken = token;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // With no level, or when AttackRuntime.isFlatWorld() is true, only active is cleared and all cell state
        // is kept.
        if (level == null || AttackRuntime.isFlatWorld()) {
            active = false;
            return;
        }

        if (textureId == 0) {
            createTexture();
        }

        registerChunkEvents();
        tickCount++;

        // A new level makes every cell meaningless. Clearing ready forces the rebase below, and
        // the queue is emptied because its chunk coordinates belong to the old level.
        if (level != lastLevel) {
            lastLevel = level;
            Arrays.fill(cellLoaded, false);
            Arrays.fill(cellDirty, false);
            dirtyCount = 0;
            ready = false;
            queueSize = 0;
        }

        boolean moved = !Double.isNaN(lastX) && (Math.abs(vec3d.x - lastX) > MOVE_THRESHOLD || Math.abs(vec3d.z - lastZ) > MOVE_THRESHOLD);
        lastX = vec3d.x;
        lastZ = vec3d.z;

        int playerChunkX = Math.floorDiv(net.minecraft.util.Mth.floor(vec3d.x), CHUNK_SIZE);
        int playerChunkZ = Math.floorDiv(net.minecraft.util.Mth.floor(vec3d.z), CHUNK_SIZE);
        // The grid centre chunk is base + 16. For example, with base chunk 0 the centre is 16, so
        // a player at chunk 21 is 5 away and triggers a rebase to origin 21*16 - 256 = 80, which
        // is base chunk 5 with centre 21.
        int gridCenterChunkX = (originX >> 4) + (REGION_SIZE / 2);
        int gridCenterChunkZ = (originZ >> 4) + (REGION_SIZE / 2);
        boolean needsRebase = !ready || Math.abs(playerChunkX - gridCenterChunkX) > UNLOAD_LIMIT || Math.abs(playerChunkZ - gridCenterChunkZ) > UNLOAD_LIMIT;

        if (needsRebase) {
            rebase(playerChunkX * CHUNK_SIZE - TEXTURE_SIZE / 2, playerChunkZ * CHUNK_SIZE - TEXTURE_SIZE / 2);
        }

        // After a rebase or a jump, the player's chunk is queued so that its neighbourhood fills
        // ahead of the distance-ordered loop.
        if (needsRebase || moved) {
            enqueueChunk(playerChunkX, playerChunkZ, 0);
        }

        // This is the start time of the update. It anchors both the queue deadline and the loop
        // budget check.
        long frameDeadline = System.nanoTime();
        if (queueSize > 0) {
            processQueue(level, frameDeadline + updateBudgetNanos());
        }

        int uploaded = 0;
        if (missingCount > 0 || dirtyCount > 0) {
            for (int order = 0; order < CELL_ORDER.length && uploaded < MAX_UPLOADS; order++) {
                int cellIndex = CELL_ORDER[order];
                // CELL_ORDER entries are positions relative to the base chunk. They become
                // absolute chunks and then ring cells: base (5,5) and entry 495 = (15,15) give
                // chunk (20,20) and cell 20*32+20 = 660.
                int chunkX = (originX >> 4) + cellIndex % REGION_SIZE;
                int chunkZ = (originZ >> 4) + cellIndex / REGION_SIZE;
                int cell = cellIndex(chunkX, chunkZ);
                boolean covered = cellLoaded[cell] && cellChunkX[cell] == chunkX && cellChunkZ[cell] == chunkZ;
                // A cell is filled when it does not hold this chunk, is dirty, or is still missing
                // on a retry update.
                if (!covered || cellDirty[cell] || (cellMissing[cell] && tickCount % FRAME_MODULO == 0)) {
                    boolean wasMissing = !covered || cellMissing[cell];
                    // Uncovered cells are forced to upload because rebase blanks dropped cells on
                    // the GPU without touching heightData. The mirror can therefore equal fresh
                    // data while the texture holds sentinels.
                    fillCell(level, chunkX, chunkZ, cell, !covered);
                    if (wasMissing && !cellMissing[cell]) {
                        missingCount--;
                    } else if (!wasMissing && cellMissing[cell]) {
                        missingCount++;
                    }

                    uploaded++;
                    // The budget is checked only after a fill, so each update fills at least one
                    // selected cell before it can stop.
                    if (System.nanoTime() - frameDeadline > loopBudgetNanos()) {
                        break;
                    }
                }
            }
        }

        // When the cap is not reached, one covered cell among the 64 nearest the centre is
        // resampled. This cycles every 64 updates and carries undetected block changes near the
        // centre into the texture.
        if (uploaded < MAX_UPLOADS) {
            int cellIndex = CELL_ORDER[sweepIndex];
            sweepIndex = (sweepIndex + 1) % SWEEP_LENGTH;
            int chunkX = (originX >> 4) + cellIndex % REGION_SIZE;
            int chunkZ = (originZ >> 4) + cellIndex / REGION_SIZE;
            int cell = cellIndex(chunkX, chunkZ);
            if (cellLoaded[cell] && cellChunkX[cell] == chunkX && cellChunkZ[cell] == chunkZ) {
                boolean previousMissing = cellMissing[cell];
                fillCell(level, chunkX, chunkZ, cell, false);
                if (previousMissing && !cellMissing[cell]) {
                    missingCount--;
                } else if (!previousMissing && cellMissing[cell]) {
                    missingCount++;
                }
            }
        }

        active = true;
    }

    private static void enqueueChunk(int chunkX, int chunkZ, int delayFrames) {
        for (int index = 0; index < queueSize; index++) {
            // A repeat request restarts the entry: a cursor of 0 makes the next pass refill every
            // neighbour, known or not. The delay keeps the larger of the old and new values.
            if (queueChunkX[index] == chunkX && queueChunkZ[index] == chunkZ) {
                queueAttempts[index] = 0;
                queueCursor[index] = 0;
                queueDelay[index] = Math.max(queueDelay[index], delayFrames);
                return;
            }
        }

        // With the queue full, slot 0 is overwritten and its previous request is lost.
        int index = queueSize < QUEUE_LIMIT ? queueSize++ : 0;
        queueChunkX[index] = chunkX;
        queueChunkZ[index] = chunkZ;
        queueAttempts[index] = 0;
        queueCursor[index] = 0;
        queueDelay[index] = delayFrames;
    }

    /**
     * Each entry visits NEAR_OFFSETS around its chunk and fills cells inside the region. Entries
     * are removed once a pass leaves no neighbour missing or the attempt limit is passed. Delayed
     * entries only count down.
     */
    private static void processQueue(ClientLevel level, long deadline) {
        int baseChunkX = originX >> 4;
        int baseChunkZ = originZ >> 4;
        int index = 0;
        while (index < queueSize) {
            if (queueDelay[index] > 0) {
                queueDelay[index]--;
                index++;
                continue;
            }

            boolean complete = queueCursor[index] == 0 || queueCursor[index] >= NEAR_OFFSETS.length;
            int offsetCount = NEAR_OFFSETS.length;
            // Resumes an interrupted partial pass. Full passes always restart from offset 0.
            int startIndex = queueCursor[index] < offsetCount ? queueCursor[index] : 0;
            for (int offsetIndex = startIndex; offsetIndex < offsetCount; offsetIndex++) {
                // Unpacks an offset: 2081 % 64 - 32 = 1 and 2081 / 64 - 32 = 0, giving (1, 0).
                // Neighbours outside the region are skipped and never block completion.
                int offsetX = NEAR_OFFSETS[offsetIndex] % SWEEP_LENGTH - REGION_SIZE;
                int offsetZ = NEAR_OFFSETS[offsetIndex] / SWEEP_LENGTH - REGION_SIZE;
                int chunkX = queueChunkX[index] + offsetX;
                int chunkZ = queueChunkZ[index] + offsetZ;
                if (chunkX < baseChunkX || chunkZ < baseChunkZ || chunkX >= baseChunkX + REGION_SIZE || chunkZ >= baseChunkZ + REGION_SIZE) {
                    continue;
                }

                int cell = cellIndex(chunkX, chunkZ);
                boolean cellKnown = cellLoaded[cell] && cellChunkX[cell] == chunkX && cellChunkZ[cell] == chunkZ;
                // While partial, the pass refills even known cells. Later passes only touch
                // neighbours that are uncovered or still missing.
                boolean partial = queueCursor[index] < offsetCount;
                if (!partial && cellKnown && !cellMissing[cell]) {
                    continue;
                }

                // The deadline is checked before each fill. A partial pass saves its position so
                // the next call resumes there, while a full pass just restarts later.
                if (System.nanoTime() > deadline) {
                    if (partial) {
                        queueCursor[index] = offsetIndex;
                    }

                    return;
                }

                boolean wasMissing = !cellKnown || cellMissing[cell];
                fillCell(level, chunkX, chunkZ, cell, !cellKnown);
                if (wasMissing && !cellMissing[cell]) {
                    missingCount--;
                } else if (!wasMissing && cellMissing[cell]) {
                    missingCount++;
                }

                if (cellMissing[cell]) {
                    complete = false;
                }
            }

            // After the first complete pass the entry switches to missing-only passes.
            queueCursor[index] = offsetCount;
            // Attempts grow only on incomplete passes. Removal copies the last entry into this
            // slot and leaves index unchanged, so the moved entry is processed next.
            if (complete || ++queueAttempts[index] > MAX_ATTEMPTS) {
                queueSize--;
                queueChunkX[index] = queueChunkX[queueSize];
                queueChunkZ[index] = queueChunkZ[queueSize];
                queueAttempts[index] = queueAttempts[queueSize];
                queueCursor[index] = queueCursor[queueSize];
                queueDelay[index] = queueDelay[queueSize];
                continue;
            }

            index++;
        }
    }

    /**
     * Moves the region to a new minimum corner. Cells whose stored chunk is still the in-range
     * chunk for their slot keep their data. Every other cell loses its dirty flag, is blanked on
     * the GPU if it held data, and counts as missing.
     */
    private static void rebase(int targetMinX, int targetMinZ) {
        originX = targetMinX;
        originZ = targetMinZ;
        ready = true;
        missingCount = 0;

        int chunkX = originX >> 4;
        int chunkZ = originZ >> 4;
        for (int cellZ = 0; cellZ < REGION_SIZE; cellZ++) {
            for (int cellX = 0; cellX < REGION_SIZE; cellX++) {
                int cell = cellZ * REGION_SIZE + cellX;
                // Finds the only chunk in [base, base+32) that maps to this cell column: base 5
                // and cellX 3 give 5 + floorMod(-2, 32) = 35, and floorMod(35, 32) = 3.
                int expectedX = chunkX + Math.floorMod(cellX - chunkX, REGION_SIZE);
                int expectedZ = chunkZ + Math.floorMod(cellZ - chunkZ, REGION_SIZE);
                if (cellLoaded[cell] && cellChunkX[cell] == expectedX && cellChunkZ[cell] == expectedZ) {
                    if (cellMissing[cell]) {
                        missingCount++;
                    }
                } else {
                    if (cellDirty[cell]) {
                        cellDirty[cell] = false;
                        dirtyCount--;
                    }

                    // Only the texture is blanked here. heightData keeps the old values, which is
                    // why the refill of an uncovered cell forces an upload.
                    if (cellLoaded[cell]) {
                        cellLoaded[cell] = false;
                        Arrays.fill(chunkHeights, EMPTY_HEIGHT);
                        uploadCell(cellX, cellZ);
                    }

                    missingCount++;
                }
            }
        }
    }

    /**
     * Samples every column of the chunk, or writes sentinels when the level lacks it. Values are
     * copied into the mirror, and the cell is uploaded when any value differs or forceDirty is
     * set. The cell is then recorded as holding this chunk.
     */
    private static void fillCell(ClientLevel level, int chunkX, int chunkZ, int cell, boolean forceDirty) {
        boolean complete = level.hasChunk(chunkX, chunkZ);
        int originChunkX = chunkX * CHUNK_SIZE;
        int originChunkZ = chunkZ * CHUNK_SIZE;
        int cellX = cell % REGION_SIZE;
        int cellZ = cell / REGION_SIZE;

        boolean changed = forceDirty;
        for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
            for (int localX = 0; localX < CHUNK_SIZE; localX++) {
                int chunkIndex = (localZ * CHUNK_SIZE + localX) * CHANNELS;
                if (complete) {
                    fillColumn(level, originChunkX + localX, originChunkZ + localZ, chunkIndex);
                } else {
                    Arrays.fill(chunkHeights, chunkIndex, chunkIndex + CHANNELS, EMPTY_HEIGHT);
                }

                // Mirror index of the texel. Cell (2,1) with local (3,4) gives ((1*16+4)*512 +
                // 2*16+3)*3 = 30825.
                int destination = ((cellZ * CHUNK_SIZE + localZ) * TEXTURE_SIZE + cellX * CHUNK_SIZE + localX) * CHANNELS;
                for (int channel = 0; channel < CHANNELS; channel++) {
                    if (heightData[destination + channel] == chunkHeights[chunkIndex + channel]) {
                        continue;
                    }

                    heightData[destination + channel] = chunkHeights[chunkIndex + channel];
                    changed = true;
                }
            }
        }

        cellLoaded[cell] = true;
        cellChunkX[cell] = chunkX;
        cellChunkZ[cell] = chunkZ;
        cellMissing[cell] = !complete;
        if (cellDirty[cell]) {
            cellDirty[cell] = false;
            dirtyCount--;
        }

        // The cell's dirty flag is cleared even when nothing changed, since the data was just
        // resampled.
        if (changed) {
            uploadCell(cellX, cellZ);
        }
    }

    // Channels per column: ground height, top of passable blocks above it, world surface height
    private static void fillColumn(ClientLevel level, int worldX, int worldZ, int chunkIndex) {
        // This heightmap gives one above the highest motion-blocking non-leaf block. A value at or
        // below the level's minimum Y means the column has nothing to sample.
        int topBlockY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, worldX, worldZ);
        if (topBlockY <= level.getMinY()) {
            Arrays.fill(chunkHeights, chunkIndex, chunkIndex + CHANNELS, EMPTY_HEIGHT);
            return;
        }

        int worldSurfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, worldX, worldZ);
        cursorPos.set(worldX, topBlockY - 1, worldZ);
        // When the block under the top is a trunk, mushroom block or bamboo, the ground is
        // searched below the tree so that channel 0 follows the terrain.
        if (isTreeBlock(level.getBlockState(cursorPos))) {
            topBlockY = findTreeTop(level, worldX, topBlockY - 1, worldZ, topBlockY);
        }

        float groundHeight = surfaceHeight(level, worldX, topBlockY, worldZ);
        float freeHeight = groundHeight;
        // Climbs at most 4 blocks through non-air blocks with no collision and no fluid, raising
        // the passable top to each one's upper face. It stops at air, a collider or a fluid.
        for (int offsetY = 0; offsetY < UNLOAD_LIMIT; offsetY++) {
            cursorPos.set(worldX, topBlockY + offsetY, worldZ);
            BlockState state = level.getBlockState(cursorPos);
            if (state.isAir() || !state.getCollisionShape(level, cursorPos).isEmpty() || !state.getFluidState().isEmpty()) {
                break;
            }

            freeHeight = Math.max(freeHeight, topBlockY + offsetY + 1.0F);
        }

        chunkHeights[chunkIndex] = groundHeight;
        chunkHeights[chunkIndex + 1] = freeHeight;
        // The third channel is never below the passable top, even when the world surface heightmap
        // is lower.
        chunkHeights[chunkIndex + 2] = Math.max(freeHeight, worldSurfaceY);
    }

    /**
     * Returns the top of the block under topBlockY from its outline shape. A slab occupying the
     * lower half at Y 63 with topBlockY 64 gives 63 + 0.5 = 63.5. An empty shape gives topBlockY
     * itself.
     */
    private static float surfaceHeight(ClientLevel level, int worldX, int topBlockY, int worldZ) {
        cursorPos.set(worldX, topBlockY - 1, worldZ);
        VoxelShape shape = level.getBlockState(cursorPos).getShape(level, cursorPos);
        double height = shape.isEmpty() ? topBlockY : topBlockY - 1 + shape.max(Direction.Axis.Y);
        cursorPos.set(worldX, topBlockY, worldZ);
        BlockState state = level.getBlockState(cursorPos);
        // A snow layer resting on the ground replaces the height with its own top, for example
        // topBlockY + 0.25 for a layer whose shape reaches 0.25.
        if (state.is(Blocks.SNOW)) {
            height = topBlockY + state.getShape(level, cursorPos).max(Direction.Axis.Y);
        }

        return (float) height;
    }

    /**
     * Used both to detect a tree under the top block and to step through the tree in findTreeTop.
     */
    private static boolean isTreeBlock(BlockState state) {
        return state.is(BlockTags.LOGS)
                || state.is(BlockTags.LEAVES)
                || state.is(Blocks.MUSHROOM_STEM)
                || state.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || state.is(Blocks.RED_MUSHROOM_BLOCK)
                || state.is(Blocks.BAMBOO);
    }

    /**
     * Descends from topBlockY to just above max(minY, topBlockY - 48) and returns one above the
     * first colliding non-tree block. If none is found, fallbackY is returned, and the caller's
     * value is then unchanged.
     */
    private static int findTreeTop(ClientLevel level, int worldX, int topBlockY, int worldZ, int fallbackY) {
        int minScanY = Math.max(level.getMinY(), topBlockY - TREE_SEARCH_DEPTH);
        for (int blockY = topBlockY; blockY > minScanY; blockY--) {
            cursorPos.set(worldX, blockY, worldZ);
            BlockState state = level.getBlockState(cursorPos);
            if (!isTreeBlock(state) && !state.getCollisionShape(level, cursorPos).isEmpty()) {
                return blockY + 1;
            }
        }

        return fallbackY;
    }

    /**
     * Ring mapping of chunks to cells: chunk (-1, 33) gives floorMod values 31 and 1, so cell 1*32
     * + 31 = 63.
     */
    private static int cellIndex(int chunkX, int chunkZ) {
        return Math.floorMod(chunkZ, REGION_SIZE) * REGION_SIZE + Math.floorMod(chunkX, REGION_SIZE);
    }

    /**
     * Uploads all of chunkHeights as one 16×16 RGB float block at the cell's texel offset, then
     * restores the previous texture binding and unpack state so that the surrounding renderer sees
     * no change.
     */
    private static void uploadCell(int cellX, int cellZ) {
        chunkUploadBuffer.clear();
        chunkUploadBuffer.put(chunkHeights).flip();

        // The unpack state must be saved and reset before glTexSubImage2D, or a bound pixel-unpack
        // buffer or a nonzero row length would change how the client buffer is read.
        int[] unpackState = saveUnpackState();
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL11.glTexSubImage2D(
                GL11.GL_TEXTURE_2D,
                0,
                cellX * CHUNK_SIZE,
                cellZ * CHUNK_SIZE,
                CHUNK_SIZE,
                CHUNK_SIZE,
                GL11.GL_RGB,
                GL11.GL_FLOAT,
                chunkUploadBuffer
        );
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
        restoreUnpackState(unpackState);
    }

    /**
     * Returns the old alignment, row length, skip rows, skip pixels and unpack-buffer binding, in
     * the order restoreUnpackState reads them. It then sets the defaults for tightly packed rows
     * read from client memory.
     */
    private static int[] saveUnpackState() {
        int[] state = new int[]{
                GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT),
                GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH),
                GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS),
                GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS),
                GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING)
        };
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        return state;
    }

    private static void restoreUnpackState(int[] state) {
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, state[0]);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, state[1]);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, state[2]);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, state[3]);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, state[4]);
    }

    /**
     * Allocates the full texture filled with sentinels, so mirror and texture start equal.
     * Clearing the cell flags and ready then makes the next update rebase and refill everything.
     */
    private static void createTexture() {
        Arrays.fill(heightData, EMPTY_HEIGHT);
        FloatBuffer floatBuffer = BufferUtils.createFloatBuffer(heightData.length);
        floatBuffer.put(heightData).flip();
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int[] unpackState = saveUnpackState();
        textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        // Nearest filtering keeps each texel a single column's height, never a blend of
        // neighbours.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(
                GL11.GL_TEXTURE_2D,
                0,
                GL30.GL_RGB32F,
                TEXTURE_SIZE,
                TEXTURE_SIZE,
                0,
                GL11.GL_RGB,
                GL11.GL_FLOAT,
                floatBuffer
        );
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
        restoreUnpackState(unpackState);
        Arrays.fill(cellLoaded, false);
        Arrays.fill(cellDirty, false);
        dirtyCount = 0;
        ready = false;
    }

    // Chunk offsets within a 4.5-chunk radius, packed as (z + 32) * 64 + x + 32 and sorted nearest first
    private static int[] buildNearOffsets() {
        // The loop yields 69 offsets, and (0,0) comes first after sorting.
        List<Integer> offsets = new ArrayList<>();
        for (int offsetZ = -5; offsetZ <= 5; offsetZ++) {
            for (int offsetX = -5; offsetX <= 5; offsetX++) {
                if (Math.hypot(offsetX, offsetZ) <= 4.5) {
                    // Adding 32 keeps the packed value non-negative, so % 64 and / 64 decode it. A
                    // stride of 64 is wider than the 11 possible x values.
                    offsets.add(((offsetZ + REGION_SIZE) * SWEEP_LENGTH) + offsetX + REGION_SIZE);
                }
            }
        }

        // List.sort is stable, so offsets at equal distance keep their row-major order.
        offsets.sort(Comparator.comparingDouble(packed -> Math.hypot(packed % SWEEP_LENGTH - REGION_SIZE, packed / SWEEP_LENGTH - REGION_SIZE)));
        int[] result = new int[offsets.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = offsets.get(index);
        }

        return result;
    }

    /**
     * Sorts all 1024 region positions by distance from the centre (15.5, 15.5). The four central
     * cells tie for first place and keep index order because the object sort is stable.
     */
    private static int[] buildCellOrder() {
        Integer[] cells = new Integer[REGION_SIZE * REGION_SIZE];
        for (int index = 0; index < cells.length; index++) {
            cells[index] = index;
        }

        double center = (REGION_SIZE - 1) / 2.0;
        Arrays.sort(cells, Comparator.comparingDouble(packed -> Math.hypot(packed % REGION_SIZE - center, packed / REGION_SIZE - center)));
        int[] result = new int[cells.length];
        for (int index = 0; index < cells.length; index++) {
            result[index] = cells[index];
        }

        return result;
    }

    // Bootstrap method for the constant lookups below
    private static Object ShJ(MethodHandles.Lookup caller, String name, Class type, String data) {
        // The seed mixes the lookup class name and the requested name, so renaming this class or a
        // constant's name changes every value produced.
        int seed = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xd975a682;
        char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // A linear congruential step. Each char is XORed with the low 16 bits of the state
            // shifted right by 16.
            seed = seed * 1103515245 + 12345;
            chars[index] ^= (seed >>> 16);
        }

        // A long is built from the first four chars, high bits first. An int is built from two
        // chars. Any other type returns the whole interned string.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | (long) chars[3];
        }

        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }

        return new String(chars).intern();
    }

    /**
     * Slot 0 caches the result. The first call resolves through the bootstrap handle, and a
     * LinkageError is stored and rethrown on every later call. This method runs from the static
     * initializer of lastToken.
     */
    private static long initialToken() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage != null) {
            return (long) linkage.get();
        }

        try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            return (long) Linkage.keep(0, Linkage.constant(bootstrap, lookup, "IrR", long.class, "\ub943\u8288\u35b9\uc328"), null).get();
        } catch (LinkageError error) {
            return (long) Linkage.keep(0, null, error).get();
        }
    }

    /**
     * Slot 1 caches the handle to ShJ. Reflective failures are converted to the matching
     * LinkageError before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage != null) {
            return (MethodHandle) linkage.get();
        }

        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle bootstrap = lookup.findStatic(IIllI.class, "ShJ", bootstrapType());
            return (MethodHandle) Linkage.keep(1, bootstrap, null).get();
        } catch (ReflectiveOperationException error) {
            return (MethodHandle) Linkage.keep(1, null, Linkage.failure(error)).get();
        } catch (LinkageError error) {
            return (MethodHandle) Linkage.keep(1, null, error).get();
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                String.class
        );
    }

    /**
     * Slot 2 holds the span added to System.nanoTime() to form the deadline for refreshAround's
     * queue processing.
     */
    private static long frameBudgetNanos() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage != null) {
            return (long) linkage.get();
        }

        try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            return (long) Linkage.keep(2, Linkage.constant(bootstrap, lookup, "Ka", long.class, "\uee4a\u2284\u229b\u8aed"), null).get();
        } catch (LinkageError error) {
            return (long) Linkage.keep(2, null, error).get();
        }
    }

    /**
     * Slot 3 holds the span added to the update start time to form the queue deadline in update.
     */
    private static long updateBudgetNanos() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage != null) {
            return (long) linkage.get();
        }

        try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            return (long) Linkage.keep(3, Linkage.constant(bootstrap, lookup, "VCrW", long.class, "\ud4ab\uf000\u64f8\u46c7"), null).get();
        } catch (LinkageError error) {
            return (long) Linkage.keep(3, null, error).get();
        }
    }

    /**
     * Slot 4 holds the span that the nearest-first loop in update compares with the elapsed time.
     */
    private static long loopBudgetNanos() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage != null) {
            return (long) linkage.get();
        }

        try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            return (long) Linkage.keep(4, Linkage.constant(bootstrap, lookup, "Jo", long.class, "\u8905\u2b2d\u9840\u92b4"), null).get();
        } catch (LinkageError error) {
            return (long) Linkage.keep(4, null, error).get();
        }
    }

    /**
     * A write-once result, holding either a value or an error, stored in one of five shared slots.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result, so threads that race all return the same
         * slot content.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a failed resolution fails the same way
         * each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) site).getTarget().type().equals(args[2])) {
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
         * Requires a handle whose first parameter is a Lookup and calls it with (lookup, name,
         * type, data).
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Passing the result through an identity handle of the requested type converts it
                // to that type. A value of another type fails here and is wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns an existing LinkageError cause as it is. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError,
         * with the original cause attached.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }

            LinkageError converted = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                converted = new IllegalAccessError(source.getMessage());
            }

            if (source instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(source.getMessage());
            }

            if (source instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(source.getMessage());
            }

            converted.initCause(source.getCause() == null ? source : source.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
