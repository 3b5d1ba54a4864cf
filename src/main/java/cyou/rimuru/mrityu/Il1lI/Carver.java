/*
 * Temporarily clears the blocks above an arena floor, carries players and other entities through
 * the cleared space, then puts the original terrain back. Each server tick goes through tick,
 * which moves one shared CarveState through fixed tick windows: scan chunks a few at a time, swap
 * in carved section copies, collect and move entities, then swap the original sections back.
 * Original sections and block entity data are kept in memory and also written to a compressed NBT
 * file once every chunk is scanned. After a restart, load can restore the terrain from that file.
 * Tick thresholds, save keys and log texts are computed once each and cached in the Linkage cell
 * array.
 */
package cyou.rimuru.mrityu.Il1lI;

import com.mojang.serialization.Codec;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.api.CarveApi;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import standin.StandIn;

/**
 * Static-only holder: all state lives in the two static fields, so at most one carve runs at a
 * time per server.
 */
final class Carver {
    private static final int MIN_X = 216;
    private static final int CHUNK_BATCH = 8;
    static final int MAX_HEIGHT = 261;
    private static final double HALF_BLOCK = 0.5;
    private static final double CEILING_MARGIN = 2.0;
    private static final int GRID_STRIDE = 5;

    /**
     * Null while no carve is running; tick creates it inside the start window, and release and
     * load clear it.
     */
    private static CarveState current;
    /**
     * Set only by collectMovers when a live boss is passed; isActiveFor compares against it by
     * identity.
     */
    private static cyou.rimuru.mrityu.boss.II1l boss;

    private Carver() {
    }

    /**
     * Drops the in-memory carve without swapping any sections back or deleting the save file.
     */
    static void reset() {
        current = null;
    }

    /**
     * True only between applyCarve and release, while the carved sections are in the world.
     */
    static boolean isApplied() {
        return current != null && current.applied;
    }

    /**
     * Order matters on each call: a state is created, chunks are scanned, the carve is applied and
     * movers collected, then entities are moved or the terrain is released. All these stages can
     * happen within a single call once their tick thresholds have passed.
     */
    static void tick(final ServerLevel level, final int baseY, final long now, final cyou.rimuru.mrityu.boss.II1l boss) {
        // Runs on every call, even when no carve is active.
        CarveChunks.keepLoaded(level);
        // A state is created only inside the window from startTick up to, but not including,
        // endTick; outside it a null current stays null.
        if (current == null && now >= startTick() && now < endTick()) {
            current = new CarveState(baseY);
        }
        // Scanning and applying stop once stopTick is reached; a state that is not applied by then
        // stays unapplied and is never released by this method.
        if (current != null && !current.applied && now < stopTick()) {
            // Eight chunks per tick until fullHeightTick, then all remaining chunks in one pass.
            processChunks(level, now >= fullHeightTick() ? Integer.MAX_VALUE : CHUNK_BATCH);
            // applyCarve uses only the chunks scanned so far, and applied becomes true, so this
            // block runs once.
            if (now >= collectTick()) {
                applyCarve(level);
                collectMovers(level, boss);
            }
        }
        // Once applied, entities follow the eased path each tick until finishTick, when the
        // terrain is restored.
        if (current != null && current.applied) {
            if (now >= finishTick()) {
                release(level);
            } else {
                moveEntities(level, now);
            }
        }
    }

    /**
     * nextChunk persists across calls, so each tick resumes where the last one stopped. Once the
     * last key has been scanned, the originals are saved exactly once, guarded by columnsDone.
     */
    private static void processChunks(final ServerLevel level, final int batch) {
        final CarveState state = current;
        for (int index = 0; index < batch && state.nextChunk < state.chunkKeys.length; index++) {
            final long key = state.chunkKeys[state.nextChunk];
            final LevelChunk chunk = level.getChunk(ChunkPos.getX(key), ChunkPos.getZ(key));
            state.chunks.add(scanChunk(level, state, chunk));
            state.nextChunk++;
        }
        // columnsDone keeps later calls from rewriting the save file after every chunk is already
        // done.
        if (state.nextChunk >= state.chunkKeys.length && !state.columnsDone) {
            state.columnsDone = true;
            save(level, state, PalettedContainerFactory.create(level.registryAccess()).blockStatesContainerCodec());
        }
    }

