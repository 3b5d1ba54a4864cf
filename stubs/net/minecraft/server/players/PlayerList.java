// Stand-in for Minecraft's PlayerList: the players on the server, and respawning.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    // No client is connected to show it.
    public void broadcastSystemMessage(Component message, boolean overlay) {
    }

    // The old player object leaves; a new one with the same name and UUID takes its place and its connection,
    // at the old one's respawn position.
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        TeleportTransition destination =
                player.findRespawnPositionAndUseSpawnBlock(!keepAllPlayerData, TeleportTransition.DO_NOTHING);
        player.level().removePlayerImmediately(player, reason);
        ServerPlayer fresh = new ServerPlayer(destination.newLevel(), player.getScoreboardName(), player.getUUID());
        fresh.setPos(destination.position());
        fresh.setYRot(destination.yRot());
        fresh.setXRot(destination.xRot());
        fresh.setRespawnPosition(player.getRespawnConfig());
        fresh.connection = player.connection;
        players.remove(player);
        players.add(fresh);
        fresh.level().addNewPlayer(fresh);
        return fresh;
    }
}
