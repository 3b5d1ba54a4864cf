package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.EntityGuard;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A kill or discard of an entity goes to the guard first, which refuses it near a boss. */
@Mixin(Entity.class)
abstract class EntityRemoveMixin {

    @Inject(method = "remove", at = @At("HEAD"), cancellable = true)
    private void mrityu$checkRemoval(Entity.RemovalReason reason, CallbackInfo ci) {
        if (EntityGuard.checkRemoval((Entity) (Object) this, reason)) {
            ci.cancel();
        }
    }
}
