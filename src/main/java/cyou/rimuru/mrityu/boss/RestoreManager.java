/*
 * Holds, per UUID and per dimension, work that must be applied when chunks or entities come back:
 * block-section snapshots with block-entity payloads, entities to discard, saved entity tags,
 * entity flags, spawn tags and respawn handlers. Fabric callbacks wired in register feed the work
 * in: chunk loads apply their snapshot at once, and loading entities with pending work are queued
 * for the next server tick. Each end-of-tick pass drains that entity queue, applies up to four
 * queued chunk snapshots per dimension and, every 20 ticks, spawns placements whose chunk has its
 * entities loaded. All of this is static state, emptied when the server stops.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.rimulib.api.CarveApi;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Reapplies stored chunk snapshots, saved entity data and entity flags as chunks and
 * entities load again. All tracking state is cleared when the server stops.
 */
public final class RestoreManager {
  /**
   * Per-dimension snapshots keyed by packed chunk position; the linked map keeps insertion order,
   * so nextChunk's fallback via firstLongKey takes the oldest entry. An entry is removed when it
   * is applied, from either CHUNK_LOAD or tick.
   */
  private static final Map<ResourceKey<Level>, Long2ObjectLinkedOpenHashMap<IIII>> pendingChunks =
    new HashMap<>();
  /**
   * UUIDs to discard when the entity next loads; markDiscard and saveTag keep this set and
   * savedEntityTags disjoint for any one UUID.
   */
  private static final Set<UUID> discardUuids = new HashSet<>();
  /**
   * Tags loaded back into the entity the next time it loads, then dropped.
   */
  private static final Map<UUID, CompoundTag> savedEntityTags = new HashMap<>();
  /**
   * Spawn tags waiting for their chunk's entities to be loaded; scanned only every 20 ticks.
   */
  private static final List<PendingPlacement> pendingPlacements = new ArrayList<>();
  /**
   * One handler per player UUID, consumed by the first AFTER_RESPAWN for that player.
   */
  private static final Map<UUID, Il1I.PlayerState> respawnHandlers = new HashMap<>();
  private static final Map<UUID, EntityFlags> entityFlags = new HashMap<>();
  /**
   * Entities seen at load time that have pending work; handled on the next tick rather than inside
   * the load callback.
   */
  private static final ArrayDeque<Entity> loadQueue = new ArrayDeque<>();
  /**
   * Nesting counter: while above zero, ENTITY_LOAD ignores every entity. tick and clearAll reset
   * it to zero, so an unmatched suppress lasts at most until the end of the current tick.
   */
  private static int suppressDepth;

  /**
   * Only static members; no instances.
   */
  private RestoreManager() {
  }

  /**
   * Hooks into chunk and entity lifecycle events so queued data is applied once the
   * component's chunks and entities exist again.
   */
  public static void register() {
    // Swap in blocks/block entities whenever a targeted chunk loads.
    ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> {
      // Removing the snapshot here means it is applied once; a later tick finds nothing for this
      // chunk. A dimension with no queue yields null.
      Long2ObjectLinkedOpenHashMap<IIII> queue = pendingChunks.get(level.dimension());
      IIII snapshot = queue == null ? null : queue.remove(chunk.getPos().pack());
      if (snapshot != null) {
        do__12(level, chunk, snapshot);
      }
      // Runs for every loaded chunk, after any snapshot has been applied, so the call sees the
      // patched blocks.
      Il1I.onChunkSent(level, chunk);
    });

