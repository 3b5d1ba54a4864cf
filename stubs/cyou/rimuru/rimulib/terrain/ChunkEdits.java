// Stand-in for rimulib's ChunkEdits (the maker's library, not available): block edits waiting to be written,
// grouped by chunk and written through the level's setBlock, with the watchers told and joiners applied;
// clear() drops every edit still waiting.
package cyou.rimuru.rimulib.terrain;

import cyou.rimuru.rimulib.api.CarveApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class ChunkEdits {
    private static final List<CarveApi.Watcher> WATCHERS = new CopyOnWriteArrayList<>();
    private static final List<CarveApi.Joiner> JOINERS = new CopyOnWriteArrayList<>();
    private static final Set<ChunkEdits> WAITING = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private final ServerLevel level;
    private final boolean joining;
    private final Map<Long, Map<BlockPos, BlockState>> chunks = new LinkedHashMap<>();

    public ChunkEdits(ServerLevel level, boolean joining) {
        this.level = level;
        this.joining = joining;
        WAITING.add(this);
    }

    public static void watch(CarveApi.Watcher watcher) {
        WATCHERS.add(watcher);
    }

    public static void join(CarveApi.Joiner joiner) {
        JOINERS.add(joiner);
    }

    /** Drops the edits of every batch that have not been written yet. */
    public static void clear() {
        List<ChunkEdits> batches;
        synchronized (WAITING) {
            batches = new ArrayList<>(WAITING);
        }
        for (ChunkEdits batch : batches) {
            synchronized (batch) {
                batch.chunks.clear();
            }
        }
    }

    public synchronized void put(BlockPos pos, BlockState state) {
        chunks.computeIfAbsent(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), key -> new LinkedHashMap<>())
                .put(pos.immutable(), state);
    }

    public synchronized boolean isEmpty() {
        return chunks.isEmpty();
    }

    /** Writes every waiting edit; returns the number of blocks changed. */
    public int writeAll() {
        return writeNext(Integer.MAX_VALUE);
    }

    /** Writes the edits of the first chunks waiting, at most the given number; returns the blocks changed. */
    public synchronized int writeNext(int chunkCount) {
        List<CarveApi.Watcher> listening = listening(level);
        int changed = 0;
        Iterator<Map.Entry<Long, Map<BlockPos, BlockState>>> waiting = chunks.entrySet().iterator();
        for (int written = 0; written < chunkCount && waiting.hasNext(); written++) {
            Map.Entry<Long, Map<BlockPos, BlockState>> entry = waiting.next();
            changed += write(entry.getKey(), entry.getValue(), listening);
            waiting.remove();
        }
        return changed;
    }

    private int write(long chunkKey, Map<BlockPos, BlockState> edits, List<CarveApi.Watcher> listening) {
        LevelChunk chunk = listening.isEmpty() ? null : level.getChunk(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
        Map<Integer, Boolean> sections = new HashMap<>();
        int changed = 0;
        for (Map.Entry<BlockPos, BlockState> edit : edits.entrySet()) {
            BlockPos pos = edit.getKey();
            BlockState state = edit.getValue();
            if (joining) {
                for (CarveApi.Joiner joiner : JOINERS) {
                    state = joiner.join(state, pos, this::stateAt);
                }
            }
            if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY() || level.getBlockState(pos) == state) {
                continue;
            }
            if (chunk == null || sections.computeIfAbsent(chunk.getSectionIndex(pos.getY()),
                    index -> keep(level, listening, chunk, index))) {
                set(level, pos, state, listening);
                changed++;
            }
        }
        return changed;
    }

    // The state a position will have: its waiting edit, else the level's.
    private BlockState stateAt(BlockPos pos) {
        Map<BlockPos, BlockState> edits = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        BlockState waiting = edits == null ? null : edits.get(pos);
        return waiting != null ? waiting : level.getBlockState(pos);
    }

    /** Puts each non-null replacement section in place of the chunk's section at that index, block by block. */
    public static void swap(ServerLevel level, LevelChunk chunk, LevelChunkSection[] replacement) {
        List<CarveApi.Watcher> listening = listening(level);
        LevelChunkSection[] sections = chunk.getSections();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int index = 0; index < Math.min(sections.length, replacement.length); index++) {
            LevelChunkSection fresh = replacement[index];
            if (fresh == null) {
                continue;
            }
            int minY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
            Map<BlockPos, BlockState> changes = new LinkedHashMap<>();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockPos pos = new BlockPos(minX + x, minY + y, minZ + z);
                        BlockState state = fresh.getBlockState(x, y, z);
                        if (level.getBlockState(pos) != state) {
                            changes.put(pos, state);
                        }
                    }
                }
            }
            if (!changes.isEmpty() && !keep(level, listening, chunk, index)) {
                continue;
            }
            changes.forEach((pos, state) -> set(level, pos, state, listening));
            sections[index] = fresh;
        }
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state, List<CarveApi.Watcher> listening) {
        BlockState previous = level.getBlockState(pos);
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        for (CarveApi.Watcher watcher : listening) {
            watcher.changed(level, pos.getX(), pos.getY(), pos.getZ(), previous);
        }
    }

    // Every listening watcher is asked; the section is changed only if none refuses.
    private static boolean keep(ServerLevel level, List<CarveApi.Watcher> listening, LevelChunk chunk, int index) {
        boolean keep = true;
        for (CarveApi.Watcher watcher : listening) {
            keep &= watcher.keepSection(level, chunk, index);
        }
        return keep;
    }

    private static List<CarveApi.Watcher> listening(ServerLevel level) {
        List<CarveApi.Watcher> listening = new ArrayList<>();
        for (CarveApi.Watcher watcher : WATCHERS) {
            if (watcher.listening(level)) {
                listening.add(watcher);
            }
        }
        return listening;
    }
}
