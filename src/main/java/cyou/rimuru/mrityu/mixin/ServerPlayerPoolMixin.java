package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.BossForce;
import cyou.rimuru.mrityu.boss.l1ll;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Damage to a player whose damage goes to a pool takes the pool's path; a forced player's death is handled as such;
 * a change of game mode refreshes the player's place in the pools.
 */
@Mixin(ServerPlayer.class)
abstract class ServerPlayerPoolMixin {

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void mrityu$hurt(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (BossForce.answering() && BossForce.holds(this)) {
            cir.setReturnValue(BossForce.hurt(this, level, source, amount));
        }
    }

    @Inject(method = "die", at = @At("HEAD"))
    private void mrityu$died(DamageSource source, CallbackInfo ci) {
        BossForce.died(this, source);
    }

    @Inject(method = "setGameMode", at = @At("RETURN"))
    private void mrityu$refresh(CallbackInfoReturnable<Boolean> cir) {
        l1ll.refresh((ServerPlayer) (Object) this);
    }
}