    // As entities stream in, queue them for servicing in the next tick so saved data
    // can be restored or virtual markers dropped.
    ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
      // Entities spawned or loaded inside a suppress/endSuppress bracket skip both the queue and
      // Il1I.onEntityAdded.
      if (suppressDepth > 0) {
        return;
      }
      // Players are neither queued nor passed to Il1I.onEntityAdded.
      if (entity instanceof Player) {
        return;
      }
      UUID uuid = entity.getUUID();
      // An entity is queued only if at least one of the three UUID maps mentions it.
      boolean hasWork = discardUuids.contains(uuid)
        || savedEntityTags.containsKey(uuid)
        || entityFlags.containsKey(uuid);
      if (!hasWork) {
        // Entities with pending work do not reach this call from here.
        Il1I.onEntityAdded(entity);
        return;
      }
      loadQueue.add(entity);
    });

    ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
      // remove, not get, so each stored handler runs for one respawn only.
      Il1I.PlayerState bind = respawnHandlers.remove(newPlayer.getUUID());
      if (bind != null) {
        bind.restore(newPlayer);
      }
    });

    // A player changing levels changes what the rewind recorder keeps of its items.
    ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(
      (player, origin, destination) -> Il1I.onEntityLevelChanged(origin, player));

    // Progressively apply queued chunk snapshots and pending placements each tick.
    ServerTickEvents.END_SERVER_TICK.register(RestoreManager::tick);
    // Without this, queued data from one server run would carry into the next in the same process.
    ServerLifecycleEvents.SERVER_STOPPING.register(server -> clearAll());
  }

  /**
   * Must be paired with endSuppress; nested calls stack.
   */
  public static void suppress() {
    suppressDepth++;
  }

  public static void endSuppress(Entity entity, boolean discard) {
    // Clamped at zero, so an extra endSuppress, or one after tick already reset the counter,
    // cannot go negative. With discard set, the entity is passed to Il1I.onEntityRemoved.
    suppressDepth = Math.max(0, suppressDepth - 1);
    if (discard) {
      Il1I.onEntityRemoved(entity);
    }
  }

  /**
   * Reads without removing, so callers see the blocks a pending snapshot will install. y is the
   * section Y used as the snapshot's key; returns null when no snapshot is queued or the snapshot
   * has no such section.
   */
  static PalettedContainer<BlockState> sectionContainer(Level level, int chunkX, int chunkZ, int y) {
    Long2ObjectLinkedOpenHashMap<IIII> queue = pendingChunks.get(level.dimension());
    IIII snapshot = queue == null ? null : queue.get(ChunkPos.pack(chunkX, chunkZ));
    return snapshot == null ? null : snapshot.do_().get(y);
  }

  /**
   * A second snapshot for the same chunk key replaces the first.
   */
  static void do__4(ServerLevel level, long chunkKey, IIII snapshot) {
    pendingChunks.computeIfAbsent(level.dimension(), k -> new Long2ObjectLinkedOpenHashMap<>())
      .put(chunkKey, snapshot);
  }

  static void markDiscard(UUID uuid) {
    // Clearing any saved tag keeps one UUID from being both restored and discarded; flags are kept
    // here and dropped by tick when the discard happens.
    discardUuids.add(uuid);
    savedEntityTags.remove(uuid);
  }

  static void saveTag(UUID uuid, CompoundTag tag) {
    savedEntityTags.put(uuid, tag);
    // The reverse of markDiscard: a saved tag cancels a pending discard.
    discardUuids.remove(uuid);
  }

  static void queuePlacement(ServerLevel level, CompoundTag tag, net.minecraft.world.phys.Vec3 pos) {
    // A null position queues nothing.
    if (pos == null) {
      return;
    }
    // Stores the chunk holding pos: for example (-0.5, 64, 17.2) floors to block (-1, 64, 17),
    // which packs as chunk (-1, 1).
    pendingPlacements.add(new PendingPlacement(level.dimension(), tag, ChunkPos.pack(
      BlockPos.containing(pos))));
  }

  static void do__8(UUID uuid, Il1I.PlayerState handler) {
    // A later handler for the same UUID replaces the earlier one.
    respawnHandlers.put(uuid, handler);
  }

  static void setFlags(UUID uuid, boolean noAi, boolean noGravity, boolean invulnerable) {
    // Replaces any flags already queued for this UUID.
    entityFlags.put(uuid, new EntityFlags(noAi, noGravity, invulnerable));
  }

  private static void clearAll() {
    pendingChunks.clear();
    discardUuids.clear();
    savedEntityTags.clear();
    pendingPlacements.clear();
    respawnHandlers.clear();
    entityFlags.clear();
    loadQueue.clear();
    suppressDepth = 0;
  }

  private static void tick(MinecraftServer server) {
    // Clears any suppression left unbalanced during the previous tick.
    suppressDepth = 0;
    while (!loadQueue.isEmpty()) {
      Entity entity = loadQueue.poll();
      // Removed entities, or ones not in a ServerLevel, are skipped without touching the maps, so
      // their data waits for a later load.
      if (entity.isRemoved() || !(entity.level() instanceof ServerLevel level)) {
        continue;
      }

      UUID uuid = entity.getUUID();
      // Discard wins: flags are dropped and the entity removed before any flag or tag would be
      // applied.
      if (discardUuids.remove(uuid)) {
        entityFlags.remove(uuid);
        entity.discard();
        continue;
      }

      // Flags go on before the saved tag is loaded, so anything the tag also sets overrides them.
      EntityFlags flags = entityFlags.remove(uuid);
      if (flags != null) {
        // noAi exists only on Mob; other entities get just gravity and invulnerability.
        if (entity instanceof Mob mob) {
          mob.setNoAi(flags.noAi());
        }
        entity.setNoGravity(flags.noGravity());
        entity.setPermanentlyInvulnerable(flags.invulnerable());
      }

      CompoundTag saved = savedEntityTags.remove(uuid);
      if (saved != null) {
        // DISCARDING drops read problems, so a partly unreadable tag still loads what it can.
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        // Zeroing motion after the load keeps stored velocity from moving the entity on its first
        // tick.
        entity.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
      }
    }

    for (Map.Entry<ResourceKey<Level>, Long2ObjectLinkedOpenHashMap<IIII>> entry : pendingChunks.entrySet()) {
      ServerLevel level = server.getLevel(entry.getKey());
      Long2ObjectLinkedOpenHashMap<IIII> map = entry.getValue();
      // A dimension that no longer resolves has its whole queue dropped.
      if (level == null) {
        map.clear();
        continue;
      }
      // At most four snapshots per dimension per tick: ten queued take three ticks, as 4, 4 and 2.
      for (int i = 0; i < 4 && !map.isEmpty(); i++) {
        long target = nextChunk(level, map);
        // If fetching the chunk fires CHUNK_LOAD first, that handler has already removed and
        // applied the snapshot; remove then returns null and the snapshot is not applied twice.
        LevelChunk chunk = level.getChunk(ChunkPos.getX(target), ChunkPos.getZ(target));
        IIII snapshot = map.remove(target);
        if (snapshot != null) {
          do__12(level, chunk, snapshot);
        }
      }
    }

    // Placement checks run on ticks divisible by 20.
    if (server.getTickCount() % 20 == 0 && !pendingPlacements.isEmpty()) {
      Iterator<PendingPlacement> it = pendingPlacements.iterator();
      while (it.hasNext()) {
        PendingPlacement placement = it.next();
        ServerLevel level = server.getLevel(placement.dimension());
        if (level == null) {
          it.remove();
          continue;
        }
        // A placement whose chunk entities are not loaded stays in the list for the next check.
        if (level.areEntitiesLoaded(placement.chunkPos())) {
          Il1I.spawnFromTag(level, placement.tag());
          it.remove();
        }
      }
    }
  }

  /**
   * Picks the queued chunk whose centre has the smallest squared horizontal distance to any
   * player. Chunk (2, -1) has centre (40, -8); a player at (30, 0) gives 10² + 8² = 164. The
   * search costs queue size times player count, which is why queues over 4096 use insertion order.
   */
  private static long nextChunk(ServerLevel level, Long2ObjectLinkedOpenHashMap<IIII> map) {
    List<ServerPlayer> players = level.players();
    // Without players or with a large queue, fall back to insertion order instead of
    // searching for the chunk closest to a player.
    if (players.isEmpty() || map.size() > 4096) {
      return map.firstLongKey();
    }
    // Starting from the first key keeps a valid result even if no distance beats the start value.
    long best = map.firstLongKey();
    double bestDist = Double.MAX_VALUE;
    for (long key : map.keySet()) {
      double cx = ChunkPos.getX(key) * 16 + 8;
      double cz = ChunkPos.getZ(key) * 16 + 8;
      for (ServerPlayer player : players) {
        double dx = player.getX() - cx;
        double dz = player.getZ() - cz;
        double dist = dx * dx + dz * dz;
        if (dist < bestDist) {
          bestDist = dist;
          best = key;
        }
      }
    }
    return best;
  }

  /**
   * Applies one snapshot to a loaded chunk: stored sections first, then stored block-entity
   * payloads, then relight or resend. The Il1I suppressed flag is restored in finally to its
   * previous value, so a call nested inside another suppressed region leaves it set.
   */
  static void do__12(ServerLevel level, LevelChunk chunk, IIII snapshot) {
    boolean wasSuppressed = Il1I.isSuppressed();
    Il1I.setSuppressed(true);
    try {
      boolean swapped = false;
      LevelChunkSection[] sections = chunk.getSections();
      for (Int2ObjectMap.Entry<PalettedContainer<BlockState>> entry : snapshot.do_().int2ObjectEntrySet()) {
        int y = entry.getIntKey();
        int index = chunk.getSectionIndexFromSectionY(y);
        // Sections outside this chunk's height range are ignored.
        if (index < 0 || index >= sections.length) {
          continue;
        }
        // Only patch the sections that were stored.
        swapSection(level, chunk, index, entry.getValue());
        swapped = true;
      }

      // Keys are packed BlockPos values. The block state is read after the sections were swapped,
      // so a payload whose position no longer holds a block-entity block is skipped.
      for (Long2ObjectMap.Entry<CompoundTag> entry : snapshot.do__2().long2ObjectEntrySet()) {
        BlockPos pos = BlockPos.of(entry.getLongKey());
        BlockState state = chunk.getBlockState(pos);
        if (!state.hasBlockEntity()) {
          continue;
        }
        // Re-create block entities with the stored payload.
        BlockEntity be = BlockEntity.loadStatic(
          pos, state, entry.getValue(), level.registryAccess());
        if (be != null) {
          // Added after swapSection created default block entities, so the stored payload is what
          // ends up at this position.
          chunk.addAndRegisterBlockEntity(be);
        }
      }
      // Relighting only when a section changed; payload-only snapshots just resend the chunk.
      if (swapped) {
        CarveApi.relight(level, chunk);
      } else {
        CarveApi.resend(level, chunk);
      }
    } finally {
      Il1I.setSuppressed(wasSuppressed);
    }
  }

  /**
   * Replaces one section in three steps: clean up block entities and POIs for changed positions,
   * install a copy of the incoming blocks, then create any missing block entities.
   */
  private static void swapSection(ServerLevel level, LevelChunk chunk, int index,
                                  PalettedContainer<BlockState> incoming) {
    LevelChunkSection[] sections = chunk.getSections();
    LevelChunkSection old = sections[index];
    int sectionY = chunk.getSectionYFromSectionIndex(index);
    int minX = chunk.getPos().getMinBlockX();
    int baseY = SectionPos.sectionToBlockCoord(sectionY);
    int minZ = chunk.getPos().getMinBlockZ();
    // maybeHas checks the palettes, so when neither old nor new blocks can be block entities or
    // POIs, both 4096-position loops are skipped.
    boolean touchAux = old.maybeHas(RestoreManager::hasBlockEntityOrPoi)
      || incoming.maybeHas(RestoreManager::hasBlockEntityOrPoi);
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    if (touchAux) {
      for (int y = 0; y < 16; y++) {
        for (int z = 0; z < 16; z++) {
          for (int x = 0; x < 16; x++) {
            BlockState oldState = old.getBlockState(x, y, z);
            BlockState newState = incoming.get(x, y, z);
            // Identical states need neither block-entity nor POI changes.
            if (oldState == newState) {
              continue;
            }
            pos.set(minX + x, baseY + y, minZ + z);
            boolean wasModel = oldState.hasBlockEntity();
            boolean willModel = newState.hasBlockEntity();
            // The old block entity goes if the new state has none or the block type changes; the
            // same block keeps its block entity.
            if (wasModel && (!willModel || oldState.getBlock() != newState.getBlock())) {
              chunk.removeBlockEntity(pos);
            }
            // pos is mutable and reused, so an immutable copy is handed over.
            level.updatePOIOnBlockStateChange(pos.immutable(), oldState, newState);
          }
        }
      }
    }
    // Copying keeps the snapshot's container separate from the live section; biomes come from the
    // old section.
    LevelChunkSection fresh = new LevelChunkSection(incoming.copy(), old.getBiomes());
    // Counts are rebuilt because the section was built from a raw container.
    fresh.recalcBlockCounts();
    // Only this index is filled; every other slot is left null.
    LevelChunkSection[] replacement = new LevelChunkSection[sections.length];
    replacement[index] = fresh;
    CarveApi.swap(level, chunk, replacement);
    if (touchAux) {
      for (int y = 0; y < 16; y++) {
        for (int z = 0; z < 16; z++) {
          for (int x = 0; x < 16; x++) {
            BlockState state = fresh.getBlockState(x, y, z);
            if (!state.hasBlockEntity()) {
              continue;
            }
            if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
              continue;
            }
            pos.set(minX + x, baseY + y, minZ + z);
            BlockEntity existing = chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
            // An existing block entity of a type valid for the new state is kept.
            if (existing != null && existing.getType().isValid(state)) {
              continue;
            }
            BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
            if (created != null) {
              chunk.addAndRegisterBlockEntity(created);
            }
          }
        }
      }
    }
  }

  private static boolean hasBlockEntityOrPoi(BlockState state) {
    return state.hasBlockEntity() || PoiTypes.hasPoi(state);
  }

  /**
   * do_ maps section Y to its block container; do__2 maps packed BlockPos to a block-entity tag.
   */
  record IIII(Int2ObjectMap<PalettedContainer<BlockState>> do_,
                       Long2ObjectMap<CompoundTag> do__2) {
  }

  private record PendingPlacement(ResourceKey<Level> dimension, CompoundTag tag, long chunkPos) {
  }

  private record EntityFlags(boolean noAi, boolean noGravity, boolean invulnerable) {
  }

  /**
   * The chunk count sums the queues of every dimension; the other counts are the current sizes of
   * the UUID maps and lists.
   */
  public static String debugInfo() {
    int chunks = 0;
    for (Long2ObjectLinkedOpenHashMap<IIII> map : pendingChunks.values()) {
      chunks += map.size();
    }
    return chunks + text5() + discardUuids.size() + text4() + savedEntityTags.size()
      + text3() + pendingPlacements.size() + text2() + respawnHandlers.size() + text1()
      + entityFlags.size() + text0();
  }

  /**
   * Each char is XORed with the upper 16 bits of a linear congruential sequence seeded from the
   * lookup class name and name, with int overflow wrapping. Results are packed by kind: an int
   * from two chars, for example 0x0001 and 0x0002 giving 0x00010002, a long from four, otherwise
   * an interned String.
   */
  private static Object decode(MethodHandles.Lookup lookup, String name, Class<?> kind,
                               String text) {
    int seed = (lookup.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0x88bcbe0b;
    char[] source = text.toCharArray();
    for (int i = 0; i < source.length; i++) {
      seed = seed * 1103515245 + 12345;
      source[i] ^= seed >>> 16;
    }
    if (kind == long.class) {
      return ((long) source[0] << 48) | ((long) source[1] << 32)
        | ((long) source[2] << 16) | source[3];
    }
    if (kind == int.class) {
      return (source[0] << 16) | source[1];
    }
    return new String(source).intern();
  }

  /**
   * Resolves slot 0 once and caches either the value or the LinkageError; later calls return the
   * cached value or rethrow the same error.
   */
  private static String text0() {
    Linkage existing = Linkage.cells.get(0);
    if (existing == null) {
      try {
        existing = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
          "" , String.class, ""), null);
      } catch (LinkageError error) {
        existing = Linkage.keep(0, null, error);
      }
    }
    return (String) existing.get();
  }

  /**
   * Looks up a static method of this class with bootstrapType's signature, cached in slot 1;
   * reflective failures are turned into LinkageErrors by failure, so get rethrows them.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage existing = Linkage.cells.get(1);
    if (existing == null) {
      try {
        existing = Linkage.keep(1, MethodHandles.lookup().findStatic(RestoreManager.class, "",
          bootstrapType()), null);
      } catch (ReflectiveOperationException reflective) {
        existing = Linkage.keep(1, null, Linkage.failure(reflective));
      } catch (LinkageError error) {
        existing = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) existing.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Same lazy pattern as text0, using slot 2.
   */
  private static String text1() {
    Linkage existing = Linkage.cells.get(2);
    if (existing == null) {
      try {
        existing = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
          "" , String.class, ""), null);
      } catch (LinkageError error) {
        existing = Linkage.keep(2, null, error);
      }
    }
    return (String) existing.get();
  }

  /**
   * Same lazy pattern, slot 3.
   */
  private static String text2() {
    Linkage existing = Linkage.cells.get(3);
    if (existing == null) {
      try {
        existing = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
          "" , String.class, ""), null);
      } catch (LinkageError error) {
        existing = Linkage.keep(3, null, error);
      }
    }
    return (String) existing.get();
  }

  /**
   * Same lazy pattern, slot 4.
   */
  private static String text3() {
    Linkage existing = Linkage.cells.get(4);
    if (existing == null) {
      try {
        existing = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
          "" , String.class, ""), null);
      } catch (LinkageError error) {
        existing = Linkage.keep(4, null, error);
      }
    }
    return (String) existing.get();
  }

  /**
   * Same lazy pattern, slot 5.
   */
  private static String text4() {
    Linkage existing = Linkage.cells.get(5);
    if (existing == null) {
      try {
        existing = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
          "" , String.class, ""), null);
      } catch (LinkageError error) {
        existing = Linkage.keep(5, null, error);
      }
    }
    return (String) existing.get();
  }

  /**
   * Same lazy pattern, slot 6.
   */
  private static String text5() {
    Linkage existing = Linkage.cells.get(6);
    if (existing == null) {
      try {
        existing = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
          "" , String.class, ""), null);
      } catch (LinkageError error) {
        existing = Linkage.keep(6, null, error);
      }
    }
    return (String) existing.get();
  }

  /**
   * One cell per cached value: slots 0 and 2 to 6 hold the text values, slot 1 the bootstrap
   * handle.
   */
  private static final class Linkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
      new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet lets the first writer win; a thread that loses the race gets the stored
      // entry and its own is dropped.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        // The stored error is thrown on every call, not only the first.
        throw error;
      }
      return value;
    }

    /**
     * Invokes the handle, then requires a CallSite whose target type equals arguments[2]. Errors
     * pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle handle, Object... arguments) {
      try {
        Object made = handle.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw pass(new ClassCastException());
        }
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
          throw pass(new WrongMethodTypeException());
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw pass(new BootstrapMethodError(thrown));
      }
    }

    static Object constant(java.lang.invoke.MethodHandle handle, Object... arguments) {
      try {
        // The handle must take at least two parameters with a Lookup first.
        if (handle.type().parameterCount() < 2
          || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw pass(new BootstrapMethodError());
        }
        // arguments[2] is the expected Class, and passing the result through identity of that type
        // checks it against that class.
        return MethodHandles.identity((Class<?>) arguments[2])
          .invoke(handle.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw pass(new BootstrapMethodError(thrown));
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError subtype, or
     * IncompatibleClassChangeError otherwise; a LinkageError cause is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError later = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        later = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        later = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        later = new NoSuchFieldError(thrown.getMessage());
      }
      // The underlying cause is kept when there is one, or the reflective exception itself.
      later.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return later;
    }

    /**
     * Throws any throwable without declaring it; the RuntimeException return type only lets
     * callers write throw pass(...). It never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
