// Stand-in for Minecraft's ClientPacketListener: the client's side of the connection; the stand-in shows no screens.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;

public class ClientPacketListener {
    // The target of mixin.CombatKillMixin; the game calls it.
    // The game opens the death screen here; the stand-in has none to open.
    public void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {
    }
}
