/*
 * Keeps the server-side boss entities in three indexes (an ordered list, an int-id map and a uuid
 * map holding only bosses), binds them to one running server and drives every level's entities
 * from the end-of-server-tick event. Each ticked level first binds and restores from the store,
 * reconciles stored and live bosses, respawns stored bosses near their overseer, then ticks
 * entities in ticking chunks and writes boss records. After that it sends spawn, update or removal
 * payloads to players in range and prunes removed entities from all indexes. Lifecycle,
 * connection, respawn and level-change events clear the indexes or forget per-player tracking so
 * stale state does not carry over. String and int constants come from lazily linked cells filled
 * through a decoding bootstrap method.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.ChunkPositions;
import cyou.rimuru.mrityu.Il1lI.BossEntityPayload;
import cyou.rimuru.mrityu.Il1lI.ActiveSkills;
import cyou.rimuru.rimulib.net.RimuNet;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side registry of boss entities: tracking, per-level ticking, record persistence and
 * client synchronisation.
 */
public final class IllI {

    /**
     * Read once during class initialisation from constant cell 0; the value is decoded at runtime,
     * not written in the source.
     */
    public static final int DEFAULT_KIND = constant0();

    /**
     * Measured horizontally (x and z only) in blocks; an untracked player at or below this
     * distance gets a spawn payload.
     */
    public static final double TRACK_RANGE = 512.0;
    /**
     * Because 576 is larger than 512, a tracked player at 540 blocks keeps getting updates, while
     * a new player at 540 blocks is not added.
     */
    private static final double UNLOAD_RANGE = 576.0; // hysteresis: tracked players are only dropped past this range

    /**
     * Holds every tracked entity, bosses included, in insertion order; ticking and payload sending
     * iterate it, and removed entries stay until the prune at the end of tickLevel.
     */
    private static final List<BaseEntity> entities = new ArrayList<>();
    /**
     * The same entities keyed by their allocated int id, kept in step with the list on add, purge
     * and prune; do__12 reads it.
     */
    private static final Int2ObjectMap<BaseEntity> entitiesById = new Int2ObjectOpenHashMap<>();
    /**
     * Only II1l instances, keyed by uuid; the linked map lets record, stats and lookup loops visit
     * bosses in the order they were tracked.
     */
    private static final Map<UUID, II1l> bosses = new LinkedHashMap<>();
    /**
     * Start value decoded from constant cell 2; allocateId hands out ids counting up from it.
     */
    private static int nextId = constant1();

    /** The server the registry is currently bound to; bound from the first level tick. */
    private static MinecraftServer currentServer;
    /** A server that was already bound once with persistence loaded; binding it again is reported. */
    private static MinecraftServer loadingServer;
    /** Levels marked as ticked through the forced path; held weakly. */
    private static final Map<ServerLevel, Boolean> forcedLevels = new WeakHashMap<>();
    /**
     * The store's version number taken at binding; tickLevel reports each time the store returns a
     * different one.
     */
    private static int lastVersion;
    /**
     * Incremented only by reconcile when it recreates a boss, and handed to the store with the
     * other stats.
     */
    private static int respawnCount;
    /** Consecutive server ticks with a flagged level while players are online. */
    private static int tickCounter;

    /**
     * All state is static; the class is never instantiated.
     */
    private IllI() {}

