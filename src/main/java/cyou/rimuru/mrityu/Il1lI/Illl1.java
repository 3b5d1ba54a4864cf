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
final class Illl1 {
    final ClientLevel level;
    /** Lowest corner of the box. */
    final int if_;
    final int for_;
    final int int_;
    /** Size of the box along x, y and z. */
    final int new_;
    final int try_;
    final int byte_;
    /** The palette: the block state of each palette id. */
    final List<BlockState> do__5 = new ArrayList<>();
    private final Map<BlockState, Integer> ids = new HashMap<>();
    private final int[] states;
    private final byte[] light;

    Illl1(ClientLevel level, int minX, int minY, int minZ, int width, int height, int depth) {
        this.level = level;
        this.if_ = minX;
        this.for_ = minY;
        this.int_ = minZ;
        this.new_ = width;
        this.try_ = height;
        this.byte_ = depth;
        this.states = new int[width * height * depth];
        this.light = new byte[width * height * depth];
        do__5.add(Blocks.AIR.defaultBlockState());
        ids.put(do__5.get(0), 0);
    }

    /** Cell index of a position, -1 outside the box. */
    int do__2(int x, int y, int z) {
        int dx = x - if_;
        int dy = y - for_;
        int dz = z - int_;
        if (dx < 0 || dy < 0 || dz < 0 || dx >= new_ || dy >= try_ || dz >= byte_) {
            return -1;
        }
        return (dy * byte_ + dz) * new_ + dx;
    }

    /** Stores the block state of a cell. */
    void do__3(int cell, BlockState state) {
        if (cell >= 0) {
            states[cell] = ids.computeIfAbsent(state, key -> {
                do__5.add(key);
                return do__5.size() - 1;
            });
        }
    }

    /** Stores the block and sky light of a cell. */
    void do__4(int cell, int blockLight, int skyLight) {
        if (cell >= 0) {
            light[cell] = (byte) ((blockLight & 15) << 4 | skyLight & 15);
        }
    }

    /** Palette id of the block at a position, 0 (air) outside the box. */
    int if_(int x, int y, int z) {
        int cell = do__2(x, y, z);
        return cell < 0 ? 0 : states[cell];
    }

    /** Packed light (block << 4 | sky) at a position, full sky light outside the box. */
    int lightAt(int x, int y, int z) {
        int cell = do__2(x, y, z);
        return cell < 0 ? 15 : light[cell] & 0xFF;
    }
}
