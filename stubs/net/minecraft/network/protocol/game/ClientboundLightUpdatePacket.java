// Stand-in for Minecraft's ClientboundLightUpdatePacket: fresh light data of one chunk for its watchers.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

// The stand-in keeps which chunk and sections the update is for; no light values are copied.
public record ClientboundLightUpdatePacket(ChunkPos pos, BitSet skyYMask, BitSet blockYMask) implements Packet {
    public ClientboundLightUpdatePacket(ChunkPos pos, ThreadedLevelLightEngine lightEngine, BitSet skyYMask,
            BitSet blockYMask) {
        this(pos, skyYMask, blockYMask);
    }
}
