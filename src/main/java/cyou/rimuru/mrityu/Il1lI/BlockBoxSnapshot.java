package cyou.rimuru.mrityu.Il1lI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// A snapshot of a box of blocks: each cell keeps the palette id of its block state (0 is air) and its
// block and sky light. Cells are filled on the render thread and read by the background mesher.
final class BlockBoxSnapshot {
    final ClientLevel level;
    /** Lowest corner of the box. */
    final int minX;
    final int minY;
    final int minZ;
    /** Size of the box along x, y and z. */
    final int sizeX;
    final int sizeY;
    final int sizeZ;
    /** The palette: the block state of each palette id. */
    final List<BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Integer> ids = new HashMap<>();
    private final int[] states;
    private final byte[] light;

    BlockBoxSnapshot(ClientLevel level, int minX, int minY, int minZ, int width, int height, int depth) {
        this.level = level;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.sizeX = width;
        this.sizeY = height;
        this.sizeZ = depth;
        this.states = new int[width * height * depth];
        this.light = new byte[width * height * depth];
        palette.add(Blocks.AIR.defaultBlockState());
        ids.put(palette.get(0), 0);
    }

    /** Cell index of a position, -1 outside the box. */
    int cellIndex(int x, int y, int z) {
        int dx = x - minX;
        int dy = y - minY;
        int dz = z - minZ;
        if (dx < 0 || dy < 0 || dz < 0 || dx >= sizeX || dy >= sizeY || dz >= sizeZ) {
            return -1;
        }
        return (dy * sizeZ + dz) * sizeX + dx;
    }

    /** Stores the block state of a cell. */
    void setState(int cell, BlockState state) {
        if (cell >= 0) {
            states[cell] = ids.computeIfAbsent(state, key -> {
                palette.add(key);
                return palette.size() - 1;
            });
        }
    }

    /** Stores the block and sky light of a cell. */
    void setLight(int cell, int blockLight, int skyLight) {
        if (cell >= 0) {
            light[cell] = (byte) ((blockLight & 15) << 4 | skyLight & 15);
        }
    }

    /** Palette id of the block at a position, 0 (air) outside the box. */
    int paletteIdAt(int x, int y, int z) {
        int cell = cellIndex(x, y, z);
        return cell < 0 ? 0 : states[cell];
    }

    /** Packed light (block << 4 | sky) at a position, full sky light outside the box. */
    int lightAt(int x, int y, int z) {
        int cell = cellIndex(x, y, z);
        return cell < 0 ? 15 : light[cell] & 0xFF;
    }
}
