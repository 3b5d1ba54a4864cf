/*
 * Receives attack reports from clients and turns the accepted ones into queued attacks.
 * handleAttack runs once per received payload: any failed check drops the report, otherwise it
 * computes damage from the player's attributes and attack strength and appends a PendingAttack to
 * the shared static queue. processPending drains that queue for one level, and applyAttack checks
 * everything again before hurting the target, wearing the weapon and reporting the action to III1l
 * for II1l targets. The remaining methods lazily produce one decoded string constant and cache it,
 * or its linkage failure, in Linkage cells.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.AttackBossPayload;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side attack relay: the client reports which entity it hit and where; the server
 * validates the player, the target, the reach and the line of sight, computes the damage
 * itself and queues the attack, which is applied when the target's level is processed.
 */
public final class llIl {
    private static final double BASE_REACH = 3.0D;
    private static final double EXTRA_REACH = 8.0D;
    private static final AttackRange DEFAULT_ATTACK_RANGE = new AttackRange(
        0.0F, 3.0F, 0.0F, 5.0F, 0.0F, 1.0F
    );
    /**
     * Shared queue between handleAttack, which appends, and processPending, which drains it.
     * handleAttack caps it at 64 entries in total and 3 per player, so one client cannot flood it.
     */
    private static final List<PendingAttack> PENDING_ATTACKS = new ArrayList<PendingAttack>();

    private llIl() {
    }

    public static void register() {
        // Registration must happen once before payloads arrive; each received AttackBossPayload is
        // handled with the sending player from the network context.
        RimuNet.receive(AttackBossPayload.TYPE, (payload, context) -> handleAttack(context.player(), payload));
    }

    static boolean isValidPlayer(Entity entity) {
        // Requires the exact ServerPlayer class, so subclasses are rejected. The player must also
        // be alive, not a spectator, connected and still listed by the server.
        return entity instanceof ServerPlayer player
            && player.getClass() == ServerPlayer.class
            && !player.isSpectator()
            && player.isAlive()
            && player.connection != null
            && player.connection.isAcceptingMessages()
            && player.level().getServer() != null
            && player.level().getServer().getPlayerList().getPlayers().contains(player);
    }

