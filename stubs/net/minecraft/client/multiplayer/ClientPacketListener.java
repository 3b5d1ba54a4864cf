// Stand-in for Minecraft's ClientPacketListener: the client's side of the connection; the stand-in shows no screens.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;

public class ClientPacketListener {
    // Called by no line of the mod: kept as the target of mixin.CombatKillMixin.
    // The game opens the death screen here; the stand-in has none to open.
    public void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {
    }
}
