// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: tells a client to drop entities by id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet {
}
