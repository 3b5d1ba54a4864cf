/*
 * Records, per boss encounter, enough history of a server level to roll it back to a marked game
 * time. Static hooks pass level events to every tracker in the registry whose level matches. Old
 * block states go into a growable ring log. Section copies, block entity tags, entity tags and
 * player states go into checkpoints made by markRestorePoint, while entity timelines, arrivals and
 * removals go into side lists. A rewind runs through an II1l session that freezes entities,
 * replays the block ring backwards and walks the entity lists down to the target; restore then
 * reloads the checkpoint's chunks and entities and trims the history after the target. The static
 * suppressed flag stops recording while those writes happen, and numeric and string constants come
 * lazily from Linkage$ cells filled through hdO and oJ.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.terrain.SectionWriter;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import standin.StandIn;

/**
 * Records block changes, entity history, player state and checkpoints of one boss encounter's
 * level, so that the level can be rolled back to a marked time.
 *
 * <p>The class names of this class and its session class are part of the key that decodes the
 * constants below, so they must stay as they are.
 */
public final class Il1I {
    /**
     * Filled once at class initialization from cell 0 of Linkage$.cells through constant$0; if
     * that cell holds a LinkageError, it is thrown here and initialization of Il1I fails.
     */
    public static final int KEY = constant$0();

    /**
     * Package-private so the session and the hooks can compare it by identity. A tracker reacts
     * only to events whose level is this exact object, except the item and player stash hooks,
     * which also accept any level of SanctumDimension.KEY.
     */
    final ServerLevel level;
    /**
     * The boss UUID; positionAt asks the entity log for this UUID's track.
     */
    private final UUID id;
    /**
     * Game time when the tracker was created. Block times, entity log offsets and the session's
     * pose lookups are all stored as int offsets from it.
     */
    private final long startTime;

    /**
     * Periodic snapshots in time order, appended by snapshot and capped at 2400 by dropping the
     * oldest. poseAt and positionAt scan it, and trimAfter drops frames after a restore target.
     */
    private final List<Frame> frames = new ArrayList<>();
    /** marker slots: index 1..4 (0 unused), negative == empty */
    private final long[] markers = {constant$1(), constant$2(), constant$3(), constant$4(), constant$5()};

    // ── persistent block ring: the undo log survives rewinds ──
    private long[] blockPositions = new long[4096];
    /**
     * Parallel to blockPositions and blockTimes: one index holds one undo entry, made of the
     * packed position, the block state id before the change and the time offset when it was
     * logged.
     */
    private int[] blockStates = new int[4096];
    private int[] blockTimes = new int[4096]; // game-time delta from startTime
    /**
     * Index of the oldest live entry. Logical entry i lives at (ringStart + i) %
     * blockPositions.length, so the newest is at logical index ringCount - 1.
     */
    private int ringStart;
    /**
     * A session copies this into its own cursor, and on restore trimAfter sets it back to that
     * cursor so that undone entries leave the log.
     */
    private int ringCount;

    // ── periodic full checkpoints ──
    /** oldest first */
    private final List<Checkpoint> checkpoints = new ArrayList<>();
    /**
     * Sequence number of the newest checkpoint. It is pre-incremented, so the first checkpoint
     * gets 1 and seq order matches list order, which lets a zero read from chunkSeqs mean a
     * section that was never archived.
     */
    private int checkpointSeq;
    /** section key → checkpoint seq the section was last archived in (dedup while unchanged) */
    private final Long2IntOpenHashMap chunkSeqs = new Long2IntOpenHashMap();
    /** approximate bytes held by retained section copies */
    private long cachedBytes;

    // ── entity tracking ──
    /** key = ChunkPos.pack, value = game time */
    private final Long2LongOpenHashMap chunkTouched = new Long2LongOpenHashMap();
    /** per-entity position/health timelines */
    private final llI1 entityLog = new llI1();
    /**
     * Arrivals in the order track saw them, each with its game time. Since it is appended as time
     * advances, it is sorted by time, and sessions pop it from the end.
     */
    private final List<RecentEntity> recentEntities = new ArrayList<>();
    /**
     * Game time of an entity's latest arrival, as set by track. Unknown UUIDs read the default
     * installed by the constructor; entries are removed on eviction, on discard during a rewind
     * and in trimAfter.
     */
    private final Object2LongOpenHashMap<UUID> lastSeen = new Object2LongOpenHashMap<>();
    /**
     * Removal records in time order, capped at 20000 by dropping the oldest and mirrored by
     * removedById, which serves duplicate checks and restore filtering.
     */
    private final List<RemovedEntity> removedEntities = new ArrayList<>();
    private final Map<UUID, RemovedEntity> removedById = new HashMap<>();
    /** item entity → player it is attributed to, resolved at spawn */
    private final Map<UUID, UUID> itemOwners = new HashMap<>();
    /** item entities whose counts were moved into the checkpoints' held items */
    private final Set<UUID> hiddenItems = new HashSet<>();

    // ── active rewind ──
    private II1l activeSession;

    // ── stats ──
    private long overwritten;
    /**
     * Counts captureSection calls that gave up because cachedBytes was over the cap; describe
     * reports it together with overwritten and unloadedBlocks.
     */
    private long skippedChunks;
    /**
     * Counts undo entries that replayBlocks passed over because their chunk was not loaded.
     */
    private long unloadedBlocks;

    /**
     * Created on the first do_ call for a boss, so every offset starts at zero at the game time of
     * that call.
     */
    private Il1I(ServerLevel level, cyou.rimuru.mrityu.boss.II1l boss) {
        this.level = level;
        this.id = boss.getUuid();
        this.startTime = level.getGameTime();
        // Unknown UUIDs read from lastSeen get this default. recordRemoval compares it with the
        // newest checkpoint time and saveEntityTag compares it with each checkpoint time.
        lastSeen.defaultReturnValue(constant$6());
    }

    // ---- registry & lifecycle ----

    private static final Map<UUID, Il1I> trackers = new HashMap<>();

    /** Gets or creates the tracker for this encounter's level. */
    public static Il1I do_(cyou.rimuru.mrityu.boss.II1l boss) {
        // One tracker per boss UUID, created with the boss's level on the first call. Later calls
        // return the same tracker whatever level the boss is in at that moment.
        return trackers.computeIfAbsent(boss.getUuid(),
                uuid -> new Il1I((ServerLevel) boss.getLevel(), boss));
    }

    static void remove(cyou.rimuru.mrityu.boss.II1l boss) {
        // The tracker is taken out of the registry and its session released, which puts back the
        // AI, gravity and invulnerability flags of the entities that session froze.
        Il1I tracker = trackers.remove(boss.getUuid());
        if (tracker != null && tracker.activeSession != null) tracker.activeSession.release();
    }

    /** Releases the tracker's active session, if any. */
    static void release(cyou.rimuru.mrityu.boss.II1l boss) {
        // Leaves the tracker and its recorded history in place; only the frozen entities are
        // thawed and activeSession is cleared.
        Il1I tracker = trackers.get(boss.getUuid());
        if (tracker != null && tracker.activeSession != null) tracker.activeSession.release();
    }

    /** Removes the tracker, releases its active session and returns it. */
    static Il1I if__2(cyou.rimuru.mrityu.boss.II1l boss) {
        // Same steps as remove, but the tracker is handed back so the caller can keep using its
        // history after it has left the registry.
        Il1I tracker = trackers.remove(boss.getUuid());
        if (tracker != null && tracker.activeSession != null) tracker.activeSession.release();
        return tracker;
    }

    static void clearAll() {
        // Drops every tracker from the registry, then calls l111.if__5.
        trackers.clear();
        l111.if__5();
    }

    // ---- hooks ----

    public static boolean isActive() {
        // Gate for most recording hooks: false when no tracker exists or while suppressed is set,
        // so writes made during a rewind are not logged as new history.
        return !trackers.isEmpty() && !suppressed;
    }

    public static boolean isTracking(ServerLevel level) {
        // Linear scan by level identity; returns false while suppressed even if a tracker exists
        // for the level.
        if (suppressed) return false;
        for (Il1I tracker : trackers.values()) if (tracker.level == level) return true;
        return false;
    }

    /** True while recording is suppressed, e.g. while a rewind writes blocks and spawns entities. */
    private static boolean suppressed;

    static boolean isSuppressed() {
        return suppressed;
    }

    /**
     * Sets the flag without remembering the old value; runSuppressed is the form that nests.
     */
    static void setSuppressed(boolean value) {
        suppressed = value;
    }

    /** Runs {@code action} with recording suppressed, restoring the prior state. */
    public static void runSuppressed(Runnable action) {
        // Saving the prior value lets a nested call return to an outer suppressed state instead of
        // clearing it in the finally block.
        boolean previous = suppressed;
        suppressed = true;
        try {
            action.run();
        } finally {
            suppressed = previous;
        }
    }

