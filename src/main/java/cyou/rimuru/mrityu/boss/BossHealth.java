/*
 * Keeps a persistent BossState attachment (region UUID, pool, restore health) on each bound mob
 * and keeps the mob's visible health in step with it. Damage reaches the pool through applyDamage,
 * which binds on the first hit, applies a per-mob cooldown and hands off to dealDamage.
 * absorbDamage turns outside health writes into pool loss, and every health write made here goes
 * through setHealthSilently so absorbDamage skips it. Each server tick erases up to 32 queued
 * bosses, rechecks erased bodies and then, unless flushing, scans a bounded slice of each level's
 * targets to bind, resync, release or detach them. register must run once to hook the tick, entity
 * load and server stop events.
 */
package cyou.rimuru.mrityu.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cyou.rimuru.mrityu.Il1lI.lIIlI;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.mixin.LivingEntityHurtAccess;
import cyou.rimuru.rimulib.erase.ErasePolicy;
import cyou.rimuru.rimulib.erase.Erasure;

import it.unimi.dsi.fastutil.doubles.DoubleDoubleImmutablePair;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Boss mobs bound to a region. A bound boss carries a hidden pool of 4000
 * points; damage is taken from the pool and the visible health is derived
 * from the pool's fraction of the mob's maximum health. When the pool runs
 * out the boss is queued and erased on a later tick.
 */
public final class BossHealth {
    private BossHealth() {}

    /** Policy for the single Erasure hit given to a boss whose pool ran out. */
    private static final ErasePolicy ERASE_POLICY
            = ErasePolicy.unmake(lIIlI.KEY_1, lIIlI.KEY_0);

    /**
     * The binding record: owning region, pool and restore health.
     * Persistent, so it is saved with the entity.
     */
    public static final AttachmentType<BossState> ATTACHMENT
            = AttachmentRegistry.createPersistent(
            Identifier.fromNamespaceAndPath(constant$0(), constant$1()), BossState.CODEC);

    /** Per-boss cooldown bookkeeping. */
    private static final Map<UUID, HitState> hitStates = new HashMap<>();
    /** Loaded bosses that currently hold an active binding. */
    private static final Map<UUID, LivingEntity> bosses = new LinkedHashMap<>();
    /** Bosses whose pool is empty, waiting to be erased. */
    private static final ArrayDeque<LivingEntity> pendingErase = new ArrayDeque<>();
    /** Erased bosses, held weakly. */
    private static final Set<LivingEntity> erased = Collections.newSetFromMap(new WeakHashMap<>());
    /** Recently erased bosses, rechecked every tick. */
    private static final ArrayDeque<TrackedEntity> erasedEntities = new ArrayDeque<>();
    /**
     * Once erasedEntities grows past this, its oldest entries are polled off first.
     */
    private static final int ERASED_ENTITY_CAP = 512;
    /** Per-dimension position of the rolling entity scan. */
    private static final Map<ResourceKey<Level>, Integer> scanCursors = new HashMap<>();
    /**
     * Most mobs updated per level per tick; a level with fewer targets has each one updated once.
     */
    private static final int SCAN_BUDGET = 128;

    /**
     * Nesting depth of our own health writes in {@link #setHealthSilently},
     * so {@link #absorbDamage} can ignore them. Decremented in a finally block.
     */
    private static int suppressDepth = 0;

    /**
     * Each call registers the tick, load and stopping listeners again, so it is meant to run once
     * at startup.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BossHealth::tick);
        // Re-apply a saved binding when a non-player mob is loaded.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Players are never bound, matching the other entry points of this class.
            if (entity instanceof LivingEntity mob && !(entity instanceof Player)) {
                restore(world, mob);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // When this check lets it through, every static collection and the flushing flag are
            // reset, because static state outlives a single server.
            if (!server.isStopped()) return;
            hitStates.clear();
            bosses.clear();
            pendingErase.clear();
            erased.clear();
            erasedEntities.clear();
            scanCursors.clear();
            flushing = false;
        });
    }

    public static boolean isTracked(Entity entity) {
        // A mob whose binding was released still carries the attachment but with restore -1, so it
        // counts as untracked and applyDamage binds it again.
        if (entity instanceof Player || !(entity instanceof LivingEntity mob)) return false;
        BossState state = mob.getAttached(ATTACHMENT);
        return state != null && state.isActive();
    }

    /** Remaining pool as a fraction of the full pool, or -1 when the mob is not bound. */
    public static float bossFraction(LivingEntity mob) {
        BossState state = mob.getAttached(ATTACHMENT);
        // Reads the pool even from a released binding, so an inactive but attached mob still gets
        // a fraction. Example: pool 1000 gives 1000 / 4000 = 0.25.
        return state == null ? -1f
                : Mth.clamp(state.pool() / 4000f, 0f, 1f);
    }

