// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket: tells a client its player died, and why.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerCombatKillPacket(int playerId, Component message) implements Packet {
}
