// Stand-in for Minecraft's ChunkMap: which players see which chunks of a server level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    // A player sees the chunks up to this many chunks away (the server's default view distance).
    private static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    // The players that see the chunk; with onlyOnBoundary, only those at the edge of their view.
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnBoundary) {
        List<ServerPlayer> watching = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            int distance = Math.max(Math.abs((player.getBlockX() >> 4) - pos.x()),
                    Math.abs((player.getBlockZ() >> 4) - pos.z()));
            if (onlyOnBoundary ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE) {
                watching.add(player);
            }
        }
        return watching;
    }

    // The loaded chunks that some player sees.
    public void forEachReadyToSendChunk(Consumer<LevelChunk> action) {
        Set<Long> seen = new LinkedHashSet<>();
        for (ServerPlayer player : level.players()) {
            int centreX = player.getBlockX() >> 4;
            int centreZ = player.getBlockZ() >> 4;
            for (int x = centreX - VIEW_DISTANCE; x <= centreX + VIEW_DISTANCE; x++) {
                for (int z = centreZ - VIEW_DISTANCE; z <= centreZ + VIEW_DISTANCE; z++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                    if (chunk != null && seen.add(ChunkPos.pack(x, z))) {
                        action.accept(chunk);
                    }
                }
            }
        }
    }
}
