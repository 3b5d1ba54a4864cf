/*
 * Routes damage taken by guarded players into a per-player pool kept behind the tamper object, and
 * handles the deaths, respawns, relocations, client sync packets and saving that follow. Three
 * damage paths (applyLocatedDamage, applyPooledDamage and applyDrain) each end in commitDamage,
 * which applies the vanilla side effects, sends a sync packet and may kill the player. Per-tick
 * work starts from onServerTick, postTick and tickSystems, and none of it runs until init has
 * bound activeServer. The static maps are plain HashMaps; only pendingRespawns is locked, because
 * the network payload handler writes to it. A pool's bytes are written to ByteDataStore and to a
 * persistent player attachment whenever the pool's revision number changes.
 */
package cyou.rimuru.mrityu.boss;

import com.mojang.serialization.Codec;

import cyou.rimuru.mrityu.Il1lI.RespawnPayload;
import cyou.rimuru.mrityu.Il1lI.I1lll;
import cyou.rimuru.mrityu.Il1lI.lIIlI;
import cyou.rimuru.mrityu.Il1lI.ActiveSkills;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.mixin.LivingEntityHurtAccess;
import cyou.rimuru.mrityu.tamper.IIll;
import cyou.rimuru.rimulib.net.RimuNet;

import it.unimi.dsi.fastutil.doubles.DoubleDoubleImmutablePair;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side guard: damage to guarded players is routed through a shared pool
 * instead of their health, and deaths, respawns and saves of that pool are handled here.
 */
@SuppressWarnings("unused")
public final class l1ll {

    /**
     * Pool capacity. Pool values are health multiplied by DAMAGE_SCALE, so a full pool of 4000
     * equals 20 points of vanilla damage.
     */
    public static final float MAX_POOL = 4000.0F;
    /**
     * Factor between vanilla damage and pool units. applyPooledDamage multiplies by it and
     * applyHurtEffects divides by it; 3 damage becomes 600 pool units and back to 3.
     */
    public static final float DAMAGE_SCALE = 200.0F;
    public static final float UNIT = 1.0F;
    static final int PACKED_INT_A = constantInt0();
    public static final float HEALTH_SCALE = 200.0F;
    public static final int PACKED_INT_B = constantInt1();

    /**
     * All pool state is read and changed through this object; this class itself holds only
     * sessions, death bookkeeping, save stamps and timers.
     */
    private static final IIll tamper = cyou.rimuru.mrityu.tamper.IIlI.do_;

    // Persistent attachment carrying the serialised pool state of a player.
    private static final AttachmentType<IIlI> ATTACHMENT = AttachmentRegistry.createPersistent(
            Identifier.fromNamespaceAndPath(constantString2(), constantString3()), IIlI.CODEC);

    // --- State -------------------------------------------------------------------

    private static final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * One entry per player UUID for the death being run. An entry is reused only while it refers
     * to the same ServerPlayer object, because a respawn replaces that object.
     */
    private static final Map<UUID, DeathState> deathStates = new HashMap<>();
    /**
     * UUIDs whose clients asked for a respawn. The payload handler writes to this set and
     * forceRespawns drains it, so every access holds the set's own lock.
     */
    private static final Set<UUID> pendingRespawns = new HashSet<>();

    /**
     * Respawn points that respawned players are held near, keyed by UUID, each with its own radius
     * and deadline.
     */
    private static final Map<UUID, Relocation> relocations = new HashMap<>();

    /**
     * Radius used when the respawn destination came from a respawn block.
     */
    private static final double NEAR_RANGE = 32.0;

    /**
     * Radius used when no respawn block was found, which allows a wider spread around the default
     * spawn.
     */
    private static final double FAR_RANGE = 96.0;

    // Players whose pool ran out while their death could not be run at once; killed on the next sync.
    private static final List<ServerPlayer> savedPlayers = new ArrayList<>();
    // Last saved revision of each pool.
    private static final Map<UUID, Long> savedStamps = new HashMap<>();

    /** Nonzero while this class writes health itself, so the write is not read as damage. */
    private static int suppressDepth;

    /**
     * The server that init last accepted. Events and ticks from any other server instance are
     * ignored or start a new init.
     */
    private static MinecraftServer activeServer;
    /**
     * Count of consecutive failed init attempts. Success resets it, and the 601st consecutive
     * failure throws.
     */
    private static int initFailures;

    /**
     * Counts calls to tickAll, not server ticks. Relocation deadlines, the every-20 refresh and
     * the 100-tick save spacing all use this counter.
     */
    private static int tickCount;

    /**
     * When set, applyLocatedDamage adds bit 8 to its flags for KEY_1 damage.
     */
    private static boolean magicFlag;

    /**
     * Set when a hit lowered a pool or recordHit ran. tickGlobal clears it when it schedules a
     * store save.
     */
    private static boolean dirty;
    private static int lastSaveTick;

    /**
     * Pool units lost since the last save. commitDamage adds to it, and reaching SAVE_THRESHOLD
     * forces saveAll.
     */
    private static float pendingSaveDamage;

    /**
     * With DAMAGE_SCALE at 200, this equals 5 points of vanilla damage taken across any number of
     * hits.
     */
    private static final float SAVE_THRESHOLD = 1000.0F;

    /** First tick each owner's island was seen standing, for the drain grace period. */
    private static final Map<UUID, Integer> graceStartTicks = new HashMap<>();

    /** Game tick until which a player is treated as protected. */
    private static final Map<UUID, Long> protectionUntil = new HashMap<>();

    /** Sends only the hurt animation and skips the hurt sound. */
    private static boolean hurtAnimationOnly;

    /**
     * Static-only holder; never instantiated.
     */
    private l1ll() {}

