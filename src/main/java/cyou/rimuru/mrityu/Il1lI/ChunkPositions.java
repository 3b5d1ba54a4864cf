package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

// The chunk of a block position, and the chunk of a packed chunk key.
public final class ChunkPositions {
    private ChunkPositions() {
    }

    public static ChunkPos ofBlock(BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static ChunkPos ofKey(long key) {
        return new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key));
    }
}
