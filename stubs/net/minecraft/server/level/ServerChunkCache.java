// Stand-in for Minecraft's ServerChunkCache: a server level's loaded chunks, light engine, tickets and chunk map.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    // The chunk if it is loaded; null without loading it.
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    // The ticket is kept; the stand-in generates no chunks for it.
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
    }

    public boolean isPositionTicking(long chunkPos) {
        return getChunkNow(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos)) != null;
    }

    public void sendToTrackingPlayersAndSelf(Entity entity, Packet packet) {
        if (entity instanceof ServerPlayer self && self.connection != null) {
            self.connection.send(packet);
        }
        for (ServerPlayer player : chunkMap.getPlayers(new ChunkPos(entity.getBlockX() >> 4, entity.getBlockZ() >> 4), false)) {
            if (player != entity && player.connection != null) {
                player.connection.send(packet);
            }
        }
    }

    private record Ticket(TicketType type, ChunkPos pos, int radius) {
    }
}