    /** Wires the server events that drive the per-tick entity lifecycle. */
    public static void register() {
        // Before shutdown, every boss record is written once more; the loop runs over a copy of
        // the map values so changes to the map during syncing cannot break iteration. Nothing
        // happens for a server other than the bound one or when the II1l.do_ check fails.
        ServerLifecycleEvents.SERVER_STOPPING.register((MinecraftServer server) -> {
            if (server != currentServer || !server.isStopped() || !cyou.rimuru.mrityu.tamper.II1l.do_()) return;
            for (II1l boss : List.copyOf(bosses.values())) syncRecord(boss);
        });
        // Clears every index and resets the collaborators; currentServer is cleared last, so later
        // ticks and events from this server are ignored until it is bound again.
        ServerLifecycleEvents.SERVER_STOPPED.register((MinecraftServer server) -> {
            if (server != currentServer || !server.isStopped() || !cyou.rimuru.mrityu.tamper.II1l.do_()) return;
            entities.clear();
            entitiesById.clear();
            bosses.clear();
            forcedLevels.clear();
            loadingServer = null;
            Il1I.clearAll();
            lIII.reset();
            OverseerFollow.reset();
            currentServer = null;
        });

        // The store and the boss parts are set up during registration, before any tick can reach
        // them.
        lIII.register();
        BossPartsInit.init();

        ServerTickEvents.END_SERVER_TICK.register(IllI::onServerTick);
        // Forgetting a disconnected player means that on their return they get a full spawn
        // payload instead of an update for an entity their client no longer has.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> forgetPlayer(handler.getPlayer()));

        // Respawn replaces the player object, so both old and new are forgotten and the next
        // sendUpdates sends spawn payloads again.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            forgetPlayer(oldPlayer);
            forgetPlayer(newPlayer);
        });
        // After a level change the player is forgotten for the same reason: their client has
        // dropped the entities of the old level.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> forgetPlayer(player));
        ServerLevelEvents.LOAD.register(IllI::onLevelLoad);
    }

    /**
     * A level was loaded on the bound server: entities that still reference an older instance of
     * the same dimension are moved onto the live instance.
     */
    private static void onLevelLoad(MinecraftServer server, ServerLevel level) {
        // Loads from another server, or before the store is bound, are ignored.
        if (server != currentServer || !lIII.isBound()) return;
        // only the live instance for its dimension takes over the entities
        if (server.getLevel(level.dimension()) != level) return;
        // Iterates a copy because the helper callbacks may change the entity list.
        for (BaseEntity entity : List.copyOf(entities)) {
            // Matches by dimension key but a different level instance, i.e. entities still
            // pointing at a replaced level object.
            if (entity.getLevel() != level && entity.getLevel().dimension() == level.dimension()) {
                entity.level = level;
                if (entity instanceof II1l boss) boss.getHelper().onLevelReplaced();
            }
        }
        // The store gets the reloaded level after the entities have moved.
        lIII.adoptReloadedOverworld(level);
    }

    /**
     * Binds the registry to the server and spawns a boss for each record the store yields; only
     * reached through tickServerOf, on the server thread.
     */
    private static void onServerStarted(MinecraftServer server) {
        currentServer = server;
        // Kept so tickLevel can detect when the store's version changes later.
        lastVersion = cyou.rimuru.mrityu.tamper.II11.do__8.if__9();
        int restored = 0;
        // Records between beginRestore and endRestore are skipped when their uuid is already live
        // or already in a stored slot, so no uuid is spawned twice.
        for (BossRecord record : lIII.beginRestore(server)) {
            if (isActive(record.uuid) || hasRecord(record.uuid)) continue;
            II1l boss = II1l.create(server, record, allocateId());
            // A record that cannot produce a boss is discarded from the store.
            if (boss == null) {
                discardRecord(record);
                continue;
            }
            track(boss);
            restored++;
        }
        // Logged only when at least one boss came back, with the count as argument.
        if (restored > 0) TamperWatch.do_.info(constant2(), restored);
        // Remembering the server means a second binding of the same server in tickServerOf is
        // reported.
        if (lIII.isBound()) loadingServer = server;
        lIII.endRestore();
    }

    /** Spawns a boss from a record, unless a boss with that uuid is tracked or stored already. */
    static void spawnFromRecord(BossRecord record) {
        // Same duplicate check as during binding: a live boss or one held in a slot blocks the
        // spawn.
        if (isActive(record.uuid) || hasRecord(record.uuid)) return;
        II1l boss = II1l.create(currentServer, record, allocateId());
        if (boss == null) {
            discardRecord(record);
            return;
        }
        track(boss);
        // Every spawn that goes through this path is reported to TamperWatch.
        TamperWatch.trespass(constant3());
    }

    /**
     * Respawns stored bosses two blocks above their overseer, when that player is online, alive
     * and outside the {@code SanctumDimension.KEY} dimension.
     */
    private static void restoreBosses() {
        // Each stored slot is decoded; undecodable slots and uuids already active are skipped.
        for (byte[] slot : cyou.rimuru.mrityu.tamper.II11.do__8.do__6()) {
            BossRecord record = lIII.decodeSlot(slot);
            if (record == null || isActive(record.uuid)) continue;
            // The overseer uuid comes from the store; when it is null or that player is offline
            // nothing is spawned.
            UUID overseer = cyou.rimuru.mrityu.tamper.II11.do__8.do__7(record.uuid);
            ServerPlayer player = overseer == null ? null : currentServer.getPlayerList().getPlayer(overseer);
            if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel level) || level.dimension() == SanctumDimension.KEY) continue;
            // For a player at (10, 64, -5) the boss appears at (10, 66, -5), in the player's
            // level.
            II1l boss = II1l.restore(currentServer, record, allocateId(), level,
                    player.position().add(0.0, 2.0, 0.0));
            if (boss == null) continue;
            track(boss);
            // The overseer is set as the preferred target right after tracking.
            boss.getHelper().preferTarget(player.getUUID());
        }
    }

    /** True if one of the stored slots holds a record for this uuid. */
    private static boolean hasRecord(UUID uuid) {
        // Linear scan that decodes every slot; true as soon as one decoded record carries the
        // uuid.
        for (byte[] slot : cyou.rimuru.mrityu.tamper.II11.do__8.do__6()) {
            BossRecord record = lIII.decodeSlot(slot);
            if (record != null && record.uuid.equals(uuid)) return true;
        }
        return false;
    }

    /**
     * True only for a tracked boss that is still tamper-active; otherwise the uuid is purged from
     * all three indexes, so calling this can remove entities.
     */
    private static boolean isActive(UUID uuid) {
        II1l boss = bosses.get(uuid);
        if (boss == null) return false;
        if (boss.isTamperActive()) return true;
        // clean up the stale entry discovered here
        entities.removeIf(other -> other.getUuid().equals(uuid));
        entitiesById.values().removeIf(other -> other.getUuid().equals(uuid));
        bosses.remove(uuid);
        return false;
    }

    /**
     * The record is removed from lIII only when the store returns a non-empty byte array for its
     * uuid.
     */
    private static void discardRecord(BossRecord record) {
        if (cyou.rimuru.mrityu.tamper.II11.do__8.for__4(record.uuid).length > 0) lIII.remove(record.uuid);
    }

    /**
     * Post-increment: returns the current value and advances it; nothing shown resets the counter,
     * so ids keep growing across server restarts in one process.
     */
    public static int allocateId() {
        return nextId++;
    }

    /**
     * Returns null without creating anything when the l11I check for constant4 is true; otherwise
     * creates a boss with a random uuid and a fresh id.
     */
    public static II1l do__7(ServerLevel level, Vec3 pos, float yaw) {
        if (l11I.do__7(constant4())) return null;
        II1l boss = new II1l(level, UUID.randomUUID(), allocateId());
        boss.setPos(pos);
        boss.setYaw(yaw);
        // The yaw also goes into enum_ and char__2, so those fields start equal to the new yaw.
        boss.enum_ = yaw;
        boss.char__2 = yaw;
        // Must run before track, which refuses a boss that is not tamper-active.
        boss.syncTamperState();
        track(boss);
        syncRecord(boss);
        return boss;
    }

    /**
     * Entities in client-side levels are never indexed; non-boss entities go straight into the
     * list and id map.
     */
    static void track(BaseEntity entity) {
        if (entity.getLevel().isClientSide()) return;
        if (entity instanceof II1l boss) {
            // a boss must be persisted, and no other persisted boss may hold its uuid
            II1l previous = bosses.get(boss.getUuid());
            // A refused boss is reported and stays out of every index, so it is neither ticked nor
            // synced by this class.
            if (!boss.isTamperActive() || previous != null && previous != boss && previous.isTamperActive()) {
                TamperWatch.trespass(constant5());
                return;
            }
            bosses.put(boss.getUuid(), boss);
        }
        entities.add(entity);
        entitiesById.put(entity.getId(), entity);
    }

    /**
     * Compares level instances, not dimension keys, and leaves out removed bosses; the result is a
     * new list the caller may change.
     */
    public static List<II1l> bossesIn(Level level) {
        List<II1l> result = new ArrayList<>();
        for (II1l boss : bosses.values()) {
            if (boss.getLevel() == level && !boss.isRemoved()) result.add(boss);
        }
        return result;
    }

    /**
     * Narrows bossesIn to bosses whose isAlive is true.
     */
    public static List<II1l> activeBossesIn(Level level) {
        List<II1l> result = new ArrayList<>();
        for (II1l boss : bossesIn(level)) {
            if (boss.isAlive()) result.add(boss);
        }
        return result;
    }

    /** All live bosses across every level. */
    public static List<II1l> allBosses() {
        List<II1l> result = new ArrayList<>();
        for (II1l boss : bosses.values()) {
            if (!boss.isRemoved()) result.add(boss);
        }
        return result;
    }

    /**
     * Like bossesIn but over all entities, bosses and parts alike.
     */
    public static List<BaseEntity> for_(Level level) {
        List<BaseEntity> result = new ArrayList<>();
        for (BaseEntity entity : entities) {
            if (entity.getLevel() == level && !entity.isRemoved()) result.add(entity);
        }
        return result;
    }

    /**
     * A null uuid, an unknown uuid or a removed boss all give null.
     */
    public static II1l findBoss(UUID uuid) {
        II1l boss = uuid == null ? null : bosses.get(uuid);
        return boss != null && !boss.isRemoved() ? boss : null;
    }

    /**
     * The entity must also belong to the given level instance, so an id from another level gives
     * null.
     */
    public static BaseEntity do__12(Level level, int id) {
        BaseEntity entity = entitiesById.get(id);
        return entity != null && !entity.isRemoved() && entity.getLevel() == level ? entity : null;
    }

    /** True if the boss is currently tracked or the store still holds it. */
    public static boolean isBossPresent(MinecraftServer server, UUID uuid) {
        // Either a live tracked boss or the store's new_ check for the uuid makes this true.
        return findBoss(uuid) != null || cyou.rimuru.mrityu.tamper.II11.do__8.new_(uuid);
    }

    /**
     * The flag is consumed by syncRecord, which sets judgment 0 unless for__6 is also set.
     */
    static void markPendingRespawn(II1l boss) {
        boss.if__8 = true;
        syncRecord(boss);
    }

    /**
     * The flag is consumed by syncRecord, which sets judgment 2 when the boss has loot and 1 when
     * it has not.
     */
    static void markPendingSave(II1l boss) {
        boss.for__6 = true;
        syncRecord(boss);
    }

    /**
     * Writes the live state of a persisted boss into its record. When the store is not ready the
     * boss is flagged so that the next tick retries.
     */
    static void syncRecord(II1l boss) {
        // Nothing is written before the store is bound, for removed or non-tamper-active bosses,
        // or outside a server level.
        if (!lIII.isBound() || boss.isRemoved() || !boss.isTamperActive() || !(boss.getLevel() instanceof ServerLevel level)) return;
        if (l11I.do__7(constant6())) return;

        // When the store is not ready, do__21 stays true and tickLevel calls this again on every
        // tick until a write goes through.
        if (!cyou.rimuru.mrityu.tamper.II11.do__8.do__8()) {
            boss.do__21 = true;
            return;
        }
        boss.do__21 = false;
        // Looks up the record for the uuid, creating one when none exists yet.
        BossRecord record = lIII.recordOrCreate(boss.getUuid());

        // inside the SanctumDimension.KEY dimension the saved position comes from its snapshot
        if (level.dimension() != SanctumDimension.KEY) {
            // Outside the sanctum the live dimension, position and yaw are saved.
            record.dimension = level.dimension();
            record.position = boss.position();
            record.yaw = boss.getYRot();
        } else {
            SanctumDimension.OutsidePosition snapshot = SanctumDimension.snapshotOf(boss);
            if (snapshot != null) {
                record.dimension = snapshot.dimension;
                record.position = snapshot.position;
                record.yaw = snapshot.yaw;
            } else if (record.dimension == null) {
                record.dimension = Level.OVERWORLD;
                record.position = boss.position();
                record.yaw = boss.getYRot();
            }
        }

        // A defeated boss is saved with barrier 0 whatever its live barrier is.
        record.barrier = boss.getHelper().isDefeated() ? 0f : boss.getBarrier();
        record.for__2 = boss.getStoredTick();
        record.tier = boss.getTier();
        // Cleared because the fields above have just changed.
        record.cachedBytes = null;
        record.fightStarted = boss.getHelper().hasStarted();
        record.barrierBroken = boss.getHelper().isBarrierBroken();
        record.markedTier = boss.getHelper().getMarkedTier();
        record.defeatCounter = boss.extraState;
        record.hasLoot = boss.hasLoot();
        record.hitMode = boss.getHitMode();
        record.inSanctum = SanctumDimension.isInsideForRecord(boss);
        lIII.saveRevision(boss, record);
        // Pending flags are consumed once; when both are set the save flag wins, so the judgment
        // is 2 or 1, and only the respawn flag gives 0.
        if (boss.for__6 || boss.if__8) {
            boolean killJudgment = boss.for__6;
            boss.for__6 = false;
            boss.if__8 = false;
            lIII.setJudgment(killJudgment ? (boss.hasLoot() ? 2 : 1) : 0);
        }
    }

    /**
     * The float health is applied through setYaw and the enum_ and char__2 fields, the same way
     * do__7 applies yaw.
     */
    static void moveTo(II1l boss, ServerLevel newLevel, Vec3 position, float health) {
        if (boss.isRemoved() || l11I.do__7(constant7())) return;
        // Only a change of level instance sends removals to the old level's tracking players and
        // cancels the boss's own active skills there, except BossBattle entries.
        if (boss.getLevel() instanceof ServerLevel oldLevel && oldLevel != newLevel) {
            // despawn for the players of the old level that were tracking it
            BossEntityPayload despawn = BossEntityPayload.removal(boss.getId(), boss.getMaxLife());
            for (ServerPlayer player : oldLevel.players()) {
                if (boss.trackedUuids.remove(player.getUUID())) sendPacket(player, despawn);
            }
            ActiveSkills.cancelMatching(oldLevel, (entry) -> entry.ownerId.equals(boss.getUuid())
                    && !(entry instanceof BossBattle));
        }
        // Cleared so players of the new level get spawn payloads instead of updates.
        boss.trackedUuids.clear();
        boss.level = newLevel;
        boss.setPos(position);
        boss.setYaw(health);
        boss.enum_ = health;
        boss.char__2 = health;
        syncRecord(boss);
    }

    /** Moves the boss; if it does not accept the new dimension it is put back into its old level. */
    static boolean moveToLevel(II1l boss, ServerLevel newLevel, Vec3 position, float health) {
        // A boss outside a server level is not moved and the call returns false.
        if (!(boss.getLevel() instanceof ServerLevel oldLevel)) return false;
        Vec3 oldPosition = boss.position();
        moveTo(boss, newLevel, position, health);
        // When the boss refuses the dimension, its level and position go back; the health and yaw
        // set by moveTo are not reverted.
        if (boss.isInDimension(newLevel.dimension())) return true;
        boss.trackedUuids.clear();
        boss.level = oldLevel;
        boss.setPos(oldPosition);
        syncRecord(boss);
        return false;
    }

    /**
     * Does nothing while the store's new_ check still holds the uuid; otherwise, once the store is
     * bound, the defeated boss is dropped and judgment reset to 0.
     */
    static void saveRecord(II1l boss) {
        if (l11I.do__7(constant8())) return;
        if (cyou.rimuru.mrityu.tamper.II11.do__8.new_(boss.getUuid())) return;
        if (lIII.isBound()) {
            lIII.dropDefeated(boss);
            lIII.setJudgment(0);
        }
    }

    /**
     * Brings the registry and the stored records back in agreement: tracked bosses are rebound to
     * the live level instance, and stored bosses without a live instance are spawned again.
     */
    private static void reconcile() {
        // One pass per uuid the store's do__20 returns; a healthy tracked boss is only checked,
        // any other one is rebuilt.
        for (UUID uuid : cyou.rimuru.mrityu.tamper.II11.do__8.do__20()) {
            II1l tracked = bosses.get(uuid);
            // Healthy means tracked, tamper-active and present in the entity list.
            if (tracked != null && tracked.isTamperActive() && entities.contains(tracked)) {
                II1l boundary = tracked;
                if (boundary.getLevel() instanceof ServerLevel bound) {
                    ServerLevel live = currentServer.getLevel(bound.dimension());
                    // A null live level leaves the boss on its current level instance.
                    if (live != bound && live != null) {
                        boundary.level = live;
                        TamperWatch.trespass(constant9());
                    }
                }
                // a boss left in the SanctumDimension.KEY dimension without a snapshot returns to its saved spot
                if (boundary.getLevel().dimension() == SanctumDimension.KEY && SanctumDimension.snapshotOf(boundary) == null && !boundary.isDefeated()) {
                    // Gives the saved record or an unsaved one, so the anchor can be read even
                    // when nothing was stored.
                    BossRecord anchor = lIII.recordOrUnsaved(uuid);
                    ServerLevel anchorLevel = anchor.dimension == null ? null
                            : currentServer.getLevel(anchor.dimension);
                    // The boss is moved back only when its saved dimension exists on the server
                    // and is not the sanctum.
                    if (anchorLevel != null && anchorLevel.dimension() != SanctumDimension.KEY) {
                        moveTo(boundary, anchorLevel, anchor.position, anchor.yaw);
                        TamperWatch.trespass(constant10());
                    }
                }
                continue;
            }
            // Any stale instance of the uuid is purged from every index before a new one is
            // created.
            entities.removeIf(other -> other.getUuid().equals(uuid));
            entitiesById.values().removeIf(other -> other.getUuid().equals(uuid));
            bosses.remove(uuid);
            BossRecord saved = lIII.recordOrUnsaved(uuid);
            cyou.rimuru.mrityu.tamper.IlII.IIII spawn = cyou.rimuru.mrityu.tamper.II11.do__8.do__19(uuid);
            // Spawn data from the store overrides the saved location only when it is valid, names
            // a dimension, is outside the sanctum and that level exists.
            if (spawn != null && spawn.try_() && spawn.do__4() != null
                    && spawn.do__4() != SanctumDimension.KEY
                    && currentServer.getLevel(spawn.do__4()) != null) {
                saved.dimension = spawn.do__4();
                saved.position = new Vec3(spawn.do__5(), spawn.if__4(), spawn.for__2());
                // A NaN or infinite value leaves the saved yaw unchanged.
                float lossHealth = cyou.rimuru.mrityu.tamper.II11.do__8.do__37(uuid);
                if (Float.isFinite(lossHealth)) saved.yaw = lossHealth;
                saved.fightStarted = true;
            }
            // A null result tracks nothing and leaves respawnCount unchanged.
            II1l reborn = II1l.create(currentServer, saved, allocateId());
            if (reborn != null) {
                track(reborn);
                respawnCount++;
                SanctumDimension.forgetSnapshot(reborn);
                TamperWatch.trespass(constant11());
            }
        }
        // Records not held by the store's new_ check are passed to spawnFromRecord, which skips
        // uuids already live or in a slot.
        for (BossRecord record : lIII.allRecords()) {
            if (cyou.rimuru.mrityu.tamper.II11.do__8.new_(record.uuid)) continue;
            spawnFromRecord(record);
        }
    }

    /**
     * Counts non-removed bosses, then alive ones in ticking chunks, then those among them with an
     * acting event; three bosses where one is removed, one dead and one alive in a ticking chunk
     * with an event give 2, 1 and 1.
     */
    private static void updateStats(MinecraftServer server) {
        int aliveCount = 0;
        int activeInLoadedChunks = 0;
        int agencyCount = 0;
        for (II1l boss : bosses.values()) {
            if (boss.isRemoved()) continue;
            aliveCount++;
            if (!boss.isAlive()) continue;
            if (!(boss.getLevel() instanceof ServerLevel level) || !isChunkTicking(level, boss.blockPosition())) continue;
            activeInLoadedChunks++;
            if (BossAgency.actingEvent(boss.getUuid()) != null) agencyCount++;
        }
        cyou.rimuru.mrityu.tamper.II11.do__8.do__34(server.getTickCount(),
                aliveCount, activeInLoadedChunks, agencyCount, respawnCount);
    }

    /**
     * Non-server levels always pass; a server level passes at 20 ticks per second or more, so a
     * rate of 10 fails.
     */
    static boolean isTickRateOk(Level level) {
        return !(level instanceof ServerLevel server) || server.tickRateManager().tickrate() >= 20.0f;
    }

    /**
     * Any non-removed entity in a ticking chunk counts, not only bosses, and only for the bound
     * server.
     */
    public static boolean hasActiveBoss(MinecraftServer server) {
        if (server != currentServer) return false;
        for (BaseEntity entity : entities) {
            if (!entity.isRemoved() && entity.getLevel() instanceof ServerLevel level
                    && isChunkTicking(level, entity.blockPosition())) {
                return true;
            }
        }
        return false;
    }

    /** {@code true} when the position is entity-ticking, or every chunk of the 3x3 around it is ticking. */
    static boolean isChunkTicking(ServerLevel level, BlockPos pos) {
        // Entity-ticking positions pass at once; otherwise the 3x3 chunks around the centre must
        // all tick, so centre chunk (2, -1) checks x from 1 to 3 and z from -2 to 0.
        if (level.isPositionEntityTicking(pos)) return true;
        ChunkPos center = ChunkPositions.ofBlock(pos);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (!level.getChunkSource().isPositionTicking(ChunkPos.pack(center.x() + x, center.z() + z)))
                    return false;
            }
        }
        return true;
    }

    /**
     * A tick from an unbound server resets the counter and does nothing else.
     */
    private static void onServerTick(MinecraftServer server) {
        if (server != currentServer) {
            tickCounter = 0;
            return;
        }
        SanctumDimension.updateSnapshots(server);
        boolean safeRateObserved = false;
        // Set when any level both passes the store's do__4 check and holds a live entity.
        for (ServerLevel audit : server.getAllLevels())
            safeRateObserved |= cyou.rimuru.mrityu.tamper.II11.do__8.do__4(audit) && hasLiveEntities(audit);
        // Counting needs that condition, an ActiveSkills tick different from the server tick count
        // and at least one player online; otherwise the count starts again from zero.
        if (safeRateObserved && ActiveSkills.getCurrentTick() != server.getTickCount()
                && !server.getPlayerList().getPlayers().isEmpty()) {
            // reported once every 200 consecutive ticks
            if (++tickCounter % 200 == 0)
                TamperWatch.trespass(constant12());
        } else {
            tickCounter = 0;
        }

        // Only levels that fail the store's do__4 check and hold a live entity are ticked here, so
        // a level with no entities costs nothing.
        for (ServerLevel level : server.getAllLevels()) {
            if (!cyou.rimuru.mrityu.tamper.II11.do__8.do__4(level) && hasLiveEntities(level)) {
                tickLevel(level);
                // A level marked as forced that is ticked here while players are in it is reported
                // each tick.
                if (forcedLevels.containsKey(level) && !level.players().isEmpty())
                    TamperWatch.trespass(constant13());
            }
        }
    }

    private static boolean hasLiveEntities(ServerLevel level) {
        for (BaseEntity entity : entities) {
            if (entity.getLevel() == level && !entity.isRemoved()) return true;
        }
        return false;
    }

    /**
     * Binds the registry to the level's server when it is not bound yet or its store is not
     * loaded. Only runs on the server thread of a running server; returns whether it bound.
     */
    public static boolean tickServerOf(ServerLevel level) {
        // No server, a stopped server or a call from another thread leaves the binding untouched
        // and returns false.
        MinecraftServer server = level.getServer();
        if (server == null || server.isStopped() || !server.isSameThread()) return false;
        // An already bound server with a bound store needs no work.
        if (server == currentServer && lIII.isBound()) return false;
        // Read before onServerStarted, which can set loadingServer to this very server; reading
        // after would report the first binding too.
        boolean consume = loadingServer == server;
        onServerStarted(server);
        if (consume) TamperWatch.trespass(constant14());
        return true;
    }

    /**
     * The weak map lets an unloaded level be collected without an explicit removal.
     */
    static void markForced(ServerLevel level) {
        forcedLevels.put(level, Boolean.TRUE);
    }

    static void tickLevel(ServerLevel level) {
        MinecraftServer server = level.getServer();
        // The same guard as tickServerOf, repeated because a stopped server must not reach the
        // store calls below.
        if (server.isStopped() || !server.isSameThread()) return; // never from a worker thread, never mid-teardown
        // Binds when needed; a level of a server that still is not bound is skipped.
        tickServerOf(level);
        if (server != currentServer) return;
        int version = cyou.rimuru.mrityu.tamper.II11.do__8.if__9();
        // Reported once per version change, since lastVersion takes the new value first.
        if (version != lastVersion) {
            lastVersion = version;
            TamperWatch.trespass(constant15());
        }
        // Each violation the store returns is reported together with its boss when the uuid
        // resolves to a live one.
        for (cyou.rimuru.mrityu.tamper.IlII.IIIl violation : cyou.rimuru.mrityu.tamper.II11.do__8.do__38()) {
            TamperWatch.do__5(server,
                    violation.do_() == null ? null : findBoss(violation.do_()),
                    violation.do__2(), violation.do__3(), null);
        }
        // These steps run on each call, that is once for every ticked level in a server tick, so
        // reconcile and restoreBosses may run several times per tick.
        lIII.tickSave(currentServer.getTickCount());
        reconcile();
        restoreBosses();
        updateStats(server);
        llIl.processPending(level);
        I11I.tick(level);
        // Iterates a copy because ticks and reconcile calls can track new entities.
        for (BaseEntity entity : List.copyOf(entities)) {
            if (entity.getLevel() != level || entity.isRemoved()) continue;
            if (entity instanceof II1l boss) {
                boss.syncTamperDimension();
                // A boss held in the sanctum only has its record written; it is neither followed
                // nor ticked.
                if (SanctumDimension.isHeld(boss)) {
                    syncRecord(boss);
                    continue;
                }
                OverseerFollow.followOverseer(boss, level);
                // followOverseer may have moved the boss to another level, in which case it is not
                // ticked here.
                if (boss.getLevel() != level) continue; // moved to another level — no longer ticked here
            }
            // Entities in chunks that are not ticking are frozen but still synced and sent below.
            if (isChunkTicking(level, entity.blockPosition())) {
                try { entity.tick(); } catch (VirtualMachineError vme) {
                    throw vme; // VM errors are not isolated
                } catch (Throwable t) {
                    // a faulting entity tick is reported instead of taking down the server
                    TamperWatch.do__18(entity, constant16(), t);
                }
            }
            // records are written when flagged, and otherwise once a second
            if (entity instanceof II1l boss && !boss.isRemoved() && (boss.do__21 || currentServer.getTickCount() % 20 == 0)) {
                // At the default 20 ticks per second this is once a second: tick 40 writes, tick
                // 41 writes only if do__21 is set.
                syncRecord(boss);
                OverseerFollow.noteOverseer(boss, level);
            }
            if (entity instanceof II1l boss && !boss.isRemoved()) {
                // The store receives each live boss's yaw on every tick of its level.
                cyou.rimuru.mrityu.tamper.II11.do__8.for__6(boss.getUuid(), boss.getYRot());
            }
        }

        // Snapshots are refreshed again after the overworld, so the sanctum's snapshots reflect
        // this tick's movement.
        if (level == currentServer.overworld()) SanctumDimension.updateSnapshots(currentServer);
        BossAgency.dropEnded(level);

        // Runs before the prune so removed entities still get their removal payloads sent.
        sendUpdates(level);
        // drop removed entities from every index
        entities.removeIf(removed -> {
            if (!removed.isRemoved()) return false;
            entitiesById.remove(removed.getId());
            // The two-argument remove only drops the entry while it maps to this instance, so a
            // newer boss with the same uuid stays indexed.
            if (removed instanceof II1l boss) bosses.remove(boss.getUuid(), boss);
            return true;
        });
    }

    /**
     * Removes the player from every entity's tracked set, whatever level the entity is in.
     */
    private static void forgetPlayer(ServerPlayer player) {
        for (BaseEntity entity : entities) {
            entity.trackedUuids.remove(player.getUUID());
        }
    }

    /**
     * Decides per entity and player whether to send a spawn, an update or a removal, based on the
     * tracked uuid set.
     */
    private static void sendUpdates(ServerLevel level) {
        List<ServerPlayer> players = level.players();
        for (BaseEntity entity : entities) {
            if (entity.getLevel() != level) continue;

            // A removed entity gets a removal payload for each of its tracked players still in the
            // level, then its whole tracked set is cleared.
            if (entity.isRemoved()) {
                BossEntityPayload despawn = BossEntityPayload.removal(entity.getId(), entity.getMaxLife());
                for (ServerPlayer player : players) {
                    if (entity.trackedUuids.remove(player.getUUID())) sendPacket(player, despawn);
                }
                entity.trackedUuids.clear();
                continue;
            }

            // nearby collects the players that stay tracked or become tracked this tick; everyone
            // else is dropped below.
            Set<UUID> nearby = new HashSet<>();
            List<ServerPlayer> toAdd = new ArrayList<>();
            List<ServerPlayer> toUpdate = new ArrayList<>();
            for (ServerPlayer player : players) {
                double dx = player.getX() - entity.getX();
                double dz = player.getZ() - entity.getZ();
                // Height is ignored: dx 300 and dz 400 give 500, inside the 512 block range
                // whatever the y gap.
                double distance = Math.sqrt(dx * dx + dz * dz);
                boolean tracked = entity.trackedUuids.contains(player.getUUID());
                // Past 576 blocks a tracked player gets a removal and is no longer tracked.
                if (tracked && distance > UNLOAD_RANGE) {
                    entity.trackedUuids.remove(player.getUUID());
                    sendPacket(player, BossEntityPayload.removal(entity.getId(), entity.getMaxLife()));
                } else if (tracked) {
                    toUpdate.add(player);
                    nearby.add(player.getUUID());
                } else if (distance <= TRACK_RANGE) {
                    toAdd.add(player);
                    nearby.add(player.getUUID());
                }
            }
            // drop players that are no longer in this level or in range
            entity.trackedUuids.retainAll(nearby);
            // With nobody to add or update, serialization is skipped for this entity.
            if (toAdd.isEmpty() && toUpdate.isEmpty()) continue;

            // The full spawn data is built on every tick it is needed and compared with the last
            // stored bytes.
            byte[] state = serialize(level, entity);
            // Any change in spawn bytes, position, yaw or the false_ value against the last stored
            // snapshot counts as a change.
            boolean changed = !Arrays.equals(state, entity.do__9)
                    || entity.getX() != entity.try_
                    || entity.getY() != entity.byte_
                    || entity.getZ() != entity.case__2
                    || entity.getYRot() != entity.long_
                    || entity.false_ != entity.final_;
            int tick = level.getServer().getTickCount();
            if (!toAdd.isEmpty()) {
                // New viewers get mode 0 with the full state and are marked as tracking.
                BossEntityPayload add = buildPacket(entity, 0, level, state);
                for (ServerPlayer player : toAdd) {
                    sendPacket(player, add);
                    entity.trackedUuids.add(player.getUUID());
                }
            }
            // Unchanged entities still refresh every 20 ticks: last sent at 100, the next one goes
            // at 120; mode 2 marks a changed false_, otherwise 1.
            if (!toUpdate.isEmpty() && (changed || tick - entity.float_ >= 20)) {
                BossEntityPayload update = buildPacket(entity, entity.false_ != entity.final_ ? 2 : 1, level, state);
                for (ServerPlayer player : toUpdate) sendPacket(player, update);
                entity.float_ = tick;
            }

            // The snapshot is stored whether or not an update went out, so the next comparison is
            // against this tick's state.
            entity.do__9 = state;
            entity.try_ = entity.getX();
            entity.byte_ = entity.getY();
            entity.case__2 = entity.getZ();
            entity.long_ = entity.getYRot();
            entity.final_ = entity.false_;
        }
    }

    /**
     * The buffer is released in finally even when writeSpawnData throws.
     */
    private static byte[] serialize(ServerLevel level, BaseEntity entity) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        try {
            entity.writeSpawnData(buf);
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            return data;
        } finally {
            buf.release();
        }
    }

    /**
     * The payload bytes are the counters followed by the serialized state, with id, max life,
     * mode, uuid, position and yaw alongside.
     */
    private static BossEntityPayload buildPacket(BaseEntity entity, int mode, ServerLevel level, byte[] state) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        try {
            entity.writeCounters(buf);
            buf.writeBytes(state);
            byte[] payload = new byte[buf.readableBytes()];
            buf.readBytes(payload);
            return new BossEntityPayload(entity.getId(), entity.getMaxLife(), mode, entity.getUuid(),
                    entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), payload);
        } finally {
            buf.release();
        }
    }

    /**
     * Players whose client cannot receive the payload type are skipped without error.
     */
    private static void sendPacket(ServerPlayer player, BossEntityPayload packet) {
        if (RimuNet.canSend(player, BossEntityPayload.TYPE)) {
            RimuNet.send(player, packet);
        }
    }

    /** Decodes the class's stored constants; used as the bootstrap of the constant methods below. */
    private static Object H(MethodHandles.Lookup lookup, String name, Class<?> type, String data) {
        // By operator precedence the hash sum is taken first and then XORed with the mask, so the
        // seed depends on both class and member name.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xf05061d;
        char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Int arithmetic wraps on overflow; each character is XORed with the upper 16 bits of
            // the next seed step.
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        // Long results take four characters and int results two, so shorter data throws
        // ArrayIndexOutOfBoundsException.
        if (type == long.class) return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        if (type == int.class) return chars[0] << 16 | chars[1];
        return new String(chars).intern();
    }

    /**
     * The first caller links cell 0 through the bootstrap; a LinkageError is stored too, so every
     * later call rethrows it instead of retrying.
     */
    private static int constant0() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Finds the static bootstrap by name and type once; reflective failures become LinkageErrors
     * through Linkage.failure and are kept in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(IllI.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, Class, String) returning Object, which matches the parameters of H.
     */
    private static MethodType bootstrapType() {
        Class<?>[] terms = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, terms);
    }

    /**
     * Same linking pattern as constant0, with cell 2; its value seeds nextId.
     */
    private static int constant1() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Same pattern with cell 3; its value is the message for the restore log.
     */
    private static String constant2() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant3() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant4() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Same pattern with cell 6; its value is reported when track refuses a boss.
     */
    private static String constant5() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant6() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant7() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant8() {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant9() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant10() {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant11() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Same pattern with cell 13; its value is reported on every 200th counted tick in
     * onServerTick.
     */
    private static String constant12() {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant13() {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant14() {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String constant15() {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Same pattern with cell 17; its value is reported with a failing entity tick.
     */
    private static String constant16() {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(17, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * A cell holds either a linked value or the LinkageError raised while linking, never both in
     * the shown callers.
     */
    private static final class Linkage {
        /**
         * Eighteen cells, indices 0 to 17: the bootstrap handle in cell 1 and one cell for each
         * constant method.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins; a losing caller gets the stored entry, so every caller sees the
         * same value or error.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is rethrown on each read, so a failed constant fails at every use.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Checks that the bootstrap gave a CallSite whose target type equals the third argument;
         * Errors pass through and anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap without a leading Lookup parameter, then passes its result through
         * the identity handle for the requested type, so a result of the wrong type fails as a
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused as is; otherwise the exception type picks the error, so a
         * NoSuchMethodException becomes a NoSuchMethodError carrying the original cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError failure = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) failure = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) failure = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) failure = new NoSuchFieldError(thrown.getMessage());
            failure.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
