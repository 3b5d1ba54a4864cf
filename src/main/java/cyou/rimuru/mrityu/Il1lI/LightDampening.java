package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.world.level.block.state.BlockState;

// How much light a block state takes away on its way through (0 passes everything, 15 blocks it).
public final class LightDampening {
    private LightDampening() {
    }

    public static int of(BlockState state) {
        return state.getLightDampening();
    }
}