    /**
     * Must run once at startup. It hooks the respawn payload, disconnects and server stop, while
     * tick work arrives through onServerTick and postTick.
     */
    public static void register() {
        // A client asks for a respawn; it is handled on the next server tick.
        RimuNet.receive(RespawnPayload.TYPE, (payload, context) -> {
            // The player can be absent from the context, and then nothing is queued.
            ServerPlayer player = context.player();
            if (player != null) synchronized (pendingRespawns) {
                pendingRespawns.add(player.getUUID());
            }
        });

        // On disconnect, saves the player's pool and drops the session so a rejoin builds a new
        // one through sessionFor.
        ServerPlayConnectionEvents.DISCONNECT.register((impl, server) -> {
            if (server != activeServer) return;
            UUID uuid = impl.player.getUUID();
            // Already on the server thread, so saving now is fine. Otherwise the work is posted to
            // the server so it runs alongside the tick code that shares these maps.
            if (server.isSameThread()) {
                saveOne(server, uuid);
                sessions.remove(uuid);
                return;
            }
            server.execute(() -> {
                // Checked again inside the task, because the active server may have changed
                // between posting and running.
                if (server != activeServer) return;
                saveOne(server, uuid);
                sessions.remove(uuid);
            });
        });

        // Only proceeds when II1l.do_() returns true and the stopping server is the active one. It
        // saves every pool, then empties all state so a later server in the same process starts
        // fresh.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (!cyou.rimuru.mrityu.tamper.II1l.do_() || server != activeServer) return;
            // Saves the UUIDs tamper reports first, then every UUID that has a stamp, which covers
            // pools whose players are offline.
            UUID[] uuids = tamper.do__12();
            for (UUID uuid : uuids) saveOne(server, uuid);
            // Iterates a copy of the keys, because saveOne writes into savedStamps.
            for (UUID uuid : new ArrayList<>(savedStamps.keySet())) {
                saveOne(server, uuid);
            }
            sessions.clear();
            deathStates.clear();
            savedPlayers.clear();
            savedStamps.clear();
            protectionUntil.clear();
            graceStartTicks.clear();
            relocations.clear();
            // Cleared under its lock, like every other access to this set.
            synchronized (pendingRespawns) {
                pendingRespawns.clear();
            }
            BossForce.clear();
        });
    }

    // --- Queries -----------------------------------------------------------------

    public static boolean isGuarded(Entity entity) {
        // Only a ServerPlayer can be guarded; any other entity or a client-side player yields
        // false.
        return entity instanceof ServerPlayer player && tamper.do__3(player.getUUID());
    }

    /**
     * Stores an absolute server tick. For example, a call at tick 100 with 40 ticks protects
     * through tick 140.
     */
    static void setProtectionWindow(ServerPlayer player, int ticks) {
        protectionUntil.put(player.getUUID(),
                (long) player.level().getServer().getTickCount() + ticks);
    }

    /**
     * The window is inclusive. With a stop tick of 140, tick 140 still returns true, and tick 141
     * returns false and removes the entry so the map does not keep expired windows.
     */
    static boolean hasProtectionWindow(ServerPlayer player) {
        Long stopAt = protectionUntil.get(player.getUUID());
        if (stopAt == null) return false;
        if (player.level().getServer().getTickCount() > stopAt) {
            protectionUntil.remove(player.getUUID());
            return false;
        }
        return true;
    }

    /**
     * The raw pool value from tamper. healthFraction treats a negative value as having no pool.
     */
    public static float poolOf(ServerPlayer player) {
        return tamper.do__4(player.getUUID());
    }

    /** The pool fraction for a guarded player, the health fraction otherwise. */
    public static float healthFraction(Player player) {
        // Only a server player can have a pool, so on the client this always falls through to
        // vanilla health.
        if (player instanceof ServerPlayer serverPlayer) {
            float pool = tamper.do__4(serverPlayer.getUUID());
            // A pool of 1000 gives 0.25. The clamp keeps values outside 0 to 4000 within 0 to 1.
            if (pool >= 0) return Mth.clamp(pool / MAX_POOL, 0f, 1f);
        }
        // The floor of 1 on max health avoids dividing by zero or a fraction for odd max-health
        // values.
        return player.getHealth() / Math.max(1f, player.getMaxHealth());
    }

    public static float displayedHealth(ServerPlayer player) {
        // A negative value from tamper means nothing overrides the display, so vanilla health is
        // shown.
        float shown = tamper.if__2(player.getUUID());
        return shown >= 0 ? shown : player.getHealth();
    }

    /**
     * The UUID that tamper links to this player's pool. Elsewhere it is used as the owner and the
     * damage origin.
     */
    public static UUID poolKey(ServerPlayer player) {
        return tamper.do__5(player.getUUID());
    }

    /** Whether a death this player would otherwise take should be refused. */
    static boolean shouldShieldDeath(ServerPlayer player) {
        // Players flagged by do__6 or do__19 are never shielded here.
        if (tamper.do__6(player) || tamper.do__19(player)) return false;
        // A guarded player is shielded only while the pool still holds something; an empty pool
        // lets the death through.
        if (tamper.do__3(player.getUUID())) {
            return tamper.do__4(player.getUUID()) > 0f;
        }
        // An unguarded player whose synched health is already 0 or below gets tamper.for__3 and is
        // allowed to die. Any other unguarded player is shielded.
        if (syncedHealth(player) <= 0f) {
            tamper.for__3(player);
            return false;
        }
        return true;
    }

    /** Health read straight from the synched entity data; 0 when absent or not a number. */
    private static float syncedHealth(ServerPlayer player) {
        // Reads the synched data array directly rather than calling getHealth, so the value is
        // what clients were sent.
        SynchedEntityData.DataItem<?>[] items = player.entityData.itemsById;
        int id = LivingEntity.DATA_HEALTH_ID.id;
        // Bounds and null checks make a missing or out-of-range health item read as no value.
        Object value = (items != null && id >= 0 && id < items.length && items[id] != null)
                ? items[id].value : null;
        // Any non-Float value, NaN or absent item reads as 0, so callers treat an unreadable
        // health as dead.
        return value instanceof Float f && !Float.isNaN(f) ? f : 0f;
    }

    /**
     * Whether a health write on this entity may go ahead. A lethal write on a guarded
     * player drains the whole pool instead and is refused.
     */
    public static boolean absorbLethal(Entity entity, float lethalHealth) {
        // Returns false (no absorption) during this class's own writes, for non-server players,
        // and for unguarded players.
        if (suppressDepth > 0 || !(entity instanceof ServerPlayer player) || !tamper.do__3(player.getUUID()))
            return false;
        if (tamper.do__6(player)) return false;
        // A write to 0 or below drains the whole pool. Float.MAX_VALUE with flags 6 (bits 2 and 4)
        // asks tamper to take everything from the pool owner.
        if (lethalHealth <= 0f) {
            UUID christener = tamper.do__5(player.getUUID());
            // The pool owner from do__5 is passed as the origin of the drain.
            IIll.IIIl beforeClear = tamper.do__17(player, christener, Float.MAX_VALUE, 6);
            if (beforeClear != null && beforeClear.if__2()) {
                syncState(player, 0, false, null);
                // The kill is deferred, so syncPlayers runs it on the next tick. The pool is saved
                // right away, so the emptied state is on disk before the death runs.
                savedPlayers.add(player);
                saveAll(player.level().getServer());
            }
            // The lethal write is refused whether or not the drain returned an outcome.
            return false;
        }
        // A non-lethal write on a guarded player returns true.
        return true;
    }

    /**
     * False during this class's own health writes, so mixins can tell those writes from outside
     * changes.
     */
    public static boolean isActivelyGuarded(Entity entity) {
        return suppressDepth == 0 && isGuarded(entity);
    }

    // --- Health writes that must not register as damage --------------------------------

    private static void setVitals(ServerPlayer player, float health, float absorption) {
        // A counter rather than a flag, so nested suppressed writes keep suppression on until the
        // outermost one ends. The finally block restores it even when setHealth throws.
        suppressDepth++;
        try {
            player.setHealth(health);
            player.setAbsorptionAmount(absorption);
        } finally {
            suppressDepth--;
        }
    }

    /**
     * A guarded player's health goes through tamper.do__18 instead of the entity.
     */
    public static void setHealthClamped(ServerPlayer player, float health) {
        if (tamper.do__3(player.getUUID())) {
            tamper.do__18(player, health);
            return;
        }
        suppressDepth++;
        try {
            // Clamped to between 1 and max health, so this path can never kill. A request of 0
            // sets 1, and 50 with max 20 sets 20.
            player.setHealth(Math.min(player.getMaxHealth(), Math.max(1f, health)));
        } finally {
            suppressDepth--;
        }
    }

    // --- Damage ------------------------------------------------------------------

    public static boolean isImmune(Entity entity, DamageSource source) {
        // Fall protection from IlII applies only to sources that are not BossDamageSource; battle
        // blocking applies to all sources.
        return BossBattle.blocksDamage(entity, source)
                || (!isCustomSource(source) && IlII.isFallProtected(entity, source));
    }

    /**
     * Applies boss damage that has already been scaled, coming either from a given core or from
     * the nearest usable one. Returns true when the hit was charged to the pool, even if building
     * the damage source failed.
     */
    static boolean applyLocatedDamage(ServerLevel level, ServerPlayer player,
                                      ResourceKey<DamageType> type, II1l core,
                                      float scaled, boolean magic) {
        // Players that BossDamageHelper rejects take nothing.
        if (!BossDamageHelper.isValidTarget(player)) return false;
        UUID uuid = player.getUUID();
        // With a core given, an unguarded player is hit only if IlII.do__5 accepts the pair.
        if (core != null
                && !tamper.do__3(uuid)
                && !IlII.do__5(core, player))
            return false;

        // While the TamperBossEvent runs, anyone who is not its target is capped. A pool of 300
        // hit for 500 takes 299; a pool of 1 gives a limit of 0, so the hit is dropped.
        if (TamperBossEvent.isActive() && !TamperBossEvent.isTarget(player)) {
            // Leave one point so the drain alone never empties the pool.
            float available = tamper.do__4(uuid);
            // A negative pool counts as full here, so the cap becomes 3999.
            float limit = (available < 0 ? MAX_POOL : available) - 1f;
            if (limit <= 0) return false;
            scaled = Math.min(scaled, limit);
        }
        // Damage origin: the given core, else the guarded player's pool owner, else the nearest
        // usable core in the level. That last choice can be null when no core is usable.
        UUID from = core != null ? core.getUuid()
                : tamper.do__3(uuid)
                        ? tamper.do__5(uuid)
                        : nearestCoreUuid(level, player);
        boolean byRunaway = type == lIIlI.KEY_1;
        // Bit 8 is set only for KEY_1 damage while magicFlag is on.
        int cycleFlag = magicFlag && byRunaway ? 8 : 0;
        // Bit 1 is always set. A magic KEY_1 hit with magicFlag on sends 1|2|4|8 = 15.
        IIll.IIIl outcome = tamper.do__17(player, from, scaled,
                1 | (magic ? 2 : 0) | (byRunaway ? 4 : 0) | cycleFlag);
        if (outcome == null) return false;
        DamageSource source = null;
        // A failure to build the source is logged, and the hit still goes through with a null
        // source.
        try {
            source = lIIlI.create(level, type, core);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constantString4(), new Object[]{e});
        }
        // Receives the scaled amount; applyHurtEffects converts it back to vanilla units.
        commitDamage(level, player, source, scaled, outcome);
        return true;
    }

    /** Vanilla damage caught by a mixin; a guarded player pays it from the pool. */
    public static boolean applyPooledDamage(ServerLevel level, ServerPlayer player,
                                            DamageSource source, float amount) {
        // Returns false, leaving the hit alone, for unguarded players, players flagged by do__6
        // and immune hits; true means the pool took the hit.
        UUID uuid = player.getUUID();
        if (!tamper.do__3(uuid) || tamper.do__6(player)
                || isImmune(player, source)) return false;
        // NaN or infinite damage becomes a large finite value, so the pool arithmetic stays
        // finite.
        if (Float.isNaN(amount) || Float.isInfinite(amount)) amount = 1.7014118E36F;
        if (amount <= 0) return false;
        boolean custom = isCustomSource(source);
        // Starvation and poison ticks that isFreeDamage accepts cost nothing and are not charged.
        if (!custom && isFreeDamage(level, player, source, amount)) return false;

        // For a BossDamageSource, bit 1 is set, plus bit 4 when it is primary (1 or 5). For
        // vanilla sources, GENERIC_KILL adds 4 and BYPASSES_COOLDOWN adds 2.
        int flags = custom ? 1 | (hasCustomFlag(source) ? 4 : 0)
                : (source.is(DamageTypes.GENERIC_KILL) ? 4 : 0)
                | (source.is(DamageTypeTags.BYPASSES_COOLDOWN) ? 2 : 0);
        // For example, 3 vanilla damage becomes 600 pool units.
        float scaled = amount * DAMAGE_SCALE;

        // Charged against the player's pool owner, as reported by do__5.
        IIll.IIIl outcome = tamper.do__17(player, tamper.do__5(uuid), scaled, flags);
        if (outcome == null) return false;
        commitDamage(level, player, source, scaled, outcome);
        return true;
    }

    /** Starvation and poison that vanilla would stop short of death cost nothing at a low pool. */
    private static boolean isFreeDamage(ServerLevel level, ServerPlayer player,
                                        DamageSource source, float amount) {
        // Vanilla starvation stops at 1 health on Normal and at 10 on Easy, and poison stops at 1.
        // These pool thresholds apply the same floors at 200 units per point.
        float remaining = tamper.do__4(player.getUUID());
        // Hard never gives free starvation. On Normal it is free at or below 200 units; on Easy
        // and Peaceful at or below 2000.
        if (source.is(DamageTypes.STARVE)) {
            Difficulty difficulty = level.getDifficulty();
            return difficulty != Difficulty.HARD
                    && remaining <= (difficulty == Difficulty.NORMAL ? 1f : 10f) * DAMAGE_SCALE;
        }
        // A poison tick is free only when it has no attacker, does at most 1 damage, the player is
        // poisoned and at most 200 units remain.
        return source.is(DamageTypes.MAGIC) && source.getEntity() == null
                && amount <= 1.0F
                && player.hasEffect(MobEffects.POISON)
                && remaining <= DAMAGE_SCALE;
    }

    /**
     * Shared tail of every pool hit: bookkeeping and saving, then effects, feedback and a possible
     * kill, in that order.
     */
    private static void commitDamage(ServerLevel level, ServerPlayer player,
                                     DamageSource source, float scaled,
                                     IIll.IIIl outcome) {
        // The drop is do_() minus if_(), floored at zero. Example: a pool going from 1500 to 900
        // adds 600; two such hits pass 1000 and force a save.
        pendingSaveDamage += Math.max(0f, outcome.do_() - outcome.if_());
        // An emptied pool (if__2) saves at once, before the death runs below.
        if (outcome.if__2() || pendingSaveDamage >= SAVE_THRESHOLD) saveAll(level.getServer());
        // Effects and feedback each run in their own try, so a failure in one does not skip the
        // other or the kill.
        try {
            applyHurtEffects(level, player, source, scaled, outcome);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constantString5(), new Object[]{e});
        }
        try {
            applyHurtFeedback(level, player, source, outcome);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constantString6(), new Object[]{e});
        }
        // Marks the store for the next scheduled save only when the pool actually went down.
        if (outcome.do_() > outcome.if_()) dirty = true;
        // Runs last, after the effects and the client update for this hit have been sent.
        if (outcome.if__2()) killPlayer(player, source, outcome.do__2());
    }

    /**
     * Runs a replayed hit with hurtAnimationOnly set, and restores the previous value afterwards
     * so nested calls keep the outer setting.
     */
    static boolean runSilently(BooleanSupplier replay) {
        // Saved and restored rather than reset to false, so a nested call does not switch off the
        // outer call's mode.
        boolean previous = hurtAnimationOnly;
        hurtAnimationOnly = true;
        try {
            return replay.getAsBoolean();
        } finally {
            hurtAnimationOnly = previous;
        }
    }

    /** The vanilla side effects of a hit, applied without touching health. */
    private static void applyHurtEffects(ServerLevel level, ServerPlayer player,
                                         DamageSource source, float scaled,
                                         IIll.IIIl outcome) {
        // A for_() outcome refills vitals and resyncs before the hit's effects are applied.
        if (outcome.for_()) {
            resetPool(player);
        }
        // Pool units back to vanilla damage, capped below the float maximum: 1000 units gives 5.
        float applied = Math.min(scaled / DAMAGE_SCALE, 1.7014117E38F);
        // The accessor exposes LivingEntity internals that vanilla sets in hurt, so attacker
        // tracking and the last damage source match a normal hit.
        LivingEntityHurtAccess access = (LivingEntityHurtAccess) player;
        player.getCombatTracker().recordDamage(source, applied);
        player.causeFoodExhaustion(source.getFoodExhaustion());
        access.mrityu$resolveMob(source);
        access.mrityu$resolvePlayer(source);
        access.mrityu$setLastDamageSource(source);
        access.mrityu$setLastDamageStamp(level.getGameTime());
        // Cooldown, hurt timers, the damage event and knockback are applied only when do__2() is
        // true.
        if (outcome.do__2()) {
            player.damageCooldownTime = 20;
            player.hurtDuration = 10;
            player.hurtTime = player.hurtDuration;
            // In silent mode only the animation packet goes to trackers and the player; otherwise
            // the full damage event is broadcast.
            if (hurtAnimationOnly) {
                level.getChunkSource().sendToTrackingPlayersAndSelf(player,
                        new ClientboundHurtAnimationPacket(player));
            } else {
                level.broadcastDamageEvent(player, source);
            }
            if (!source.is(DamageTypeTags.NO_IMPACT)) player.syncVelocity = true;
            // Boss sources always knock back; other sources do unless tagged NO_KNOCKBACK.
            if (source instanceof BossDamageSource
                    || !source.is(DamageTypeTags.NO_KNOCKBACK)) {
                double horizontal = 0.0;
                double vertical = 0.0;
                // Projectiles supply their own direction, negated here. Otherwise the offset from
                // the player to the source position is used. With neither, both stay 0.
                if (source.getDirectEntity()
                        instanceof Projectile projectile) {
                    DoubleDoubleImmutablePair direction = projectile
                            .calculateHorizontalHurtKnockbackDirection(player, source);
                    horizontal = -direction.leftDouble();
                    vertical = -direction.rightDouble();
                } else if (source.getSourcePosition() != null) {
                    horizontal = source.getSourcePosition()
                            .x() - player.getX();
                    vertical = source.getSourcePosition()
                            .z() - player.getZ();
                }
                // Knockback strength is fixed at 0.4, with the vanilla amount passed along.
                player.knockback(0.4F, horizontal, vertical,
                        source, applied);
                player.indicateDamage(horizontal, vertical);
            }
        }
        // Keeps the stat value inside an int after the multiplication by ten.
        if (applied < 3.4028235E37F) {
            player.awardStat(Stats.DAMAGE_TAKEN,
                    Math.round(applied * 10.0F));
        }
        // Game event, advancement triggers and the Fabric after-damage callback all receive the
        // vanilla amount, with blocking reported as false.
        player.gameEvent(GameEvent.ENTITY_DAMAGE);
        CriteriaTriggers.ENTITY_HURT_PLAYER.trigger(
                player, source, applied, applied, false);
        // When the attacker is a server player, that attacker's hurt-entity trigger fires too.
        if (source.getEntity()
                instanceof ServerPlayer attacker) {
            CriteriaTriggers.PLAYER_HURT_ENTITY.trigger(
                    attacker, player, source, applied,
                    applied, false);
        }
        // A listener that throws is logged so the remaining steps still run.
        try {
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker()
                    .afterDamage(player, source, applied, applied, false);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constantString7(), new Object[]{e});
        }
    }

    /**
     * Sends the client update for a hit and runs the follow-up hooks.
     */
    private static void applyHurtFeedback(ServerLevel level, ServerPlayer player,
                                          DamageSource source,
                                          IIll.IIIl outcome) {
        boolean custom = isCustomSource(source);
        // The pool drop, sent rounded as the popped amount; a drop of 399.6 sends 400.
        float applied = outcome.do_() - outcome.if_();
        syncState(player, Math.round(applied), custom,
                source.getSourcePosition());
        // BossDamageSource hits are also reported to ll1l.track, with whether the pool emptied.
        if (custom) {
            ll1l.track(level, player, source, applied,
                    outcome.if__2());
        }
        // Every outcome is passed to III1l.onStatus.
        III1l.onStatus(player, outcome);
        // The pool just fell below 1000 without emptying.
        if (outcome.do_() >= 1000.0F
                && outcome.if_() < 1000.0F
                && outcome.if_() > 0f) {
            IIl1.onPlayerTick(player);
        }
        // The hurt sound plays only for a surviving hit with do__2() set, outside silent mode.
        if (!outcome.if__2() && outcome.do__2()
                && !hurtAnimationOnly) ((LivingEntityHurtAccess) player)
                .mrityu$playHurtSound(source);
    }

    // --- Death -------------------------------------------------------------------

    private static void killPlayer(ServerPlayer player, DamageSource source,
                                   boolean announceSound) {
        // Reused only for the same ServerPlayer object; after a respawn a fresh state replaces it.
        DeathState state = deathStates.get(player.getUUID());
        // A state left from an earlier, replaced player object is discarded here.
        if (state == null || state.player != player) {
            state = new DeathState(player);
            deathStates.put(player.getUUID(), state);
        }
        // A null source falls back to the generic KEY_1 source, which can itself be null if it
        // cannot be built.
        state.source = (source != null) ? source : genericDeathSource(player);
        state.finished = false;
        if (announceSound) {
            try {
                player.makeSound(((LivingEntityHurtAccess) player).mrityu$deathSound());
            } catch (RuntimeException e) {
                MrityuDemo.LOGGER.warn(constantString8(), new Object[]{e});
            }
        }
        // Always announced, so the death message can reach chat.
        finishDeath(player, state, true);
    }

    /** Runs die() up to sixteen times until the death sticks, then drops items and announces it. */
    private static void finishDeath(ServerPlayer player, DeathState state, boolean announce) {
        // If the death has already settled, the state is closed and health zeroed without calling
        // die.
        if (tamper.if__3(player)) {
            state.finished = true;
            zeroHealth(player);
            return;
        }
        // Loops while the death has not settled: zero health, then die. A die call that throws
        // ends the loop early, and at most 16 calls succeed.
        int attempts = 0;
        // Re-checks if__3 before each attempt, so the loop stops as soon as the death settles.
        while (attempts < 16 && !state.finished
                && !tamper.if__3(player)) {
            zeroHealth(player);
            try {
                player.die(state.source);
                attempts++;
                continue;
            } catch (RuntimeException e) {
                MrityuDemo.LOGGER.warn(constantString9(), new Object[]{e});
            }
            // Reached only after an exception, leaving the loop.
            break;
        }
        // if__4 runs whatever the result, and the state records whether the death settled.
        boolean settled = tamper.if__3(player);
        tamper.if__4(player);
        state.finished = settled;
        if (settled) {
            return;
        }
        // Not settled after the attempts: health is forced to 0, and the items drop and the
        // announcement happen once per state, guarded by finalized.
        zeroHealth(player);
        if (!state.finalized) {
            try {
                // Spectators and worlds with keepInventory keep their items.
                if (!player.isSpectator()
                        && !(Boolean) player.level().getGameRules()
                                .get(GameRules.KEEP_INVENTORY)) {
                    player.getInventory().dropAll();
                }
            } catch (RuntimeException e) {
                MrityuDemo.LOGGER.warn(constantString10(), new Object[]{e});
            }
            try {
                announceDeath(player, state, announce);
            } catch (RuntimeException e) {
                MrityuDemo.LOGGER.warn(constantString11(), new Object[]{e});
            }
        }
    }

    /**
     * Two writes: setHealth with suppression, then the synched item directly. Even if setHealth
     * throws, syncedHealth reads 0 afterwards.
     */
    private static void zeroHealth(ServerPlayer player) {
        suppressDepth++;
        try {
            player.setHealth(0f);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constantString12(), new Object[]{e});
        } finally {
            suppressDepth--;
        }
        // Runs after setHealth whatever its result.
        try {
            player.getEntityData().set(LivingEntity.DATA_HEALTH_ID, 0f);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constantString13(), new Object[]{e});
        }
    }

    /**
     * Returns null when the source cannot be built; callers accept a null source.
     */
    private static DamageSource genericDeathSource(ServerPlayer player) {
        try {
            return lIIlI.create(player.level(), lIIlI.KEY_1, (II1l) null);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constantString14(), new Object[]{e});
            return null;
        }
    }

    /**
     * Sends the kill packet to the player, broadcasts the entity event and, when enabled, the chat
     * message.
     */
    private static void announceDeath(ServerPlayer player, DeathState state, boolean announceSound) {
        // Set first, so an exception later in this method still stops finishDeath from announcing
        // again.
        state.finalized = true;
        Component message = player.getCombatTracker().getDeathMessage();
        player.connection.send(new ClientboundPlayerCombatKillPacket(player.getId(), message));
        player.level().broadcastEntityEvent(player, (byte) 3);
        // The chat broadcast needs both the announce flag and the SHOW_DEATH_MESSAGES rule; the
        // kill packet to the player is sent either way.
        if (announceSound
                && (Boolean) player.level().getGameRules().get(GameRules.SHOW_DEATH_MESSAGES)) {
            player.level().getServer().getPlayerList().broadcastSystemMessage(message, false);
        }
        MrityuDemo.LOGGER.info(constantString15(), player.getName().getString());
    }

    /**
     * Closes any running death for this exact player object, so the tick loop stops retrying it.
     */
    public static void markRevived(ServerPlayer player) {
        tamper.if__4(player);
        DeathState state = deathStates.get(player.getUUID());
        // A state belonging to an older player object is left alone.
        if (state != null && state.player == player) state.finished = true;
    }

    // --- Respawn and relocation ----------------------------------------------------

    /** Records the respawn point so the respawned player can be kept there for twenty ticks. */
    static void rememberRespawn(ServerPlayer player) {
        // Only players flagged by do__6 get a relocation.
        if (!tamper.do__6(player)) return;
        try {
            // Resolves the respawn without consuming a respawn-block charge.
            TeleportTransition destination = player.findRespawnPositionAndUseSpawnBlock(false,
                    TeleportTransition.DO_NOTHING);
            // A respawn block found and a respawn config set gives the 32 radius; any other case
            // gives 96.
            boolean bed = !destination.missingRespawnBlock()
                    && player.getRespawnConfig() != null;
            // The deadline is 20 tickAll calls from now, after which relocatePlayers drops the
            // entry.
            relocations.put(player.getUUID(), new Relocation(player,
                    destination.newLevel(), destination.position(),
                    destination.yRot(), destination.xRot(),
                    bed ? NEAR_RANGE
                            : FAR_RANGE,
                    tickCount + 20));
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constantString16(), new Object[]{e});
        }
    }

    /**
     * Performs the queued client respawn requests as if the client had sent the respawn command.
     */
    private static void forceRespawns(MinecraftServer server) {
        List<UUID> ready;
        // Copies and clears under the lock, then handles the copy without it, so the payload
        // handler is not blocked during respawns.
        synchronized (pendingRespawns) {
            if (pendingRespawns.isEmpty()) return;
            ready = new ArrayList<>(pendingRespawns);
            pendingRespawns.clear();
        }
        // Requests for offline players, players without a connection, or players not flagged by
        // do__6 are dropped, not re-queued.
        for (UUID uuid : ready) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            // Skipped players leave the queue for good.
            if (player == null || player.connection == null
                    || !tamper.do__6(player)) continue;
            ServerGamePacketListenerImpl connection = player.connection;
            try {
                // Goes through the vanilla command handler, so the normal respawn path builds the
                // new player.
                connection.handleClientCommand(new ServerboundClientCommandPacket(
                        ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
            } catch (RuntimeException e) {
                MrityuDemo.LOGGER.warn(constantString17(), new Object[]{e});
            }
            // The connection still holds the old player object: the respawn did not happen.
            if (connection.player == player) MrityuDemo.LOGGER.warn(constantString18(), player.getName().getString());
        }
    }

    /** Moves a respawned player back to the recorded point while the relocation lasts. */
    private static void relocatePlayers(MinecraftServer server) {
        // Each entry lives until its deadline. A teleport does not remove it, so the check repeats
        // every tick until then.
        if (relocations.isEmpty()) return;
        Iterator<Map.Entry<UUID, Relocation>> iterator = relocations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Relocation> entry = iterator.next();
            Relocation where = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Removed when the player is offline, the deadline has passed, or the respawned object
            // is again do__6, protected, or carried by BossForce.
            if (player == null || tickCount > where.deadline
                    || (player != where.player
                        && (tamper.do__6(player)
                            || hasProtectionWindow(player)
                            || BossForce.carried(player)))) {
                iterator.remove();
                continue;
            }
            // The same object means the respawn has not happened yet, so the entry waits.
            if (player == where.player) continue;
            // Horizontal distance only. With radius 32, an offset of (20, 25) gives 1025 > 1024
            // and triggers a teleport.
            double rx = player.getX() - where.position.x;
            double rz = player.getZ() - where.position.z;
            // A player in another dimension is always moved back.
            if (player.level().dimension() == where.dimension
                    && rx * rx + rz * rz <= where.radius * where.radius) continue;
            // An unloaded destination level removes the entry rather than retrying.
            ServerLevel level = server.getLevel(where.dimension);
            if (level == null) {
                iterator.remove();
                continue;
            }
            MrityuDemo.LOGGER.info(constantString19(), player.getName().getString());
            try {
                // Dismounts first, then teleports to the stored point, keeping the stored
                // rotation.
                player.stopRiding();
                player.teleportTo(level, where.position.x, where.position.y, where.position.z,
                        Set.of(), where.yRot, where.xRot, false);
            } catch (RuntimeException e) {
                MrityuDemo.LOGGER.warn(constantString20(), new Object[]{e});
            }
        }
    }

    // --- Sync ----------------------------------------------------------------------

    private static void syncPlayers(MinecraftServer server, ServerPlayer[] players) {
        // Order matters: queued respawns first, then relocations, then deaths deferred by
        // absorbLethal, and then the players tamper hands over.
        forceRespawns(server);
        relocatePlayers(server);
        // Copies and clears first, so a kill that adds to savedPlayers waits for the next call.
        List<ServerPlayer> deferred = new ArrayList<>(savedPlayers);
        savedPlayers.clear();
        for (ServerPlayer player : deferred) {
            if (tamper.do__6(player)) killPlayer(player, null, false);
        }
        // Each player from do__22 gets a fresh death state. Players already at 0 health are only
        // announced, without the chat broadcast; the rest go through finishDeath.
        for (ServerPlayer player : players) {
            DeathState state = new DeathState(player);
            state.source = genericDeathSource(player);
            deathStates.put(player.getUUID(), state);
            // Already at zero: health is forced to 0, if__4 runs, and the kill packet is sent
            // without chat.
            if (syncedHealth(player) <= 0f) {
                zeroHealth(player);
                tamper.if__4(player);
                try {
                    announceDeath(player, state, false);
                } catch (RuntimeException e) {
                    MrityuDemo.LOGGER.warn(constantString21(), new Object[]{e});
                }
            } else {
                // Logged before the death attempts begin.
                MrityuDemo.LOGGER.info(constantString22(), player.getName().getString());
                finishDeath(player, state, true);
            }
        }
        // Drops states for players that are no longer do__6.
        deathStates.values().removeIf(state ->
                !tamper.do__6(state.player));
        List<ServerPlayer> onlinePlayers = server.getPlayerList().getPlayers();
        // For each carrier from do__7: an online carrier whose death has not settled starts a
        // fresh death. A tracked carrier that is still alive earns a strike.
        for (ServerPlayer carrier : tamper.do__7()) {
            DeathState carrierState = deathStates.get(carrier.getUUID());
            // Reached only for online carriers whose death has not settled.
            if (onlinePlayers.contains(carrier) && !tamper.if__3(carrier)) {
                DeathState closedDeath = new DeathState(carrier);
                closedDeath.source = genericDeathSource(carrier);
                deathStates.put(carrier.getUUID(), closedDeath);
                finishDeath(carrier, closedDeath, true);
            } else if (carrierState != null && carrierState.player == carrier
                    && !(syncedHealth(carrier) <= 0f)) {
                // The fourth consecutive strike, when the count passes 3, forces a respawn.
                // Strikes one to three reopen the state and retry without the chat broadcast.
                if (++carrierState.strikes > 3) {
                    forceRespawn(server, carrier, carrierState);
                } else {
                    MrityuDemo.LOGGER.info(constantString23(), carrier.getName().getString());
                    // Both flags are reset, so finishDeath retries die and may announce again.
                    carrierState.finished = false;
                    carrierState.finalized = false;
                    finishDeath(carrier, carrierState, false);
                }
            }
        }
    }

    /** After three failed attempts the player is respawned directly through the player list. */
    private static void forceRespawn(MinecraftServer server, ServerPlayer player,
                                     DeathState state) {
        // Reported to TamperWatch before any respawn is attempted.
        MrityuDemo.LOGGER.warn(constantString24(), player.getName().getString());
        TamperWatch.do__10(
                constantString25(), player);
        // Reset first, so the next three failures are counted again.
        state.strikes = 0;
        ServerGamePacketListenerImpl connection = player.connection;
        // Respawns only while the player list still maps the UUID to this exact object.
        if (connection == null || server.getPlayerList().getPlayer(player.getUUID()) != player) return;
        try {
            // The connection is pointed at the new player object and its position reset, as a
            // normal respawn would do.
            connection.player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
            connection.resetPosition();
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constantString26(), new Object[]{e});
        }
    }

    // --- Helpers -----------------------------------------------------------------

    static boolean isCustomSource(DamageSource source) {
        // Boss damage is recognised only by its class.
        return source instanceof BossDamageSource;
    }

    private static boolean hasCustomFlag(DamageSource source) {
        // A boss source that reports isPrimary.
        return source instanceof BossDamageSource custom && custom.isPrimary();
    }

    /**
     * Only KEY_0 damage is scaled; every other type returns unchanged.
     */
    static float scaleByDifficulty(ServerLevel level, ResourceKey<DamageType> type, float scaled) {
        if (type != lIIlI.KEY_0) return scaled;
        Difficulty difficulty;
        // A failure to read the difficulty counts as Hard.
        try {
            difficulty = level.getDifficulty();
        } catch (RuntimeException e) {
            difficulty = Difficulty.HARD;
        }
        // Halves the damage and adds 200, but never above the original: 1000 becomes 700, and 300
        // stays 300 because 350 would be higher.
        if (difficulty == Difficulty.PEACEFUL || difficulty == Difficulty.EASY) {
            return Math.min(scaled / 2f + DAMAGE_SCALE, scaled);
        }
        // Hard multiplies by 1.5, so 1000 becomes 1500. Normal leaves it unchanged.
        if (difficulty == Difficulty.HARD) return scaled * 1.5f;
        return scaled;
    }

    /**
     * Ends the pool link for every player of one owner and gives back their recorded vitals.
     */
    static void restoreFromTamper(MinecraftServer server, UUID christener) {
        // Boss health attachments are removed before the players are restored.
        BossHealth.detachAll(christener);
        for (IIll.IIII returnedState : tamper.do__31(christener)) {
            ServerPlayer player = server.getPlayerList().getPlayer(returnedState.do_());
            if (player != null) {
                // Vitals are restored only for living players. Health is clamped to between 1 and
                // max, and absorption is capped at the player's max.
                if (syncedHealth(player) > 0f) {
                    setVitals(player,
                            Math.min(player.getMaxHealth(), Math.max(1f, returnedState.do__2())),
                            Math.min(returnedState.if_(), player.getMaxAbsorption()));
                }
                syncState(player, 0, false, null);
            }
        }
    }

    /**
     * Refills a living player to max health with no absorption, then resyncs and logs the pool
     * against MAX_POOL.
     */
    private static void resetPool(ServerPlayer player) {
        if (syncedHealth(player) > 0f) {
            setVitals(player, player.getMaxHealth(), 0f);
        }
        syncState(player, 0, false, null);
        MrityuDemo.LOGGER.info(constantString27(),
                player.getName().getString(),
                Math.round(tamper.do__4(player.getUUID())),
                Math.round(MAX_POOL));
    }

    /**
     * A null record from do__16 means nothing to restore and no sync.
     */
    private static void restoreFromRecord(ServerPlayer player) {
        IIll.IIII entry = tamper.do__16(player);
        if (entry == null) return;
        if (syncedHealth(player) > 0f) {
            setVitals(player,
                    Math.min(player.getMaxHealth(), Math.max(1f, entry.do__2())),
                    Math.min(entry.if_(), player.getMaxAbsorption()));
        }
        syncState(player, 0, false, null);
        MrityuDemo.LOGGER.info(constantString28(),
                player.getName().getString(),
                Math.round(tamper.do__4(player.getUUID())));
    }

    /**
     * Picks the usable core with the smallest do__17 value for this player. Ties keep the first,
     * and an empty level yields null.
     */
    private static UUID nearestCoreUuid(ServerLevel level, ServerPlayer player) {
        II1l best = null;
        // Cores from activeBossesIn are filtered here by isUsableCore.
        for (II1l core : IllI.activeBossesIn(level)) {
            if (isUsableCore(core)
                    && (best == null || core.do__17(player) < best.do__17(player))) {
                best = core;
            }
        }
        return best == null ? null : best.getUuid();
    }

    /**
     * Requires the entity to still be present and extraState to be below 240.
     */
    private static boolean isUsableCore(II1l core) {
        return !core.isRemoved()
                && core.extraState < 240;
    }

    // --- Server setup and saving ---------------------------------------------------

    private static void init(MinecraftServer server) {
        // The class list is used only for its length in the failure message.
        Class<?>[] checkedClasses = {LivingEntity.class, Entity.class, ServerPlayer.class, Inventory.class,
                ServerGamePacketListenerImpl.class, ServerLevel.class, PlayerList.class, MinecraftServer.class};
        // Fails hard when III1.do_() reports fewer than 33; the message includes the count, the 33
        // and the list length of 8.
        if (cyou.rimuru.mrityu.tamper.III1.do_() < 33) {
            throw new IllegalStateException(constantString32()
                    + cyou.rimuru.mrityu.tamper.III1.do_() + constantString31() + 33 + constantString30()
                    + checkedClasses.length + constantString29());
        }
        // tamper.do_ runs on every attempt. If do__2 then refuses, the attempt counts as failed
        // and no state is touched.
        tamper.do_(server);
        if (!tamper.do__2(server)) {
            // The 601st consecutive failure throws instead of retrying on the next tick.
            if (++initFailures > 600) {
                throw new IllegalStateException(constantString33());
            }
            return;
        }
        // From here on the server is active, and all per-server state is reset before the saved
        // pools are loaded.
        initFailures = 0;
        activeServer = server;
        sessions.clear();
        deathStates.clear();
        savedPlayers.clear();
        savedStamps.clear();
        protectionUntil.clear();
        relocations.clear();
        synchronized (pendingRespawns) {
            pendingRespawns.clear();
        }
        List<UUID> rejected = new ArrayList<>();
        // Each stored blob is offered to tamper.do__33. A result of 2 rejects it; any other result
        // records the current revision as already saved.
        for (Map.Entry<UUID, byte[]> entry : ByteDataStore.get(server).snapshot().entrySet()) {
            UUID uuid = entry.getKey();
            if (tamper.do__33(uuid, entry.getValue()) == 2) {
                MrityuDemo.LOGGER.warn(constantString34(), uuid);
                rejected.add(uuid);
                continue;
            }
            // Recording the revision makes saveOne skip pools that have not changed since loading.
            savedStamps.put(uuid, tamper.do__11(uuid));
        }
        // Rejected entries are removed after the loop, not while the snapshot is being iterated.
        for (UUID uuid : rejected) {
            ByteDataStore.get(server).remove(uuid);
        }
        // Boss data load failures are logged and do not undo the pool setup.
        try {
            BossSavedData.load(server);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.error(constantString35(), new Object[]{e});
        }
    }

    /** The session of a player, refreshed when the player object or the level changes. */
    private static Session sessionFor(ServerPlayer player, ServerLevel level) {
        // Returns early only when both the player object and the level are unchanged; otherwise
        // the session is rebound and its start tick reset.
        Session session = sessions.computeIfAbsent(player.getUUID(), uuid -> new Session());
        if (session.player == player && session.level == level) {
            return session;
        }
        // Only a new player object triggers the attachment check, fall protection and a forced
        // resync; a level change just rebinds.
        boolean newPlayer = session.player != player;
        session.player = player;
        session.level = level;
        session.startTick = level.getServer().getTickCount();
        if (newPlayer) {
            // An attachment that tamper.do__33 rejects with 2 is removed from the player.
            IIlI attached = player.getAttached(ATTACHMENT);
            if (attached != null && attached.data().length > 0
                    && tamper.do__33(player.getUUID(), attached.data()) == 2) {
                MrityuDemo.LOGGER.warn(constantString36(), player.getName().getString());
                player.removeAttached(ATTACHMENT);
            }
            // A guarded player who appears in the air is marked for fall protection.
            if (tamper.do__3(player.getUUID()) && !player.onGround()) {
                IlII.markFallProtected(player);
            }
            // Setting lastHealth to -1 cannot match a pool value, which is at least 0, so the
            // following syncState always sends.
            session.lastHealth = -1;
            syncState(player, 0, false, null);
        }
        // tamper.int__2 runs on every call, even when the session was unchanged.
        tamper.int__2(player);
        return session;
    }

    /** Writes a pool to the save and the player attachment when its revision changed. */
    private static void saveOne(MinecraftServer server, UUID uuid) {
        // A negative revision means there is nothing to save.
        long revision = tamper.do__11(uuid);
        Long saved = savedStamps.get(uuid);
        // Writes only when the revision differs from the last one saved. The first save of a pool
        // happens when no stamp exists.
        if (revision >= 0L && (saved == null || saved.longValue() != revision)) {
            byte[] bytes = tamper.do__32(uuid);
            // Null bytes leave the stamp unchanged, so the next call tries again.
            if (bytes == null) {
                return;
            }
            // Written to the store and, for an online player, to the persistent attachment as
            // well.
            ByteDataStore.get(server).put(uuid, bytes);
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                player.setAttached(ATTACHMENT, new IIlI(bytes));
            }
            // The stamp is updated last, only after both writes.
            savedStamps.put(uuid, revision);
        }
    }

    /**
     * Retries init until it accepts this server, then lets tamper run its own tick.
     */
    public static void onServerTick(MinecraftServer server) {
        if (activeServer != server) {
            init(server);
        }
        tamper.if_(server);
    }

    /**
     * ActiveSkills ticks only when tickSystems actually ran this tick.
     */
    public static void postTick(MinecraftServer server) {
        if (!tickSystems(server)) return;
        try {
            ActiveSkills.tick(server);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.error(constantString37(), new Object[]{e});
        }
    }

    /**
     * Returns false while init has not accepted this server or tamper provides no player array.
     */
    public static boolean tickSystems(MinecraftServer server) {
        if (activeServer != server) {
            init(server);
            if (activeServer != server) return false;
        }
        // The array goes to syncPlayers as the players whose deaths are to be run.
        ServerPlayer[] players = tamper.do__22(server);
        if (players == null) return false;
        try {
            tickAll(server, players);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.error(constantString38(), new Object[]{e});
        }
        return true;
    }

    /**
     * Every stage runs in its own try, so one failing player or level does not stop the rest of
     * the tick.
     */
    private static void tickAll(MinecraftServer server, ServerPlayer[] seeds) {
        try {
            syncPlayers(server, seeds);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.error(constantString39(), new Object[]{e});
        }

        // The counter moves before the per-player work, so relocations recorded this tick use the
        // updated value.
        tickCount++;
        // Every 20th call resyncs clients, saves changed pools and may restore owners' players.
        boolean refresh = tickCount % 20 == 0;
        // Levels and their player lists are copied, so deaths, respawns and teleports during the
        // loop do not disturb the iteration.
        for (ServerLevel level : new ArrayList<>(server.levels.values())) {
            List<II1l> usable;
            try {
                usable = IllI.activeBossesIn(level);
                usable.removeIf(core -> !isUsableCore(core));
            } catch (RuntimeException e) {
                MrityuDemo.LOGGER.error(constantString40(), new Object[]{e});
                usable = new ArrayList<>();
            }
            // For each player: session and core logic, then drain unless do__6, then clearing
            // III1l state.
            for (ServerPlayer player : new ArrayList<>(level.players)) {
                try {
                    tickPlayer(server, level, usable, player, refresh);
                } catch (RuntimeException e) {
                    MrityuDemo.LOGGER.error(constantString41(), new Object[]{e});
                }
                try {
                    // Players flagged by do__6 are not drained.
                    if (!tamper.do__6(player))
                        applyDrain(level, player);
                } catch (RuntimeException e) {
                    MrityuDemo.LOGGER.error(constantString42(), new Object[]{e});
                }
                try {
                    // Runs after the drain, whether or not the steps before it failed.
                    III1l.clearState(player);
                } catch (RuntimeException e) {
                    MrityuDemo.LOGGER.error(constantString43(), new Object[]{e});
                }
            }
        }
        // Global work runs once per tick, after all levels.
        try {
            tickGlobal(server, refresh);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.error(constantString44(), new Object[]{e});
        }
    }

    /**
     * Per-player session upkeep: restores players whose owner's boss is gone, resets pools near a
     * core, and restores vitals away from one.
     */
    private static void tickPlayer(MinecraftServer server, ServerLevel level, List<II1l> usable,
            ServerPlayer player, boolean refresh) {
        // The session is refreshed before the do__6 check, so it tracks flagged players too.
        UUID uuid = player.getUUID();
        Session session = sessionFor(player, level);
        if (tamper.do__6(player)) return;
        UUID ownerId = tamper.do__5(uuid);
        // On refresh ticks, an owner whose boss is gone has all of its players restored unless
        // tamper.for_ holds them. The owner is then read again.
        if (refresh && ownerId != null && !IllI.isBossPresent(server, ownerId)
                && !tamper.for_(uuid)) {
            restoreFromTamper(server, ownerId);
            ownerId = tamper.do__5(uuid);
        }
        // Read after the possible restore, so it reflects the current link.
        boolean guarded = tamper.do__3(uuid);
        UUID inside = null;
        double insideDistance = Double.MAX_VALUE;
        // Nearest core within range of the player.
        for (II1l other : usable) {
            // Cores with hasFlagFour set are ignored.
            if (other.hasFlagFour()) continue;
            double distance = IlII.do__2(other, player);
            // The core closest by IlII.do__2 within the 160000 limit wins.
            if (distance <= 160000.0 && distance < insideDistance) {
                insideDistance = distance;
                inside = other.getUuid();
            }
        }
        // Players flagged by do__19 skip all core handling this tick.
        if (inside != null && !tamper.do__19(player)) {
            // Inside the owner's own core, a guarded player's health stays pinned at max with no
            // absorption, while the pool takes the damage.
            if (guarded && inside.equals(ownerId)) {
                // Writes only when something differs, to avoid a health write every tick.
                if (syncedHealth(player) != player.getMaxHealth()
                        || player.getAbsorptionAmount() != 0f) {
                    setVitals(player, player.getMaxHealth(), 0f);
                }
            } else {
                // A player already at zero gets tamper.for__3 and nothing else this tick.
                if (syncedHealth(player) <= 0f) {
                    tamper.for__3(player);
                    return;
                }
                // A result of 1 from do__15 refills the pool. Within 60 server ticks of the
                // session starting, int__2 also runs again.
                if (tamper.do__15(player, inside) == 1) {
                    resetPool(player);
                    if (server.getTickCount() - session.startTick
                            <= 60) tamper.int__2(player);
                }
            }
            // The state bits from do__21 go to III1l; bit 4 or a refresh tick forces a client
            // sync.
            int state = tamper.do__21(player);
            III1l.onFlags(player, state);
            if (refresh || (state & 4) != 0) syncState(player, 0, false, null);
        } else if (guarded && !hasProtectionWindow(player)) {
            // Away from every core and outside a protection window, a guarded player gets recorded
            // vitals back.
            restoreFromRecord(player);
        }
    }

    /**
     * Runs once per tick after the players: boss housekeeping, trespass reports, then periodic
     * saving.
     */
    private static void tickGlobal(MinecraftServer server, boolean refresh) {
        try {
            BossForce.tidy(server);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.error(constantString45(), new Object[]{e});
        }
        // These two share one try, so a failure in tick also skips update.
        try {
            BossSavedData.tick(server);
            MainBosses.update(server);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.error(constantString46(), new Object[]{e});
        }
        // Each report is logged. It goes to TamperWatch with the player when the UUID is online,
        // or as an anonymous trespass otherwise.
        for (IIll.III1 trespass : tamper.do__35()) {
            ServerPlayer still = null;
            try {
                // A null UUID or a missing player list gives no player, and the report is still
                // sent.
                still = trespass.do_() == null
                        || server.getPlayerList() == null
                        ? null
                        : server.getPlayerList().getPlayer(trespass.do_());
            } catch (RuntimeException e) {
                MrityuDemo.LOGGER.warn(constantString47(), new Object[]{e});
            }
            MrityuDemo.LOGGER.warn(constantString48(), trespass.do_(), trespass.do__2());
            if (still != null)
                TamperWatch.do__10(
                        constantString49() + trespass.do__2(), still);
            else
                TamperWatch.trespass(constantString50() + trespass.do__2());

            // When do__4 is set, TamperWatch.do__5 also runs, with the player if online.
            if (trespass.do__4()) TamperWatch.do__5(server, null,
                    constantString51(), trespass.do__3(), still);
        }
        // On refresh ticks, saveOne skips unchanged revisions, so only changed pools are written.
        if (refresh) {
            UUID[] carriers = tamper.do__12();
            for (UUID uuid : carriers) saveQuietly(server, uuid);
            for (UUID uuid : new ArrayList<>(savedStamps.keySet())) saveQuietly(server, uuid);
            // A changed state is scheduled for saving at most every hundred ticks.
            if (dirty && tickCount - lastSaveTick >= 100) {
                // Clearing pendingSaveDamage here means the threshold in commitDamage counts from
                // the last save.
                dirty = false;
                pendingSaveDamage = 0f;
                lastSaveTick = tickCount;
                try {
                    ByteDataStore.storage(server).scheduleSave();
                } catch (RuntimeException e) {
                    MrityuDemo.LOGGER.error(constantString52(), new Object[]{e});
                }
            }
        }
    }

    /**
     * Logs a failed save so the other UUIDs in the same pass are still saved.
     */
    private static void saveQuietly(MinecraftServer server, UUID carrier) {
        try {
            saveOne(server, carrier);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.error(constantString53(), new Object[]{e});
        }
    }

    /**
     * Saves every pool tamper reports and flushes the store with saveAndJoin, unlike the scheduled
     * save in tickGlobal.
     */
    private static void saveAll(MinecraftServer server) {
        // Does nothing off the active server's thread, or for another server.
        if (server == null || server != activeServer || !server.isSameThread()) return;
        pendingSaveDamage = 0f;
        // Only do__12 UUIDs are saved here; stamp-only UUIDs wait for the next refresh pass.
        UUID[] uuids = tamper.do__12();
        for (UUID uuid : uuids) saveQuietly(server, uuid);
        try {
            ByteDataStore.storage(server).saveAndJoin();
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.error(constantString54(), new Object[]{e});
        }
    }

    // --- Drain -------------------------------------------------------------------

    /** Whether the owner's island stands and was first seen less than 300 ticks ago. */
    private static boolean isInGrace(UUID ownerId) {
        // Reads activeServer once, so the tick read below uses the same server that was checked
        // for null.
        MinecraftServer server = activeServer;
        II1l island = ownerId == null || server == null
                ? null : IllI.findBoss(ownerId);
        boolean standing;
        try {
            // An exception from the boss helper counts as not standing.
            standing = island != null && island.getHelper().isFightStanding();
        } catch (RuntimeException e) {
            standing = false;
        }
        // When the fight is not standing the start mark is dropped, so the grace period starts
        // over when it stands again.
        if (!standing) {
            graceStartTicks.remove(ownerId);
            return false;
        }
        // Example: first seen standing at tick 1000, grace lasts while now is below 1300.
        int now = server.tickCount;
        return now - graceStartTicks.computeIfAbsent(ownerId, k -> now)
                < 300;
    }

    /**
     * Drains the amount reported by tamper.for__2 from a player's pool, charged to the owner.
     */
    private static void applyDrain(ServerLevel level, ServerPlayer player) {
        // The amount is already in pool units; commitDamage and applyHurtEffects divide it by 200
        // for vanilla effects.
        float available = tamper.for__2(player.getUUID());
        // Nothing to drain, or a do__19 player, ends here.
        if (available <= 0 || tamper.do__19(player)) return;
        UUID ownerId = tamper.do__5(player.getUUID());
        // No drain during the first 300 ticks of the owner's standing fight.
        if (isInGrace(ownerId)) return;
        // Flags 15 set bits 1, 2, 4 and 8 together.
        IIll.IIIl outcome = tamper.do__17(player, ownerId, available, 15);
        if (outcome == null) return;
        DamageSource source = null;
        try {
            source = lIIlI.create(level, lIIlI.KEY_1,
                    ownerId == null ? null : IllI.findBoss(ownerId));
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constantString55(), new Object[]{e});
        }
        MrityuDemo.LOGGER.info(constantString56(),
                player.getName().getString());
        // The source's attacker is the owner's boss when one is found; with no owner or an unbuilt
        // source it can be null.
        commitDamage(level, player, source, available, outcome);
    }

    // --- Extension surface -------------------------------------------------------

    static boolean isOwnedBy(ServerPlayer player, II1l core) {
        // A null core is never owned.
        return core != null && tamper.do__20(player, core.getUuid());
    }

    /**
     * Records a hit through tamper.do__26 and returns its result. The store is marked dirty
     * whatever that result is.
     */
    static boolean recordHit(Object core, UUID christener, UUID target,
                             float damage, int type, boolean bypassArmor, boolean successfuleffect) {
        // Set before the call, so the next refresh may schedule a save even if recording fails.
        dirty = true;
        return tamper.do__26(core, christener, target, damage,
                type, bypassArmor, successfuleffect);
    }

    @SuppressWarnings("unused")
    static void addPool(UUID christener, UUID target, float amount, boolean splash) {
        tamper.do__27(christener, target, amount, splash);
    }

    @SuppressWarnings("unused")
    static void removeEntry(Object core, UUID a, UUID b, boolean keep) {
        tamper.do__28(core, a, b, keep);
    }

    @SuppressWarnings("unused")
    static boolean isCoreLinked(UUID core, UUID target) {
        return tamper.do__9(core, target);
    }

    /**
     * Read by applyLocatedDamage for its bit-8 flag.
     */
    static void setMagicFlag(boolean on) {
        magicFlag = on;
    }

    @SuppressWarnings("unused")
    static int countOf(UUID christener) {
        return tamper.do__14(christener);
    }

    /**
     * The result of tamper.do__19 is discarded.
     */
    public static void refresh(ServerPlayer player) {
        tamper.do__19(player);
    }

    // --- The S2C mirror ----------------------------------------------------------

    /** Sends the pool state to the client; unchanged state is resent only after a minimum interval. */
    private static void syncState(ServerPlayer player, int popped, boolean system,
                                  Vec3 at) {
        // Players whose clients cannot receive the packet type get nothing, and their session
        // stays unchanged.
        if (!RimuNet.canSend(player, I1lll.do__3)) return;
        UUID uuid = player.getUUID();
        boolean guarded = tamper.do__3(uuid);
        // Rounded up and floored at zero: 799.3 sends 800, and a negative pool sends 0.
        int pool = Mth.ceil(Math.max(0f, tamper.do__4(uuid)));
        // Bit 1 is guarded, bit 2 a system (boss) hit, bit 4 a position included.
        int flags = (guarded ? 1 : 0)
                | (system ? 2 : 0)
                | (at != null ? 4 : 0);
        // Creates a session if none exists, so this works before sessionFor has seen the player.
        Session session = sessions.computeIfAbsent(uuid, unused -> new Session());
        long now = player.level().getServer().getTickCount();
        // Skipped only when nothing popped, pool and guarded state match the last send, and fewer
        // than constantLong57() ticks have passed.
        if (popped <= 0 && session.lastHealth == pool && session.lastGuarded == guarded
                && now - session.lastSentTick < constantLong57()) return;
        // The last-sent values are recorded before sending, so the throttle applies to the next
        // call.
        session.lastHealth = pool;
        session.lastGuarded = guarded;
        session.lastSentTick = now;
        // The maximum is sent as 4000. A null position sends zeros with bit 4 clear.
        RimuNet.send(player, new I1lll(pool, Math.round(MAX_POOL),
                Math.max(0, popped), flags,
                at == null ? 0f : (float) at.x,
                at == null ? 0f : (float) at.y,
                at == null ? 0f : (float) at.z));
    }

    // --- String and number constants ---------------------------------------------

    private static Object IFl(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // Decodes a constant by XOR. The seed mixes the lookup class name hash times 31 with the
        // name hash, then XORs the fixed key, because addition binds before XOR.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xda1b1dce;
        char[] chars = encoded.toCharArray();
        // Each character is XORed with the upper 16 bits of a linear congruential step (times
        // 1103515245, plus 12345).
        for (int index = 0; index < chars.length; index++) {
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        // A long is built from the first four decoded characters, 16 bits each, high to low.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        // An int is built from the first two decoded characters.
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        // Any other requested type returns an interned String.
        return new String(chars).intern();
    }

    /**
     * Each constant method follows the same pattern: read its slot in LinkCell.cells, and on the
     * first call resolve through decoderHandle and keep either the value or the LinkageError.
     */
    private static int constantInt0() {
        LinkCell linked = LinkCell.cells.get(0);
        // A failure is stored in the slot, so later calls throw the same error without resolving
        // again.
        if (linked == null) {
            try {
                linked = LinkCell.keep(0,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        // Unboxes the stored Integer; a stored error is thrown instead.
        return (int) linked.get();
    }

    /**
     * Slot 1 caches the handle to the decoder, looked up with the signature from decoderType.
     */
    private static MethodHandle decoderHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(l1ll.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError before being
                // stored.
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, requested type and encoded text, returning Object, matching IFl's parameters.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as constantInt0, using slot 2.
     */
    private static int constantInt1() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * The string constant methods differ only in slot number; slots 3 to 57 are strings and slot
     * 58 is a long.
     */
    private static String constantString2() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString3() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString4() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString5() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString6() {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCell.keep(7,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString7() {
        LinkCell linked = LinkCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCell.keep(8,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString8() {
        LinkCell linked = LinkCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCell.keep(9,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString9() {
        LinkCell linked = LinkCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCell.keep(10,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString10() {
        LinkCell linked = LinkCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkCell.keep(11,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString11() {
        LinkCell linked = LinkCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkCell.keep(12,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString12() {
        LinkCell linked = LinkCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkCell.keep(13,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString13() {
        LinkCell linked = LinkCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkCell.keep(14,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(14, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString14() {
        LinkCell linked = LinkCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkCell.keep(15,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(15, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString15() {
        LinkCell linked = LinkCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkCell.keep(16,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(16, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString16() {
        LinkCell linked = LinkCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkCell.keep(17,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(17, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString17() {
        LinkCell linked = LinkCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkCell.keep(18,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "DST", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(18, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString18() {
        LinkCell linked = LinkCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkCell.keep(19,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString19() {
        LinkCell linked = LinkCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkCell.keep(20,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString20() {
        LinkCell linked = LinkCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkCell.keep(21,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(21, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString21() {
        LinkCell linked = LinkCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkCell.keep(22,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(22, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString22() {
        LinkCell linked = LinkCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkCell.keep(23,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(23, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString23() {
        LinkCell linked = LinkCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkCell.keep(24,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(24, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString24() {
        LinkCell linked = LinkCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkCell.keep(25,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(25, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString25() {
        LinkCell linked = LinkCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkCell.keep(26,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(26, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString26() {
        LinkCell linked = LinkCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkCell.keep(27,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString27() {
        LinkCell linked = LinkCell.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkCell.keep(28,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(28, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString28() {
        LinkCell linked = LinkCell.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkCell.keep(29,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(29, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString29() {
        LinkCell linked = LinkCell.cells.get(30);
        if (linked == null) {
            try {
                linked = LinkCell.keep(30,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(30, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString30() {
        LinkCell linked = LinkCell.cells.get(31);
        if (linked == null) {
            try {
                linked = LinkCell.keep(31,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(31, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString31() {
        LinkCell linked = LinkCell.cells.get(32);
        if (linked == null) {
            try {
                linked = LinkCell.keep(32,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(32, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString32() {
        LinkCell linked = LinkCell.cells.get(33);
        if (linked == null) {
            try {
                linked = LinkCell.keep(33,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(33, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString33() {
        LinkCell linked = LinkCell.cells.get(34);
        if (linked == null) {
            try {
                linked = LinkCell.keep(34,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(34, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString34() {
        LinkCell linked = LinkCell.cells.get(35);
        if (linked == null) {
            try {
                linked = LinkCell.keep(35,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(35, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString35() {
        LinkCell linked = LinkCell.cells.get(36);
        if (linked == null) {
            try {
                linked = LinkCell.keep(36,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(36, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString36() {
        LinkCell linked = LinkCell.cells.get(37);
        if (linked == null) {
            try {
                linked = LinkCell.keep(37,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(37, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString37() {
        LinkCell linked = LinkCell.cells.get(38);
        if (linked == null) {
            try {
                linked = LinkCell.keep(38,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(38, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString38() {
        LinkCell linked = LinkCell.cells.get(39);
        if (linked == null) {
            try {
                linked = LinkCell.keep(39,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(39, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString39() {
        LinkCell linked = LinkCell.cells.get(40);
        if (linked == null) {
            try {
                linked = LinkCell.keep(40,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(40, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString40() {
        LinkCell linked = LinkCell.cells.get(41);
        if (linked == null) {
            try {
                linked = LinkCell.keep(41,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(41, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString41() {
        LinkCell linked = LinkCell.cells.get(42);
        if (linked == null) {
            try {
                linked = LinkCell.keep(42,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(42, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString42() {
        LinkCell linked = LinkCell.cells.get(43);
        if (linked == null) {
            try {
                linked = LinkCell.keep(43,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(43, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString43() {
        LinkCell linked = LinkCell.cells.get(44);
        if (linked == null) {
            try {
                linked = LinkCell.keep(44,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(44, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString44() {
        LinkCell linked = LinkCell.cells.get(45);
        if (linked == null) {
            try {
                linked = LinkCell.keep(45,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(45, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString45() {
        LinkCell linked = LinkCell.cells.get(46);
        if (linked == null) {
            try {
                linked = LinkCell.keep(46,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(46, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString46() {
        LinkCell linked = LinkCell.cells.get(47);
        if (linked == null) {
            try {
                linked = LinkCell.keep(47,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(47, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString47() {
        LinkCell linked = LinkCell.cells.get(48);
        if (linked == null) {
            try {
                linked = LinkCell.keep(48,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(48, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString48() {
        LinkCell linked = LinkCell.cells.get(49);
        if (linked == null) {
            try {
                linked = LinkCell.keep(49,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(49, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString49() {
        LinkCell linked = LinkCell.cells.get(50);
        if (linked == null) {
            try {
                linked = LinkCell.keep(50,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(50, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString50() {
        LinkCell linked = LinkCell.cells.get(51);
        if (linked == null) {
            try {
                linked = LinkCell.keep(51,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(51, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString51() {
        LinkCell linked = LinkCell.cells.get(52);
        if (linked == null) {
            try {
                linked = LinkCell.keep(52,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(52, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString52() {
        LinkCell linked = LinkCell.cells.get(53);
        if (linked == null) {
            try {
                linked = LinkCell.keep(53,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(53, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString53() {
        LinkCell linked = LinkCell.cells.get(54);
        if (linked == null) {
            try {
                linked = LinkCell.keep(54,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(54, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString54() {
        LinkCell linked = LinkCell.cells.get(55);
        if (linked == null) {
            try {
                linked = LinkCell.keep(55,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(55, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString55() {
        LinkCell linked = LinkCell.cells.get(56);
        if (linked == null) {
            try {
                linked = LinkCell.keep(56,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(56, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString56() {
        LinkCell linked = LinkCell.cells.get(57);
        if (linked == null) {
            try {
                linked = LinkCell.keep(57,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(57, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Unboxes the stored Long; syncState uses it as the resend interval in ticks.
     */
    private static long constantLong57() {
        LinkCell linked = LinkCell.cells.get(58);
        if (linked == null) {
            try {
                linked = LinkCell.keep(58,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(58, null, error);
            }
        }
        return (long) linked.get();
    }

    /** The persistent blob carrying the serialised pool state. */
    private record IIlI(byte[] data) {

        /** Buffer codec with an empty buffer as the default for a missing field. */
        static final Codec<IIlI> CODEC = Codec.BYTE_BUFFER
                .optionalFieldOf(constantString58(), ByteBuffer.allocate(0))
                .xmap(IIlI::fromBuffer, blob -> ByteBuffer.wrap(blob.data())).codec();

        /**
         * Copies the readable bytes from a duplicate, so the source buffer's position is not
         * moved.
         */
        static IIlI fromBuffer(ByteBuffer buffer) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.duplicate().get(bytes);
            return new IIlI(bytes);
        }

        /**
         * Returns the record's own array, not a copy.
         */
        public byte[] toBytes() {
            return data;
        }

        /**
         * Same decoder scheme as IFl, but with its own key, used for the record's constants.
         */
        private static Object ZW(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
            int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x65034062;
            char[] chars = encoded.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                seed = seed * 1103515245 + 12345;
                chars[index] ^= seed >>> 16;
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
         * Slot 59 holds the codec's field name.
         */
        private static String constantString58() {
            LinkCell linked = LinkCell.cells.get(59);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(59,
                            LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = LinkCell.keep(59, null, error);
                }
            }
            return (String) linked.get();
        }

        /**
         * Slot 60 caches this record's own decoder handle, separate from the outer class's slot 1.
         */
        private static MethodHandle decoderHandle() {
            LinkCell linked = LinkCell.cells.get(60);
            if (linked == null) {
                try {
                    linked = LinkCell.keep(60, MethodHandles.lookup().findStatic(IIlI.class, "", decoderType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = LinkCell.keep(60, null, LinkCell.failure(error));
                } catch (LinkageError error) {
                    linked = LinkCell.keep(60, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType decoderType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }
    }

    /**
     * Per-UUID state: which player object and level the session is bound to, and what was last
     * sent to that client.
     */
    private static final class Session {
        ServerPlayer player;
        Level level;

        /** Server tick at which the player object or level last changed. */
        int startTick;
        /**
         * -1 means nothing sent yet; a pool value is never negative, so the next sync always
         * sends.
         */
        int lastHealth = -1;
        /**
         * Compared together with lastHealth, so a change in guarded state alone also forces a
         * send.
         */
        boolean lastGuarded;
        /**
         * Server tick of the last send, used for the resend interval.
         */
        long lastSentTick;
    }

    /**
     * Tracks one attempted death of one ServerPlayer object across ticks.
     */
    private static final class DeathState {
        final ServerPlayer player;

        /**
         * Passed to die. Can be null when no source could be built.
         */
        DamageSource source;
        /**
         * True once the death has settled, so finishDeath stops trying.
         */
        boolean finished;
        /**
         * True once items were dropped and the death announced, so they happen at most once per
         * state unless syncPlayers reopens it.
         */
        boolean finalized;
        /**
         * Consecutive checks in syncPlayers where a carrier stayed alive; reaching 4 forces a
         * respawn.
         */
        int strikes;

        DeathState(ServerPlayer player) {
            this.player = player;
        }
    }

    /**
     * A respawn point a player is kept near for a limited number of ticks.
     */
    private static final class Relocation {
        /**
         * The player object that existed at recording time. A different object with the same UUID
         * means the respawn has happened.
         */
        final ServerPlayer player;
        /**
         * Stored as a key and resolved again when teleporting, so an unloaded level ends the
         * relocation.
         */
        final ResourceKey<Level> dimension;
        final Vec3 position;
        final float yRot, xRot;
        /**
         * Horizontal radius inside which no teleport happens.
         */
        final double radius;
        /**
         * A tickCount value, not a server tick.
         */
        final int deadline;

        Relocation(ServerPlayer player, ServerLevel level, Vec3 position,
                   float yRot, float xRot, double radius, int deadline) {
            this.player = player;
            this.dimension = level.dimension();
            this.position = position;
            this.yRot = yRot;
            this.xRot = xRot;
            this.radius = radius;
            this.deadline = deadline;
        }
    }

    /** Lazily resolved constants, each kept once per cell together with any linkage error. */
    private static final class LinkCell {
        /**
         * 61 slots, numbered 0 to 60; each is filled at most once.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(61);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first cell stored wins a race. A later caller gets the cell already there, even if
         * it holds an error.
         */
        static LinkCell keep(int slotIndex, Object value, LinkageError error) {
            cells.compareAndSet(slotIndex, null, new LinkCell(value, error));
            return cells.get(slotIndex);
        }

        /**
         * Throws the stored LinkageError on every call, so a failed constant keeps failing the
         * same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap and requires a CallSite whose target type equals arguments[2].
         * Errors pass through, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is expected to be the MethodType the call site must have.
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

        /**
         * Invokes a decoder and passes its result through an identity handle of type arguments[2],
         * which casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a handle that does not take a Lookup first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: the cause if it already is one, otherwise
         * the error matching the exception type, with the cause attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any type not matched below.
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
            // Chains the original cause when there is one, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable without declaring it, by casting to an unchecked type parameter.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
