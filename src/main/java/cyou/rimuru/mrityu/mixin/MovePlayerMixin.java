package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.BossForce;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A player held dead (forced) or held in place (carried by the server, held or stunned by the boss,
 * or the world paused by the tamper event) does not move by its client's word.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class MovePlayerMixin {

    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void mrityu$heldInPlace(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        if (BossForce.forcedListener(self) || BossForce.pinned(self.player)) {
            ci.cancel();
        }
    }
}
