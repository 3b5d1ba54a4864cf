package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

// A sample of the ground at a point or over a square area: the kind of its top blocks.
public final class GroundSample {
    private final GroundKind kind;

    private GroundSample(GroundKind kind) {
        this.kind = kind;
    }

    /** The ground at this position. */
    public static GroundSample at(Level level, Vec3 pos) {
        return new GroundSample(kindAt(level, (int) Math.floor(pos.x), (int) Math.floor(pos.z)));
    }

    /** The most common ground of the square of this size from x, z. */
    public static GroundSample ofSquare(Level level, int x, int z, int size) {
        int[] counts = new int[GroundKind.values().length];
        int step = Math.max(1, size / 8);
        for (int dx = 0; dx < Math.max(1, size); dx += step) {
            for (int dz = 0; dz < Math.max(1, size); dz += step) {
                counts[kindAt(level, x + dx, z + dz).ordinal()]++;
            }
        }
        int best = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[best]) {
                best = i;
            }
        }
        return new GroundSample(GroundKind.values()[best]);
    }

    /** The kind of ground. */
    public GroundKind kind() {
        return kind;
    }

    private static GroundKind kindAt(Level level, int x, int z) {
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return GroundKind.do_;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        BlockState state = level.getBlockState(new BlockPos(x, top - 1, z));
        if (state.is(Blocks.WATER)) {
            return GroundKind.int_;
        }
        if (state.is(Blocks.SNOW)) {
            return GroundKind.for_;
        }
        if (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE) || state.is(Blocks.GRAVEL)) {
            return GroundKind.if_;
        }
        return GroundKind.do_;
    }
}