    /**
     * Builds carved copies of the sections that hold any non-air block between a column's floor
     * height and its world-surface top. The chunk itself is left untouched: originals and copies
     * are only stored in the returned ChunkCarve. POI states, block entity NBT and the highest
     * cleared Y per column are recorded so that release can undo the change.
     */
    private static ChunkCarve scanChunk(final ServerLevel level, final CarveState state, final LevelChunk chunk) {
        final LevelChunkSection[] sections = chunk.getSections();
        final ChunkCarve result = new ChunkCarve(chunk.getPos().pack(), sections.length);
        final int originX = chunk.getPos().getMinBlockX();
        final int originZ = chunk.getPos().getMinBlockZ();
        // Columns are indexed x-fastest: for local 37, x offset is 37 & 15 = 5 and z offset is 37
        // >> 4 = 2.
        final int[] columnY = new int[256];
        final int[] columnTop = new int[256];
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        // First pass: the per-column carve range, and the overall lowest and highest Y, which are
        // later used to skip whole sections.
        for (int local = 0; local < 256; local++) {
            final int x = originX + (local & 15);
            final int z = originZ + (local >> 4);
            final int groundY = ArenaLayout.floorHeight(x, z, state.baseY);
            columnY[local] = groundY;
            columnTop[local] = Integer.MIN_VALUE;
            // Integer.MIN_VALUE from floorHeight marks a column outside the arena; it gets no
            // carve and no topY entry.
            if (groundY == Integer.MIN_VALUE) {
                continue;
            }
            // Row-major index into the arena-wide topY grid, with rows along z and width columns
            // per row.
            final int index = (z - state.minZ) * state.width + (x - state.minX);
            // Keeps the first Y above the pre-carve motion-blocking surface; heightAt later reads
            // it to lift players and to place the boss path.
            state.topY[index] = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
            // Columns whose surface top is below the floor have nothing to clear and keep
            // columnTop at MIN_VALUE.
            final int topY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            if (topY < groundY) {
                continue;
            }
            columnTop[local] = topY;
            lowest = Math.min(lowest, groundY);
            highest = Math.max(highest, topY);
        }
        // No column had a range, so every section slot stays null and hasSections later skips this
        // chunk.
        if (lowest > highest) {
            return result;
        }
        final BlockState air = Blocks.AIR.defaultBlockState();
        final BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            final LevelChunkSection section = sections[sectionIndex];
            final int sectionMin = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
            // Sections fully below lowest or above highest, or holding only air, are never copied.
            if (sectionMin + 15 < lowest || sectionMin > highest || section.hasOnlyAir()) {
                continue;
            }
            // The container is copied only when the first non-air block is found, so sections with
            // nothing to clear get no copy.
            PalettedContainer<BlockState> carved = null;
            for (int local = 0; local < 256; local++) {
                if (columnTop[local] == Integer.MIN_VALUE) {
                    continue;
                }
                final int start = Math.max(columnY[local], sectionMin);
                final int endIndex = Math.min(columnTop[local], sectionMin + 15);
                final int lx = local & 15;
                final int lz = local >> 4;
                for (int y = start; y <= endIndex; y++) {
                    final BlockState state2 = section.getBlockState(lx, y - sectionMin, lz);
                    if (state2.isAir()) {
                        continue;
                    }
                    // Reads keep going to the original section, while writes go to the copy, so
                    // the original stays intact for restoring.
                    if (carved == null) {
                        carved = section.getStates().copy();
                    }
                    carved.set(lx, y - sectionMin, lz, air);
                    // Highest cleared Y per column, used by release to trigger light checks.
                    result.maxY[local] = Math.max(result.maxY[local], y);
                    blockPos.set(originX + lx, y, originZ + lz);
                    // POI blocks are recorded so the POI registry can be told they became air when
                    // the carve is applied, and told of their return on release.
                    if (PoiTypes.hasPoi(state2)) {
                        result.poi.put(blockPos.immutable(), state2);
                    }
                    // Block entity NBT is captured now, while the original block entity still
                    // exists, so that release and the save file can recreate it.
                    if (state2.hasBlockEntity()) {
                        final BlockEntity blockEntity = chunk.getBlockEntity(blockPos);
                        if (blockEntity != null) {
                            result.blockEntities.put(blockPos.immutable(), blockEntity.saveWithFullMetadata(level.registryAccess()));
                        }
                    }
                }
            }
            if (carved == null) {
                continue;
            }
            // The carved section reuses the original biomes; block counts are recalculated because
            // the states were changed directly in the container.
            final LevelChunkSection carvedSection = new LevelChunkSection(carved, section.getBiomes());
            carvedSection.recalcBlockCounts();
            // Both slots are filled together, so a non-null entry in one array means a non-null
            // entry in the other at the same index.
            result.originalSections[sectionIndex] = section;
            result.carvedSections[sectionIndex] = carvedSection;
        }
        return result;
    }

    /**
     * Swaps the carved sections into every scanned chunk that has any, after first telling the POI
     * registry that each recorded POI block is now air. It then marks the state applied and
     * relights and resends the touched chunks around the arena centre.
     */
    private static void applyCarve(final ServerLevel level) {
        final CarveState state = current;
        final BlockState air = Blocks.AIR.defaultBlockState();
        final List<LevelChunk> chunks = new ArrayList<>();
        for (final ChunkCarve carve : state.chunks) {
            final LevelChunk chunk = level.getChunk(ChunkPos.getX(carve.chunkKey), ChunkPos.getZ(carve.chunkKey));
            // The chunk is loaded before this check even when it is then skipped.
            if (!hasSections(carve.carvedSections)) {
                continue;
            }
            for (final Map.Entry<BlockPos, BlockState> poi : carve.poi.entrySet()) {
                level.updatePOIOnBlockStateChange(poi.getKey(), poi.getValue(), air);
            }
            CarveApi.swap(level, chunk, carve.carvedSections);
            chunks.add(chunk);
        }
        // Set before relighting, so isApplied and currentPosition report the carve as live from
        // here on.
        state.applied = true;
        final Vec3 center = ArenaLayout.centerPos(state.baseY);
        CarveChunks.relightAndResend(level, chunks, Mth.floor(center.x), Mth.floor(center.z));
        MrityuDemo.LOGGER.info(appliedMessage(), state.chunks.size());
    }

    /**
     * current is cleared before any restoring, so later tick calls see no carve even if this
     * method runs long.
     */
    private static void release(final ServerLevel level) {
        final CarveState state = current;
        current = null;
        final BlockState air = Blocks.AIR.defaultBlockState();
        final ThreadedLevelLightEngine lighter = level.getChunkSource().getLightEngine();
        final List<Long> relit = new ArrayList<>();
        for (final ChunkCarve carve : state.chunks) {
            if (!hasSections(carve.originalSections)) {
                continue;
            }
            final LevelChunk chunk = level.getChunk(ChunkPos.getX(carve.chunkKey), ChunkPos.getZ(carve.chunkKey));
            CarveApi.swap(level, chunk, carve.originalSections);
            // Reverse of applyCarve: the POI change goes from air back to the recorded state,
            // after the original section is in place.
            for (final Map.Entry<BlockPos, BlockState> poi : carve.poi.entrySet()) {
                level.updatePOIOnBlockStateChange(poi.getKey(), air, poi.getValue());
            }
            // Block entities are rebuilt from the NBT captured during scanning, against the
            // now-restored block states.
            loadBlockEntities(level, chunk, carve.blockEntities);
            CarveApi.relight(level, chunk);
            final int originX = chunk.getPos().getMinBlockX();
            final int originZ = chunk.getPos().getMinBlockZ();
            // Light is checked only at the highest cleared block of each carved column; MIN_VALUE
            // marks columns that were never cleared.
            for (int local = 0; local < 256; local++) {
                if (carve.maxY[local] == Integer.MIN_VALUE) {
                    continue;
                }
                lighter.checkBlock(new BlockPos(originX + (local & 15), carve.maxY[local], originZ + (local >> 4)));
            }
            relit.add(carve.chunkKey);
        }
        // Only chunks that actually had sections swapped back are passed on for relighting.
        ArenaCarver.relightChunks(level, relit.stream().mapToLong(Long::longValue).toArray());
        releaseMovers(state);
        deleteSave(level);
        MrityuDemo.LOGGER.info(releasedMessage(), relit.size());
    }

    /**
     * Each block entity is rebuilt from saved NBT using the block state now at its position; a
     * null from loadStatic means nothing is added for that entry.
     */
    private static void loadBlockEntities(final ServerLevel level, final LevelChunk chunk,
                                          final Map<BlockPos, net.minecraft.nbt.CompoundTag> blockEntities) {
        for (final Map.Entry<BlockPos, net.minecraft.nbt.CompoundTag> entry : blockEntities.entrySet()) {
            final BlockState state = chunk.getBlockState(entry.getKey());
            final BlockEntity blockEntity = BlockEntity.loadStatic(entry.getKey(), state, entry.getValue(), level.registryAccess());
            if (blockEntity != null) {
                chunk.addAndRegisterBlockEntity(blockEntity);
            }
        }
    }

    /**
     * True if at least one section slot is non-null; an empty array gives false.
     */
    private static boolean hasSections(final LevelChunkSection[] sections) {
        for (final LevelChunkSection section : sections) {
            if (section != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the movers list. Players get a path that lifts them to the pre-carve surface. Other
     * entities get a zero-length path and have gravity turned off, which holds them in place. A
     * live boss gets a path with a null entity.
     */
    private static void collectMovers(final ServerLevel level, final cyou.rimuru.mrityu.boss.II1l boss) {
        final CarveState state = current;
        state.movers.clear();
        for (final ServerPlayer player : level.players()) {
            if (player.isSpectator() || !ArenaLayout.inPathBounds(player.getBlockX(), player.getBlockZ())) {
                continue;
            }
            final int groundY = state.heightAt(player.getBlockX(), player.getBlockZ());
            final Vec3 from = player.position();
            // Example: if topY is 70 and the player stands at y 64.2, the target is 70.5; a player
            // already above 70, or on a column without data, keeps its own Y.
            final double toY = groundY != Integer.MIN_VALUE && from.y < groundY ? groundY + HALF_BLOCK : from.y;
            state.movers.add(new Mover(player, from, new Vec3(from.x, toY, from.z), player.isNoGravity()));
        }
        final int[] bounds = ArenaLayout.noCells();
        // Searches the arena rectangle from 60 blocks above baseY up to the level's top; the max
        // bounds get +1 because the block coordinates are inclusive.
        final AABB area = new AABB(bounds[0], state.baseY + 60, bounds[1], bounds[2] + 1, level.getMaxY(), bounds[3] + 1);
        for (final Entity entity : level.getEntities((Entity) null, area, entity -> !(entity instanceof Player)
                && !(entity instanceof StandIn)
                && entity.isAlive()
                && ArenaLayout.inPathBounds(entity.getBlockX(), entity.getBlockZ())
                && entity.getY() >= ArenaLayout.floorHeight(entity.getBlockX(), entity.getBlockZ(), state.baseY) - 1)) {
            // The original noGravity flag is stored so releaseMovers can put it back.
            state.movers.add(new Mover(entity, entity.position(), entity.position(), entity.isNoGravity()));
            entity.setNoGravity(true);
        }
        // The boss path starts at the arena centre; its target clears the highest pre-carve
        // surface found in a 3 by 3 grid of samples 5 blocks apart.
        if (boss != null && boss.isAlive()) {
            final Vec3 from = ArenaLayout.centerPos(state.baseY);
            int top = Integer.MIN_VALUE;
            // dx and dz each take the values -5, 0 and 5, giving nine samples around the centre
            // column.
            for (int dx = -GRID_STRIDE; dx <= GRID_STRIDE; dx += GRID_STRIDE) {
                for (int dz = -GRID_STRIDE; dz <= GRID_STRIDE; dz += GRID_STRIDE) {
                    top = Math.max(top, state.heightAt(Mth.floor(from.x) + dx, Mth.floor(from.z) + dz));
                }
            }
            // Example: centre y 80 and highest sample 84 give a target of max(80, 86) = 86; with
            // no samples the boss keeps its Y.
            final double toY = top == Integer.MIN_VALUE ? from.y : Math.max(from.y, top + CEILING_MARGIN);
            state.movers.add(new Mover(null, from, new Vec3(from.x, toY, from.z), false));
            Carver.boss = boss;
        }
    }

    // Smootherstep of the elapsed fraction.
    private static double ease(final long now) {
        // Progress runs over 54 ticks from easeStartTick, clamped at both ends; at 27 ticks t is
        // 0.5 and the eased value is also 0.5, while at 10 ticks t is about 0.185 and the value is
        // about 0.04.
        final double t = Mth.clamp((now - easeStartTick()) / 54.0, 0.0, 1.0);
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    /**
     * Gives the boss path position for the given tick while a carve is applied and a boss is held,
     * otherwise null; the boss mover is found as the one with a null entity.
     */
    static Vec3 currentPosition(final long now) {
        if (current == null || !current.applied || boss == null) {
            return null;
        }
        for (final Mover mover : current.movers) {
            if (mover.entity() == null) {
                return mover.from().lerp(mover.to(), ease(now));
            }
        }
        return null;
    }

    /**
     * Each tick, every live mover in this level is placed at its eased point between from and to;
     * removed entities, or entities now in another level, are skipped.
     */
    private static void moveEntities(final ServerLevel level, final long now) {
        final double eased = ease(now);
        for (final Mover mover : current.movers) {
            final Vec3 position = mover.from().lerp(mover.to(), eased);
            if (mover.entity() == null) {
                continue;
            }
            final Entity entity = mover.entity();
            if (entity.isRemoved() || entity.level() != level) {
                continue;
            }
            // Zeroing velocity and fall distance each tick stops motion from building up and stops
            // fall damage when the entity is later let go.
            entity.setDeltaMovement(Vec3.ZERO);
            entity.resetFallDistance();
            // Players are teleported with rotation marked relative and a zero change, so they keep
            // the direction they are looking; dead players are not moved.
            if (entity instanceof ServerPlayer player) {
                if (player.isAlive()) {
                    player.teleportTo(level, position.x, position.y, position.z, Relative.ROTATION, 0.0f, 0.0f, false);
                }
            } else {
                entity.teleportTo(position.x, position.y, position.z);
            }
        }
    }

    /**
     * Clears motion and fall distance one last time and puts back the gravity flag of non-players;
     * players never had it changed.
     */
    private static void releaseMovers(final CarveState state) {
        for (final Mover mover : state.movers) {
            final Entity entity = mover.entity();
            if (entity == null || entity.isRemoved()) {
                continue;
            }
            entity.setDeltaMovement(Vec3.ZERO);
            entity.resetFallDistance();
            if (!(entity instanceof ServerPlayer)) {
                entity.setNoGravity(mover.noGravity());
            }
        }
        state.movers.clear();
        boss = null;
    }

    /**
     * Identity check against the boss held since collectMovers; it goes back to null after release
     * or load.
     */
    static boolean isActiveFor(final cyou.rimuru.mrityu.boss.II1l boss) {
        return Carver.boss == boss;
    }

    /**
     * The save file sits under the world root in a fixed subdirectory, so one file exists per
     * server world, not per dimension.
     */
    private static Path savePath(final ServerLevel level) {
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve(saveDirectoryName()).resolve(saveFileName());
    }

    /**
     * Writes the original sections and block entity NBT of the scanned chunks into one compressed
     * NBT file, so load can put the terrain back after a restart. Only IOException is caught and
     * logged, and the carve goes on without a save; an encoding failure from getOrThrow is not
     * caught here.
     */
    private static void save(final ServerLevel level, final CarveState state,
                             final Codec<PalettedContainer<BlockState>> codec) {
        final CompoundTag root = new CompoundTag();
        final ListTag sections = new ListTag();
        int written = 0;
        for (final ChunkCarve carve : state.chunks) {
            final LevelChunk chunk = level.getChunk(ChunkPos.getX(carve.chunkKey), ChunkPos.getZ(carve.chunkKey));
            for (int sectionIndex = 0; sectionIndex < carve.originalSections.length; sectionIndex++) {
                if (carve.originalSections[sectionIndex] == null) {
                    continue;
                }
                final CompoundTag entry = new CompoundTag();
                entry.putInt(chunkXKey(), ChunkPos.getX(carve.chunkKey));
                entry.putInt(chunkZKey(), ChunkPos.getZ(carve.chunkKey));
                entry.putInt(sectionYKey(), chunk.getSectionYFromSectionIndex(sectionIndex));
                // Each entry holds chunk X, chunk Z, the section Y (not the array index) and the
                // block states encoded with the registry-aware codec.
                entry.put(statesKey(), codec.encodeStart(NbtOps.INSTANCE, carve.originalSections[sectionIndex].getStates()).getOrThrow());
                sections.add(entry);
                written++;
            }
        }
        root.put(writtenSectionsKey(), sections);
        final ListTag blockEntityNbt = new ListTag();
        for (final ChunkCarve carve : state.chunks) {
            for (final Map.Entry<BlockPos, CompoundTag> entry : carve.blockEntities.entrySet()) {
                // The stored tag is copied, so adding the position ints does not change the NBT
                // kept for release.
                final CompoundTag tag = entry.getValue().copy();
                tag.putInt(blockXKey(), entry.getKey().getX());
                tag.putInt(blockYKey(), entry.getKey().getY());
                tag.putInt(blockZKey(), entry.getKey().getZ());
                blockEntityNbt.add(tag);
            }
        }
        root.put(writtenBlockEntitiesKey(), blockEntityNbt);
        // Parent directories are created first, since the save subdirectory may not exist yet.
        try {
            final Path path = savePath(level);
            Files.createDirectories(path.getParent());
            NbtIo.writeCompressed(root, path);
            MrityuDemo.LOGGER.info(savedMessage(), written);
        } catch (final IOException exception) {
            MrityuDemo.LOGGER.error(saveFailedMessage(), new Object[]{exception});
        }
    }

    /**
     * A missing file is not an error; other IO failures are only logged as a warning.
     */
    private static void deleteSave(final ServerLevel level) {
        try {
            Files.deleteIfExists(savePath(level));
        } catch (final IOException exception) {
            MrityuDemo.LOGGER.warn(deleteFailedMessage(), new Object[]{exception});
        }
    }

    /**
     * Clears any in-memory carve, then, if a save file exists, swaps the saved original sections
     * back in and rebuilds their block entities. It relights the restored chunks and deletes the
     * file. It returns true only when the file was read; if reading fails it logs the error,
     * deletes the file and returns false.
     */
    static boolean load(final ServerLevel level) {
        current = null;
        boss = null;
        final Path path = savePath(level);
        if (!Files.exists(path)) {
            return false;
        }
        final CompoundTag root;
        try {
            // NbtAccounter.unlimitedHeap places no size limit on reading.
            root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
        } catch (final IOException exception) {
            MrityuDemo.LOGGER.error(loadFailedMessage(), new Object[]{exception});
            deleteSave(level);
            return false;
        }
        final Codec<PalettedContainer<BlockState>> codec = PalettedContainerFactory
                .create(level.registryAccess())
                .blockStatesContainerCodec();
        final Map<Long, LevelChunkSection[]> replacements = new HashMap<>();
        // A missing list reads as empty, and absent ints default to 0, so malformed entries point
        // at chunk 0, 0 instead of failing.
        final ListTag sections = root.getListOrEmpty(sectionsKey());
        for (int index = 0; index < sections.size(); index++) {
            final CompoundTag entry = sections.getCompoundOrEmpty(index);
            final int chunkX = entry.getIntOr(chunkXReadKey(), 0);
            final int chunkZ = entry.getIntOr(chunkZReadKey(), 0);
            final LevelChunk chunk = level.getChunk(chunkX, chunkZ);
            final int sectionIndex = chunk.getSectionIndexFromSectionY(entry.getIntOr(sectionYReadKey(), 0));
            // Section Ys outside the chunk's current height range are dropped.
            if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) {
                continue;
            }
            final PalettedContainer<BlockState> states = codec
                    .parse(NbtOps.INSTANCE, entry.get(statesReadKey()))
                    .getOrThrow();
            final LevelChunkSection section = new LevelChunkSection(states, chunk.getSections()[sectionIndex].getBiomes());
            section.recalcBlockCounts();
            // Sections are grouped per chunk into an array the size of that chunk's section count;
            // slots not in the file stay null.
            replacements.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), key -> new LevelChunkSection[chunk.getSections().length])[sectionIndex] = section;
        }
        final List<Long> restored = new ArrayList<>();
        for (final Map.Entry<Long, LevelChunkSection[]> entry : replacements.entrySet()) {
            final LevelChunk chunk = level.getChunk(ChunkPos.getX(entry.getKey()), ChunkPos.getZ(entry.getKey()));
            CarveApi.swap(level, chunk, entry.getValue());
            CarveApi.relight(level, chunk);
            restored.add(entry.getKey());
        }
        // Block entities are rebuilt after every section swap, so loadStatic sees the restored
        // block states.
        final ListTag blockEntities = root.getListOrEmpty(blockEntitiesKey());
        for (int index = 0; index < blockEntities.size(); index++) {
            final CompoundTag tag = blockEntities.getCompoundOrEmpty(index);
            final BlockPos pos = new BlockPos(
                    tag.getIntOr(blockXReadKey(), 0),
                    tag.getIntOr(blockYReadKey(), 0),
                    tag.getIntOr(blockZReadKey(), 0));
            final LevelChunk chunk = level.getChunkAt(pos);
            final BlockEntity blockEntity = BlockEntity.loadStatic(pos, chunk.getBlockState(pos), tag, level.registryAccess());
            if (blockEntity != null) {
                chunk.addAndRegisterBlockEntity(blockEntity);
            }
        }
        // The file is deleted only after everything is restored, so a failure partway through
        // leaves it in place for the next load.
        ArenaCarver.relightChunks(level, restored.stream().mapToLong(Long::longValue).toArray());
        deleteSave(level);
        MrityuDemo.LOGGER.info(loadedMessage(), restored.size());
        return true;
    }

    // Decodes the constants resolved through Linkage; looked up reflectively.
    private static Object U(final MethodHandles.Lookup lookup, final String name, final Class<?> type, final String encoded) {
        // The seed mixes the lookup class name and the constant name; + binds tighter than ^, so
        // the XOR applies to the sum.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x41acbedf;
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Each character is XORed with the upper 16 bits of the next step of a linear
            // congruential sequence.
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        // A long is built from the first four characters, 16 bits each, highest first; an int from
        // the first two; any other type gives the interned string.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Finds the static method handle once and caches it in cell 1, or caches the error as a
     * LinkageError, which is then thrown on this call and on every later one.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Carver.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter types Lookup, String, Class and String, returning Object, matching the parameters
     * of U.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Computes the constant for a cell on first use and caches it; because keep uses
     * compareAndSet, the first result stored wins when threads race. A cached error is thrown
     * again on every call.
     */
    private static Object linkedConstant(final int cell, final Class<?> type, final String encoded) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "", type, encoded), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return linked.get();
    }

    /**
     * Each accessor reads one fixed cell; cells 0 and 2 through 34 hold constants, and cell 1
     * holds the bootstrap handle.
     */
    private static long startTick() {
        return (long) linkedConstant(0, long.class, "");
    }

    private static long endTick() {
        return (long) linkedConstant(2, long.class, "");
    }

    private static long stopTick() {
        return (long) linkedConstant(3, long.class, "");
    }

    private static long fullHeightTick() {
        return (long) linkedConstant(4, long.class, "");
    }

    private static long collectTick() {
        return (long) linkedConstant(5, long.class, "");
    }

    private static long finishTick() {
        return (long) linkedConstant(6, long.class, "");
    }

    private static String appliedMessage() {
        return (String) linkedConstant(7, String.class, "");
    }

    private static String releasedMessage() {
        return (String) linkedConstant(8, String.class, "");
    }

    private static long easeStartTick() {
        return (long) linkedConstant(9, long.class, "");
    }

    private static String saveFileName() {
        return (String) linkedConstant(10, String.class, "");
    }

    private static String saveDirectoryName() {
        return (String) linkedConstant(11, String.class, "");
    }

    private static String chunkXKey() {
        return (String) linkedConstant(12, String.class, "");
    }

    private static String chunkZKey() {
        return (String) linkedConstant(13, String.class, "");
    }

    private static String sectionYKey() {
        return (String) linkedConstant(14, String.class, "");
    }

    private static String statesKey() {
        return (String) linkedConstant(15, String.class, "");
    }

    private static String writtenSectionsKey() {
        return (String) linkedConstant(16, String.class, "");
    }

    private static String blockXKey() {
        return (String) linkedConstant(17, String.class, "");
    }

    private static String blockYKey() {
        return (String) linkedConstant(18, String.class, "");
    }

    private static String blockZKey() {
        return (String) linkedConstant(19, String.class, "");
    }

    private static String writtenBlockEntitiesKey() {
        return (String) linkedConstant(20, String.class, "");
    }

    private static String savedMessage() {
        return (String) linkedConstant(21, String.class, "");
    }

    private static String saveFailedMessage() {
        return (String) linkedConstant(22, String.class, "");
    }

    private static String deleteFailedMessage() {
        return (String) linkedConstant(23, String.class, "");
    }

    private static String loadFailedMessage() {
        return (String) linkedConstant(24, String.class, "");
    }

    private static String sectionsKey() {
        return (String) linkedConstant(25, String.class, "");
    }

    private static String chunkXReadKey() {
        return (String) linkedConstant(26, String.class, "");
    }

    private static String chunkZReadKey() {
        return (String) linkedConstant(27, String.class, "");
    }

    private static String sectionYReadKey() {
        return (String) linkedConstant(28, String.class, "");
    }

    private static String statesReadKey() {
        return (String) linkedConstant(29, String.class, "");
    }

    private static String blockEntitiesKey() {
        return (String) linkedConstant(30, String.class, "");
    }

    private static String blockXReadKey() {
        return (String) linkedConstant(31, String.class, "");
    }

    private static String blockYReadKey() {
        return (String) linkedConstant(32, String.class, "");
    }

    private static String blockZReadKey() {
        return (String) linkedConstant(33, String.class, "");
    }

    private static String loadedMessage() {
        return (String) linkedConstant(34, String.class, "");
    }

    /**
     * A null entity marks the boss path, which is only read through currentPosition and never
     * teleported here.
     */
    private record Mover(Entity entity, Vec3 from, Vec3 to, boolean noGravity) {
    }

    /**
     * Per-chunk carve record; the two section arrays are indexed by section index, and null means
     * that section was left unchanged.
     */
    private static final class ChunkCarve {
        final long chunkKey;
        final LevelChunkSection[] originalSections;
        final LevelChunkSection[] carvedSections;
        /**
         * Starts at MIN_VALUE for every column, meaning nothing was cleared there.
         */
        final int[] maxY = new int[256];
        final Map<BlockPos, BlockState> poi = new HashMap<>();
        final Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();

        ChunkCarve(final long chunkKey, final int sections) {
            this.chunkKey = chunkKey;
            this.originalSections = new LevelChunkSection[sections];
            this.carvedSections = new LevelChunkSection[sections];
            Arrays.fill(maxY, Integer.MIN_VALUE);
        }
    }

    /**
     * Mutable state of one carve, shared by every stage from scanning through release.
     */
    private static final class CarveState {
        final int baseY;
        final long[] chunkKeys;
        final List<ChunkCarve> chunks = new ArrayList<>();
        final int[] topY;
        final int minX;
        final int minZ;
        final int width;
        int nextChunk;
        boolean columnsDone;
        boolean applied;
        final List<Mover> movers = new ArrayList<>();

        /**
         * The bounds from noCells are read as inclusive minX, minZ, maxX, maxZ. Chunk keys cover
         * every chunk that overlaps that rectangle.
         */
        CarveState(final int baseY) {
            this.baseY = baseY;
            final int[] bounds = ArenaLayout.noCells();
            this.minX = bounds[0];
            this.minZ = bounds[1];
            this.width = bounds[2] - bounds[0] + 1;
            this.topY = new int[width * (bounds[3] - bounds[1] + 1)];
            Arrays.fill(topY, Integer.MIN_VALUE);
            final List<Long> keys = new ArrayList<>();
            // The >> 4 shift rounds toward negative infinity, so for example block -20 maps to
            // chunk -2, which spans -32 to -17.
            for (int chunkX = bounds[0] >> 4; chunkX <= bounds[2] >> 4; chunkX++) {
                for (int chunkZ = bounds[1] >> 4; chunkZ <= bounds[3] >> 4; chunkZ++) {
                    keys.add(ChunkPos.pack(chunkX, chunkZ));
                }
            }
            this.chunkKeys = keys.stream().mapToLong(Long::longValue).toArray();
        }

        /**
         * Returns MIN_VALUE outside the grid or where no column was scanned.
         */
        int heightAt(final int x, final int z) {
            final int index = (z - minZ) * width + (x - minX);
            // The x - minX >= width test stops an x past the right edge from wrapping into the
            // next row: with width 10, x = minX + 12 at minZ would otherwise read row 1, column 2.
            return x < minX || index < 0 || index >= topY.length || x - minX >= width ? Integer.MIN_VALUE : topY[index];
        }
    }

    /**
     * Lazily computed, write-once cell, holding either a value or the LinkageError raised while
     * computing it.
     */
    private static final class Linkage {
        /**
         * One slot per constant index 0 through 34.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(35);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first non-null store for a cell sticks; the caller always gets back whatever is
         * stored.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Cached failures are thrown again every time, so a constant that failed once keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap and requires a CallSite whose target type equals the MethodType in
         * args[2]. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then calls it with args.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the Class in args[2] converts it to that
                // type, so a result of the wrong type fails here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, using
         * IncompatibleClassChangeError for any other kind. A LinkageError cause is returned as it
         * is.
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

        /**
         * Rethrows any throwable without a checked-exception declaration, since the cast to T is
         * erased at runtime.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