    /** Captures the given section of the chunk for every tracker of the chunk's level. */
    public static void onSectionChanged(LevelChunk chunk, int sectionIndex) {
        // Takes the whole section from the chunk's current contents with no forced block, keyed
        // from the chunk's minimum X and Z and the section's minimum Y.
        if (!isActive() || !(chunk.getLevel() instanceof ServerLevel)) return;
        // Out-of-range indexes are rejected before getSectionYFromSectionIndex is used.
        if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) return;
        // sectionToBlockCoord multiplies the section Y by 16, so section Y -4 gives block Y -64.
        int sectionMinY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
        for (Il1I tracker : trackers.values()) {
            if (tracker.level == chunk.getLevel()) {
                tracker.captureSection(chunk, chunk.getPos().getMinBlockX(), sectionMinY,
                        chunk.getPos().getMinBlockZ(), null);
            }
        }
    }

    /** Captures the section containing ({@code x,y,z}) for every tracker of the chunk's level. */
    public static void onChunkSection(LevelChunk chunk, int x, int y, int z) {
        // Unlike onSectionChanged, this passes block coordinates; captureSection derives the
        // section from them and checks the height range itself.
        if (!isActive() || !(chunk.getLevel() instanceof ServerLevel)) return;
        for (Il1I tracker : trackers.values()) {
            if (tracker.level == chunk.getLevel()) tracker.captureSection(chunk, x, y, z, null);
        }
    }

    /** Logs the given state of the block in the undo log and captures its section. */
    public static void onBlockChanged(Level level, int x, int y, int z, BlockState oldState) {
        // The undo entry is written before the section is captured, and both use oldState, so the
        // ring and the archived section both describe the block as it was before this change.
        if (!isActive() || !(level instanceof ServerLevel)) return;
        for (Il1I tracker : trackers.values()) {
            if (tracker.level != level) continue;
            // Block.getId turns the state into the int id that replayBlocks later turns back with
            // Block.stateById.
            tracker.recordBlock(BlockPos.asLong(x, y, z), Block.getId(oldState));
            // the archived section gets `x,y,z` forced to oldState
            LevelChunk chunk = tracker.level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            // getChunkNow returns null for a chunk that is not loaded; then only the ring entry is
            // written and no section is archived.
            if (chunk != null) tracker.captureSection(chunk, x, y, z, oldState);
        }
    }

    /** Remembers when the chunk containing {@code pos} was last touched. */
    public static void onChunkTouched(Level level, BlockPos pos) {
        // Checks suppressed and the registry directly instead of isActive, with the same result.
        // Each put overwrites, so the map holds the latest touch time, which loadChunks compares
        // with the checkpoint time.
        if (suppressed || trackers.isEmpty()) return;
        for (Il1I tracker : trackers.values()) {
            if (tracker.level == level) {
                // Block coordinates shifted right by 4 give chunk coordinates, e.g. block X 37
                // becomes chunk X 2.
                tracker.chunkTouched.put(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), level.getGameTime());
            }
        }
    }

    /** A non-player entity appeared in a tracked level. */
    public static void onEntityAdded(Entity entity) {
        // Only non-player, non-excluded entities enter recentEntities; players are covered by
        // checkpoint player states and the stash updates.
        if (!isActive() || entity instanceof Player || isExcluded(entity)) return;
        for (Il1I tracker : trackers.values()) {
            if (tracker.level == entity.level()) tracker.track(entity);
        }
    }

    /** A non-player entity left a tracked level. */
    public static void onEntityRemoved(Entity entity) {
        // Each matching tracker decides in recordRemoval whether the entity needs a saved tag for
        // a later respawn.
        if (!isActive() || entity instanceof Player || isExcluded(entity)) return;
        for (Il1I tracker : trackers.values()) {
            if (tracker.level == entity.level()) tracker.recordRemoval(entity);
        }
    }

    /** Archives the chunk's block entities into every checkpoint that doesn't have them yet. */
    static void onChunkSent(ServerLevel level, LevelChunk chunk) {
        // All of the tracker's checkpoints are passed. saveBlockEntities skips the ones that
        // already have this chunk, so only chunks first sent after a mark add data to that
        // checkpoint.
        if (!isActive() || trackers.isEmpty()) return;
        for (Il1I tracker : trackers.values()) {
            if (tracker.level != level) continue;
            tracker.saveBlockEntities(chunk, tracker.checkpoints);
        }
    }

    /** Archives the entity's tag into every checkpoint taken after it was last seen. */
    static void onEntityTick(Entity entity) {
        // Displays and players are skipped, as in markRestorePoint; the tag is taken from the
        // entity's state on its first tick after a checkpoint that missed it.
        if (!isActive() || trackers.isEmpty() || entity instanceof Player || entity instanceof Display
                || isExcluded(entity)) return;
        for (Il1I tracker : trackers.values()) {
            if (tracker.level == entity.level()) tracker.saveEntityTag(entity);
        }
    }

    /** An entity changed levels, leaving {@code origin}. */
    public static void onEntityLevelChanged(ServerLevel origin, Entity entity) {
        // Not gated by isActive, so stash bookkeeping also runs while recording is suppressed. For
        // a player, fromStash is true when the level left is tracked; for an item, only leaving a
        // tracked level matters.
        if (trackers.isEmpty()) return;
        for (Il1I tracker : trackers.values()) {
            if (entity instanceof ServerPlayer player) {
                // Leaving a tracked level subtracts the player's current items from checkpoints
                // where the player was stashed; leaving any other level adds them to checkpoints
                // where the player was not stashed.
                tracker.updateStash(player, tracker.isTrackedLevel(origin));
            } else if (entity instanceof ItemEntity item && tracker.isTrackedLevel(origin)) {
                tracker.updateItemStash(item, true);
            }
        }
    }

    /** An item entity was removed from a tracked level. */
    public static void onItemEntityRemoved(Entity entity) {
        // Only item entities in a server level pass. The false flag makes updateItemStash add the
        // item's counts to its owner's held items and mark the item hidden.
        if (trackers.isEmpty() || !(entity instanceof ItemEntity item) || !(entity.level() instanceof ServerLevel level)) return;
        for (Il1I tracker : trackers.values()) {
            if (tracker.isTrackedLevel(level)) tracker.updateItemStash(item, false);
        }
    }

    private boolean isTrackedLevel(Level candidate) {
        // True for this tracker's own level or for any level whose dimension key is
        // SanctumDimension.KEY, so that dimension counts as tracked by every tracker.
        return candidate == level || candidate.dimension() == SanctumDimension.KEY;
    }

    /**
     * Moves the player's current item counts out of or into the held items of every checkpoint
     * that has a state for them, depending on {@code fromStash}.
     */
    private void updateStash(ServerPlayer player, boolean fromStash) {
        UUID uuid = player.getUUID();
        // Built at most once, and only if some checkpoint qualifies, since collecting walks the
        // whole inventory, the ender chest and nested containers.
        Object2LongOpenHashMap<Item> current = null;
        for (Checkpoint checkpoint : checkpoints) {
            // A checkpoint takes part only if it holds a state for the player and the player's
            // stashed mark is opposite to the move: fromStash handles stashed players, otherwise
            // unstashed ones, so each checkpoint flips at most once per call.
            if (!checkpoint.playerStates.containsKey(uuid)
                    || checkpoint.stashedPlayers.contains(uuid) != fromStash) continue;
            if (current == null) {
                current = new Object2LongOpenHashMap<>();
                collectPlayerItems(player, current);
            }
            if (fromStash) {
                checkpoint.stashedPlayers.remove(uuid);
                Object2LongOpenHashMap<Item> stash = checkpoint.heldItems.get(uuid);
                if (stash != null) {
                    // subtractItems drops any item whose count reaches zero or below, so held
                    // counts never go negative.
                    subtractItems(stash, current);
                    // An emptied map is removed so that mergedState returns the checkpoint state
                    // unchanged for this player.
                    if (stash.isEmpty()) checkpoint.heldItems.remove(uuid);
                }
            } else {
                // The player is marked even when carrying nothing, so a later move the other way
                // still finds the mark.
                checkpoint.stashedPlayers.add(uuid);
                if (!current.isEmpty()) {
                    // Counts are added onto what earlier moves left, e.g. held {X:3} plus carried
                    // {X:5} gives {X:8}.
                    addItems(checkpoint.heldItems.computeIfAbsent(uuid, key -> new Object2LongOpenHashMap<>()), current);
                }
            }
        }
    }

    /**
     * Moves an item entity's counts out of or into the held items of its owner in every checkpoint
     * that has a state for the owner. The owner is the thrower, or the player cached at spawn.
     */
    private void updateItemStash(ItemEntity entity, boolean toStash) {
        Entity owner = entity.getOwner();
        // A thrower that is a player wins. Otherwise the owner that track cached for an ownerless
        // drop near a dying player is used, and an item with neither is ignored.
        UUID uuid = owner instanceof Player ? owner.getUUID() : itemOwners.get(entity.getUUID());
        if (uuid == null) return;
        Object2LongOpenHashMap<Item> counts = null;
        for (Checkpoint checkpoint : checkpoints) {
            if (!checkpoint.playerStates.containsKey(uuid)) continue;
            if (counts == null) {
                counts = new Object2LongOpenHashMap<>();
                // Counted once for all checkpoints, including stacks nested inside container or
                // bundle contents.
                collectStack(entity.getItem(), counts, 0);
            }
            if (toStash) {
                // Moving to the stash subtracts: the item left a tracked level, so its counts are
                // taken back out of the owner's held items.
                Object2LongOpenHashMap<Item> stash = checkpoint.heldItems.get(uuid);
                if (stash != null) {
                    subtractItems(stash, counts);
                    if (stash.isEmpty()) checkpoint.heldItems.remove(uuid);
                }
            } else if (!counts.isEmpty()) {
                // Otherwise the item was removed from a tracked level, and its counts join the
                // owner's held items in each checkpoint that has a state for the owner.
                addItems(checkpoint.heldItems.computeIfAbsent(uuid, key -> new Object2LongOpenHashMap<>()), counts);
            }
        }
        // No checkpoint had a state for the owner, so hiddenItems is left as it was.
        if (counts == null) return;
        // hiddenItems keeps restore from marking for discard an item whose counts a checkpoint
        // already holds.
        if (toStash) hiddenItems.remove(entity.getUUID());
        else hiddenItems.add(entity.getUUID());
    }

    /**
     * Counts the main inventory, the ender chest and the stack on the cursor, so an item held in
     * an open menu is included.
     */
    private static void collectPlayerItems(ServerPlayer player, Object2LongOpenHashMap<Item> out) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) collectStack(inventory.getItem(slot), out, 0);
        for (int slot = 0; slot < player.getEnderChestInventory().getContainerSize(); slot++) {
            collectStack(player.getEnderChestInventory().getItem(slot), out, 0);
        }
        collectStack(player.containerMenu.getCarried(), out, 0);
    }

    /**
     * Adds the stack's own count, then recurses into container or bundle contents. Depth 0 is the
     * top stack, and stacks at depth 4 are counted but not opened, so five nesting levels are
     * seen.
     */
    private static void collectStack(ItemStack stack, Object2LongOpenHashMap<Item> out, int depth) {
        if (stack.isEmpty()) return;
        out.addTo(stack.getItem(), stack.getCount());
        if (depth < 4) for (ItemStack inner : containedStacks(stack)) collectStack(inner, out, depth + 1);
    }

    /**
     * Adds each count into target in place; add itself is not changed.
     */
    private static void addItems(Object2LongOpenHashMap<Item> target, Object2LongOpenHashMap<Item> add) {
        for (Object2LongMap.Entry<Item> added : add.object2LongEntrySet()) {
            target.addTo(added.getKey(), added.getLongValue());
        }
    }

    /**
     * Example: target {X:5} minus {X:3} leaves {X:2}, and minus {X:7} removes X. An item missing
     * from target reads as 0, goes negative and is removed, which changes nothing.
     */
    private static void subtractItems(Object2LongOpenHashMap<Item> target, Object2LongOpenHashMap<Item> remove) {
        for (Object2LongMap.Entry<Item> removed : remove.object2LongEntrySet()) {
            long count = target.getLong(removed.getKey()) - removed.getLongValue();
            if (count > 0) {
                target.put(removed.getKey(), count);
            } else {
                target.removeLong(removed.getKey());
            }
        }
    }

    /**
     * Returns copies, and a CONTAINER component takes precedence over BUNDLE_CONTENTS; a stack
     * with neither gives an empty list.
     */
    private static List<ItemStack> containedStacks(ItemStack stack) {
        List<ItemStack> out = new ArrayList<>();
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (contents != null) {
            contents.nonEmptyItemCopyStream().forEach(out::add);
        } else if (bundle != null) {
            bundle.itemCopies().forEach(out::add);
        }
        return out;
    }

    /**
     * Works on a copy so the caller's stack is unchanged, with the same precedence as
     * containedStacks; a stack with neither component comes back as a plain copy.
     */
    private static ItemStack withContents(ItemStack stack, List<ItemStack> contents) {
        ItemStack copy = stack.copy();
        BundleContents bundle = copy.get(DataComponents.BUNDLE_CONTENTS);
        if (copy.has(DataComponents.CONTAINER)) {
            copy.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
        } else if (bundle != null) {
            copy.set(DataComponents.BUNDLE_CONTENTS, bundle.copyWithContents(contents.stream()));
        }
        return copy;
    }

    private static boolean isExcluded(Entity entity) {
        // Entities whose type id namespace equals the string from constant$7, and StandIn
        // instances, are never tracked, frozen or tagged.
        return EntityType.getKey(entity.getType()).getNamespace().equals(constant$7()) || entity instanceof StandIn;
    }

    // ---- recording ----

    private void recordBlock(long packedPos, int oldStateId) {
        // Once the count reaches the limit from constant$8, the oldest entry is given up and
        // counted in overwritten, and ringStart moves on modulo the value from constant$9.
        if (ringCount == constant$8()) { // evict oldest
            ringStart = (ringStart + 1) % constant$9();
            ringCount--;
            overwritten++;
        }
        // Grows only while full and below the size from constant$10, doubling up to the size from
        // constant$11. Entries are copied in logical order, so the oldest lands at index 0 and
        // ringStart resets.
        if (ringCount == blockPositions.length && blockPositions.length < constant$10()) {
            int newSize = Math.min(constant$11(), blockPositions.length * 2);
            long[] npos = new long[newSize];
            int[] nstate = new int[newSize], ntime = new int[newSize];
            // Example: length 4096, full, ringStart 100: the new length is 8192, old indexes
            // 100..4095 and then 0..99 become 0..4095, and the next write goes to 4096.
            for (int i = 0; i < ringCount; i++) {
                npos[i] = blockPositions[(ringStart + i) % blockPositions.length];
                nstate[i] = blockStates[(ringStart + i) % blockPositions.length];
                ntime[i] = blockTimes[(ringStart + i) % blockPositions.length];
            }
            blockPositions = npos;
            blockStates = nstate;
            blockTimes = ntime;
            ringStart = 0;
        }
        // Writes at the logical end, which is either the slot just freed by eviction or the next
        // free slot.
        int index = (ringStart + ringCount) % blockPositions.length;
        blockPositions[index] = packedPos;
        blockStates[index] = oldStateId;
        // Stored as an int offset from startTime; replayBlocks compares it with the target offset.
        blockTimes[index] = (int) (level.getGameTime() - startTime);
        ringCount++;
    }

    /**
     * Archives the section containing ({@code x,y,z}) into every checkpoint newer than its last
     * archive (deduped). Nothing is captured while no checkpoint exists.
     */
    private void captureSection(LevelChunk chunk, int x, int y, int z, BlockState forcePos) {
        // Before the first checkpoint there is nothing to archive into, so section history starts
        // with markRestorePoint.
        if (checkpoints.isEmpty()) return;
        long key = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
        // Only the newest checkpoint's seq matters: a capture fills every checkpoint newer than
        // the last archive, so if the newest has the section, all do.
        int seq = checkpoints.getLast().seq;
        // chunkSeqs returns 0 for a section never archived, and seqs start at 1, so such a section
        // is copied into every checkpoint.
        int archivedAt = chunkSeqs.get(key);
        if (archivedAt >= seq) return; // this checkpoint already has it
        int sectionIndex = chunk.getSectionIndex(y);
        // A y outside the chunk's sections is ignored.
        if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) return; // height edge

        // Over the byte cap from constant$12 the capture is skipped without updating chunkSeqs, so
        // a later change to the same section tries again.
        if (cachedBytes > constant$12()) { // safety cap
            skippedChunks++;
            return;
        }
        PalettedContainer<BlockState> copy;
        // When RestoreManager returns a container for this section, that container's copy is
        // archived instead of the chunk's, and forcePos is not applied.
        PalettedContainer<BlockState> async = RestoreManager.sectionContainer(
                level, x >> 4, z >> 4, y >> 4);
        if (async != null) {
            copy = async.copy();
        } else {
            copy = chunk.getSections()[sectionIndex].getStates().copy();
            // Forcing the changed position back to its old state makes the archive show the
            // section before the change, even when the chunk already holds the new block.
            if (forcePos != null) copy.getAndSetUnchecked(x & 15, y & 15, z & 15, forcePos);
        }
        // The copy is counted once, though several checkpoints may share it; pruneCheckpoints
        // recounts by identity.
        cachedBytes += copy.getSerializedSize();
        for (Checkpoint checkpoint : checkpoints) { // this section's content is unchanged in every older one
            // Example: checkpoints with seq 2, 3 and 5 and archivedAt 3: only seq 5 gets the copy;
            // with archivedAt 0 all three share it. putIfAbsent keeps a copy a checkpoint already
            // holds.
            if (checkpoint.seq > archivedAt) checkpoint.sections.putIfAbsent(key, copy);
        }
        // Marks the section archived up to the newest seq, which is what the early return above
        // tests.
        chunkSeqs.put(key, seq);
    }

    private void track(Entity entity) {
        long now = level.getGameTime();
        // FIFO cap from constant$13: the oldest arrival is dropped together with its lastSeen
        // entry, so a rewind can no longer discard that entity.
        if (recentEntities.size() >= constant$13()) {
            RecentEntity evicted = recentEntities.removeFirst();
            lastSeen.removeLong(evicted.uuid());
        }
        // Appended at the end so the list stays in time order for the session's backwards walk.
        recentEntities.add(new RecentEntity(entity.getUUID(), now));
        lastSeen.put(entity.getUUID(), now);
        // an ownerless item next to a player who has just died is attributed to that player
        if (entity instanceof ItemEntity item && item.getOwner() == null) {
            // deathTime is 0 only before the first death tick, and a squared distance under 9
            // means within 3 blocks; the first such player found owns the item.
            for (Iterator<ServerPlayer> it = level.players().iterator(); it.hasNext();) {
                ServerPlayer player = it.next();
                if (player.isDeadOrDying() && player.deathTime == 0
                        && player.distanceToSqr(entity) < 9.0) {
                    itemOwners.put(entity.getUUID(), player.getUUID());
                    break;
                }
            }
        }
    }

    private void recordRemoval(Entity entity) {
        UUID uuid = entity.getUUID();
        // Nothing is recorded without a checkpoint, for displays, or for an entity whose latest
        // arrival is at or after the newest checkpoint; its lastSeen entry is dropped in each of
        // these cases.
        if (checkpoints.isEmpty() || entity instanceof Display || lastSeen.getLong(uuid) >= checkpoints.getLast().time) {
            lastSeen.removeLong(uuid);
            return;
        }
        // An entity removed twice keeps its first record.
        if (removedById.containsKey(uuid)) return; // already recorded
        // At 20000 records the oldest is dropped from both the list and the index.
        if (removedEntities.size() >= 20000) removedById.remove(removedEntities.removeFirst().uuid());
        CompoundTag tag = saveTag(entity);
        // For living entities, health is set to the last positive logged health, so the saved tag
        // always has positive health, and two short fields named by constant$15 and constant$16
        // are set to 0.
        if (entity instanceof LivingEntity living) {
            tag.putFloat(constant$14(), savedHealth(uuid, living.getMaxHealth()));
            tag.putShort(constant$15(), (short) 0);
            tag.putShort(constant$16(), (short) 0);
        }
        // an emptied item entity gets its last logged stack back
        if (entity instanceof ItemEntity item && item.getItem().isEmpty()) {
            // The item entity's log track keeps the last logged stack; when it is not empty, it is
            // encoded with ItemStack.CODEC and copied into the tag under the key from constant$18.
            llI1.IIIl log = entityLog.getTrack(uuid);
            if (log != null && !log.item.isEmpty()) {
                TagValueOutput output = TagValueOutput.createWithContext(
                        ProblemReporter.DISCARDING, level.registryAccess());
                output.store(constant$17(), ItemStack.CODEC, log.item);
                tag.put(constant$18(), output.buildResult().get(constant$19()));
            }
        }
        RemovedEntity entry = new RemovedEntity(uuid, level.getGameTime(), tag, entity.position());
        removedEntities.add(entry);
        removedById.put(uuid, entry);
    }

    /** The most recent positive health logged for this entity, or at least 1 of {@code fallback}. */
    private float savedHealth(UUID entity, float fallback) {
        llI1.IIIl log = entityLog.getTrack(entity);
        if (log != null) {
            // Walks from the newest sample back; example healths [20, 8, 0] give 8. With no
            // positive sample, or no track, the result is the max health but at least 1.
            for (int i = log.count - 1; i >= 0; i--) {
                if (log.healths[i] > 0.0f) return log.healths[i];
            }
        }
        return Math.max(1.0f, fallback);
    }

    private CompoundTag saveTag(Entity entity) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        entity.saveWithoutId(output);
        CompoundTag tag = output.buildResult();
        // The type id is added under the key from constant$20 because saveWithoutId leaves it out,
        // and EntityType.create in spawnFromTag needs it.
        tag.putString(constant$20(), EntityType.getKey(entity.getType()).toString());
        return tag;
    }

    private void saveBlockEntities(LevelChunk chunk, List<Checkpoint> targets) {
        long packed = chunk.getPos().pack();
        Long2ObjectMap<CompoundTag> tags = null;
        for (Checkpoint checkpoint : targets) {
            // LongSet.add returns false when this checkpoint already handled the chunk, so each
            // checkpoint keeps the first block entity data it saw for a chunk.
            if (checkpoint.sentChunks.add(packed)) { // once per checkpoint per chunk
                // Built once, and the same map object is shared by every checkpoint that takes it.
                if (tags == null) {
                    tags = new Long2ObjectOpenHashMap<>();
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        tags.put(be.getBlockPos().asLong(), be.saveWithFullMetadata(level.registryAccess()));
                    }
                }
                // A chunk without block entities is still marked as sent but stores no map.
                if (!tags.isEmpty()) checkpoint.blockEntities.put(packed, tags);
            }
        }
    }

    private void saveEntityTag(Entity entity) {
        UUID uuid = entity.getUUID();
        long last = lastSeen.getLong(uuid);
        CompoundTag tag = null;
        for (Checkpoint checkpoint : checkpoints) {
            // Only checkpoints taken after the entity's latest arrival, and lacking a tag for it,
            // get one; e.g. arrival at 50 with checkpoints at 40 and 60 fills only 60. One tag
            // object is shared between them.
            if (last < checkpoint.time && !checkpoint.entityTags.containsKey(uuid)) {
                if (tag == null) tag = saveTag(entity);
                checkpoint.entityTags.put(uuid, tag);
            }
        }
    }

    /** Samples the entity timelines unless a rewind is active, then snapshots a frame when one is due. */
    void tick(cyou.rimuru.mrityu.boss.II1l boss) {
        // A tracker is ticked per boss; a boss in another level leaves this tracker untouched.
        if (boss.getLevel() != level) return;
        long now = level.getGameTime();
        // While a session is active, entities are frozen and being posed, so sampling is skipped
        // to keep those positions out of the timelines.
        if (activeSession == null) {
            int offset = (int) (now - startTime);
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Display || entity.isRemoved()) continue;
                // Players are sampled unless spectating; other entities are sampled unless
                // excluded.
                if (entity instanceof Player player ? player.isSpectator() : isExcluded(entity)) continue;
                entityLog.record(entity, offset);
            }
            entityLog.recordSample(boss, offset);
        }
        // A frame is due when none exists or when the interval from constant$21 has passed since
        // the newest one.
        if (frames.isEmpty() || now - frames.getLast().time() >= constant$21()) snapshot(boss);
    }

    void snapshot(cyou.rimuru.mrityu.boss.II1l boss) {
        Map<UUID, PlayerPose> players = new HashMap<>();
        for (ServerPlayer player : level.players()) {
            // Only living non-spectator players get a pose; a missing player leaves poseAt with
            // the pose from an earlier frame.
            if (player.isAlive() && !player.isSpectator()) {
                players.put(player.getUUID(), new PlayerPose(player.position(), player.getYRot(),
                        player.getXRot(), l1ll.displayedHealth(player),
                        player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel(),
                        player.getAbilities().flying));
            }
        }
        // Stores the boss tier, position and else_ as they are now; positionAt interpolates
        // between frame centers.
        frames.add(new Frame(level.getGameTime(), boss.getTier(), boss.position(),
                boss.else_, players));
        // At one frame per interval, the list keeps the most recent 2400 intervals.
        if (frames.size() > 2400) frames.removeFirst();
    }

    // ── markers ──

    /** Marks a restore point in {@code slot} (1..4): a frame + a checkpoint. */
    void markRestorePoint(cyou.rimuru.mrityu.boss.II1l boss, int slot) {
        // A frame is taken first so the frames list has an entry at the mark time.
        snapshot(boss);
        long now = level.getGameTime();
        // Slots outside 1..4 are clamped, e.g. 0 marks slot 1 and 9 marks slot 4; the slot's
        // previous time is overwritten.
        markers[Mth.clamp(slot, 1, 4)] = now;
        // A second mark in the same tick reuses the existing checkpoint and only prunes, since
        // checkpointAt looks checkpoints up by time.
        if (!checkpoints.isEmpty() && checkpoints.getLast().time == now) {
            pruneCheckpoints();
            return;
        }
        Checkpoint checkpoint = new Checkpoint(now, ++checkpointSeq);
        checkpoints.add(checkpoint);
        List<Checkpoint> one = List.of(checkpoint);
        // Block entities of chunks ready to send are saved into this checkpoint only; chunks sent
        // later arrive through onChunkSent.
        level.getChunkSource().chunkMap.forEachReadyToSendChunk(chunk -> saveBlockEntities(chunk, one));
        // Loaded non-player entities are tagged now; those that load later are added by
        // saveEntityTag.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Player || entity instanceof Display || isExcluded(entity) || entity.isRemoved()) continue;
            checkpoint.entityTags.put(entity.getUUID(), saveTag(entity));
        }
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator()) {
                // PlayerState.capture copies stacks and effects, so later play does not change the
                // checkpoint.
                checkpoint.playerStates.put(player.getUUID(), PlayerState.capture(player));
            }
        }
        // Pruning after the add drops checkpoints no marker refers to any more, including an
        // earlier one whose slot was just overwritten.
        pruneCheckpoints();
    }

    private void pruneCheckpoints() {
        Set<Long> keep = new HashSet<>();
        // A negative marker is empty, and a checkpoint is kept only if its time equals some
        // marker's time.
        for (int slot = 1; slot <= 4; slot++) if (markers[slot] >= 0) keep.add(markers[slot]);
        // When nothing was removed, cachedBytes stays as it was.
        if (!checkpoints.removeIf(cp -> !keep.contains(cp.time))) return;
        // sections are shared between checkpoints — count each kept one once
        Set<PalettedContainer<?>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Recounted from the kept sections only, so copies held only by removed checkpoints stop
        // counting toward the cap.
        cachedBytes = 0;
        for (Checkpoint cp : checkpoints) {
            for (PalettedContainer<?> section : cp.sections.values()) {
                if (seen.add(section)) cachedBytes += section.getSerializedSize();
            }
        }
    }

    /** The recorded game time of a marker slot; an unmarked slot falls back to the next higher marked one. */
    long markerTime(int slot) {
        slot = Mth.clamp(slot, 1, 4);
        // Example: slots 2 and 3 empty, slot 4 at time T: markerTime(2) is T. With all four empty,
        // the oldest checkpoint time is used, then the first frame time, then the current game
        // time.
        if (markers[slot] >= 0) return markers[slot];
        for (int older = slot + 1; older <= 4; older++) if (markers[older] >= 0) return markers[older];
        if (!checkpoints.isEmpty()) return checkpoints.getFirst().time;
        return frames.isEmpty() ? level.getGameTime() : frames.getFirst().time();
    }

    private Checkpoint checkpointAt(long time) {
        // Exact time match, so a time between checkpoints gives null.
        for (Checkpoint checkpoint : checkpoints) if (checkpoint.time == time) return checkpoint;
        return null;
    }

    // ── rewinding ──

    private boolean isChunkLoadedAt(Vec3 pos) {
        BlockPos blockPos = BlockPos.containing(pos);
        // Both the chunk and its entities must be loaded before a saved entity is spawned at that
        // position.
        return level.hasChunkAt(blockPos) && level.areEntitiesLoaded(ChunkPos.pack(blockPos));
    }

    private static Vec3 readVec(CompoundTag tag) {
        // Expects a list under the key from constant$22 with exactly three entries; anything else
        // gives null.
        return tag.getList(constant$22()).filter(list -> list.size() == 3)
                .map(list -> new Vec3(list.getDoubleOr(0, 0.0), list.getDoubleOr(1, 0.0), list.getDoubleOr(2, 0.0)))
                .orElse(null);
    }

    private static llI1.IIII readPose(CompoundTag tag) {
        Vec3 pos = readVec(tag);
        if (pos == null) return null;
        float yRot = tag.getList(constant$23()).map(list -> list.getFloatOr(0, 0.0F)).orElse(0.0F);
        float xRot = tag.getList(constant$24()).map(list -> list.getFloatOr(1, 0.0F)).orElse(0.0F);
        // Health defaults to -1 when absent, and applyPose sets health only when it is positive.
        return new llI1.IIII(pos, yRot, xRot, tag.getFloatOr(constant$25(), -1.0F), false);
    }

    /** Creates the entity from its tag and adds it with its UUID, unless that UUID is already present. */
    static Entity spawnFromTag(ServerLevel level, CompoundTag tag) {
        Entity entity = EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING,
                level.registryAccess(), tag), level, new EntitySpawnRequest(EntitySpawnReason.LOAD, false)).orElse(null);
        // Returns null when the tag cannot build an entity, or when an entity with that UUID is
        // already in the level, so the same entity is not added twice.
        if (entity == null || level.getEntity(entity.getUUID()) != null) return null;
        // BossHealth.removeErased is called with the UUID before the entity is added.
        BossHealth.removeErased(level, entity.getUUID());
        // Suppression keeps onEntityAdded from recording the respawn as a new arrival.
        boolean previous = suppressed;
        suppressed = true;
        try {
            return level.addWithUUID(entity) ? entity : null;
        } finally {
            suppressed = previous;
        }
    }

    private static void applyPose(Entity entity, llI1.IIII pose) {
        entity.setPos(pose.do_());
        entity.setYRot(pose.do__2());
        entity.setXRot(pose.if_());
        // Motion and fall distance are cleared so the entity does not carry movement or fall
        // damage from where it was.
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0;
        if (entity instanceof LivingEntity living) {
            living.setYHeadRot(pose.do__2());
            living.yBodyRot = pose.do__2();
            // A non-positive pose health, such as readPose's -1 default, leaves health alone;
            // otherwise it is capped at max health.
            if (pose.for_() > 0.0F && living.isAlive()) {
                living.setHealth(Math.min(living.getMaxHealth(), pose.for_()));
            }
        }
    }

    /** Session handle for a rewind to {@code targetTime}. */
    II1l beginSession(long targetTime) {
        // Construction makes the session activeSession, which pauses entity sampling in tick until
        // release.
        return new II1l(targetTime);
    }

    /** A session that only replays blocks and chunks, without freezing or touching entities. */
    II1l beginReadOnlySession(long targetTime) {
        // Also becomes activeSession, but freezes no entity and replays only blocks and chunks.
        return new II1l(targetTime, true);
    }

    // ── player state ──

    /** A player's checkpointed state, or null if none was captured for them then. */
    PlayerState stateAt(long targetTime, UUID player) {
        Checkpoint checkpoint = checkpointAt(targetTime);
        // Null both when no checkpoint has exactly that time and when the player had no state in
        // it.
        return checkpoint == null ? null : checkpoint.playerStates.get(player);
    }

    /**
     * The player's checkpointed state at {@code targetTime} with the checkpoint's held items taken
     * out of its inventory and ender chest, or null if none recorded.
     */
    PlayerState mergedState(long targetTime, ServerPlayer player) {
        Checkpoint checkpoint = checkpointAt(targetTime);
        PlayerState state = checkpoint == null ? null : checkpoint.playerStates.get(player.getUUID());
        // Held items only apply when a state exists.
        Object2LongOpenHashMap<Item> held = state == null ? null : checkpoint.heldItems.get(player.getUUID());
        if (held == null || held.isEmpty()) return state;
        // Copied so the checkpoint's held counts are not consumed by the takes below.
        Object2LongOpenHashMap<Item> remaining = new Object2LongOpenHashMap<>(held);
        // For a stashed player, what they carry now is subtracted first; e.g. held {X:10} while
        // carrying {X:4} removes only 6 X from the saved state.
        if (checkpoint.stashedPlayers.contains(player.getUUID())) {
            Object2LongOpenHashMap<Item> carried = new Object2LongOpenHashMap<>();
            collectPlayerItems(player, carried);
            subtractItems(remaining, carried);
            if (remaining.isEmpty()) return state;
        }
        // Captured before the takes, which drain remaining.
        String summary = remaining.toString();
        List<ItemStack> overflow = new ArrayList<>();
        // Inventory slots are taken from first; whatever is left in remaining then comes out of
        // the ender chest.
        List<ItemStack> inventory = takeAll(state.inventory(), remaining, overflow);
        List<ItemStack> enderChest = takeAll(state.enderChest(), remaining, overflow);
        // contents of removed containers go to free inventory slots, then the ender chest
        distribute(overflow, inventory, enderChest);
        // Logs the player name and the counts taken out, using the message format from
        // constant$26.
        MrityuDemo.LOGGER.info(constant$26(), player.getName().getString(), summary);
        return state.withItems(inventory, enderChest);
    }

    private static List<ItemStack> takeAll(List<ItemStack> slots, Object2LongOpenHashMap<Item> held, List<ItemStack> overflow) {
        List<ItemStack> result = new ArrayList<>(slots.size());
        // Each slot is copied, so the checkpoint's PlayerState lists stay intact.
        for (ItemStack slot : slots) result.add(takeItems(slot.copy(), held, overflow, 0));
        return result;
    }

    /** Returns what is left of the stack after removing the held amounts (containers unpack first). */
    private static ItemStack takeItems(ItemStack stack, Object2LongOpenHashMap<Item> held, List<ItemStack> overflow, int depth) {
        if (stack.isEmpty() || held.isEmpty()) return stack;
        // Contents are unpacked only below depth 4, matching collectStack, and held items inside
        // are taken before the outer stack.
        List<ItemStack> contents = depth < 4 ? containedStacks(stack) : List.of();
        if (!contents.isEmpty()) {
            List<ItemStack> kept = new ArrayList<>(contents.size());
            boolean changed = false;
            for (ItemStack content : contents) {
                int count = content.getCount();
                ItemStack result = takeItems(content, held, overflow, depth + 1);
                // A content counts as changed when takeItems returned a different stack or a
                // smaller count.
                changed |= result != content || result.getCount() != count;
                if (!result.isEmpty()) kept.add(result);
            }
            // The container is rebuilt from the kept contents on a copy, so the outer stack shows
            // the removals inside it.
            if (changed) stack = withContents(stack, kept);
            contents = kept;
        }
        Item item = stack.getItem();
        long held0 = held.getLong(item);
        if (held0 <= 0) return stack;
        // Example: held X:10 with stack X:64 takes 10 and leaves 54; held X:70 with stack X:64
        // takes 64, leaves X:6 held and empties the stack.
        int taken = (int) Math.min(held0, stack.getCount());
        if (held0 > taken) held.put(item, held0 - taken);
        else held.removeLong(item);
        if (taken >= stack.getCount()) {
            // When the outer stack is taken whole, its remaining contents go to overflow so they
            // are placed elsewhere.
            overflow.addAll(contents);
            return ItemStack.EMPTY;
        }
        stack.shrink(taken);
        return stack;
    }

    private static void distribute(List<ItemStack> stacks, List<ItemStack> inventory, List<ItemStack> enderChest) {
        // Only the first 36 inventory slots are filled, then free ender chest slots; a stack with
        // no free slot in either is not placed.
        int slot = 0, ender = 0, limit = Math.min(36, inventory.size());
        for (ItemStack stack : stacks) {
            while (slot < limit && !inventory.get(slot).isEmpty()) slot++;
            if (slot < limit) {
                inventory.set(slot, stack);
                continue;
            }
            while (ender < enderChest.size() && !enderChest.get(ender).isEmpty()) ender++;
            if (ender < enderChest.size()) enderChest.set(ender, stack);
        }
    }

    /** Player pose at {@code time}: the last frame pose, overridden by the entity log where it has one. */
    PlayerPose poseAt(UUID player, long time, long safeTime) {
        PlayerPose prev = null;
        for (Frame frame : frames) {
            // Frames are in time order, so the scan stops at the first one past time; prev ends as
            // the newest pose for this player at or before it.
            if (frame.time() > time) break;
            PlayerPose pose = frame.players().get(player);
            if (pose != null) prev = pose;
        }
        PlayerState anchor = stateAt(safeTime, player);
        // The entity log is given offsets from startTime and, as anchor, the pose stored in the
        // checkpoint at safeTime, if there is one.
        llI1.IIII corpse = entityLog.do__6(player, time - startTime,
                anchor == null ? null : anchor.pose(), safeTime - startTime);
        if (corpse == null) return prev;
        if (prev == null) {
            // Without a frame pose, food 20 and saturation 5 are filled in and health is at least
            // 1.
            return new PlayerPose(corpse.do_(), corpse.do__2(), corpse.if_(),
                    Math.max(1.0f, corpse.for_()), 20, 5.0f, corpse.do__3());
        }
        // food and saturation stay from the frame; health from the log when positive
        return new PlayerPose(corpse.do_(), corpse.do__2(), corpse.if_(),
                corpse.for_() > 0.0f ? corpse.for_() : prev.health(), prev.food(), prev.saturation(),
                corpse.do__3());
    }

    /** Encounter-center position at {@code time}: the logged boss position, else interpolated between frames. */
    Vec3 positionAt(long time) {
        // A logged boss pose takes precedence over frames.
        llI1.IIII corpse = entityLog.do__5(id, time - startTime);
        if (corpse != null) return corpse.do_();
        Frame prev = null, next = null;
        for (Frame frame : frames) {
            if (frame.time() > time) { next = frame; break; }
            prev = frame;
        }
        // Before the first frame the first center is used, after the last the last center; with no
        // frames at all the result is null.
        if (prev == null) return next == null ? null : next.center();
        if (next == null) return prev.center();
        // Example: frames at 100 and 140 with time 110 give progress 10 / 40 = 0.25; Math.max
        // guards two frames at the same time.
        double progress = (time - prev.time()) / (double) Math.max(1, next.time() - prev.time());
        return prev.center().lerp(next.center(), progress);
    }

    public String describe() {
        int sections = 0, entityTags = 0, blockEntities = 0;
        for (Checkpoint cp : checkpoints) {
            // Sections shared by several checkpoints are counted once per checkpoint here, while
            // cachedBytes counts each copy once.
            sections += cp.sections.size();
            entityTags += cp.entityTags.size();
            for (Long2ObjectMap<CompoundTag> tags : cp.blockEntities.values()) blockEntities += tags.size();
        }
        // Bytes are shown in MiB, and the format string comes from constant$27.
        return String.format(Locale.ROOT, constant$27(),
                checkpoints.size(), sections, cachedBytes / (1024.0 * 1024.0), entityTags, blockEntities,
                entityLog.getTotalSamples(), entityLog.getTrackCount(), recentEntities.size(), removedEntities.size(),
                overwritten, skippedChunks, unloadedBlocks, entityLog.do__5);
    }

    // ---- constant decoding ----

    private static Object hdO(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The key mixes the lookup class name hash with the constant name hash; since ^ binds more
        // loosely than +, it is (classHash * 31 + nameHash) XOR 0x6405cc29, so renaming the class
        // changes every result.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6405cc29;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each char advances the key one linear congruential step and is XORed with the key's
            // upper bits; storing into a char keeps the low 16 bits.
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        // A long is packed from the first four chars, highest first, and an int from the first
        // two; any other type gets the whole string, interned.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches the handle. A reflective failure is turned into a LinkageError and stored,
        // so every later constant access rethrows it instead of retrying.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(Il1I.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches hdO's signature: (Lookup, String, Class, String) returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constant$0() {
        // Cell 0; constants 1 to 27 use cells 2 to 28, and the first result stored in a cell,
        // value or error, is the one returned from then on.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$5() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$6() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$7() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int constant$8() {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant$9() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant$10() {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constant$11() {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Read by captureSection as the byte cap for retained section copies.
     */
    private static long constant$12() {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int constant$13() {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String constant$14() {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$15() {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$16() {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$17() {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$18() {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$19() {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$20() {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Read by tick as the minimum game-time gap between frames.
     */
    private static long constant$21() {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$22() {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$23() {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$24() {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$25() {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$26() {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$27() {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28, Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        return (String) linked.get();
    }

    // ---- data records ----

    public record Frame(long time, int level, Vec3 center, float range, Map<UUID, PlayerPose> players) {}

    /**
     * Per-player entry of a Frame: health comes through l1ll.displayedHealth, food and saturation
     * from the food data, and the last flag records flying.
     */
    public record PlayerPose(Vec3 pos, float yRot, float xRot, float health, int food, float saturation,
            boolean flying) {}

    /** A player's captured items, experience, condition and pose. */
    record PlayerState(List<ItemStack> inventory, List<ItemStack> enderChest, int experienceLevel,
                       float experienceProgress, int totalExperience, List<MobEffectInstance> effects,
                       int fireTicks, int airSupply, float health, int food, float saturation,
                       llI1.IIII pose) {
        /**
         * Stacks and effects are copied, so later changes to the player do not alter the
         * checkpoint.
         */
        static PlayerState capture(ServerPlayer player) {
            Inventory inventoryContainer = player.getInventory();
            List<ItemStack> inventory = new ArrayList<>(inventoryContainer.getContainerSize());
            for (int slot = 0; slot < inventoryContainer.getContainerSize(); slot++) {
                inventory.add(inventoryContainer.getItem(slot).copy());
            }
            List<ItemStack> enderChest = new ArrayList<>(player.getEnderChestInventory().getContainerSize());
            for (int slot = 0; slot < player.getEnderChestInventory().getContainerSize(); slot++) {
                enderChest.add(player.getEnderChestInventory().getItem(slot).copy());
            }
            List<MobEffectInstance> effects = new ArrayList<>();
            for (MobEffectInstance effect : player.getActiveEffects()) effects.add(new MobEffectInstance(effect));
            // Health is read through l1ll.displayedHealth for both the state and its pose, and the
            // pose's flag records whether the player was flying.
            return new PlayerState(inventory, enderChest, player.experienceLevel, player.experienceProgress,
                    player.totalExperience, effects, player.getRemainingFireTicks(), player.getAirSupply(),
                    l1ll.displayedHealth(player),
                    player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel(),
                    new llI1.IIII(player.position(), player.getYRot(), player.getXRot(),
                            l1ll.displayedHealth(player), player.getAbilities().flying));
        }

        void restore(ServerPlayer player) {
            // The open container is closed before any slot is overwritten.
            player.closeContainer();
            Inventory inventoryContainer = player.getInventory();
            // Slots are written up to the smaller of the container size and the saved size, each
            // as a copy so the same state can be restored again.
            for (int slot = 0; slot < inventoryContainer.getContainerSize() && slot < inventory.size(); slot++) {
                inventoryContainer.setItem(slot, inventory.get(slot).copy());
            }
            for (int slot = 0; slot < player.getEnderChestInventory().getContainerSize() && slot < enderChest.size(); slot++) {
                player.getEnderChestInventory().setItem(slot, enderChest.get(slot).copy());
            }
            // Current effects are cleared, then copies of the saved ones are added, leaving the
            // stored instances untouched.
            player.removeAllEffects();
            for (MobEffectInstance effect : effects) player.addEffect(new MobEffectInstance(effect));
            player.experienceProgress = experienceProgress;
            player.totalExperience = totalExperience;
            // Progress and total are assigned directly, while the level goes through
            // setExperienceLevels.
            player.setExperienceLevels(experienceLevel);
            player.setRemainingFireTicks(fireTicks);
            player.setAirSupply(airSupply);
            l1ll.setHealthClamped(player, health);
            player.getFoodData().setFoodLevel(food);
            player.getFoodData().setSaturation(saturation);
            player.fallDistance = 0;
            // Marking the inventory changed, broadcasting the menu and resetSentInfo push the new
            // values to the client; the saved pose is not applied here.
            inventoryContainer.setChanged();
            player.inventoryMenu.broadcastChanges();
            player.resetSentInfo();
        }

        /**
         * Only the item lists change; the effects list and pose are shared with the original
         * state.
         */
        PlayerState withItems(List<ItemStack> newInventory, List<ItemStack> newEnderChest) {
            return new PlayerState(newInventory, newEnderChest, experienceLevel, experienceProgress,
                    totalExperience, effects, fireTicks, airSupply, health, food, saturation, pose);
        }
    }

    static final class Checkpoint {
        /**
         * Game time of the mark, which checkpointAt matches exactly and pruneCheckpoints compares
         * with marker times.
         */
        final long time;
        /**
         * Orders archives for captureSection and chunkSeqs.
         */
        final int seq;
        /**
         * Section key to archived block states; a container may be shared between checkpoints.
         */
        final Long2ObjectMap<PalettedContainer<BlockState>> sections = new Long2ObjectOpenHashMap<>();
        /**
         * Packed chunk position to block position to block entity tag; an inner map may be shared
         * between checkpoints.
         */
        final Long2ObjectMap<Long2ObjectMap<CompoundTag>> blockEntities = new Long2ObjectOpenHashMap<>();
        /**
         * Chunks whose block entities this checkpoint already considered, including ones that had
         * none.
         */
        final LongSet sentChunks = new LongOpenHashSet();
        /**
         * Entity UUID to saved tag, filled at the mark and later for entities first ticked after
         * it.
         */
        final Map<UUID, CompoundTag> entityTags = new HashMap<>();
        /**
         * States of the players alive and not spectating at the mark; stash bookkeeping only
         * touches players listed here.
         */
        final Map<UUID, PlayerState> playerStates = new HashMap<>();
        /** Per-player item counts that are taken out of the player's state when it is merged. */
        final Map<UUID, Object2LongOpenHashMap<Item>> heldItems = new HashMap<>();
        /** Players whose items were added to {@link #heldItems} by a level change. */
        final Set<UUID> stashedPlayers = new HashSet<>();

        Checkpoint(long time, int seq) {
            this.time = time;
            this.seq = seq;
        }
    }

    /**
     * One arrival: the entity UUID and the game time track saw it.
     */
    private record RecentEntity(UUID uuid, long time) {}

    /**
     * time is the removal game time; pos is checked for a loaded chunk before a respawn.
     */
    private record RemovedEntity(UUID uuid, long time, CompoundTag tag, Vec3 pos) {}

    /**
     * Flags as they were before freeze, for release to put back.
     */
    private record FrozenEntity(Entity entity, boolean noAi, boolean noGravity, boolean invulnerable) {}

    /** An active rewind to a target time; the level's non-player entities stay frozen until released. */
    final class II1l {
        /**
         * Target game time used by restore and trimAfter, and as the entity log's anchor offset.
         */
        private final long time;
        private final boolean readOnly;
        /**
         * Cursor into the block ring: entries at logical index pendingBlocks and above have been
         * undone by this session.
         */
        private int pendingBlocks;
        /**
         * Cursors into recentEntities and removedEntities; they only move down as rewinds go
         * further back.
         */
        private int recentCount;
        private int removedCount;
        private final List<FrozenEntity> frozen = new ArrayList<>();
        /**
         * Guards freeze against adding the same entity twice.
         */
        private final Set<UUID> frozenIds = new HashSet<>();
        /** poses of the target checkpoint's entities */
        private final Map<UUID, llI1.IIII> poses = new HashMap<>();

        II1l(long targetTime) {
            this(targetTime, false);
        }

        II1l(long targetTime, boolean readOnly) {
            this.time = targetTime;
            this.readOnly = readOnly;
            // Cursors start at the current end of each log, so entries added after the session
            // began are never replayed by it.
            pendingBlocks = ringCount;
            recentCount = recentEntities.size();
            removedCount = removedEntities.size();
            // Set even for read-only sessions, which also pauses sampling in tick.
            activeSession = this;
            if (readOnly) return;

            Checkpoint cp = checkpointAt(targetTime);
            if (cp != null) {
                for (Map.Entry<UUID, CompoundTag> tagged : cp.entityTags.entrySet()) {
                    // Poses from the target checkpoint's entity tags serve as anchors when
                    // entities are posed.
                    llI1.IIII pose = readPose(tagged.getValue());
                    if (pose != null) poses.put(tagged.getKey(), pose);
                }
            }
            // All loaded non-player, non-excluded entities are frozen at once.
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Player || entity instanceof Display || isExcluded(entity) || entity.isRemoved()) continue;
                freeze(entity);
            }
        }

        private void freeze(Entity entity) {
            if (!frozenIds.add(entity.getUUID())) return; // freeze each entity once
            // Original flags are stored before being changed, so an entity that was already NoAi
            // stays NoAi after release.
            frozen.add(new FrozenEntity(entity, entity instanceof Mob mob && mob.isNoAi(),
                    entity.isNoGravity(), entity.isPermanentlyInvulnerable()));
            // AI off, gravity off, invulnerable and motionless, so the entity can be posed without
            // moving or being hurt.
            if (entity instanceof Mob mob) mob.setNoAi(true);
            entity.setNoGravity(true);
            entity.setPermanentlyInvulnerable(true);
            entity.setDeltaMovement(Vec3.ZERO);
        }

        /** Restores the frozen entities' flags; those removed without being destroyed hand their flags to RestoreManager. */
        void release() {
            // closed makes release run once, even if remove, release and restore all call it.
            if (closed) return;
            closed = true;
            for (FrozenEntity entry : frozen) {
                Entity entity = entry.entity();
                // A removed entity whose removal does not destroy it, such as an unload, has its
                // flags passed to RestoreManager.setFlags under its UUID; destroyed ones are
                // dropped.
                if (entity.isRemoved()) {
                    Entity.RemovalReason reason = entity.getRemovalReason();
                    if (reason != null && !reason.shouldDestroy()) {
                        RestoreManager.setFlags(entity.getUUID(),
                                entry.noAi(), entry.noGravity(), entry.invulnerable());
                    }
                    continue;
                }
                if (entity instanceof Mob mob) mob.setNoAi(entry.noAi());
                entity.setNoGravity(entry.noGravity());
                entity.setPermanentlyInvulnerable(entry.invulnerable());
            }
            frozen.clear();
            // Clears activeSession only if no newer session has replaced this one.
            if (activeSession == this) activeSession = null;
        }

        private boolean closed;

        /** Undoes block changes back to {@code targetTime} and moves entities to their state there. */
        void rewind(long targetTime) {
            boolean previous = Il1I.suppressed;
            // A read-only session only replays blocks, with the suppressed flag put back
            // afterwards.
            if (readOnly) {
                Il1I.suppressed = true;
                try {
                    replayBlocks(targetTime);
                } finally {
                    Il1I.suppressed = previous;
                }
                return;
            }
            Il1I.suppressed = true;
            try {
                replayBlocks(targetTime);

                // discard entities that appeared after the target
                while (recentCount > 0 && recentEntities.get(recentCount - 1).time() > targetTime) {
                    // Example: arrivals at 10, 20 and 30 with cursor 3 and target 15 pop 30 and
                    // 20, leaving the cursor at 1; a later rewind to 25 then pops nothing.
                    UUID uuid = recentEntities.get(--recentCount).uuid();
                    Entity entity = level.getEntity(uuid);
                    // Players and excluded entities are passed over but still move the cursor; a
                    // discarded entity also loses its lastSeen entry.
                    if (entity != null && !(entity instanceof Player) && !isExcluded(entity)) {
                        entity.discard();
                        lastSeen.removeLong(uuid);
                    }
                }
                // bring back entities removed after the target
                while (removedCount > 0 && removedEntities.get(removedCount - 1).time() > targetTime) {
                    RemovedEntity removed = removedEntities.get(--removedCount);
                    // An entity comes back only if its latest arrival is not after the target, it
                    // is not in the level and its chunk is loaded; otherwise it is skipped and the
                    // cursor still moves past it.
                    if (lastSeen.getLong(removed.uuid()) <= targetTime
                            && level.getEntity(removed.uuid()) == null && isChunkLoadedAt(removed.pos())) {
                        Entity entity = spawnFromTag(level, removed.tag());
                        // Respawned entities are frozen too, so they are posed below and thawed on
                        // release.
                        if (entity != null) freeze(entity);
                    }
                }
                // move the frozen entities to their logged poses at the target
                double elapsed = targetTime - startTime;
                for (FrozenEntity entry : frozen) {
                    Entity entity = entry.entity();
                    // Removed entities and passengers are not posed.
                    if (entity.isRemoved() || entity.isPassenger()) continue;
                    // The entity log gets the target offset, the checkpoint pose as anchor and the
                    // session's own target offset.
                    llI1.IIII pose = entityLog.do__6(entity.getUUID(), elapsed, poses.get(entity.getUUID()), time - startTime);
                    if (pose != null) applyPose(entity, pose);
                }
            } finally {
                Il1I.suppressed = previous;
            }
        }

        // undo log blocks recorded at or after the target time
        private void replayBlocks(long targetTime) {
            int targetOffset = (int) (targetTime - startTime);
            // A session that has already undone every pending entry writes nothing.
            if (pendingBlocks <= 0) return;
            SectionWriter writer = new SectionWriter(level);
            List<BlockPos> withEntities = new ArrayList<>();
            while (pendingBlocks > 0) {
                // Walks from the newest pending entry backwards.
                int i = (ringStart + pendingBlocks - 1) % blockPositions.length;
                // Stops at the first entry older than the target, so entries at or after it are
                // undone. Example: target offset 100 with entries 95, 100 and 130 undoes 130 and
                // 100 and stops at 95.
                if (blockTimes[i] < targetOffset) break;
                long packed = blockPositions[i];
                int x = BlockPos.getX(packed), y = BlockPos.getY(packed), z = BlockPos.getZ(packed);
                BlockPos pos = new BlockPos(x, y, z);
                // Entries in unloaded chunks are counted and skipped, but the cursor still passes
                // them, so they are not retried.
                if (level.hasChunkAt(pos)) {
                    BlockState state = Block.stateById(blockStates[i]);
                    // Positions whose old state has a block entity are kept for an update after
                    // the writes.
                    if (state.hasBlockEntity()) withEntities.add(pos);
                    writer.put(x, y, z, state);
                } else {
                    unloadedBlocks++;
                }
                pendingBlocks--;
            }
            // All writes are applied by one flush before block entities are looked up.
            writer.flush();
            for (BlockPos pos : withEntities) {
                BlockState state = level.getBlockState(pos);
                // nudge the client to apply the new block entity data (same state, flag 2)
                if (level.getChunkAt(pos).getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE) != null) {
                    level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
                }
            }
        }

        private void restoreReadOnly() {
            // Blocks are replayed to the target, then the checkpoint's chunks are loaded under
            // suppression; history is not trimmed, so the tracker keeps everything after the
            // target.
            rewind(time);
            Checkpoint checkpoint = checkpointAt(time);
            boolean previous = Il1I.suppressed;
            Il1I.suppressed = true;
            try {
                if (checkpoint != null) loadChunks(checkpoint);
            } finally {
                Il1I.suppressed = previous;
            }
            release();
        }

        /** Rewinds to the target time, restores the target checkpoint's chunks and entities and drops the history after it. */
        void restore() {
            if (readOnly) {
                restoreReadOnly();
                return;
            }
            // Rewinding first also poses entities and sets the cursors that trimAfter uses.
            rewind(time); // block log first

            Checkpoint checkpoint = checkpointAt(time);
            // Collected before anything is loaded, from the whole removal list rather than from
            // the session's cursor.
            Set<UUID> laterRemovals = new HashSet<>();
            for (RemovedEntity removed : removedEntities) {
                if (removed.time() > time) laterRemovals.add(removed.uuid());
            }
            boolean previous = Il1I.suppressed;
            Il1I.suppressed = true;
            try {
                // Chunks are loaded before release, while entities are still frozen.
                if (checkpoint != null) loadChunks(checkpoint);

                // Entities are thawed before their tags are loaded, so flags read from the tags
                // are not overwritten by release afterwards.
                release();
                // entities that appeared after the target and are no longer loaded
                for (RecentEntity recent : recentEntities) {
                    // Later arrivals that are not in the level now, have no removal record and are
                    // not hidden items get a pending discard through RestoreManager.markDiscard;
                    // those discarded by rewind have already lost their lastSeen entry.
                    if (recent.time() > time && lastSeen.containsKey(recent.uuid())
                            && level.getEntity(recent.uuid()) == null
                            && !removedById.containsKey(recent.uuid())
                            && !hiddenItems.contains(recent.uuid())) {
                        RestoreManager.markDiscard(recent.uuid());
                    }
                }
                if (checkpoint != null) {
                    for (Map.Entry<UUID, CompoundTag> tagged : checkpoint.entityTags.entrySet()) {
                        Entity entity = level.getEntity(tagged.getKey());
                        if (entity != null) {
                            // A loaded entity is reset from its tag and stopped; players and
                            // removed entities are left alone.
                            if (!entity.isRemoved() && !(entity instanceof Player)) {
                                entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tagged.getValue()));
                                entity.setDeltaMovement(Vec3.ZERO);
                            }
                        } else if (laterRemovals.contains(tagged.getKey())) {
                            Vec3 pos = readVec(tagged.getValue());
                            if (pos == null || !isChunkLoadedAt(pos)) {
                                RestoreManager.queuePlacement(level, tagged.getValue(), pos);
                            } else {
                                spawnFromTag(level, tagged.getValue());
                            }
                        } else {
                            // Any other entity missing from the level has its tag handed to
                            // RestoreManager.saveTag under its UUID.
                            RestoreManager.saveTag(tagged.getKey(), tagged.getValue());
                        }
                    }
                }
            } finally {
                Il1I.suppressed = previous;
            }

            // Runs after the suppressed flag is put back; it only changes the tracker's own lists
            // and the entity log.
            trimAfter();
        }

        private void loadChunks(Checkpoint checkpoint) {
            Long2ObjectMap<RestoreManager.IIII> byChunk = new Long2ObjectOpenHashMap<>();
            // Sections are grouped by chunk into RestoreManager.IIII plans, with do_ mapping
            // section Y to its container.
            for (Long2ObjectMap.Entry<PalettedContainer<BlockState>> section : checkpoint.sections.long2ObjectEntrySet()) {
                long sectionKey = section.getLongKey();
                byChunk.computeIfAbsent(ChunkPos.pack(SectionPos.x(sectionKey), SectionPos.z(sectionKey)),
                                k -> new RestoreManager.IIII(new Int2ObjectOpenHashMap<>(), new Long2ObjectOpenHashMap<>()))
                        .do_().put(SectionPos.y(sectionKey), section.getValue());
            }
            // chunks touched since the checkpoint are restored too, even without archived sections
            for (Long2LongMap.Entry touched : chunkTouched.long2LongEntrySet()) {
                // The comparison includes chunks touched at or after the mark, which join with
                // empty section maps.
                if (touched.getLongValue() >= checkpoint.time) {
                    byChunk.computeIfAbsent(touched.getLongKey(),
                            k -> new RestoreManager.IIII(new Int2ObjectOpenHashMap<>(), new Long2ObjectOpenHashMap<>()));
                }
            }
            for (Long2ObjectMap.Entry<RestoreManager.IIII> plan : byChunk.long2ObjectEntrySet()) {
                // Block entity tags saved for the chunk are added through do__2.
                Long2ObjectMap<CompoundTag> tags = checkpoint.blockEntities.get(plan.getLongKey());
                if (tags != null) plan.getValue().do__2().putAll(tags);
            }
            // loaded chunks are restored in place until the deadline, the rest is deferred
            long deadline = System.nanoTime() + constant$28();
            for (Long2ObjectMap.Entry<RestoreManager.IIII> plan : byChunk.long2ObjectEntrySet()) {
                long packed = plan.getLongKey();
                RestoreManager.IIII sections = plan.getValue();
                LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(packed), ChunkPos.getZ(packed));
                // The nanosecond budget from constant$28 is measured from before the loop; once it
                // runs out, even loaded chunks go to RestoreManager.do__4.
                if (chunk != null && System.nanoTime() < deadline) {
                    RestoreManager.do__12(level, chunk, sections);
                } else {
                    RestoreManager.do__4(level, packed, sections);
                }
            }
        }

        private void trimAfter() {
            // Entries this session undid leave the ring, and new changes are then written from
            // that point.
            ringCount = pendingBlocks; // blocks we reversed leave the log
            frames.removeIf(frame -> frame.time() > time);
            // Markers past the target are set to the value from constant$29.
            for (int slot = 1; slot <= 4; slot++) if (markers[slot] > time) markers[slot] = constant$29();
            // Checkpoints after the target are dropped; the target's own checkpoint stays.
            checkpoints.removeIf(checkpoint -> checkpoint.time > time);
            recentEntities.removeIf(entity -> {
                if (entity.time() > time) {
                    lastSeen.removeLong(entity.uuid());
                    return true;
                }
                return false;
            });
            removedEntities.removeIf(entity -> {
                if (entity.time() > time) {
                    removedById.remove(entity.uuid());
                    return true;
                }
                return false;
            });
            // Only touches strictly after the target are dropped, so a touch at the target time
            // stays for a later loadChunks.
            chunkTouched.long2LongEntrySet().removeIf(entry -> entry.getLongValue() > time);
            // Entity timelines are cut after the target offset.
            entityLog.discardAfter((int) (time - startTime));
        }

        /** The target game time this session restores to. */
        long time() {
            return time;
        }

        private static Object oJ(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
            // Same scheme as hdO with a different XOR constant; the key uses II1l's own class name
            // through the lookup.
            int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x457bb58;
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                key = key * 1103515245 + 12345;
                chars[i] ^= key >>> 16;
            }
            if (type == long.class) {
                return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
            }
            if (type == int.class) {
                return chars[0] << 16 | chars[1];
            }
            return new String(chars).intern();
        }

        private static MethodHandle handle$1() {
            // Cell 30 caches this class's handle, with the same failure handling as handle$0.
            Linkage$ linked = Linkage$.cells.get(30);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(30, MethodHandles.lookup().findStatic(II1l.class, "", type$1()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(30, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(30, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType type$1() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }

        private static long constant$28() {
            // Cell 29 holds the time budget that loadChunks reads.
            Linkage$ linked = Linkage$.cells.get(29);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(29, Linkage$.constant(handle$1(), MethodHandles.lookup(), "", long.class, ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(29, null, error);
                }
            }
            return (long) linked.get();
        }

        private static long constant$29() {
            // Cell 31 holds the value trimAfter writes into cleared markers.
            Linkage$ linked = Linkage$.cells.get(31);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(31, Linkage$.constant(handle$1(), MethodHandles.lookup(), "", long.class, ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(31, null, error);
                }
            }
            return (long) linked.get();
        }
    }

    /** Lazily linked constant cells; a failed link is kept and rethrown on every access. */
    private static final class Linkage$ {
        /**
         * 32 cells: 0 to 28 for the outer class's handle and constants, 29 to 31 for the
         * session's, so every index in use is below 32.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(32);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result when two threads link the same cell, and
            // both then read that result back.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored error is rethrown on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a CallSite whose target type equals arguments[2]; any other throwable
                // that is not an Error is wrapped in BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first plus at least one more argument.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of the requested class casts or unboxes the bootstrap's
                // result to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Keeps a LinkageError cause as it is; otherwise picks the LinkageError subclass
            // matching the reflective exception, with IncompatibleClassChangeError as the default.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets any Throwable be thrown without a throws clause, so the
            // method never returns normally.
            throw (T) thrown;
        }
    }
}
