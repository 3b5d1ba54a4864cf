/*
 * Stops five kinds of client request from a carried player at the server: item use, use on a
 * block, block and item actions, entity interactions and container clicks. Each handler checks
 * BossForce.carriedListener with this listener and, when it answers true, cancels before the
 * handler body runs, so the request has no effect at all. All five use the same check, so a change
 * to what counts as carried changes every one of them at once.
 */
package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.BossForce;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A player the boss carries does not act by its client's word: its item uses, block and item actions,
 * entity interactions and container clicks are dropped while it is carried.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class CarriedListenerMixin {

    /**
     * Cancelling at HEAD means none of the handler's own steps run for a carried player, not even
     * the early ones.
     */
    @Inject(method = "handleUseItem", at = @At("HEAD"), cancellable = true)
    private void mrityu$useItem(CallbackInfo ci) {
        if (BossForce.carriedListener(this)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleUseItemOn", at = @At("HEAD"), cancellable = true)
    private void mrityu$useItemOn(CallbackInfo ci) {
        if (BossForce.carriedListener(this)) {
            ci.cancel();
        }
    }

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void mrityu$playerAction(CallbackInfo ci) {
        if (BossForce.carriedListener(this)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
    private void mrityu$interact(CallbackInfo ci) {
        if (BossForce.carriedListener(this)) {
            ci.cancel();
        }
    }

    /**
     * The listener passes itself, not the player, so the check must find the player through the
     * listener.
     */
    @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
    private void mrityu$containerClick(CallbackInfo ci) {
        if (BossForce.carriedListener(this)) {
            ci.cancel();
        }
    }
}
