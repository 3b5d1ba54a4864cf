package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.api.CarveApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

// Chunk work around Carver's ritual carve: keeps the carved area loaded and sends the carved chunks out.
final class CarveChunks {
    private CarveChunks() {
    }

    /** Holds a ticket on every chunk of the carve bounds (ArenaLayout.noCells), so the area stays loaded. */
    static void keepLoaded(final ServerLevel level) {
        final int[] bounds = ArenaLayout.noCells();
        for (int chunkX = bounds[0] >> 4; chunkX <= bounds[2] >> 4; chunkX++) {
            for (int chunkZ = bounds[1] >> 4; chunkZ <= bounds[3] >> 4; chunkZ++) {
                level.getChunkSource().addTicketWithRadius(cyou.rimuru.mrityu.boss.SanctumDimension.SEQUENCE_TICKET, new ChunkPos(chunkX, chunkZ), 0);
            }
        }
    }

    /** Relights the swapped chunks and sends them to their players, nearest the block x, z first. */
    static void relightAndResend(final ServerLevel level, final List<LevelChunk> chunks, final int x, final int z) {
        final List<LevelChunk> ordered = new ArrayList<>(chunks);
        ordered.sort(Comparator.comparingDouble(chunk -> distanceSq(chunk.getPos(), x, z)));
        for (final LevelChunk chunk : ordered) {
            CarveApi.relight(level, chunk);
            CarveApi.resend(level, chunk);
        }
    }

    private static double distanceSq(final ChunkPos pos, final int x, final int z) {
        final double dx = pos.getMiddleBlockX() - x;
        final double dz = pos.getMiddleBlockZ() - z;
        return dx * dx + dz * dz;
    }
}