    static boolean isErased(LivingEntity mob) {
        // Skips the weak-set lookup entirely while nothing has been erased.
        return !erased.isEmpty() && erased.contains(mob);
    }

    /**
     * True only for a non-player mob that is not dying, whose synced health
     * is not positive, but whose {@link LivingEntity#getHealth()} still is.
     */
    static boolean isLive(LivingEntity mob) {
        // The synced value is checked first; the mob can only be live when that value has already
        // dropped to zero or below.
        if (mob instanceof Player
                || mob.deathTime > 0
                || ((LivingEntityHurtAccess) mob).mrityu$dead()
                || mob.getEntityData().get(LivingEntity.DATA_HEALTH_ID) > 0f) return false;
        // A getHealth that throws counts as not live instead of propagating into the tick.
        try {
            return mob.isAlive() && mob.getHealth() > 0f;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** The synced health when positive, else {@link LivingEntity#getHealth()} if that is positive. */
    private static float readHealth(LivingEntity mob) {
        // Prefers the synced value; the fallback can still return zero or a negative synced value
        // when neither is positive.
        float syncedHealth = mob.getEntityData().get(LivingEntity.DATA_HEALTH_ID);
        if (syncedHealth > 0f) return syncedHealth;
        try {
            float health = mob.getHealth();
            return health > 0f ? health : syncedHealth;
        } catch (RuntimeException ignored) {
            return syncedHealth;
        }
    }

    /**
     * Linear map from pool to health against the mob's maximum. Example: max 200, pool 1000 gives
     * 200 * 1000 / 4000 = 50.
     */
    private static float poolToHealth(LivingEntity mob, float pool) {
        // Clamp the maximum so the result stays finite and non-negative.
        float max = Math.max(1f, mob.getMaxHealth());
        if (pool <= 0f) {
            return 0f;
        }
        // Any positive pool yields at least 0.001, so a nearly empty pool never shows as zero
        // health. Example: max 20, pool 0.01 gives 0.00005, raised to 0.001.
        return Math.max(0.001f, max * pool / 4000f);
    }

    /** Every health write of ours passes through here, so {@link #absorbDamage} can tell it apart. */
    private static void setHealthSilently(LivingEntity mob, float health) {
        // A counter rather than a flag, so a nested write made from inside setHealth still leaves
        // suppression on until the outer call ends.
        suppressDepth++;
        try {
            mob.setHealth(health);
        } finally {
            suppressDepth--;
        }
        // The synced value is written directly as well, after the counter has dropped back, so the
        // tracked data holds exactly the value chosen here.
        mob.getEntityData().set(LivingEntity.DATA_HEALTH_ID, health);
    }

    /**
     * Converts an outside health write on a bound boss into pool loss.
     * {@code damage} is the requested health value. A value below the
     * current synced health takes the difference from the pool and the
     * health is re-derived from the pool. With an empty pool, a positive
     * value refills the pool proportionally unless the boss is awaiting
     * erasure.
     */
    public static boolean absorbDamage(Entity entity, float damage) {
        // Writes made through setHealthSilently, and any made while Il1I.isSuppressed reports
        // true, pass through untouched.
        if (suppressDepth > 0 || Il1I.isSuppressed()) return false;
        if (!(entity instanceof LivingEntity mob) || entity instanceof Player) return false;
        BossState state = mob.getAttached(ATTACHMENT);
        if (state == null || !state.isActive()) return false;
        float health = mob.getEntityData().get(LivingEntity.DATA_HEALTH_ID);
        float max = Math.max(1f, mob.getMaxHealth());
        // Empty pool: a positive request refills the pool in proportion, e.g. 100 on a max of 200
        // gives min(4000, 100 * 4000 / 200) = 2000, and returns false. A boss marked by BossForce
        // for erasure gets no refill and returns true for a positive request.
        if (state.pool() <= 0f) {
            if (damage > 0f && !BossForce.forced(mob)) {
                mob.setAttached(ATTACHMENT, state.withPool(Math.min(4000f, damage * 4000f / max)));
                return false;
            }
            return damage > 0f;
        }
        // A NaN request, or one not below the current synced health, leaves the pool alone; the
        // result is true only when the request rises above the current health, and NaN gives
        // false.
        if (Float.isNaN(damage) || damage >= health) {
            return damage > health;
        }
        // A negative request counts as 0, so the whole current health is charged. Example: max
        // 200, health 50, request 30: (50 - 30) * 4000 / 200 = 400 is taken, a pool of 1000 drops
        // to 600, and health is re-derived as 30.
        float stake = Math.max(0f, damage);
        float pool = Math.max(0f, state.pool() - (health - stake) * 4000f / max);
        mob.setAttached(ATTACHMENT, state.withPool(pool));
        // With pool left the health is rewritten from it; when the pool reaches 0 only the
        // attachment changes and false is returned.
        if (pool > 0f) {
            setHealthSilently(mob, poolToHealth(mob, pool));
            return true;
        }
        return false;
    }

    /**
     * Damage entry for a boss: binds it if needed, applies the hit cooldown
     * and deals the damage to the pool. Returns whether anything landed.
     */
    static boolean applyDamage(ServerLevel level, LivingEntity mob,
                               DamageSource source, float base, boolean doInvuln) {
        // Invalid or immune targets and players are rejected before anything is bound.
        if (mob instanceof Player || !LivingEntities.isValidTarget(mob) || l1ll.isImmune(mob, source)) return false;
        // Checked before binding, so a zero, negative or NaN hit never binds a mob.
        if (Float.isNaN(base) || base <= 0f) return false;

        // Bind to the source's region if it carries one, else to the nearest usable region.
        if (!isTracked(mob)) {
            // A BossDamageSource carrying an attacker id binds to that region; otherwise the
            // nearest usable region is used. With neither, nothing lands.
            UUID region = source instanceof BossDamageSource blamed && blamed.attackerId != null
                    ? blamed.attackerId : nearestRegion(level, mob);
            if (region == null) return false;
            bind(mob, region);
        }

        // Created lazily per UUID; forget, detach, reset and recordErased remove it.
        HitState hit = hitStates.computeIfAbsent(mob.getUUID(), id -> new HitState());
        long now = level.getGameTime();
        boolean bypass = doInvuln || source.is(DamageTypeTags.BYPASSES_COOLDOWN);
        // The window length comes from the linked constant constant$2, in game ticks.
        if (!bypass && now - hit.lastTime < constant$2()) {
            // Within the cooldown only the excess over the last hit lands, without effects.
            if (base <= hit.lastAmount) return false;
            // Example: last hit 10, new hit 15 inside the window: 5 lands without hurt effects and
            // 15 becomes the bar for the next hit. The window itself is not restarted.
            float extra = base - hit.lastAmount;
            hit.lastAmount = base;
            dealDamage(level, mob, source, extra, false);
            return true;
        }
        // A full hit restarts the cooldown window from this tick.
        hit.lastTime = now;
        hit.lastAmount = base;
        dealDamage(level, mob, source, base, true);
        return true;
    }

    private static void dealDamage(ServerLevel level, LivingEntity mob,
                                   DamageSource source, float amount, boolean showEffects) {
        // Requires an attached BossState; applyDamage binds the mob before calling here.
        BossState state = mob.getAttached(ATTACHMENT);
        float before = state.pool();
        // The pool is floored at 0, so overkill never drives it negative.
        float pool = Math.max(0f, before - amount);
        mob.setAttached(ATTACHMENT, state.withPool(pool));
        setHealthSilently(mob, poolToHealth(mob, pool));

        // Vanilla bookkeeping and listeners see 1/200 of the pool amount, e.g. 1000 becomes 5. The
        // cap keeps an infinite amount finite when reported.
        float healthDamage = Math.min(amount / 200f, 1.7014117E38f);
        applyHurtEffects(level, mob, source, healthDamage, showEffects);
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker()
                .afterDamage(mob, source, healthDamage, healthDamage, false);
        // Reports the actual pool loss, which can be smaller than amount: pool 300 hit for 1000
        // reports 300, flagged as emptied.
        ll1l.track(level, mob, source, before - pool, pool <= 0f);

        // An emptied pool queues erasure instead of playing a sound; the hurt sound only follows
        // full hits that leave pool.
        if (pool <= 0f) markDelivered(mob);
        else if (showEffects) {
            ((LivingEntityHurtAccess) mob).mrityu$playHurtSound(source);
        }
    }

    /** The vanilla hurt bookkeeping and, when {@code showEffects}, the hurt feedback and knockback. */
    static void applyHurtEffects(ServerLevel level, LivingEntity mob,
                                 DamageSource source, float effectiveDamage, boolean showEffects) {
        LivingEntityHurtAccess acc = (LivingEntityHurtAccess) mob;
        // Combat record, attacker resolution, last damage source and its time are updated on every
        // hit, including cooldown excess hits.
        mob.getCombatTracker().recordDamage(source, effectiveDamage);
        acc.mrityu$resolveMob(source);
        acc.mrityu$resolvePlayer(source);
        acc.mrityu$setLastDamageSource(source);
        acc.mrityu$setLastDamageStamp(level.getGameTime());

        // Cooldown excess hits stop here after the game event, with no hurt animation, timers or
        // knockback.
        if (!showEffects) {
            mob.gameEvent(GameEvent.ENTITY_DAMAGE);
            return;
        }

        // Vanilla hurt timers: 20 ticks of damage cooldown and a 10-tick hurt animation.
        mob.damageCooldownTime = 20;
        mob.hurtDuration = 10;
        mob.hurtTime = mob.hurtDuration;
        level.broadcastDamageEvent(mob, source);
        if (!source.is(DamageTypeTags.NO_IMPACT)) mob.syncVelocity = true;
        if (!source.is(DamageTypeTags.NO_KNOCKBACK)) {
            // Knockback direction: for a projectile, its own computed direction negated; otherwise
            // the vector from the mob toward the source position; with neither, 0 and 0.
            double kx = 0d, kz = 0d;
            if (source.getDirectEntity() instanceof Projectile projectile) {
                DoubleDoubleImmutablePair r = projectile.calculateHorizontalHurtKnockbackDirection(
                        mob, source);
                kx = -r.leftDouble();
                kz = -r.rightDouble();
            } else if (source.getSourcePosition() != null) {
                kx = source.getSourcePosition().x() - mob.getX();
                kz = source.getSourcePosition().z() - mob.getZ();
            }
            // Fixed strength near 0.4, with the reported damage passed along.
            mob.knockback(0.4000000059604645, kx, kz, source, effectiveDamage);
            mob.indicateDamage(kx, kz);
        }
        mob.gameEvent(GameEvent.ENTITY_DAMAGE);
    }

    /** Queues a boss whose pool ran out for erasure; its health is pinned at zero meanwhile. */
    private static void markDelivered(LivingEntity mob) {
        // Linear scan of the queue, so a boss emptied twice is queued only once.
        if (pendingErase.contains(mob)) return;
        // Forced before the zero write, so absorbDamage neither refills nor otherwise charges this
        // boss while it waits.
        BossForce.force(mob);
        setHealthSilently(mob, 0f);
        pendingErase.add(mob);
    }

    /** Erases one queued boss, or only releases it when it can no longer be erased here. */
    private static void eraseEntity(LivingEntity mob) {
        // Outside a server level, or when IIIII.isEntityTracked reports false, the boss is only
        // released from BossForce and nothing is recorded.
        if (!(mob.level() instanceof ServerLevel level) || !IIIII.isEntityTracked(level, mob)) {
            BossForce.release(mob);
            return;
        }
        Il1I.onEntityTick(mob);
        try {
            // A failing hit is logged and the bookkeeping below still runs, so the boss is still
            // recorded as erased.
            Erasure.hit(ERASE_POLICY, level, mob, null, Float.POSITIVE_INFINITY);
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.warn(constant$3(), new Object[]{mob, e});
        }
        // When the hit left the entity tracked, ErasedMobRemoval.discardIfPresent is called as a
        // second step.
        if (IIIII.isEntityTracked(level, mob)) ErasedMobRemoval.discardIfPresent(level, mob);
        recordErased(level, mob);
    }

    /**
     * Drops cooldown and residency entries but leaves the attachment on the entity.
     */
    static void forget(LivingEntity mob) {
        hitStates.remove(mob.getUUID());
        bosses.remove(mob.getUUID());
    }

    static void untrack(LivingEntity mob) {
        // Removes the entry only when it maps to this exact object, so another object already
        // registered under the same UUID stays.
        if (bosses.get(mob.getUUID()) == mob) bosses.remove(mob.getUUID());
        if (BossForce.forced(mob) && !(mob instanceof Player)) {
            BossForce.release(mob);
        }
    }

    /** Bookkeeping after the Erasure hit: remembers the body and drops all tracking for it. */
    private static void recordErased(ServerLevel level, LivingEntity mob) {
        // A failing letGo is swallowed so the rest of the bookkeeping still happens.
        try {
            Erasure.letGo(mob);
        } catch (RuntimeException ignored) {
            // Failures here are ignored.
        }
        keepErased(level, mob);
        erased.add(mob);
        erasedEntities.add(new TrackedEntity(new WeakReference<>(mob), level));
        while (erasedEntities.size() > ERASED_ENTITY_CAP) erasedEntities.poll();
        hitStates.remove(mob.getUUID());
        bosses.remove(mob.getUUID());
        BossForce.release(mob);
    }

    private static void keepErased(ServerLevel level, LivingEntity mob) {
        // Removal, a persistent UUID record in the level and LivingEntities.forget, always in this
        // order.
        IIIII.removeEntity(level, mob);
        IIIII.addPersistentUuid(level, mob.getUUID());
        LivingEntities.forget(level, mob);
    }

    /** Re-applies {@link #keepErased} to erased bosses that are still around; drops stale entries. */
    private static void refreshErased() {
        // Runs every tick, including while flushing, so an erased body that is still tracked keeps
        // getting removed.
        for (Iterator<TrackedEntity> i = erasedEntities.iterator(); i.hasNext(); ) {
            TrackedEntity entry = i.next();
            LivingEntity mob = entry.entity().get();
            // An entry is dropped once its body was collected or once the server's level for that
            // dimension is no longer the stored level object.
            if (mob == null || entry.level().getServer().getLevel(entry.level().dimension()) != entry.level()) {
                i.remove();
                continue;
            }
            if (IIIII.isEntityTracked(entry.level(), mob)) keepErased(entry.level(), mob);
        }
    }

    /** Forgets the erased entity with the given UUID in the given level, plus any collected entries. */
    static void removeErased(ServerLevel level, UUID region) {
        // The UUID is matched against the entity's own UUID, only within the given level;
        // collected entries go in the same pass.
        erasedEntities.removeIf(entry -> {
            LivingEntity mob = entry.entity().get();
            return mob == null || (entry.level() == level && mob.getUUID().equals(region));
        });
        IIIII.clearPersistentUuid(level, region);
    }

    // --- residency ------------------------------------------------------

    private static void bind(LivingEntity mob, UUID region) {
        // Binding again to the same region keeps the previous state, including its remaining pool.
        BossState previous = mob.getAttached(ATTACHMENT);
        BossState state;
        if (previous != null && previous.uuid().equals(region)) state = previous;
        else {
            // A new owner starts with a full pool; an active restore health carries over.
            float restore = previous != null && previous.isActive()
                    ? previous.restore() : -1f;
            state = new BossState(region, 4000f, restore);
        }
        // Activating remembers the current health so it can be restored later.
        if (!state.isActive()) {
            state = new BossState(state.uuid(),
                    state.pool() > 0f ? state.pool() : 4000f,
                    Math.max(1f, readHealth(mob)));
        }
        mob.setAttached(ATTACHMENT, state);
        bosses.put(mob.getUUID(), mob);
        // The mob is registered and its health rewritten from the pool, so a fresh bind
        // immediately shows full health for the mob's maximum.
        setHealthSilently(mob, poolToHealth(mob, state.pool()));
    }

    /** Deactivates the binding but keeps region and pool; restores the saved health. */
    private static void release(LivingEntity mob, BossState state) {
        bosses.remove(mob.getUUID());
        // Region and pool survive with restore -1, so a later bind to the same region resumes the
        // same pool.
        mob.setAttached(ATTACHMENT, new BossState(state.uuid(), state.pool(), -1f));
        // Health is restored only with pool left and no pending erasure, clamped to 1..max; a
        // saved restore of 0.5 comes back as 1.
        if (state.pool() > 0f && !BossForce.forced(mob)) {
            setHealthSilently(mob, Math.min(mob.getMaxHealth(),
                    Math.max(1f, state.restore())));
        }
    }

    /** Removes the binding entirely; restores the saved health if it was active. */
    private static void detach(LivingEntity mob, BossState state) {
        // Unlike release, this drops the attachment and cooldown, so a later bind starts with a
        // full pool.
        bosses.remove(mob.getUUID());
        hitStates.remove(mob.getUUID());
        mob.removeAttached(ATTACHMENT);
        // An inactive binding has no saved health, so its current health is left as is.
        if (state.isActive() && state.pool() > 0f && !BossForce.forced(mob)) {
            setHealthSilently(mob, Math.min(mob.getMaxHealth(),
                    Math.max(1f, state.restore())));
        }
    }

    private static void restore(ServerLevel level, LivingEntity mob) {
        BossState state = mob.getAttached(ATTACHMENT);
        if (state == null) return;
        // A saved binding whose region is gone is detached as the mob loads.
        if (!IllI.isBossPresent(level.getServer(), state.uuid())) {
            detach(mob, state);
            return;
        }
        // A boss saved with an empty pool loads with a full one, so it does not come back stuck at
        // zero.
        if (state.pool() <= 0f) {
            mob.setAttached(ATTACHMENT, state.withPool(4000f));
            state = mob.getAttached(ATTACHMENT);
        }
        // An inactive binding is kept on the mob but not registered; the tick scan binds it again
        // when a region is in range.
        if (state.isActive()) {
            bosses.put(mob.getUUID(), mob);
            setHealthSilently(mob, poolToHealth(mob, state.pool()));
        }
    }

    private static UUID nearestRegion(ServerLevel level, LivingEntity mob) {
        II1l best = null;
        for (II1l r : IllI.activeBossesIn(level)) {
            if (!isUsable(r)) continue;
            // Strict comparison, so among equally near regions the first one listed wins.
            if (best != null && !(r.do__17(mob) < best.do__17(mob))) continue;
            best = r;
        }
        return best == null ? null : best.getUuid();
    }

    private static boolean isUsable(II1l region) {
        // A region counts as usable while not removed and while its extraState is below 240.
        return !region.isRemoved() && region.extraState < 240;
    }

    private static boolean hasBossIn(ServerLevel level) {
        // Linear over all registered bosses; checked once per level per tick.
        for (LivingEntity boss : bosses.values()) {
            if (boss.level() == level) return true;
        }
        return false;
    }

    // --- the tick -------------------------------------------------------

    private static void tick(MinecraftServer server) {
        // At most 32 erasures per tick; the rest wait in the queue for following ticks.
        for (int i = 0; i < 32 && !pendingErase.isEmpty(); i++) {
            eraseEntity(pendingErase.poll());
        }
        refreshErased();
        // While flushing, erasure and the erased-body recheck still run; only the residency scan
        // is skipped.
        if (flushing) return;

        for (ServerLevel level : server.getAllLevels()) {
            List<II1l> regions = IllI.activeBossesIn(level);
            regions.removeIf(r -> !isUsable(r));
            // A level with no usable region is still scanned while it holds a bound boss, so that
            // boss can be released.
            if (regions.isEmpty() && !hasBossIn(level)) continue;
            List<LivingEntity> entities = LivingEntities.allTargets(level);
            if (entities.isEmpty()) continue;
            // Scan a bounded slice per tick, continuing where the last tick stopped.
            int cursor = scanCursors.getOrDefault(level.dimension(), 0);
            int count = Math.min(SCAN_BUDGET, entities.size());
            for (int i = 0; i < count; i++) {
                LivingEntity mob = entities.get((cursor + i) % entities.size());
                // Mobs listed for this level but now in another one are skipped.
                if (mob instanceof Player || mob.level() != level) continue;
                updateEntity(level, mob, regions);
            }
            scanCursors.put(level.dimension(), (cursor + count) % Math.max(1, entities.size()));
        }
    }

    private static void updateEntity(ServerLevel level, LivingEntity mob, List<II1l> regions) {
        BossState attached = mob.getAttached(ATTACHMENT);
        // Once a second, drop bindings whose region no longer exists.
        if (attached != null && level.getServer().getTickCount() % 20 == 0
                && !IllI.isBossPresent(level.getServer(), attached.uuid())) {
            detach(mob, attached);
            return;
        }
        // Invalid targets keep whatever binding they hold; nothing below runs for them.
        if (!LivingEntities.isValidTarget(mob)) return;

        UUID region = null;
        double bestDistance = Double.MAX_VALUE;
        // Regions with hasFlagFour set are skipped; the nearest one within the 160000 bound on
        // IlII.do__2 wins, the first one on ties.
        for (II1l r : regions) {
            if (r.hasFlagFour()) continue;
            double d = IlII.do__2(r, mob);
            if (d <= 160000.0 && d < bestDistance) {
                bestDistance = d;
                region = r.getUuid();
            }
        }

        // Cases: already active on this region resyncs; inactive, unbound or bound elsewhere
        // binds, and a different region means a full pool; no region in range releases an active
        // binding.
        if (region != null) {
            if (attached != null && attached.isActive() && attached.uuid().equals(region)) {
                // Health lost outside the pool is charged to the pool;
                // otherwise the health is snapped back to the pool's value.
                float maxHealth = poolToHealth(mob, attached.pool());
                float health = readHealth(mob);
                // Health lost while live is charged. Example: implied 50, health 40, max 200: (50
                // - 40) * 4000 / 200 = 200 taken. The floor of 1 means this path never empties the
                // pool; health is not rewritten here.
                if (health < maxHealth - 0.001f && isLive(mob)) {
                    float sourcePool = (maxHealth - health) * 4000f
                            / Math.max(1f, mob.getMaxHealth());
                    mob.setAttached(ATTACHMENT, attached.withPool(
                            Math.max(1f, attached.pool() - sourcePool)));
                } else if (Math.abs(health - maxHealth) > 0.001f) {
                    setHealthSilently(mob, maxHealth);
                }
            } else {
                bind(mob, region);
            }
        } else if (attached != null && attached.isActive()) {
            release(mob, attached);
        }
    }

    /** Runs the residency update for one mob right away. */
    static void refresh(ServerLevel level, LivingEntity mob) {
        // Same region filtering as the tick, but without the scan budget or cursor.
        List<II1l> regions = IllI.activeBossesIn(level);
        regions.removeIf(region -> !isUsable(region));
        updateEntity(level, mob, regions);
    }

    // --- commands and plumbing -----------------------------------------

    /** Detaches every loaded boss bound to the given region. */
    static void detachAll(UUID region) {
        // Without a running server, nothing is detached.
        MinecraftServer server = LivingEntities.server();
        if (server == null) return;
        for (ServerLevel level : server.getAllLevels()) {
            // Walks every target in every level rather than the bosses map, so inactive bindings
            // to the region are removed too.
            for (LivingEntity mob : LivingEntities.allTargets(level)) {
                if (mob instanceof Player) continue;
                BossState attached = mob.getAttached(ATTACHMENT);
                if (attached != null && attached.uuid().equals(region)) {
                    detach(mob, attached);
                }
            }
        }
    }

    /** While set, the tick only works through erasure and skips the residency scan. */
    private static boolean flushing;

    static void setFlushing(boolean value) {
        flushing = value;
        // Turning flushing on drains the whole queue at once, without the per-tick limit of 32;
        // turning it off only clears the flag.
        if (!value) return;
        while (!pendingErase.isEmpty()) eraseEntity(pendingErase.poll());
    }

    /** Refills the pool of every tracked boss bound to the given region. */
    static void reset(UUID region) {
        // Only registered bosses, meaning loaded ones with an active binding, are reset; the
        // values are copied before the loop.
        for (LivingEntity mob : new ArrayList<>(bosses.values())) {
            BossState state = mob.getAttached(ATTACHMENT);
            if (state == null || !state.uuid().equals(region)) continue;
            if (BossForce.forced(mob)) continue; // a boss awaiting erasure is left alone
            mob.setAttached(ATTACHMENT, state.withPool(4000f));
            setHealthSilently(mob, poolToHealth(mob, 4000f));
            // The cooldown is dropped so the next hit lands in full.
            hitStates.remove(mob.getUUID());
        }
    }

    private static Object k(MethodHandles.Lookup lookup, String name, Class type, String data) {
        // Each char of data is XORed with the upper bits of a linear congruential sequence seeded
        // from the lookup class name, the call name and a fixed mask. The result is read as a long
        // from four chars (high first), an int from two chars (e.g. 0x0001 and 0x0002 give 65538)
        // or an interned String, depending on type.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xdb1a491;
        char[] chars = data.toCharArray();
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

    private static String constant$0() {
        // The first call links through handle$0 and caches the result in cell 0; later calls only
        // read the cell. A linkage error is cached as well and rethrown on every call. The value
        // is the namespace of the attachment identifier.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static on BossHealth shaped like type$0, the same shape as k;
                // reflective failures are turned into a cached LinkageError by failure.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(BossHealth.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Lookup first, as Linkage$.constant requires of any bootstrap it is given.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String constant$1() {
        // Cached in cell 2; used as the path of the attachment identifier.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long constant$2() {
        // Cached in cell 3; unboxed to a long and used by applyDamage as the cooldown window in
        // ticks.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$3() {
        // Cached in cell 4; the format passed to the warning logged when an Erasure hit fails.
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Mutable cooldown record, one per boss UUID. lastTime starts from a linked constant rather
     * than 0, and lastAmount starts at 0.
     */
    private static final class HitState {
        long lastTime = constant$7();
        float lastAmount;

        private static Object yjn(MethodHandles.Lookup lookup, String name, Class type, String data) {
            // Same decoding scheme as k with its own mask, serving as the bootstrap for HitState's
            // cells.
            int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x8fae727d;
            char[] chars = data.toCharArray();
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

        private static long constant$7() {
            // Cached in cell 9; supplies the initial lastTime of each new HitState.
            Linkage$ linked = Linkage$.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(9,
                            Linkage$.constant(handle$2(), MethodHandles.lookup(), "", long.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(9, null, error);
                }
            }
            return (long) linked.get();
        }

        private static MethodHandle handle$2() {
            Linkage$ linked = Linkage$.cells.get(10);
            if (linked == null) {
                try {
                    // Cached in cell 10; a static on HitState shaped like type$2.
                    linked = Linkage$.keep(10, MethodHandles.lookup().findStatic(HitState.class, "", type$2()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(10, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(10, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType type$2() {
            // Same shape as type$0, so any of the three bootstraps fits Linkage$.constant.
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }
    }

    /**
     * restore -1 marks a released binding. Every pool value written by this class stays within
     * 0..4000.
     */
    public record BossState(UUID uuid, float pool, float restore) {
        /**
         * The three field names are read from linked constants and key the saved entity data, so
         * changing them stops older saves from loading.
         */
        public static final Codec<BossState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf(constant$4()).forGetter(BossState::uuid),
                Codec.FLOAT.fieldOf(constant$5()).forGetter(BossState::pool),
                Codec.FLOAT.fieldOf(constant$6()).forGetter(BossState::restore))
                .apply(instance, BossState::new));

        /**
         * Any non-negative restore counts as active; bind itself only stores values of at least 1.
         */
        boolean isActive() { return restore >= 0f; }

        /**
         * Keeps region and restore health, so a pool change never alters whether the binding is
         * active.
         */
        BossState withPool(float newPool) {
            return new BossState(uuid, newPool, restore);
        }

        private static Object cQR(MethodHandles.Lookup lookup, String name, Class type, String data) {
            // Same decoding scheme as k with its own mask, serving as the bootstrap for
            // BossState's cells.
            int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x26ca9879;
            char[] chars = data.toCharArray();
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

        private static String constant$4() {
            // Cached in cell 5; key of the uuid field in CODEC.
            Linkage$ linked = Linkage$.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(5,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(5, null, error);
                }
            }
            return (String) linked.get();
        }

        private static MethodHandle handle$1() {
            Linkage$ linked = Linkage$.cells.get(6);
            if (linked == null) {
                try {
                    // Cached in cell 6; a static on BossState shaped like type$1.
                    linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(BossState.class, "", type$1()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(6, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(6, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType type$1() {
            // Same shape as type$0 and type$2.
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }

        private static String constant$5() {
            // Cached in cell 7; key of the pool field.
            Linkage$ linked = Linkage$.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(7,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(7, null, error);
                }
            }
            return (String) linked.get();
        }

        private static String constant$6() {
            // Cached in cell 8; key of the restore field.
            Linkage$ linked = Linkage$.cells.get(8);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(8,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(8, null, error);
                }
            }
            return (String) linked.get();
        }
    }

    /**
     * The weak reference lets an erased body be collected; the level is held so refreshErased can
     * compare it with the server's current level for that dimension.
     */
    private record TrackedEntity(WeakReference<LivingEntity> entity, ServerLevel level) {
    }

    /** Lazily linked constants, cached once per cell. */
    private static final class Linkage$ {
        /**
         * Eleven cells, indices 0..10, shared by the constant and handle methods of this class,
         * HitState and BossState.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet means the first stored result wins; returning the cell's content gives
            // every racing caller that same result.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link is never retried; every later read throws the same error.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must produce a CallSite whose target type equals arguments[2];
                // Errors pass through unchanged and any other throwable is wrapped in
                // BootstrapMethodError.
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
                // The bootstrap needs at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing through identity for the Class in arguments[2] casts the result, or
                // unboxes it for a primitive, so a value of the wrong type fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the reflective exception is mapped
            // to the matching linkage error with the original cause attached.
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
            // The cast to T is erased, so any Throwable is rethrown without being declared; the
            // return type lets callers write throw pass(e).
            throw (T) thrown;
        }
    }

}
