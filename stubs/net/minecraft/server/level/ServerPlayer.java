// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, game mode and respawn point.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private RespawnConfig respawnConfig;

    public ServerPlayer(ServerLevel level, String name, UUID uuid) {
        super(level, name);
        this.uuid = uuid;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ServerPlayerGameMode gameMode() {
        return gameMode;
    }

    @Override
    public boolean isCreative() {
        return gameMode.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.isSpectator();
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig respawnConfig) {
        this.respawnConfig = respawnConfig;
    }

    // Where the player would respawn: its own respawn point when that point's level exists, else the server's
    // spawn, else where it stands. The stand-in has no spawn blocks to check or use up.
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean useCharge,
            TeleportTransition.PostTeleportTransition postTransition) {
        boolean missingRespawnBlock = false;
        if (respawnConfig != null) {
            ServerLevel respawnLevel = level().getServer().getLevel(respawnConfig.respawnData().dimension());
            if (respawnLevel != null) {
                return at(respawnLevel, respawnConfig.respawnData().pos(), false, postTransition);
            }
            missingRespawnBlock = true;
        }
        LevelData.RespawnData spawn = level().getServer().getRespawnData();
        ServerLevel spawnLevel = spawn == null ? null : level().getServer().getLevel(spawn.dimension());
        if (spawnLevel != null) {
            return at(spawnLevel, spawn.pos(), missingRespawnBlock, postTransition);
        }
        return new TeleportTransition(level(), position(), getYRot(), getXRot(), missingRespawnBlock, postTransition);
    }

    private static TeleportTransition at(ServerLevel level, BlockPos pos, boolean missingRespawnBlock,
            TeleportTransition.PostTeleportTransition postTransition) {
        return new TeleportTransition(level, new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), 0.0F, 0.0F,
                missingRespawnBlock, postTransition);
    }

    // The target of mixin.ServerPlayerPoolMixin; the game calls it.
    // The player's own checks before the damage: an invulnerable player (creative) takes none.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return !getAbilities().invulnerable && super.hurtServer(level, source, amount);
    }

    // The client is told its player died, and why.
    @Override
    public void die(DamageSource source) {
        if (connection != null) {
            connection.send(new ClientboundPlayerCombatKillPacket(getId(), getCombatTracker().getDeathMessage()));
        }
        super.die(source);
    }

    // Resending everything to the client: no client is connected in the stand-in.
    public void resetSentInfo() {
    }

    // No client is connected to show it.
    public void sendOverlayMessage(Component message) {
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
