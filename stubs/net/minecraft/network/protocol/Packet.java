// Stand-in for Minecraft's Packet: a message between the server and a client.
package net.minecraft.network.protocol;

public interface Packet {
}
