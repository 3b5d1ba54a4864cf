package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.BossForce;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player about to respawn is reported while it is still the old player, at its old place. */
@Mixin(PlayerList.class)
abstract class PlayerListRespawnMixin {

    @Inject(method = "respawn", at = @At("HEAD"))
    private void mrityu$respawning(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason,
            CallbackInfoReturnable<ServerPlayer> cir) {
        BossForce.respawning(player);
    }
}
