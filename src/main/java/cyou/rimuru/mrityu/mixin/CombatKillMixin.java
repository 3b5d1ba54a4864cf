package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.BossForce;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The client hears that its player fell: the death packet goes to the client's death callback. */
@Mixin(ClientPacketListener.class)
abstract class CombatKillMixin {

    @Inject(method = "handlePlayerCombatKill", at = @At("HEAD"))
    private void mrityu$clientFell(ClientboundPlayerCombatKillPacket packet, CallbackInfo ci) {
        BossForce.clientFell(packet);
    }
}
