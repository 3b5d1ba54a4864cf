/*
 * Computes boss damage for living targets, delivers it, and can push the target back on a hit.
 * Each entry point first filters targets through isValidTarget. It then builds an amount from a
 * base value times a chain of scale factors and hands it to dispatchDamage, which sends players
 * and other entities down separate damage paths. In damageInternal, a landed hit also runs the
 * caster's Spell on-hit callback, and an unstoppable hit on a player sets an III1l state.
 * Knockback is applied only after the damage call reports that the hit landed.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.lIIlI;

import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BossDamageHelper {
    /**
     * Returned by levelScale when the caster's rank, or its tier if the rank is not positive, is
     * below 4.
     */
    public static final float LOW_LEVEL_SCALE = 0.2f;
    /**
     * Applied by mobScale to every target that is not a ServerPlayer.
     */
    public static final float MOB_SCALE = 2.5f;
    /**
     * Applied in damageInternal unless fullDamage is set, and always in damageOnce.
     */
    public static final float PARTIAL_SCALE = 0.7f;

    private BossDamageHelper() {
    }

    /**
     * While TamperBossEvent has an unexpired target, every other entity fails here, so only that
     * target can be hit.
     */
    public static boolean isValidTarget(final Entity entity) {
        return LivingEntities.isValidTarget(entity) && !TamperBossEvent.isOtherTarget(entity);
    }

    /**
     * Players receive the raw key and caster through l1ll.applyLocatedDamage. Other entities get a
     * source from lIIlI.create and go through BossHealth.applyDamage. The return value is whatever
     * the chosen path reports.
     */
    static boolean dispatchDamage(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final net.minecraft.resources.ResourceKey<DamageType> type,
            final II1l caster,
            final float amount,
            final boolean unstoppable
    ) {
        if (target instanceof final ServerPlayer player) {
            return l1ll.applyLocatedDamage(level, player, type, caster, amount, unstoppable);
        } else {
            return BossHealth.applyDamage(level, target, lIIlI.create(level, type, caster), amount, unstoppable);
        }
    }

    /**
     * fullBonus fills damageInternal's unstoppable slot, and canDodge fills both canDodge and
     * fullDamage. So a dodgeable hit from here skips PARTIAL_SCALE, and only fullBonus turns on
     * the spell-power override.
     */
    static boolean damage(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final II1l caster,
            final float shieldPercent,
            final boolean canDodge,
            final boolean fullBonus
    ) {
        return damageInternal(level, target, caster, shieldPercent, canDodge, fullBonus, canDodge);
    }

    private static boolean damageInternal(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final II1l caster,
            final float shieldPercent,
            final boolean canDodge,
            final boolean unstoppable,
            final boolean fullDamage
    ) {
        if (!BossDamageHelper.isValidTarget(target)) {
            return false;
        }
        // The key picks the damage type sent on and is also what scaleByDifficulty receives.
        final net.minecraft.resources.ResourceKey<DamageType> type = canDodge ? lIIlI.KEY_1 : lIIlI.KEY_0;
        // Multiplication binds tighter than the conditional, so the whole product is the fallback
        // branch. An unstoppable hit with a caster ignores shieldPercent and uses spell power,
        // which is 0 with no acting event. Example: shieldPercent 0.5 gives 100. If difficulty
        // leaves that unchanged, a low-rank caster gives 0.2, timeScale 1, a non-player gives 2.5
        // and partial damage gives 0.7, so 100*0.2*1*2.5*0.7 = 35.
        final float amount = unstoppable && caster != null
                ? caster.getSpell().getPower()
                : l1ll.scaleByDifficulty(level, type, shieldPercent * 200.0f)
                * levelScale(caster) * timeScale(level, target) * mobScale(target) * (fullDamage ? 1.0f : BossDamageHelper.PARTIAL_SCALE);
        final boolean hurt = dispatchDamage(level, target, type, caster, amount, unstoppable);
        // Only a landed, unstoppable hit on a player sets this state.
        if (hurt && unstoppable && target instanceof final ServerPlayer player) {
            III1l.setState(player, 160);
        }
        // A null caster skips the callback; levelScale likewise treats it as 1.
        if (hurt && caster != null) {
            caster.getSpell().getOnHit().apply(target);
        }
        return hurt;
    }

    public static boolean hitKnockback(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final II1l caster,
            final float health,
            final Vec3 origin,
            final double force
    ) {
        // Shortest form: not dodgeable and no full bonus.
        return BossDamageHelper.hitKnockback(level, target, caster, health, origin, force, false);
    }

    static boolean hitKnockback(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final II1l caster,
            final float health,
            final Vec3 origin,
            final double force,
            final boolean canDodge
    ) {
        return BossDamageHelper.hitKnockback(level, target, caster, health, origin, force, canDodge, false);
    }

    static boolean hitKnockback(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final II1l caster,
            final float health,
            final Vec3 origin,
            final double force,
            final boolean canDodge,
            final boolean fullBonus
    ) {
        // Damage runs first, and its result gates the push, so a rejected or missed hit moves
        // nothing.
        return knockback(target, BossDamageHelper.damage(level, target, caster, health, canDodge, fullBonus), origin, force);
    }

    static boolean hitKnockbackForced(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final II1l caster,
            final float health,
            final Vec3 origin,
            final double force
    ) {
        // Gives KEY_0, no spell-power override and no PARTIAL_SCALE. damage cannot produce this
        // mix, because there fullDamage follows canDodge.
        return knockback(target, damageInternal(level, target, caster, health, false, false, true), origin, force);
    }

    /**
     * Pushes the target horizontally away from origin by force and lifts it by 0.35 + 0.25*force.
     * Example: force 2 adds 2 along the direction and 0.85 upward. Zero or negative force, or a
     * missed hit, leaves motion alone. The applied flag is returned unchanged so callers can pass
     * it through.
     */
    private static boolean knockback(final net.minecraft.world.entity.LivingEntity target, final boolean applied, final Vec3 origin, final double force) {
        if (applied && force > 0.0d) {
            final Vec3 normal = target.position().subtract(origin);
            final Vec3 horizontal = new Vec3(normal.x, 0.0d, normal.z);
            // Within 0.01 blocks horizontally of origin there is no usable direction, so the push
            // goes along +X.
            final Vec3 direction = horizontal.lengthSqr() < 0.0001d
                    ? new Vec3(1.0d, 0.0d, 0.0d)
                    : horizontal.normalize();
            // Adds to current motion instead of replacing it.
            target.setDeltaMovement(target.getDeltaMovement().add(
                    direction.x * force,
                    0.35d + force * 0.25d,
                    direction.z * force
            ));
            target.syncVelocity = true;
        }
        return applied;
    }

    /**
     * The seen set de-duplicates across one sweep: a repeat UUID returns early. Because of
     * short-circuiting, an invalid target is never recorded. Example: amount 0.01, rank at least
     * 4, tamper value 1 and a player give 0.01*4000*1*1*0.7*1 = 28, dealt as unstoppable damage of
     * the caller's type.
     */
    public static void damageOnce(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final II1l caster,
            final float amount,
            final Set<UUID> seen,
            final net.minecraft.resources.ResourceKey<DamageType> type
    ) {
        if (!isValidTarget(target) || !seen.add(target.getUUID())) {
            return;
        }
        applyScaled(
                level,
                target,
                type,
                caster,
                amount,
                levelScale(caster) * tamperScale(target) * PARTIAL_SCALE
        );
    }

    /**
     * Deals the target's pendingDamage as unstoppable KEY_1 damage. The result is discarded and
     * the on-hit callback does not run.
     */
    public static void do__10(final ServerLevel level, final net.minecraft.world.entity.LivingEntity target, final II1l caster) {
        if (!isValidTarget(target)) {
            return;
        }
        final float damage = pendingDamage(target);
        if (damage > 0.0F) {
            dispatchDamage(level, target, lIIlI.KEY_1, caster, damage, true);
        }
    }

    /**
     * A player with a non-negative pool yields pool minus 1, floored at 0. Otherwise a health
     * fraction from l1ll or BossHealth is used; if it is negative, vanilla health over max health
     * is used instead, with max floored at 1 to avoid dividing by zero. Example: a fraction of 1
     * gives 3999, and a pool of 0.5 gives 0.
     */
    static float pendingDamage(final net.minecraft.world.entity.LivingEntity target) {
        if (target instanceof final ServerPlayer player && l1ll.poolOf(player) >= 0.0F) {
            return Math.max(0.0F, l1ll.poolOf(player) - 1.0F);
        }
        float health = target instanceof final ServerPlayer player ? l1ll.healthFraction(player) : BossHealth.bossFraction(target);
        if (health < 0.0F) {
            health = target.getHealth() / Math.max(1.0F, target.getMaxHealth());
        }
        return Math.max(0.0F, health * 4000.0f - 1.0F);
    }

    public static void if__2(final ServerLevel level, final LivingEntity target, final II1l caster) {
        if (!isValidTarget(target)) {
            return;
        }
        // Sends the largest float as unstoppable KEY_1 damage, with no on-hit callback or
        // knockback.
        dispatchDamage(level, target, lIIlI.KEY_1, caster, Float.MAX_VALUE, true);
    }

    private static float tamperScale(final LivingEntity entity) {
        try {
            return TamperWatch.getTamperValue(entity);
        } catch (RuntimeException ignored) {
            // Any runtime failure in TamperWatch falls back to 10.
            return 10.0f;
        }
    }

    private static float timeScale(final ServerLevel level, final LivingEntity entity) {
        final float tamper = tamperScale(entity);
        try {
            // Players pass 0 as the time argument and other entities pass the level's game time.
            // tamperScale is evaluated outside the try and is already guarded, so only speedFactor
            // can trigger the 1.2 fallback.
            return tamper * IIll.speedFactor(entity, entity instanceof ServerPlayer ? 0L : level.getGameTime());
        } catch (RuntimeException ignored) {
            return tamper * 1.2f;
        }
    }

    private static float levelScale(final II1l caster) {
        if (caster == null) {
            return 1.0f;
        }
        final int rank = l1ll.countOf(caster.getUuid());
        // Example: rank 0 with tier 5 gives 1.0, and rank 2 gives 0.2 whatever the tier.
        return (rank > 0 ? rank : caster.getTier()) < 4 ? LOW_LEVEL_SCALE : 1.0f;
    }

    private static void applyScaled(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final net.minecraft.resources.ResourceKey<DamageType> type,
            final II1l caster,
            final float shieldPercent,
            final float bonus
    ) {
        // The 4000 factor matches pendingDamage, so shieldPercent acts as a fraction of that
        // scale.
        final float amount = shieldPercent * 4000.0f * bonus * mobScale(target);
        dispatchDamage(level, target, type, caster, amount, true);
    }

    static float mobScale(final net.minecraft.world.entity.LivingEntity target) {
        return target instanceof ServerPlayer ? 1.0f : MOB_SCALE;
    }

    /** What a boss's hits carry: the power of the event it acts through ({@link BossAgency}), and what each hit does. */
    static final class Spell {
        private final II1l caster;

        Spell(final II1l caster) {
            this.caster = caster;
        }

        /** The power of the event the caster acts through; 0 while it does not act. */
        float getPower() {
            // Looked up on every call, so power follows whichever event is acting at hit time.
            final TimedBossEvent event = BossAgency.actingEvent(caster.getUuid());
            return event == null ? 0.0f : event.tuning.power();
        }

        /** On each hit, a guarded player hit past its pool is announced ({@link III1l#onEntityHit}). */
        Function<LivingEntity, Void> getOnHit() {
            return target -> {
                III1l.onEntityHit(caster, target);
                return null;
            };
        }
    }
}
