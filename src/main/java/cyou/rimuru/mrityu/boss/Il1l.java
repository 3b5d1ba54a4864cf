package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.BossDamageTypes;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class Il1l {
    public static final float LOW_LEVEL_SCALE = 0.2f;
    public static final float MOB_SCALE = 2.5f;
    public static final float PARTIAL_SCALE = 0.7f;

    private Il1l() {
    }

    public static boolean isValidTarget(final Entity entity) {
        return TargetFilter.canTarget(entity) && !TamperBossEvent.isOtherTarget(entity);
    }

    static boolean dispatchDamage(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final net.minecraft.resources.ResourceKey<DamageType> type,
            final Caster caster,
            final float amount,
            final boolean unstoppable
    ) {
        if (target instanceof final ServerPlayer player) {
            return PlayerHurtHandler.hurtPlayer(level, player, type, caster, amount, unstoppable);
        } else {
            return MobHurtHandler.hurtMob(level, target, BossDamageTypes.create(level, type, caster), amount, unstoppable);
        }
    }

    static boolean damage(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final Caster caster,
            final float shieldPercent,
            final boolean canDodge,
            final boolean fullBonus
    ) {
        return damageInternal(level, target, caster, shieldPercent, canDodge, fullBonus, canDodge);
    }

    private static boolean damageInternal(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final Caster caster,
            final float shieldPercent,
            final boolean canDodge,
            final boolean unstoppable,
            final boolean fullDamage
    ) {
        if (!Il1l.isValidTarget(target)) {
            return false;
        }
        final net.minecraft.resources.ResourceKey<DamageType> type = canDodge ? BossDamageTypes.if_ : BossDamageTypes.do_;
        final float amount = unstoppable && caster != null
                ? caster.getSpell().getPower()
                : PlayerHurtHandler.computeDamage(level, type, shieldPercent * 200.0f)
                * levelScale(caster) * timeScale(level, target) * mobScale(target) * (fullDamage ? 1.0f : Il1l.PARTIAL_SCALE);
        final boolean hurt = dispatchDamage(level, target, type, caster, amount, unstoppable);
        if (hurt && unstoppable && target instanceof final ServerPlayer player) {
            PlayerStatus.applyStun(player, 160);
        }
        if (hurt && caster != null) {
            caster.getSpell().getOnHit().apply(target);
        }
        return hurt;
    }

    public static boolean hitKnockback(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final Caster caster,
            final float health,
            final Vec3 origin,
            final double force
    ) {
        return Il1l.hitKnockback(level, target, caster, health, origin, force, false);
    }

    static boolean hitKnockback(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final Caster caster,
            final float health,
            final Vec3 origin,
            final double force,
            final boolean canDodge
    ) {
        return Il1l.hitKnockback(level, target, caster, health, origin, force, canDodge, false);
    }

    static boolean hitKnockback(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final Caster caster,
            final float health,
            final Vec3 origin,
            final double force,
            final boolean canDodge,
            final boolean fullBonus
    ) {
        return knockback(target, Il1l.damage(level, target, caster, health, canDodge, fullBonus), origin, force);
    }

    static boolean hitKnockbackForced(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final Caster caster,
            final float health,
            final Vec3 origin,
            final double force
    ) {
        return knockback(target, damageInternal(level, target, caster, health, false, false, true), origin, force);
    }

    private static boolean knockback(final net.minecraft.world.entity.LivingEntity target, final boolean applied, final Vec3 origin, final double force) {
        if (applied && force > 0.0d) {
            final Vec3 normal = target.position().subtract(origin);
            final Vec3 horizontal = new Vec3(normal.x, 0.0d, normal.z);
            final Vec3 direction = horizontal.lengthSqr() < 0.0001d
                    ? new Vec3(1.0d, 0.0d, 0.0d)
                    : horizontal.normalize();
            target.setDeltaMovement(target.getDeltaMovement().add(
                    direction.x * force,
                    0.35d + force * 0.25d,
                    direction.z * force
            ));
            target.syncVelocity = true;
        }
        return applied;
    }

    public static void damageOnce(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final Caster caster,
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

    public static void damageFromHealth(final ServerLevel level, final net.minecraft.world.entity.LivingEntity target, final Caster caster) {
        if (!isValidTarget(target)) {
            return;
        }
        final float damage = pendingDamage(target);
        if (damage > 0.0F) {
            dispatchDamage(level, target, BossDamageTypes.if_, caster, damage, true);
        }
    }

    static float pendingDamage(final net.minecraft.world.entity.LivingEntity target) {
        if (target instanceof final ServerPlayer player && PlayerHurtHandler.getShield(player) >= 0.0F) {
            return Math.max(0.0F, PlayerHurtHandler.getShield(player) - 1.0F);
        }
        float health = target instanceof final ServerPlayer player ? PlayerHurtHandler.getHealthRatio(player) : MobHurtHandler.getHealthRatio(target);
        if (health < 0.0F) {
            health = target.getHealth() / Math.max(1.0F, target.getMaxHealth());
        }
        return Math.max(0.0F, health * 4000.0f - 1.0F);
    }

    public static void kill(final ServerLevel level, final LivingEntity target, final Caster caster) {
        if (!isValidTarget(target)) {
            return;
        }
        dispatchDamage(level, target, BossDamageTypes.if_, caster, Float.MAX_VALUE, true);
    }

    private static float tamperScale(final LivingEntity entity) {
        try {
            return TamperWatch.getTamperValue(entity);
        } catch (RuntimeException ignored) {
            return 10.0f;
        }
    }

    private static float timeScale(final ServerLevel level, final LivingEntity entity) {
        final float tamper = tamperScale(entity);
        try {
            return tamper * TimeScaling.scaleFor(entity, entity instanceof ServerPlayer ? 0L : level.getGameTime());
        } catch (RuntimeException ignored) {
            return tamper * 1.2f;
        }
    }

    private static float levelScale(final Caster caster) {
        if (caster == null) {
            return 1.0f;
        }
        final int rank = PlayerHurtHandler.getRank(caster.getOwnerId());
        return (rank > 0 ? rank : caster.getTier()) < 4 ? LOW_LEVEL_SCALE : 1.0f;
    }

    private static void applyScaled(
            final ServerLevel level,
            final net.minecraft.world.entity.LivingEntity target,
            final net.minecraft.resources.ResourceKey<DamageType> type,
            final Caster caster,
            final float shieldPercent,
            final float bonus
    ) {
        final float amount = shieldPercent * 4000.0f * bonus * mobScale(target);
        dispatchDamage(level, target, type, caster, amount, true);
    }

    static float mobScale(final net.minecraft.world.entity.LivingEntity target) {
        return target instanceof ServerPlayer ? 1.0f : MOB_SCALE;
    }
}
