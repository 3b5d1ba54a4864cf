package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// The floor that IIll lays under a carved column, by the kind of ground the area stands on.
public final class GroundFloor {
    private GroundFloor() {
    }

    /** Sand and snow ground get a floor of their own block; elsewhere the floor stays as it is. */
    public static BlockState floorFor(GroundKind kind, BlockState floor) {
        return switch (kind) {
            case if_ -> Blocks.SAND.defaultBlockState();
            case for_ -> Blocks.SNOW_BLOCK.defaultBlockState();
            default -> floor;
        };
    }
}
