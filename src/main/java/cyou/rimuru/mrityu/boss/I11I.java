/*
 * On each level tick, pickable bosses from IllI.for_ are gathered, and a box around them is swept
 * for projectiles that pass isDeflectable. Each projectile's next-tick path is traced against
 * every boss's inflated bounding box, and the nearest hit with a clear line to it goes to deflect,
 * which damages the boss and then bounces, slows or discards the projectile. A projectile only
 * qualifies after trackProjectile has put it in ownerIds, which needs CIRC_COUNT at zero,
 * SILL_COUNT above zero and an owner equal to TRACK_PLAYER. The weak maps keyed by projectile
 * share that registration, and the numeric and key constants come from Linkage cells that are
 * resolved on first use and then cached.
 */
package cyou.rimuru.mrityu.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class I11I {
    /**
     * Boss entity IDs each projectile has already hit; tick skips these, so a projectile damages a
     * given boss at most once while its entry lives, and the weak keys drop entries for
     * unreferenced projectiles.
     */
    private static final Map<Projectile, Set<Integer>> hitTargets = new WeakHashMap<>();

    /**
     * Registration set for deflection: isDeflectable requires the current owner's UUID to equal
     * the one stored here, so a projectile whose owner changed stops qualifying.
     */
    private static final Map<Projectile, UUID> ownerIds = new WeakHashMap<>();

    /**
     * Compared as a squared distance against the owner's eye position, so the limit is 36 squared
     * blocks.
     */
    private static final double TRACK_RADIUS = 6.0;

    /**
     * Last position seen by isTeleporting, overwritten on every call so each check compares
     * consecutive ticks.
     */
    private static final Map<Projectile, Vec3> PREV_POSITIONS = new WeakHashMap<>();

    /**
     * Serves both as the speed limit in isTeleporting and as the inflation of the scan box, so a
     * projectile moving up to 8 blocks per tick can still reach a boss from outside its box.
     */
    private static final double MAX_PROJECTILE_SPEED = 8.0;

    /**
     * Counter of active holds; while it is above zero trackProjectile registers nothing.
     */
    private static int CIRC_COUNT = 0;

    /**
     * Single player whose projectiles may be registered; TRACK_PLAYER_COUNT counts repeated adds
     * for that same player.
     */
    private static ServerPlayer TRACK_PLAYER = null;
    private static int TRACK_PLAYER_COUNT = 0;
    /**
     * Tracking is enabled only while this counter is above zero.
     */
    private static int SILL_COUNT = 0;

    /**
     * Game time at registration, used by tick to expire projectiles older than maxAgeTicks.
     */
    private static final Map<Projectile, Long> SPAWN_TICKS = new WeakHashMap<>();

    private I11I() {}

    static void tick(ServerLevel level) {
        // Forget projectiles that jumped unnaturally or have been tracked for too long
        ownerIds.keySet().removeIf(p ->
                p.level() == level && (isTeleporting(p)
                        || level.getGameTime() - SPAWN_TICKS.getOrDefault(p, fallbackTime()) > maxAgeTicks()));
        // The scan box grows to cover all pickable bosses, e.g. boxes spanning x 0..2 and 10..12
        // merge into 0..12.
        List<BaseEntity> bosses = new ArrayList<>();
        AABB scan = null;
        for (BaseEntity b : IllI.for_(level)) {
            if (b.isPickable()) {
                bosses.add(b);
                scan = scan == null ? b.getBoundingBox() : scan.minmax(b.getBoundingBox());
            }
        }
        // Returning here also guarantees scan is non-null below.
        if (bosses.isEmpty()) {
            return;
        }
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, scan.inflate(MAX_PROJECTILE_SPEED),
                I11I::isDeflectable)) {
            Vec3 from = p.position();
            // The segment covers one tick of movement from the current position.
            Vec3 to = from.add(p.getDeltaMovement());
            BaseEntity hit = null;
            Vec3 hitPoint = null;
            double bestHitDist = Double.MAX_VALUE;
            // The shared empty set avoids allocating for projectiles that have not hit anything
            // yet.
            Set<Integer> hitSet = hitTargets.getOrDefault(p, Collections.emptySet());
            for (BaseEntity b : bosses) {
                if (hitSet.contains(b.getId())) {
                    continue;
                }
                // Inflating by half the projectile width lets a point trace stand in for the
                // projectile's box, e.g. width 0.5 adds 0.25 on each side.
                AABB box = b.getBoundingBox().inflate(p.getBbWidth() * 0.5);
                // A start point already inside the box counts as a hit at distance zero; otherwise
                // the segment is clipped against the box.
                Vec3 intersection = box.contains(from) ? from : box.clip(from, to).orElse(null);
                // Keeps only the boss whose hit point is nearest the start, so overlapping bosses
                // yield one hit per tick.
                if (intersection != null && from.distanceToSqr(intersection) < bestHitDist) {
                    bestHitDist = from.distanceToSqr(intersection);
                    hit = b;
                    hitPoint = intersection;
                }
            }
            // The hit also needs a Player owner that SanctumDimension.canReach allows, plus a
            // block-collider ray with fluids ignored that reaches the hit point unobstructed; a
            // hit at the start point needs no ray.
            if (hit != null && isDeflectable(p) && p.getOwner() instanceof Player owner
                    && SanctumDimension.canReach(owner, hit)
                    && (from.equals(hitPoint)
                    || level.clip(new ClipContext(from, hitPoint, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS)) {
                deflect(level, p, hit, hitPoint);
            }
        }
    }

    public static void changeDeflectCount(boolean increase) {
        // Holds are not counted when l11I.do__7 returns true for the key.
        if (l11I.do__7(constantToggleKey())) {
            return;
        }
        // Floored at zero, so a decrement at zero leaves it at zero instead of going negative.
        CIRC_COUNT = Math.max(0, CIRC_COUNT + (increase ? 1 : -1));
    }

    /**
     * Records the current position first, then flags a speed above the cap, including NaN, since
     * the negated comparison is true for NaN.
     */
    private static boolean isTeleporting(Projectile p) {
        Vec3 pos = p.position();
        Vec3 prev = PREV_POSITIONS.put(p, pos);
        double speed = p.getDeltaMovement().length();
        if (!(speed <= MAX_PROJECTILE_SPEED)) {
            return true;
        }
        // The allowed jump scales with speed, e.g. speed 2 allows 6 blocks; with no earlier
        // position only the speed test applies.
        return prev != null && !(pos.distanceTo(prev) <= speed * 1.5 + 3.0);
    }

    public static void changeTrackingCount(boolean increase) {
        if (l11I.do__7(trackToggleKey())) {
            return;
        }
        // Same floor-at-zero counting as changeDeflectCount, gated by a different key.
        SILL_COUNT = Math.max(0, SILL_COUNT + (increase ? 1 : -1));
    }

    public static void setTrackedPlayer(ServerPlayer player, boolean add) {
        // Only acts on the server thread of the player's server, since the static fields are read
        // and written without locks.
        if (player == null || player.level().getServer() == null
                || !player.level().getServer().isSameThread()) {
            return;
        }
        if (l11I.do__7(playerToggleKey())) {
            return;
        }
        if (add) {
            // The first add claims the slot; while the count is above zero, adds for any other
            // player are ignored.
            if (TRACK_PLAYER_COUNT == 0 || TRACK_PLAYER == player) {
                TRACK_PLAYER = player;
                TRACK_PLAYER_COUNT++;
            }
        } else if (TRACK_PLAYER == player) {
            TRACK_PLAYER_COUNT--;
            if (TRACK_PLAYER_COUNT <= 0) {
                TRACK_PLAYER = null;
                TRACK_PLAYER_COUNT = 0;
            }
        }
    }

    public static void trackProjectile(Entity entity) {
        if (CIRC_COUNT > 0 || SILL_COUNT == 0
                || !(entity instanceof Projectile p) || !(p.getOwner() instanceof ServerPlayer owner)) {
            return;
        }
        // The owner must be the tracked player, pass llIl.isValidPlayer and stand within
        // TRACK_RADIUS of the projectile.
        if (owner != TRACK_PLAYER || !llIl.isValidPlayer(owner)
                || p.distanceToSqr(owner.getEyePosition()) > TRACK_RADIUS * TRACK_RADIUS) {
            return;
        }
        if (l11I.do__7(trackedProjectileKey()))
            return;
        // All three maps are filled together; seeding PREV_POSITIONS makes the first isTeleporting
        // call compare against the registration position.
        ownerIds.put(p, owner.getUUID());
        PREV_POSITIONS.put(p, p.position());
        SPAWN_TICKS.put(p, p.level().getGameTime());
    }

    private static boolean isDeflectable(Projectile p) {
        // Liveness, a valid Player owner, a matching registered UUID and
        // SanctumDimension.mayDeflectProjectiles must all hold before the type checks.
        if (!p.isAlive() || !(p.getOwner() instanceof Player owner)
                || !llIl.isValidPlayer(owner) || !owner.getUUID().equals(ownerIds.get(p))
                || !SanctumDimension.mayDeflectProjectiles(owner)) {
            return false;
        }
        // A trident qualifies until it has dealt damage or lies in the ground.
        if (p instanceof ThrownTrident trident) {
            return !trident.dealtDamage && !trident.isInGround();
        }
        if (p instanceof AbstractArrow arrow) {
            return !arrow.isInGround();
        }
        // Besides arrows and tridents, only snowballs and eggs qualify.
        return p instanceof Snowball || p instanceof ThrownEgg;
    }

    private static void deflect(ServerLevel level, Projectile p, BaseEntity boss, Vec3 hitPoint) {
        Entity owner = p.getOwner();
        // The boss is recorded before damage so later ticks skip it for this projectile.
        hitTargets
                .computeIfAbsent(p, k -> new HashSet<>())
                .add(boss.getId());
        if (p instanceof ThrownTrident trident) {
            DamageSource source = level.damageSources().trident(trident, owner);
            // Base damage 8 is passed through enchantment modification of the trident's weapon
            // item; setting dealtDamage then makes isDeflectable reject the trident.
            float damage = modifiedDamage(level, trident.getWeaponItem(), owner, source, 8.0f);
            trident.dealtDamage = true;
            boss.hurt(level, source, damage, hitPoint, true);
            if (shouldBounce(boss)) {
                Vec3 v = trident.getDeltaMovement();
                // Reverses at 40% speed with 0.2 added upward, e.g. (1, 0, 0) becomes (-0.4, 0.2,
                // 0).
                trident.setDeltaMovement(v.scale(-0.4).add(0, 0.2, 0));
            } else {
                // Without a bounce the trident nearly stops, its horizontal speed cut to 1% and
                // its vertical to 10%, all reversed.
                trident.setDeltaMovement(trident.getDeltaMovement().multiply(-0.01, -0.1, -0.01));
            }
            return;
        }
        if (p instanceof AbstractArrow arrow) {
            DamageSource source = level.damageSources().arrow(arrow, owner);
            float speed = (float) arrow.getDeltaMovement().length();
            // Damage is speed times the enchantment-modified base, clamped and rounded up, e.g.
            // speed 3 and base 2 give 6.
            int damage = Mth.ceil(Mth.clamp((double) speed * modifiedDamage(level, arrow.getWeaponItem(), owner,
                    source, (float) arrow.baseDamage), 0.0, Integer.MAX_VALUE));
            if (arrow.isCritArrow()) {
                // A crit adds a random 0 to damage/2 + 1, capped by critDamageCap, e.g. 6 becomes
                // 6 to 10.
                damage = (int) Math.min((long) arrow.getRandom().nextInt(damage / 2 + 2) + damage, critDamageCap());
            }
            boss.hurt(level, source, damage, hitPoint, true);
            if (shouldBounce(boss)) {
                Vec3 v = arrow.getDeltaMovement();
                arrow.setDeltaMovement(v.scale(-0.4).add(0, 0.2, 0));
                // Flags the changed velocity for syncing.
                arrow.syncVelocity = true;
            } else if (arrow.getPierceLevel() <= 0) {
                arrow.discard();
            }
            return;
        }
        // Snowballs and eggs are removed without dealing damage.
        p.discard();
    }

    private static boolean shouldBounce(BaseEntity boss) {
        // Bounces only off II1l bosses that are currently invulnerable.
        return boss instanceof II1l phantom && phantom.isInvulnerable();
    }

    private static float modifiedDamage(ServerLevel level, ItemStack stack, Entity owner, DamageSource source,
            float base) {
        // Without an item or owner the base damage is used unchanged.
        if (stack == null || owner == null) {
            return base;
        }
        return EnchantmentHelper.modifyDamage(level, stack, owner, source, base);
    }

    // Decodes a constant with a key derived from the calling class and constant names
    private static Object D(MethodHandles.Lookup caller, String name, Class<?> type, String data) {
        // The seed mixes the calling class name's hash with the constant name's hash, then XORs in
        // a fixed value.
        int h = caller.lookupClass().getName().hashCode();
        int n = name.hashCode();
        int s = h * 31 + n;

        s ^= 0x673782D7;
        char[] d = data.toCharArray();
        for (int i = 0; i < d.length; i++) {
            // Each character is XORed with the upper bits of a linear congruential step, so every
            // position uses a different mask.
            s = s * 1103515245 + 12345;
            d[i] ^= (char) (s >>> 16);
        }
        // Long values are packed big-endian from four characters and int values from two; anything
        // else becomes an interned string.
        if (type == long.class)
            return ((long) d[0] << 48) | ((long) d[1] << 32) | ((long) d[2] << 16) | (long) d[3];
        if (type == int.class)
            return (d[0] << 16) | d[1];
        return new String(d).intern();
    }

    /**
     * Holds one cached result per index, either a value or the LinkageError met while resolving
     * it; the accessors below use indexes 0 to 7.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first writer wins, and every caller returns the stored cell, so racing
            // threads all see the same result.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is rethrown on every call, so a failed resolution is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The handle's result must be a CallSite whose target type equals args[2]; errors pass
         * through and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle catalogue, Object... args) {
            try {
                Object linked = catalogue.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle catalogue, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first; the identity handle of
                // args[2] then casts the result to the requested type, so a long.class request
                // must yield a Long.
                if (catalogue.type().parameterCount() < 2
                        || catalogue.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(catalogue.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the reflective exception is mapped
            // to the matching LinkageError subtype, defaulting to IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linked = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linked = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linked = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linked = new NoSuchFieldError(error.getMessage());
            }
            linked.initCause(error.getCause() == null ? error : error.getCause());
            return linked;
        }

        /**
         * The unchecked cast to T lets any throwable, checked or not, leave without a throws
         * declaration.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Cell 0 caches the long used when a projectile has no recorded spawn tick.
     */
    private static long fallbackTime() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, (Object) Linkage.constant(constantHandle(), MethodHandles.lookup(),
                        "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 1 caches the static handle, converting reflective failures to LinkageErrors so they are
     * cached like any other failure.
     */
    private static MethodHandle constantHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, (MethodHandle) MethodHandles.lookup().findStatic(I11I.class, "", constantHandleType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constantHandleType() {
        // The four parameter types match D's parameter list.
        Class<?>[] slots = new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, String.class };
        return MethodType.methodType(Object.class, slots);
    }

    /**
     * Cell 7 caches the upper bound on crit arrow damage.
     */
    private static long critDamageCap() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, (Object) Linkage.constant(constantHandle(), MethodHandles.lookup(),
                        "",
                        long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 2 caches the age in ticks after which tick drops a registered projectile.
     */
    private static long maxAgeTicks() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, (Object) Linkage.constant(constantHandle(), MethodHandles.lookup(),
                        "",
                        long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 3 caches the key checked in changeDeflectCount.
     */
    private static String constantToggleKey() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, (Object) Linkage.constant(constantHandle(), MethodHandles.lookup(),
                        "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 4 caches the key checked in changeTrackingCount.
     */
    private static String trackToggleKey() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, (Object) Linkage.constant(constantHandle(), MethodHandles.lookup(),
                        "",
                        String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 5 caches the key checked in setTrackedPlayer.
     */
    private static String playerToggleKey() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, (Object) Linkage.constant(constantHandle(), MethodHandles.lookup(),
                        "",
                        String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 6 caches the key checked before a projectile is registered.
     */
    private static String trackedProjectileKey() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, (Object) Linkage.constant(constantHandle(), MethodHandles.lookup(),
                        "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }
}
