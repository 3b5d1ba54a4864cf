package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.BossForce;
import cyou.rimuru.mrityu.boss.EntityGuard;
import cyou.rimuru.mrityu.boss.BossHealth;
import cyou.rimuru.mrityu.boss.l1ll;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Health writes, damage and deaths of living entities: the guard sees lethal ones first and may
 * refuse them near a boss; a health write on a boss-bound mob is taken from its pool instead, and one
 * on a guarded player goes ahead only while it is not lethal; an entity forced down keeps zero
 * health and its death is handled as such; a creature forced down is not taken away by the game's
 * death timer, as the pool system erases it.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityHooksMixin {

    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void mrityu$checkHealth(float health, CallbackInfo ci) {
        if (EntityGuard.checkHealth((LivingEntity) (Object) this, health)) {
            ci.cancel();
        }
    }

    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void mrityu$absorbDamage(float health, CallbackInfo ci) {
        if (BossHealth.absorbDamage((LivingEntity) (Object) this, health)) {
            ci.cancel();
        }
    }

    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void mrityu$absorbLethal(float health, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (l1ll.isActivelyGuarded(self) && !l1ll.absorbLethal(self, health)) {
            ci.cancel();
        }
    }

    @Inject(method = "setHealth", at = @At("TAIL"))
    private void mrityu$zero(float health, CallbackInfo ci) {
        BossForce.zero(this);
    }

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void mrityu$checkDamage(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        if (EntityGuard.checkDamage((LivingEntity) (Object) this, source, amount)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "tickDeath", at = @At("HEAD"), cancellable = true)
    private void mrityu$forcedCreature(CallbackInfo ci) {
        if (BossForce.forcedCreature(this)) {
            ci.cancel();
        }
    }

    @Inject(method = "die", at = @At("HEAD"))
    private void mrityu$diedLiving(DamageSource source, CallbackInfo ci) {
        BossForce.diedLiving(this, source);
    }
}