    private static void handleAttack(ServerPlayer player, AttackBossPayload payload) {
        // While TamperBossEvent reports active, every attack report is ignored.
        if (TamperBossEvent.isActive()) return;
        if (!(player.level() instanceof ServerLevel level)
            || !isValidPlayer(player)
            || PENDING_ATTACKS.size() >= 64
            || !player.connection.hasClientLoaded()) {
            return;
        }

        int pendingByPlayer = 0;
        // Counts this player's queued attacks; at 3 or more, the new report is dropped.
        for (PendingAttack pending : PENDING_ATTACKS) if (pending.player() == player) pendingByPlayer++;
        if (pendingByPlayer >= 3) return;

        // Only finite reported coordinates go on to the clamp below; any NaN or infinite axis
        // drops the report.
        if (!Float.isFinite(payload.getX()) || !Float.isFinite(payload.getY()) || !Float.isFinite(payload.getZ())) return;
        BaseEntity target = IllI.do__12(level, payload.getEntityId());
        if (target == null || !target.isPickable() || !SanctumDimension.canReach(player, target)) return;

        ItemStack itemStack = player.getWeaponItem();
        if (player.cannotAttackWithItem(itemStack, 5)) return;
        AABB aabb = target.getBoundingBox();
        // The target box is grown by half a block on each side before the range test, which allows
        // some tolerance around its edges.
        if (!isInAttackRange(player, aabb.inflate(0.5D), BASE_REACH)) {
            // An out-of-range hit on an II1l is passed to TamperWatch only when it misses by more
            // than 8 blocks beyond the effective range. Either way, the report is dropped.
            if (target instanceof II1l boss && Math.sqrt(aabb.distanceToSqr(player.getEyePosition()))
                > effectiveRange(player) + EXTRA_REACH) TamperWatch.do__3(boss, decodedConstant(), null);
            return;
        }

        // The reported hit point is clamped to the server's own box of the target, and the
        // line of sight is checked against the server's world.
        Vec3 eye = player.getEyePosition();
        Vec3 hitPos = new Vec3(
            Mth.clamp(payload.getX(), aabb.minX, aabb.maxX),
            Mth.clamp(payload.getY(), aabb.minY, aabb.maxY),
            Mth.clamp(payload.getZ(), aabb.minZ, aabb.maxZ)
        );
        // Line of sight is only tested when the hit point is more than 2 blocks from the eye and
        // the eye is outside the box. For example, a hit 1.5 blocks away skips the test, while a
        // hit 2.5 blocks away from outside the box needs a clear line.
        if (eye.distanceTo(hitPos) > BASE_REACH - 1.0D
            && !aabb.contains(eye)
            && !LineOfSight.isClear(level, eye, hitPos)) return;

        DamageSource source = player.damageSources().playerAttack(player);
        float baseDamage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        float attackStrength = player.getAttackStrengthScale(0.5F);
        // The enchantment bonus is the difference that EnchantmentHelper adds, scaled by attack
        // strength, so a half-charged swing gets half the bonus.
        float enchantDelta = (EnchantmentHelper.modifyDamage(level, itemStack, player, source, baseDamage) - baseDamage)
            * attackStrength;
        // Base damage scales from 20% at zero strength to 100% at full strength. With base 7 and
        // strength 0.5: 7 × (0.2 + 0.25 × 0.8) = 2.8. With full strength and a critical hit: 7 ×
        // 1.5 = 10.5, before the enchantment bonus.
        float damage = baseDamage * (0.2F + attackStrength * attackStrength * 0.8F);
        if (attackStrength > 0.9F && isCritical(player)) damage *= 1.5F;
        damage += enchantDelta;

        // The reset must come after getAttackStrengthScale, or the swing would read as uncharged.
        // It happens even when the damage ends up zero, so every report costs the player the
        // charge.
        player.resetOnlyAttackStrengthTicker();
        if (damage > 0.0F) {
            PENDING_ATTACKS.add(new PendingAttack(player, payload.getEntityId(), source, damage, hitPos, itemStack));
        }
    }

    static void processPending(ServerLevel level) {
        if (PENDING_ATTACKS.isEmpty()) return;
        // Works on a snapshot and clears the queue first, so entries added back during the loop
        // land in the emptied queue for a later call.
        List<PendingAttack> pending = List.copyOf(PENDING_ATTACKS);
        PENDING_ATTACKS.clear();
        for (PendingAttack attack : pending) {
            // Entries whose player is null or not exactly ServerPlayer are dropped for good.
            if (attack.player() == null || attack.player().getClass() != ServerPlayer.class) continue;
            if (attack.player().level() != level) {
                // An attack by a player in another level waits for the call with that level. It is
                // discarded once the player is removed.
                if (!attack.player().isRemoved()) PENDING_ATTACKS.add(attack);
                continue;
            }
            applyAttack(level, attack);
        }
    }

