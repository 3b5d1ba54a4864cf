// Stand-in for Minecraft's ServerEntity: sends one entity's state to the players that see it.
package net.minecraft.server.level;

public class ServerEntity {
    // No client is sent anything in the stand-in, so there is nothing to take back.
    public void removePairing(ServerPlayer player) {
    }
}
