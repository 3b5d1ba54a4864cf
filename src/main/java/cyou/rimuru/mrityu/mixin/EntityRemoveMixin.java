package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.EntityGuard;
import cyou.rimuru.mrityu.boss.RestoreManager;
import cyou.rimuru.mrityu.boss.Il1I;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A kill or discard of an entity goes to the guard first, which refuses it near a boss. A removal
 * that goes ahead runs with the restore manager's load handling held back, and ends by telling the
 * rewind recorder of the removed entity (one that is destroyed, and an item entity).
 */
@Mixin(Entity.class)
abstract class EntityRemoveMixin {

    @Inject(method = "remove", at = @At("HEAD"), cancellable = true)
    private void mrityu$checkRemoval(Entity.RemovalReason reason, CallbackInfo ci) {
        if (EntityGuard.checkRemoval((Entity) (Object) this, reason)) {
            ci.cancel();
        }
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void mrityu$suppress(Entity.RemovalReason reason, CallbackInfo ci) {
        RestoreManager.suppress();
    }

    @Inject(method = "remove", at = @At("TAIL"))
    private void mrityu$endSuppress(Entity.RemovalReason reason, CallbackInfo ci) {
        RestoreManager.endSuppress((Entity) (Object) this, reason.shouldDestroy());
    }

    @Inject(method = "remove", at = @At("TAIL"))
    private void mrityu$itemRemoved(Entity.RemovalReason reason, CallbackInfo ci) {
        Il1I.onItemEntityRemoved((Entity) (Object) this);
    }
}