    private static void applyAttack(ServerLevel level, PendingAttack attack) {
        // Every check is repeated, because the player or target may have changed between the
        // report and this call.
        BaseEntity target = IllI.do__12(level, attack.targetId());
        if (target == null || !target.isPickable()
            || !isValidPlayer(attack.player())
            || attack.player().level() != level
            || !attack.player().connection.hasClientLoaded()
            || !SanctumDimension.canReach(attack.player(), target)) return;
        // The range is allowed 2 blocks more than at receipt (5 instead of 3), so a target that
        // moved a little before processing can still be hit.
        if (!isInAttackRange(attack.player(), target.getBoundingBox().inflate(0.5D), BASE_REACH + 2.0D)) return;
        boolean didDamage = target.hurt(level, attack.source(), attack.damage(), attack.hitPos(), false);
        if (didDamage) {
            // Durability loss uses the stack captured at report time and the amount from its
            // WEAPON component. Food exhaustion is only applied when the hurt call reports damage.
            Weapon weapon = attack.weaponItem().get(DataComponents.WEAPON);
            if (weapon != null && weapon.itemDamagePerAttack() > 0) {
                attack.weaponItem().hurtAndBreak(weapon.itemDamagePerAttack(), attack.player(), EquipmentSlot.MAINHAND);
            }
            attack.player().causeFoodExhaustion(0.1F);
        }
        // An attack on the boss is the player's action on it, counted when it lands within reach.
        if (target instanceof II1l boss) {
            // Called whether or not damage landed, with the current distance from the player's eye
            // to the target box.
            III1l.handleAction(boss, attack.player(), Math.sqrt(target.getBoundingBox().distanceToSqr(attack.player().getEyePosition())),
                didDamage, attack.source());
        }
    }

    private static AttackRange attackRange(Player player) {
        // The range comes from the ATTACK_RANGE component of the player's active item, with
        // DEFAULT_ATTACK_RANGE as the fallback when the item has none.
        AttackRange range = player.getActiveItem().getItem().components().get(DataComponents.ATTACK_RANGE);
        return range != null ? range : DEFAULT_ATTACK_RANGE;
    }

    private static boolean isInAttackRange(Player player, AABB boundingBox, double baseMaxRange) {
        return attackRange(player).isInRange(player, boundingBox, baseMaxRange);
    }

    public static double effectiveRange(Player player) {
        return attackRange(player).effectiveMaxRange(player);
    }

    private static boolean isCritical(ServerPlayer player) {
        // Every condition must hold for a critical hit. handleAttack also requires attack strength
        // above 0.9 before applying the 1.5× multiplier.
        return player.fallDistance > 0.0D
            && !player.onGround()
            && !player.onClimbable()
            && !player.isInWater()
            && !player.isPassenger()
            && !player.isSprinting();
    }

    // Constant bootstrap: decodes an encoded constant with a key derived from the class name and the constant name.
    private static Object L(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The key is (class-name hash × 31 + constant-name hash) XOR the mask, since + binds
        // tighter than ^.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x5a5d3d91;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Each character advances a linear congruential sequence. It is XORed with bits 16 to
            // 31 of the new key, because the compound assignment keeps only the low 16 bits of key
            // >>> 16.
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        if (type == long.class) {
            // A long is packed from the first four decoded chars, high to low, and an int from the
            // first two. Any other type yields the interned string.
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    private static String decodedConstant() {
        // Cell 0 caches the result. A linkage failure is cached as well and rethrown by get on
        // every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches the handle to the bootstrap method with the signature from
                // bootstrapType. Reflective failures are converted to the matching LinkageError
                // before caching.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(llIl.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameters match L: lookup, name, requested type and encoded text, returning
        // Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private record PendingAttack(
        ServerPlayer player,
        int targetId,
        DamageSource source,
        float damage,
        Vec3 hitPos,
        ItemStack weaponItem
    ) {
    }

    // Lazily linked values, cached once per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * Cell 0 holds the decoded constant and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first stored Linkage win. Racing callers all read back
            // and use that one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The CallSite target's type must equal arguments[2], the requested method type. A
                // mismatch raises WrongMethodTypeException, which is then wrapped in
                // BootstrapMethodError.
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
                // The bootstrap must take a Lookup first and at least two parameters. The result
                // is then adapted to the class in arguments[2], and a mismatch is wrapped in
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception kind picks the error
            // class, falling back to IncompatibleClassChangeError.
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
            // Because of erasure, the cast is unchecked, so any Throwable leaves without a throws
            // clause. The declared return type lets callers write throw pass(t).
            throw (T) thrown;
        }
    }
}
