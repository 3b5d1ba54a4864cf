// Stand-in for Minecraft's PlayerList: the players on the server, by UUID, with joining, leaving and respawning.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUuid = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return playersByUuid.get(uuid);
    }

    // A player joins: it gets a connection and enters the player list and its level.
    public void placeNewPlayer(ServerPlayer player) {
        player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUuid.put(player.getUUID(), player);
        player.level().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        player.level().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        players.remove(player);
        playersByUuid.remove(player.getUUID(), player);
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
        playersByUuid.put(fresh.getUUID(), fresh);
        fresh.level().addNewPlayer(fresh);
        return fresh;
    }
}
