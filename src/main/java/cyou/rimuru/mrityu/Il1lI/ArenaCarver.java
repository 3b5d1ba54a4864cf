/*
 * Carves a fixed arena region of a server level, and later restores it, by swapping whole block
 * sections chunk by chunk over several ticks. do__3 runs once per tick and starts a CarveTask when
 * no arena exists and a player is near, or a smaller restore task once the session awaits a
 * restore and a delay has passed. The task keeps tickets on its chunks and waits for them to load,
 * then builds a CarvePlan that snapshots terrain heights and planned blocks, and carves
 * CHUNKS_PER_TICK chunks per call. After the last chunk it paints fixed blocks, reports the floor
 * Y, relights and resends light. The static activeTask, stateTick and cachedChunks fields carry
 * state between calls, reset clears them, and several tuning values come from lazily resolved
 * Linkage slots.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.api.CarveApi;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

// Carves (and restores) the arena chunk by chunk: every changed section gets a
// copied block container with the planned blocks, is swapped in, then the
// touched chunks are relit and their light is resent to watching players.
final class ArenaCarver {
    static final int SAMPLE_STEP = 4;
    static final int TICK_STEP = 2;
    /**
     * World block origin of the arena; every d/z offset in this class is relative to it, so HALF_W
     * of 52 spans world x from -32820 to -32716.
     */
    private static final int ORIGIN_X = -32768;
    private static final int ORIGIN_Z = 32767;
    private static final int PAD_OFFSET_Z = 24;
    /**
     * Together with MIN_Z and MAX_Z this is the base arena rectangle: 105 columns wide and 220
     * rows deep (z offsets -138..81), used by chunkList, keepArenaLoaded, isInArena and
     * CarvePlan.column.
     */
    private static final int HALF_W = 52;
    private static final int MIN_Z = -138;          // far wall
    private static final int MAX_Z = 81;
    private static final int RING_RX = 30;
    /**
     * Extra rectangle added to the chunk set only when the task is extended.
     */
    private static final int EXT_HALF_W = 51;
    private static final int EXT_MIN_Z = -79;
    private static final int EXT_MAX_Z = 155;
    /**
     * Narrower strip (d -30..30, z offsets 96..346) also added only in extended mode; MAX_SPAN
     * also fixes the far row of CarvePlan's height grid.
     */
    private static final int RING_MIN_Z = 96;
    private static final int MAX_SPAN = 346;

    // ── Fall walls ──────────────────────────────────────────────────────
    private static final int WALL_MIN_Z = -56;
    /**
     * WALL_MIN_Z, WALL_BASE, SHAFT_TOP and WALL_MAX_Z shape the wall outline in the offset plane;
     * WALL_DEPTH and WALL_TOP are layers relative to baseY. SHAFT_TOP also caps arena columns and
     * chain shafts.
     */
    private static final int WALL_BASE = -8;
    private static final int SHAFT_TOP = 88;
    private static final int WALL_MAX_Z = 152;
    private static final int HALF_RING = 48;
    private static final int WALL_DEPTH = -18;
    private static final int WALL_TOP = 68;

    // ── The Pillar ──────────────────────────────────────────────────────
    private static final int PILLAR_Z = -70;
    private static final int PILLAR_R = 7;

    /**
     * Shared slack of two blocks: added above fluid surfaces, around the pillar and to the wall's
     * vertical range.
     */
    private static final int MARGIN = 2;
    /**
     * Half size of the square pad tile, so the pad is 31x31 cells centred PAD_OFFSET_Z rows from
     * the origin.
     */
    private static final int PAD = 15;

    private static final int MAX_HEIGHT = 200;
    private static final int DEPTH = 200;

    /**
     * Arena columns start this many layers below baseY.
     */
    private static final int FLOOR_DEPTH = 3;
    /**
     * Chunks carved per do__3 call; the 120-chunk base set takes 15 calls.
     */
    private static final int CHUNKS_PER_TICK = 8;

    /**
     * Both states act as markers compared by identity in blockAt and carveChunk: BARRIER_STATE
     * means a fixed block painted later, VOID_STATE means keep solid ground and fill air.
     * carveChunk skips or replaces them rather than writing them.
     */
    private static final BlockState BARRIER_STATE = Blocks.BARRIER.defaultBlockState();
    private static final BlockState VOID_STATE = Blocks.STRUCTURE_VOID.defaultBlockState();

    /**
     * Radii of the pad's inner and outer circles; buildRing draws its spokes between them.
     */
    private static final double DECAY_SHELL = 13.0, COLUMN_SHELL = 6.0;
    /**
     * Template codes of 1024 and up index placements, codes 512 to 1023 index wallStates; see
     * stateFor.
     */
    private static final int PLACEMENT_BASE = 1024, WALL_STATE_BASE = 512;

    /**
     * Built once when the class initialises and read by paletteFor at [dx + 15][dz + 15].
     */
    private static final boolean[][] RING_MASK = buildRing();
    /**
     * At most one carve or restore runs at a time; null while idle.
     */
    private static CarveTask activeTask;
    /**
     * Tick from which the restore delay is measured; a negative value is replaced by the current
     * tick on the next normal call.
     */
    private static long stateTick = initialStateTick();
    /**
     * Lazily computed base chunk set for keepArenaLoaded, dropped by reset.
     */
    private static long[] cachedChunks;

    private ArenaCarver() {}

    /**
     * Dropping the task mid-carve leaves the chunks already swapped as they are; the next call
     * starts planning from scratch.
     */
    static void reset() { activeTask = null; stateTick = resetStateTick(); cachedChunks = null; }

    static boolean isActive() { return activeTask != null; }

    /**
     * Per-tick driver. isP2 requests a restore and resets stateTick, holdRestore only blocks
     * starting a restore, and flagBits selects the lamp states the plan places.
     */
    static void do__3(ServerLevel level, ArenaSavedData session, long tick,
                     boolean isP2, boolean holdRestore, int flagBits) {
        // An isP2 call never starts a restore itself, because the restore branch also requires
        // !isP2.
        if (isP2) { if (session.hasArena()) { session.requestRestore(); } stateTick = rebootStateTick(); }
        else if (stateTick < 0) stateTick = tick;

        if (activeTask == null) {
            if (!session.hasArena()) {
                // A new carve is only considered on ticks that are multiples of scanInterval, so
                // that value must be nonzero; ArenaLayout.insideRadius checks each player against
                // 512 blocks.
                if (tick % scanInterval() == 0 && anyPlayerNear(level)) {
                    activeTask = new CarveTask(session.wantsExtendedArena(), true, tick);
                }
            } else if (session.awaitsRestore() && !isP2 && !holdRestore && tick - stateTick >= restoreDelay()) {
                activeTask = new CarveTask(false, false, tick);
            }
        }
        if (activeTask == null) return;

        long elapsed = tick - activeTask.startTick;
        // Tickets are added on the start tick itself (elapsed 0) and then every ticketInterval
        // ticks, so that value must be nonzero.
        if (elapsed % ticketInterval() == 0) addTickets(level, activeTask.chunks);

        // The plan is built only after every chunk is loaded, because CarvePlan scans heights with
        // getChunkNow and unloaded chunks would stay unscanned; carving starts on the following
        // call.
        if (activeTask.plan == null) {
            if (allChunksReady(level, activeTask.chunks, elapsed)) {
                activeTask.plan = new CarvePlan(level, activeTask.extended, activeTask.clearFluids, flagBits);
                // chunkList is deterministic and sorted, so this matches task.chunks for the same
                // extended flag.
                activeTask.planChunks = activeTask.plan.chunks();
            }
            return;
        }

        // Carves a slice of up to eight chunks; nextIndex persists in the task so the next call
        // resumes where this one stopped.
        int end = Math.min(activeTask.planChunks.length, activeTask.nextIndex + CHUNKS_PER_TICK);
        while (activeTask.nextIndex < end) {
            long key = activeTask.planChunks[activeTask.nextIndex];
            // getChunk loads the chunk if it was unloaded since the plan was built.
            LevelChunk chunk = level.getChunk(ChunkPos.getX(key), ChunkPos.getZ(key));
            carveChunk(level, chunk, activeTask.plan);
            activeTask.nextIndex++;
        }
        if (activeTask.nextIndex >= activeTask.planChunks.length) {
            CarvePlan plan = activeTask.plan;
            activeTask = null;

            // Fixed blocks are skipped by the carve; paint the ones that
            // differ from the world once every chunk is done.
            Map<BlockPos, BlockState> featureFix = new HashMap<>();
            // BlockState instances are shared per state, so the identity comparison finds
            // positions whose current block differs from the fixed one.
            for (Map.Entry<BlockPos, BlockState> fe : plan.fixedStates.entrySet()) {
                if (level.getBlockState(fe.getKey()) != fe.getValue()) featureFix.put(fe.getKey(), fe.getValue());
            }
            if (!featureFix.isEmpty()) {
                // Only the positions that differ are handed to CarveApi.paint, and nothing is
                // painted when all match.
                cyou.rimuru.mrityu.boss.Il1I.runSuppressed(() -> CarveApi.paint(level, featureFix));
            }

            // Report the floor Y, then relight and resend every chunk of the plan.
            session.markCarved(plan.baseY);
            // The relight list is every chunk of the plan, including chunks carveChunk left
            // unchanged.
            long[] touched = plan.chunks();
            relightChunks(level, touched);
            // The format receives three arguments: floor Y, chunk count and the extended or base
            // label.
            MrityuDemo.LOGGER.info(carveLogFormat(), plan.baseY, touched.length,
                    plan.extended ? extendedLabel() : baseLabel());
        }
    }

    // ── Relight + resend ────────────────────────────────────────────────

    // Waits for the pending light work of the chunks, then sends fresh light
    // data to the players watching them.
    static void relightChunks(ServerLevel level, long[] touched) {
        // Gets one future per chunk for its queued light work, nudges the light engine to run, and
        // only when all futures finish does it hop back to the server thread to send packets.
        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        CompletableFuture<?>[] lightFutures = new CompletableFuture[touched.length];
        for (int i = 0; i < touched.length; i++) {
            lightFutures[i] = lightEngine.waitForPendingTasks(ChunkPos.getX(touched[i]), ChunkPos.getZ(touched[i]));
        }
        // Without scheduling an update the pending tasks might not run and the futures would not
        // complete promptly.
        lightEngine.tryScheduleUpdate();
        MinecraftServer server = level.getServer();
        CompletableFuture.allOf(lightFutures).thenRun(() -> server.execute(() -> {
            // Skips sending if the level is no longer the one the server holds for its dimension.
            if (server.getLevel(level.dimension()) != level) return;
            int sent = 0;
            for (long key : touched) {
                ChunkPos pos = ChunkPositions.ofKey(key);
                List<ServerPlayer> players = level.getChunkSource().chunkMap.getPlayers(pos, false);
                if (players.isEmpty()) continue;
                // One packet per chunk is built and reused for every watching player; sent counts
                // chunks with watchers, not packets.
                ClientboundLightUpdatePacket packet = new ClientboundLightUpdatePacket(pos, lightEngine, null, null);
                for (ServerPlayer player : players) player.connection.send(packet);
                sent++;
            }
            MrityuDemo.LOGGER.info(relightLogFormat(), new Object[]{sent});
        }));
    }

    /**
     * Returns on the first player within 512 blocks; false for an empty player list.
     */
    private static boolean anyPlayerNear(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            if (ArenaLayout.insideRadius(player.position(), 512.0)) return true;
        }
        return false;
    }

    /**
     * A radius-0 ticket per chunk keeps each one loaded during the carve; do__3 renews them every
     * ticketInterval ticks.
     */
    private static void addTickets(ServerLevel level, long[] chunks) {
        for (long key : chunks) {
            level.getChunkSource().addTicketWithRadius(cyou.rimuru.mrityu.boss.SanctumDimension.SEQUENCE_TICKET,
                    ChunkPositions.ofKey(key), 0);
        }
    }

    // Loads at most two missing chunks per call once the load delay has passed.
    private static boolean allChunksReady(ServerLevel level, long[] chunks, long elapsed) {
        // Chunks loaded synchronously in this call count as ready, so with three missing chunks
        // after the delay, two are loaded, the result is false, and the next call loads the third.
        // Before loadDelay ticks it only checks, leaving loading to the tickets.
        boolean ready = true;
        int loads = 0;
        for (long key : chunks) {
            int x = ChunkPos.getX(key), z = ChunkPos.getZ(key);
            if (level.getChunkSource().getChunkNow(x, z) != null) continue;
            if (elapsed >= loadDelay() && loads < 2) { level.getChunk(x, z); loads++; } else { ready = false; }
        }
        return ready;
    }

    // ── Chunk set ───────────────────────────────────────────────────────

    private static long[] chunkList(boolean extended) {
        // Merges the rectangles into a set so overlapping chunks appear once, then sorts the
        // packed keys to give a stable carve order. The base set covers chunk x -2052..-2045 and z
        // 2039..2053, that is 8 by 15 = 120 chunks.
        LongOpenHashSet set = new LongOpenHashSet();
        addChunkRange(set, -HALF_W, MIN_Z, HALF_W, MAX_Z);
        if (extended) {
            addChunkRange(set, -EXT_HALF_W, EXT_MIN_Z, EXT_HALF_W, EXT_MAX_Z);
            addChunkRange(set, -RING_RX, RING_MIN_Z, RING_RX, MAX_SPAN);
        }
        long[] chunks = set.toLongArray();
        Arrays.sort(chunks);
        return chunks;
    }

    /**
     * The arithmetic shift floors negative coordinates, so a chunk is included whenever any part
     * of the block range falls in it; -32820 >> 4 is -2052.
     */
    private static void addChunkRange(LongOpenHashSet set, int minX, int minZ, int maxX, int maxZ) {
        for (int x = (ORIGIN_X + minX) >> 4; x <= (ORIGIN_X + maxX) >> 4; x++) {
            for (int z = (ORIGIN_Z + minZ) >> 4; z <= (ORIGIN_Z + maxZ) >> 4; z++) {
                set.add(ChunkPos.pack(x, z));
            }
        }
    }

    /**
     * Only the base rectangle is kept loaded, and the array is computed once and reused until
     * reset.
     */
    static void keepArenaLoaded(ServerLevel level) {
        if (cachedChunks == null) {
            LongOpenHashSet set = new LongOpenHashSet();
            addChunkRange(set, -HALF_W, MIN_Z, HALF_W, MAX_Z);
            cachedChunks = set.toLongArray();
        }
        addTickets(level, cachedChunks);
    }

    /**
     * Measures from the origin block's centre, so the test matches the base rectangle in offsets;
     * dx up to 52 and dz -138..81 count as inside.
     */
    static boolean isInArena(double x, double z) {
        double dx = Math.abs(x - (ORIGIN_X + 0.5));
        double dz = z - (ORIGIN_Z + 0.5);
        return dx <= HALF_W && dz >= MIN_Z && dz <= MAX_Z;
    }

    // ── Per-chunk carve ─────────────────────────────────────────────────

    private static void carveChunk(ServerLevel level, LevelChunk chunk, CarvePlan plan) {
        // First pass fetches ColumnInfo for all 256 columns and merges their Y ranges, so sections
        // entirely outside that range can be skipped later.
        int chunkMinX = chunk.getPos().getMinBlockX();
        int chunkMinZ = chunk.getPos().getMinBlockZ();
        ColumnInfo[] columns = new ColumnInfo[256];
        // If no column in the chunk is planned, these stay at MAX_VALUE and MIN_VALUE and every
        // section is skipped unless clearFluids forces a scan.
        int minTouchedY = Integer.MAX_VALUE, maxTouchedY = Integer.MIN_VALUE;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                ColumnInfo column = plan.column(chunkMinX + lx, chunkMinZ + lz);
                columns[lz * 16 + lx] = column;
                if (column != null) {
                    minTouchedY = Math.min(minTouchedY, column.minY);
                    maxTouchedY = Math.max(maxTouchedY, column.maxY);
                }
            }
        }

        // newSections keeps a null entry for each section that had no change.
        LevelChunkSection[] oldSections = chunk.getSections();
        LevelChunkSection[] newSections = new LevelChunkSection[oldSections.length];
        boolean changed = false;
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        // Per column, the highest Y where the new block dampens light more than the old one;
        // MIN_VALUE marks no such block.
        int[] lightTop = new int[256];
        Arrays.fill(lightTop, Integer.MIN_VALUE);
        for (int idx = 0; idx < oldSections.length; idx++) {
            LevelChunkSection section = oldSections[idx];
            int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(idx));
            // With clearFluids set, a section holding ModBlocks.isModBlock blocks is
            // scanned whole, even outside the planned Y range.
            boolean clearFluids = plan.clearFluids && section.maybeHas(ModBlocks::isModBlock);
            // A section covers sectionMinY..sectionMinY+15; for example the section at 64 is
            // skipped when maxTouchedY is below 64 or minTouchedY above 79.
            if (!clearFluids && (sectionMinY + 15 < minTouchedY || sectionMinY > maxTouchedY)) continue;

            // Copy-on-write: untouched sections keep their container instead
            // of copying it.
            PalettedContainer<BlockState> states = null;
            for (int y = 0; y < 16; y++) {
                int worldY = sectionMinY + y;
                for (int lz = 0; lz < 16; lz++) {
                    for (int lx = 0; lx < 16; lx++) {
                        ColumnInfo column = columns[lz * 16 + lx];
                        int x = chunkMinX + lx, z = chunkMinZ + lz;
                        // Outside a column's planned range nothing is planned, leaving only the
                        // clearFluids replacement below.
                        BlockState planned = column == null || worldY < column.minY || worldY > column.maxY
                                ? null : plan.blockAt(column, x, worldY, z);
                        if (planned == BARRIER_STATE) continue; // fixed block, painted after the carve
                        BlockState current = section.getBlockState(lx, y, lz);
                        if (planned == VOID_STATE) {
                            // Ground to keep: existing solid blocks stay, air
                            // and ModBlocks.isModBlock blocks become the fill.
                            planned = current.isAir() || ModBlocks.isModBlock(current)
                                    ? fillFor(worldY) : current;
                        }
                        // Blocks outside the plan are touched only when clearFluids is set and
                        // they pass ModBlocks.isModBlock.
                        if (planned == null) planned = clearFluids && ModBlocks.isModBlock(current)
                                ? replacementFor(current, worldY) : null;
                        // Skipping identical states keeps a section with no real change from being
                        // copied.
                        if (planned == null || planned == current) continue;
                        // The container is copied on the first real change only, and all later
                        // writes in this section go into that copy.
                        if (states == null) states = section.getStates().copy();
                        // Keep POI records in step with the swapped block.
                        if (PoiTypes.hasPoi(current)) {
                            // The mutable cursor is shared across the loop, so an immutable copy
                            // is passed on.
                            level.updatePOIOnBlockStateChange(mpos.set(x, worldY, z).immutable(), current, planned);
                        }
                        // Only increases in dampening are recorded; these columns get an explicit
                        // light check after the swap.
                        if (planned.getLightDampening() > current.getLightDampening()) {
                            lightTop[lz * 16 + lx] = Math.max(lightTop[lz * 16 + lx], worldY);
                        }
                        states.set(lx, y, lz, planned);
                    }
                }
            }

            if (states != null) {
                // The new section reuses the old section's biome container alongside the edited
                // block states.
                LevelChunkSection fresh = new LevelChunkSection(states, section.getBiomes());
                // Block counts are recalculated because the section was built from a container
                // that was edited outside it.
                fresh.recalcBlockCounts();
                newSections[idx] = fresh;
                changed = true;
            }
        }
        // Unchanged chunks are neither swapped nor relit here.
        if (!changed) return;

        // Swap precedes relight and the column checks, so light is computed against the new
        // blocks.
        CarveApi.swap(level, chunk, newSections);
        CarveApi.relight(level, chunk);

        // Re-check light at the highest block per column that now dampens
        // more than the one it replaced.
        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        // Index i is lz * 16 + lx, so i & 15 gives lx and i >> 4 gives lz.
        for (int i = 0; i < 256; i++) {
            if (lightTop[i] != Integer.MIN_VALUE) {
                lightEngine.checkBlock(new BlockPos(chunkMinX + (i & 15), lightTop[i], chunkMinZ + (i >> 4)));
            }
        }
    }

    /**
     * Mod deepslate becomes the depth-based fill, any block with the waterlogged property set true
     * becomes plain water, and everything else becomes air.
     */
    private static BlockState replacementFor(BlockState current, int worldY) {
        if (current.is(ModBlocks.deepslateBlock)) return fillFor(worldY);
        if (current.hasProperty(StairBlock.WATERLOGGED)
                && current.getValue(StairBlock.WATERLOGGED)) return Blocks.WATER.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    // Deepslate below Y 0, stone above.
    private static BlockState fillFor(int worldY) {
        return worldY < 0 ? Blocks.DEEPSLATE.defaultBlockState()
                : Blocks.STONE.defaultBlockState();
    }

    // ── Ring mask ───────────────────────────────────────────────────────

    // 31x31 mask of 16 spokes running between the two shells.
    private static boolean[][] buildRing() {
        // Sixteen rays at 22.5-degree steps, each sampled from radius 6.5 to 12.5 in quarter steps
        // and rounded to the nearest cell. Angle 0 points to negative dz; the ray at index 4 (90
        // degrees) marks cells dx 7..13 at dz 0.
        boolean[][] mask = new boolean[31][31];
        int samples = 16;
        for (int i = 0; i < samples; i++) {
            double angle = 2 * Math.PI * i / samples;
            for (double r = COLUMN_SHELL + 0.5; r <= DECAY_SHELL - 0.5; r += 0.25) {
                int dx = (int) Math.floor(r * Math.sin(angle) + 0.5);
                int dz = (int) Math.floor(-r * Math.cos(angle) + 0.5);
                mask[dx + 15][dz + 15] = true;
            }
        }
        return mask;
    }

    // ── Encoded constants ───────────────────────────────────────────────
    // Decoded on first use through UM and cached per slot.

    private static Object UM(MethodHandles.Lookup lookup, String name, Class type, String data) {
        // Builds a seed from the lookup class name, the name argument and a constant; since +
        // binds tighter than ^, the constant is XORed last. Each char is then XORed with the high
        // bits of a linear congruential sequence.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x5b313aa2;
        char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            seed = seed * 1103515245 + 12345;
            chars[i] ^= seed >>> 16;
        }
        // A long is assembled from the first four chars, an int from the first two, and any other
        // type gets the whole text as an interned string.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Slot 0 of Linkage. The first call resolves the constant through decoder and
     * Linkage.constant; a LinkageError is stored instead, so every later call rethrows the same
     * error rather than retrying. The other constant getters follow this pattern with their own
     * slots.
     */
    private static long initialStateTick() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 1 holds a handle to a static ArenaCarver method with the decoderType signature, which
     * UM matches; reflective failures are converted to a LinkageError by Linkage.failure and
     * cached.
     */
    private static MethodHandle decoder() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ArenaCarver.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String, Class and String in, Object out; the same shape as UM.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2, read by reset to reinitialise stateTick.
     */
    private static long resetStateTick() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 3, assigned to stateTick on every isP2 call.
     */
    private static long rebootStateTick() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 4, the modulus for the periodic player scan in do__3.
     */
    private static long scanInterval() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 5, the minimum ticks between stateTick and starting a restore.
     */
    private static long restoreDelay() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 6, the spacing of ticket renewals measured from the task's start tick.
     */
    private static long ticketInterval() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 7, the log format taking floor Y, chunk count and label.
     */
    private static String carveLogFormat() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slots 8 and 9 hold the labels logged for extended and base carves.
     */
    private static String extendedLabel() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String baseLabel() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 10, the log format taking the count of chunks whose light was resent.
     */
    private static String relightLogFormat() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 11, the elapsed ticks after which allChunksReady starts loading missing chunks itself.
     */
    private static long loadDelay() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * One carve or restore run: chunks drives tickets and load checks, plan stays null until all
     * are loaded, and nextIndex is the carve cursor into planChunks.
     */
    private static final class CarveTask {
        final boolean extended;
        final boolean clearFluids;
        final long startTick;
        final long[] chunks;
        CarvePlan plan;
        long[] planChunks;
        int nextIndex;

        CarveTask(boolean extended, boolean clearFluids, long startTick) {
            this.extended = extended;
            this.clearFluids = clearFluids;
            this.startTick = startTick;
            this.chunks = chunkList(extended);
        }
    }

    // Snapshot of the planned blocks, built once the chunks are loaded.
    private static final class CarvePlan {
        /**
         * Built on the server thread with all chunks loaded, so the height scan and stamps see
         * real terrain; carveChunk then queries column and blockAt for each position.
         */
        final ServerLevel level;
        final int baseY; // world Y of template layer 0
        /**
         * 105 columns, offsets -52..52.
         */
        final int width = HALF_W * 2 + 1;
        final int halfWidth = HALF_W;
        /**
         * minZ is -138 and maxZ becomes 346, so the height grid has 485 rows of 105 cells, 50925
         * entries.
         */
        final int minZ = Math.min(MIN_Z, EXT_MIN_Z);
        final int maxZ;
        final boolean extended;
        final boolean clearFluids;
        // heights[(z - minZ) * width + d + halfWidth]; Integer.MIN_VALUE = not scanned or not loaded
        final int[] heights;
        final int ceiling; // tallest terrain around the pillar

        /**
         * Stamped blocks keyed by BlockPos.asLong; a later put at the same position replaces an
         * earlier one.
         */
        final Long2ObjectOpenHashMap<BlockState> states = new Long2ObjectOpenHashMap<>();
        /**
         * Column keys pack block x and z with ChunkPos.pack, not chunk coordinates; the same keys
         * are used in touchedColumns and column().
         */
        final Long2IntOpenHashMap minYByColumn = new Long2IntOpenHashMap();
        final Long2IntOpenHashMap maxYByColumn = new Long2IntOpenHashMap();
        /**
         * Pad and marker blocks that the carve skips and do__3 paints afterwards.
         */
        final Map<BlockPos, BlockState> fixedStates = new HashMap<>();
        final LongOpenHashSet touchedColumns = new LongOpenHashSet();
        /**
         * Y bounds of all fixed blocks, a cheap reject before the fixedStates lookup in blockAt.
         */
        int editMinY = Integer.MAX_VALUE, editMaxY = Integer.MIN_VALUE;

        final BlockState airState = Blocks.AIR.defaultBlockState();
        final BlockState shellState = ModBlocks.snowBlock.defaultBlockState();
        final BlockState decayState = ModBlocks.metalBlock.defaultBlockState();
        final BlockState ringState = ModBlocks.goldBlock.defaultBlockState();
        /**
         * Indexed by template code; codes not assigned in buildPalette stay null and mean no
         * block.
         */
        final BlockState[] palette = new BlockState[256];
        /**
         * One lamp state per low bit 0..11 of flagBits.
         */
        final BlockState[] wallStates = new BlockState[12];
        /**
         * 336 entries, two runs of 168 stages.
         */
        final BlockState[] placements = new BlockState[336];

        CarvePlan(ServerLevel level, boolean extended, boolean clearFluids, int flagBits) {
            this.level = level;
            this.baseY = ArenaLayout.ceilingY(level.getMinY());
            this.extended = extended;
            this.clearFluids = clearFluids;
            this.maxZ = Math.max(MAX_Z, MAX_SPAN);
            // Cells not scanned keep MIN_VALUE, which heightAt returns unchanged.
            heights = new int[width * (maxZ - minZ + 1)];
            Arrays.fill(heights, Integer.MIN_VALUE);
            for (int z = minZ; z <= maxZ; z++) {
                for (int d = -halfWidth; d <= halfWidth; d++) {
                    // Rows outside the base Z range are scanned only in extended mode and only up
                    // to EXT_MAX_Z, so rows 156..346 always stay unscanned.
                    if (Math.abs(d) > halfWidth || z < MIN_Z || z > MAX_Z) {
                        if (!extended || z > EXT_MAX_Z) continue;
                    }
                    heights[index(d, z)] = scanHeight(d, z);
                }
            }

            // Tallest terrain in the band just outside the pillar footprint.
            int ceiling = baseY;
            // Scans the ring between a 15x15 square and a 19x19 square around the pillar centre;
            // starting from baseY means unscanned cells never lower the result.
            for (int z = PILLAR_Z - PILLAR_R - MARGIN; z <= PILLAR_Z + PILLAR_R + MARGIN; z++) {
                for (int d = -PILLAR_R - MARGIN; d <= PILLAR_R + MARGIN; d++) {
                    if (Math.abs(d) > PILLAR_R || Math.abs(z - PILLAR_Z) > PILLAR_R) {
                        ceiling = Math.max(ceiling, heightAt(d, z));
                    }
                }
            }

            // Palette before stamping, since stamp and fillShaft read palette codes; the border
            // comes last.
            this.ceiling = ceiling;
            buildPalette(flagBits);
            stampFeatures();
            buildBorder();
        }

        // ── Heightmap ───────────────────────────────────────────────────

        private int index(int d, int z) { return (z - minZ) * width + d + halfWidth; }

        /**
         * Out-of-grid offsets give MIN_VALUE just like unscanned cells.
         */
        int heightAt(int d, int z) {
            if (Math.abs(d) > halfWidth || z < minZ || z > maxZ) return Integer.MIN_VALUE;
            return heights[index(d, z)];
        }

        // Highest ground, skipping leaves and logs; a fluid surface counts
        // MARGIN above itself. Integer.MIN_VALUE if the chunk isn't loaded.
        private int scanHeight(int d, int z) {
            // Walks down from the MOTION_BLOCKING heightmap top without loading chunks. For
            // example, water whose surface block is at Y 62 returns 64.
            int x = ORIGIN_X + d, cz = ORIGIN_Z + z;
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, cz >> 4);
            if (chunk == null) return Integer.MIN_VALUE;

            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, cz); y > level.getMinY(); y--) {
                BlockState state = chunk.getBlockState(cursor.set(x, y, cz));
                if (state.isAir()) continue;
                // A fluid block that does not block motion counts as a surface; waterlogged solid
                // blocks fall through to the ground test.
                if (!state.getFluidState().isEmpty() && !state.is(BlockTags.BLOCKS_MOTION)) return y + MARGIN;
                // Leaves, logs and mod blocks other than mod deepslate are skipped so the scan
                // reaches the ground below them.
                if (state.is(BlockTags.BLOCKS_MOTION) && !state.is(BlockTags.LEAVES)
                        && !state.is(BlockTags.LOGS) && (!ModBlocks.isModBlock(state) || state.is(ModBlocks.deepslateBlock))) return y;
            }
            // A column with no ground found reports the level's minimum Y.
            return level.getMinY();
        }

        // ── Edit list ───────────────────────────────────────────────────

        long[] chunks() { return ArenaCarver.chunkList(extended); }

        // ── Palette ─────────────────────────────────────────────────────

        private void buildPalette(int flagBits) {
            // Code 255 is air, 1..3 are the pad states, 4..10 deepslate variants, lantern,
            // vertical chain and carpet; 11..14 all share the second carpet.
            palette[255] = airState;
            palette[1] = shellState;
            palette[2] = decayState;
            palette[3] = ringState;
            palette[4] = ModBlocks.deepslateBricks.defaultBlockState();
            palette[5] = ModBlocks.polishedDeepslate.defaultBlockState();
            palette[6] = ModBlocks.deepslateTiles.defaultBlockState();
            palette[7] = ModBlocks.deepslateBlock.defaultBlockState();
            palette[8] = ModBlocks.lanternBlock.defaultBlockState();
            palette[9] = ModBlocks.chainBlock.defaultBlockState()
                    .setValue(ChainBlock.AXIS, Direction.Axis.Y);
            palette[10] = ModBlocks.carpetA.defaultBlockState();
            for (int i = 0; i < 4; i++) palette[11 + i] = ModBlocks.carpetB.defaultBlockState();

            // Codes 16..19 are bottom stairs facing north, east, south and west, and 20..23 the
            // top halves in the same order.
            Direction[] directions = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
            for (int i = 0; i < directions.length; i++) {
                BlockState stairs = ModBlocks.snowStairs.defaultBlockState()
                        .setValue(StairBlock.FACING, directions[i])
                        .setValue(StairBlock.SHAPE, StairsShape.STRAIGHT);
                palette[16 + i] = stairs.setValue(StairBlock.HALF, Half.BOTTOM);
                palette[20 + i] = stairs.setValue(StairBlock.HALF, Half.TOP);
            }
            // The shift applies before the mask, so code 32 + i reads bit 16 + i of flagBits; bit
            // 16 set gives code 32 a lit dim lamp.
            for (int i = 0; i < 8; i++) {
                palette[32 + i] = flagState((flagBits >> 16 + i & 1) != 0);
            }

            // wallStates[i] is lit exactly when bit i of flagBits is set.
            for (int i = 0; i < wallStates.length; i++) {
                wallStates[i] = ModBlocks.lampBright.defaultBlockState()
                        .setValue(ArenaLampBlock.LIT, (flagBits >> i & 1) != 0);
            }
            // First half faces east, second half west.
            int perSide = 168;
            // Stage is the index modulo 168; for example code 1024 + 170 maps to placements[170],
            // stage 2 facing west.
            for (int i = 0; i < placements.length; i++) {
                placements[i] = ModBlocks.noLootPlate.defaultBlockState().setValue(lIll1.STAGE, i % perSide)
                        .setValue(lIll1.do__3, i < perSide ? Direction.EAST : Direction.WEST);
            }
        }

        /**
         * Checked from the top so large codes never index palette; valid inputs are 1..255,
         * 512..523 and 1024..1359, and zero or negative codes mean no block.
         */
        BlockState stateFor(int code) {
            if (code >= PLACEMENT_BASE) return placements[code - PLACEMENT_BASE];
            if (code >= WALL_STATE_BASE) return wallStates[code - WALL_STATE_BASE];
            if (code <= 0) return null;
            return palette[code];
        }

        /**
         * Widens the column's stamped Y range, which column() uses to stretch the carve range and
         * blockAt uses to look up states.
         */
        private void putState(int x, int y, int z, BlockState state) {
            states.put(BlockPos.asLong(x, y, z), state);
            long column = ChunkPos.pack(x, z);
            minYByColumn.put(column, Math.min(minYByColumn.getOrDefault(column, Integer.MAX_VALUE), y));
            maxYByColumn.put(column, Math.max(maxYByColumn.getOrDefault(column, Integer.MIN_VALUE), y));
        }

        /**
         * The lit value equals the flag bit rather than its inverse, despite the parameter name.
         */
        private BlockState flagState(boolean invert) {
            return ModBlocks.lampDim.defaultBlockState().setValue(ArenaLampBlock.LIT, invert);
        }

        /**
         * The summon template sits at offset d 0, layer 0, z 40; a name that StampTemplate.byName
         * cannot resolve stamps nothing.
         */
        private void stampFeatures() {
            stamp(StampTemplate.byName(summonTemplate()), 0, 0, 40);

            // Each exit gets its structure and a chain shaft above it.
            for (ArenaLayout.Spec exit : ArenaLayout.do__13()) {
                stamp(StampTemplate.byName(exit.do_()),
                        exit.do__2(), exit.if_(), exit.for_());
                fillShaft(exit.do__2(), exit.if_() + 1, exit.for_());
            }
        }

        // Hangs chains up through template air until it meets a template
        // block or an already stamped one.
        private void fillShaft(int d, int fromLayer, int z) {
            // Stops at the first template code other than air (255) or at a position already
            // stamped, and never goes past layer 87.
            for (int layer = fromLayer; layer < SHAFT_TOP; layer++) {
                if (ArenaTemplate.codeAt(d, layer, z) != 255
                        || states.containsKey(BlockPos.asLong(ORIGIN_X + d, baseY + layer, ORIGIN_Z + z))) return;
                putState(ORIGIN_X + d, baseY + layer, ORIGIN_Z + z, palette[9]);
            }
        }

        /**
         * Offsets from the template are added to the anchor; code 0 and unassigned palette codes
         * are skipped.
         */
        private void stamp(StampTemplate structure, int d, int layer, int z) {
            if (structure == null) return;
            for (int i = 0; i < structure.size(); i++) {
                int code = structure.codeAt(i);
                BlockState state = code == 0 ? null : palette[code];
                if (state == null) continue;
                int[] pos = structure.offsetAt(i);
                putState(ORIGIN_X + d + pos[0], baseY + layer + pos[1],
                        ORIGIN_Z + z + pos[2], state);
            }
        }

        // Fixed blocks: the 31x31 pad tile and the marker block.
        private void buildBorder() {
            // 961 pad cells at layer 0, centred 24 rows from the origin; the marker from
            // ArenaLayout.spawnPos is added last and replaces a pad cell if they share a position.
            for (int dx = -PAD; dx <= PAD; dx++) {
                for (int dz = -PAD; dz <= PAD; dz++) {
                    addFixed(ORIGIN_X + dx, baseY, ORIGIN_Z + PAD_OFFSET_Z + dz, paletteFor(dx, dz));
                }
            }

            BlockPos marker = ArenaLayout.spawnPos(baseY);
            addFixed(marker.getX(), marker.getY(), marker.getZ(), ModBlocks.metalGrate.defaultBlockState());
        }

        /**
         * Also records the column in touchedColumns so blockAt only checks fixedStates for those
         * columns.
         */
        private void addFixed(int x, int y, int z, BlockState state) {
            fixedStates.put(new BlockPos(x, y, z), state);
            touchedColumns.add(ChunkPos.pack(x, z));
            editMinY = Math.min(editMinY, y);
            editMaxY = Math.max(editMaxY, y);
        }

        // Ring state on the edge and the outer shell; decay state on the inner
        // shell and the spokes; shell state elsewhere.
        private BlockState paletteFor(int dx, int dz) {
            // The tests run in order: edge, outer circle, then inner circle or spokes. dx 13, dz 0
            // lies on the outer circle and gets ringState; dx 6, dz 0 gets decayState; dx 3, dz 4
            // (radius 5) falls through to shellState.
            if (Math.abs(dx) == PAD || Math.abs(dz) == PAD) return ringState;
            double ring = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(ring - DECAY_SHELL) < 0.5) return ringState;
            boolean decay = Math.abs(ring - COLUMN_SHELL) < 0.5 || RING_MASK[dx + 15][dz + 15];
            return decay ? decayState : shellState;
        }

        // ── Fall walls ──────────────────────────────────────────────────

        // Half-width grows from WALL_MIN_Z to WALL_BASE, stays HALF_RING up
        // to SHAFT_TOP, then narrows again towards WALL_MAX_Z.
        private boolean inWall(int d, int z) {
            // For example at z -32 the half-width is 48 * 24 / 48 = 24, so |d| up to 25 is inside;
            // at z 120 it is 48 * 32 / 64 = 24 again; at z -56 only |d| up to 1.
            if (z < WALL_MIN_Z || z > WALL_MAX_Z) return false;
            double half;
            if (z < WALL_BASE) half = HALF_RING * (double) (z - WALL_MIN_Z) / (WALL_BASE - WALL_MIN_Z);
            else if (z <= SHAFT_TOP) half = HALF_RING;
            else half = HALF_RING * (double) (WALL_MAX_Z - z) / (double) (WALL_MAX_Z - SHAFT_TOP);
            return Math.abs(d) <= half + 1;
        }

        // ── Column lookup ───────────────────────────────────────────────

        ColumnInfo column(int x, int z) {
            // Builds a fresh ColumnInfo on each call. With baseY B, an arena column spans
            // B-3..B+88, a wall column inside the arena B-20..B+88, and a wall column outside it
            // B-20..B+70. Wall and pillar flags are set only in extended mode.
            int d = x - ORIGIN_X, wz = z - ORIGIN_Z;
            ColumnInfo column = new ColumnInfo();
            column.x = d;
            column.z = wz;
            column.inArena = Math.abs(d) <= HALF_W && wz >= MIN_Z && wz <= MAX_Z;
            if (extended) {
                column.inWall = inWall(d, wz);
                column.inPillar = Math.abs(d) <= PILLAR_R + MARGIN && Math.abs(wz - PILLAR_Z) <= PILLAR_R + MARGIN;
            }
            long key = ChunkPos.pack(x, z);
            column.touched = touchedColumns.contains(key);

            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            if (column.inArena) {
                minY = baseY - FLOOR_DEPTH;
                maxY = baseY + SHAFT_TOP;
                if (column.inWall) minY = baseY + WALL_DEPTH - MARGIN;
                // The pillar column reaches up to the tallest terrain around it.
                if (column.inPillar) maxY = Math.max(maxY, ceiling);
            } else if (column.inWall) {
                minY = baseY + WALL_DEPTH - MARGIN;
                maxY = baseY + WALL_TOP + MARGIN;
            }
            // Stamped structures widen the column's range.
            if (minYByColumn.containsKey(key)) {
                // The stamped range is copied into the column so blockAt can skip the states
                // lookup for Y outside it.
                column.overrideMin = minYByColumn.get(key);
                column.overrideMax = maxYByColumn.get(key);
                minY = Math.min(minY, column.overrideMin);
                maxY = Math.max(maxY, column.overrideMax);
            }
            if (minY > maxY) return null; // column untouched entirely
            column.minY = minY;
            column.maxY = maxY;
            return column;
        }

        // ── Block lookup ────────────────────────────────────────────────

        BlockState blockAt(ColumnInfo column, int x, int y, int z) {
            // Precedence is fixed block, then stamped block, then marker rules outside the arena
            // or below the floor, then the template code, then the pillar fill. An arena column
            // above the template with no pillar yields null and is left as is.
            if (column.touched && y >= editMinY && y <= editMaxY && fixedStates.containsKey(new BlockPos(x, y, z))) return BARRIER_STATE;
            if (y >= column.overrideMin && y <= column.overrideMax) {
                BlockState state = states.get(BlockPos.asLong(x, y, z));
                if (state != null) return state;
            }
            int layer = y - baseY;
            if (!column.inArena || layer < -FLOOR_DEPTH) return column.inWall ? VOID_STATE : null;

            BlockState base = stateFor(ArenaTemplate.codeAt(column.x, layer, column.z));
            if (base != null) return base;
            // Pillar column above the template's own height.
            return column.inPillar && layer > SHAFT_TOP && y <= ceiling ? VOID_STATE : null;
        }

        private static Object fp(MethodHandles.Lookup lookup, String name, Class type, String data) {
            // Same decoding scheme as UM with its own constant, reached through planDecoder, whose
            // type matches this signature.
            int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6ebd4681;
            char[] chars = data.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                seed = seed * 1103515245 + 12345;
                chars[i] ^= seed >>> 16;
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
         * Slot 12, the template name stamped at the summon position.
         */
        private static String summonTemplate() {
            Linkage linked = Linkage.cells.get(12);
            if (linked == null) {
                try {
                    linked = Linkage.keep(12, Linkage.constant(planDecoder(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(12, null, error);
                }
            }
            return (String) linked.get();
        }

        /**
         * Slot 13, a handle to a static CarvePlan method with the same signature as decoderType,
         * cached like decoder.
         */
        private static MethodHandle planDecoder() {
            Linkage linked = Linkage.cells.get(13);
            if (linked == null) {
                try {
                    linked = Linkage.keep(13, MethodHandles.lookup().findStatic(CarvePlan.class, "", planDecoderType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(13, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(13, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType planDecoderType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }
    }

    private static final class ColumnInfo {
        /**
         * x and z hold arena offsets, not world coordinates; minY and maxY are the carve range.
         */
        int x, z, minY, maxY;
        boolean inArena, inWall, inPillar, touched;
        /**
         * The default range is empty, so blockAt's stamped check fails for columns without stamps.
         */
        int overrideMin = Integer.MAX_VALUE; // Y range of stamped states in this column
        int overrideMax = Integer.MIN_VALUE;
    }

    // ── Bootstrap linkage ──────────────────────────────────────────────
    private static final class Linkage {
        /**
         * Fourteen cells, slots 0 through 13, each written once by keep.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * Only the first value stored in a slot survives; a caller that loses the race gets the
         * winner's entry back.
         */
        static Linkage keep(int slot, Object value, LinkageError error) { cells.compareAndSet(slot, null, new Linkage(value, error)); return cells.get(slot); }
        /**
         * A cached failure is rethrown on every call, so a bad slot fails the same way each time.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Invokes a bootstrap handle and requires a CallSite whose target type equals the third
         * argument; other Throwables are wrapped in BootstrapMethodError while Errors pass
         * through.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite site)) throw new ClassCastException();
                if (!site.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Requires a handle whose first parameter is a Lookup, invokes it, then passes the result
         * through an identity handle of the class given as third argument, which converts it to
         * that type so a mismatched result fails here.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Prefers a LinkageError cause if present; otherwise maps access, method and field
         * failures to the matching error, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError cause) return cause;
            LinkageError converted = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) converted = new IllegalAccessError(reflective.getMessage());
            if (reflective instanceof NoSuchMethodException) converted = new NoSuchMethodError(reflective.getMessage());
            if (reflective instanceof NoSuchFieldException) converted = new NoSuchFieldError(reflective.getMessage());
            converted.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return converted;
        }
        /**
         * Rethrows any Throwable without declaring it, through the unchecked generic cast.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable error) throws T { throw (T) error; }
    }
}
