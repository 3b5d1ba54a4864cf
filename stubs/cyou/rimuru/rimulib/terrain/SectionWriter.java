// Stand-in for rimulib's SectionWriter (the maker's library, not available): collects block states and writes
// them into the level chunk by chunk on flush, exactly as given (no joining).
package cyou.rimuru.rimulib.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class SectionWriter {
    private final ChunkEdits edits;

    public SectionWriter(ServerLevel level) {
        edits = new ChunkEdits(level, false);
    }

    public void put(int x, int y, int z, BlockState state) {
        edits.put(new BlockPos(x, y, z), state);
    }

    public void flush() {
        edits.writeAll();
    }
}
