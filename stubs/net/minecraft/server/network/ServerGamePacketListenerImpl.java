// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; packets go nowhere, no client is there.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection {
    private final MinecraftServer server;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    @Override
    public void send(Packet packet) {
    }

    // The stand-in's client is connected and loaded from the moment it joins.
    public boolean isAcceptingMessages() {
        return true;
    }

    public boolean hasClientLoaded() {
        return true;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.teleportTo(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
    }

    // The stand-in checks no movement, so it keeps no last good position or flying time to reset.
    public void resetPosition() {
    }

    public void resetFlyingTicks() {
    }

    // The target of mixin.MovePlayerMixin; the game calls it.
    // The stand-in checks no speed or collision: the player is where its client says.
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        player.setPos(packet.x(), packet.y(), packet.z());
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
    }

    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.action() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.isDeadOrDying()) {
            player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        }
    }
}
