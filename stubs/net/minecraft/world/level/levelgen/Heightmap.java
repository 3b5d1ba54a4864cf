// Stand-in for Minecraft's Heightmap: the kinds of column top a world reports.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        MOTION_BLOCKING(Types::blocksMotion),
        MOTION_BLOCKING_NO_LEAVES(state -> blocksMotion(state) && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        // Which states count as the column's top.
        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }

        private static boolean blocksMotion(BlockState state) {
            return !state.getCollisionShape(null, null).isEmpty() || !state.getFluidState().isEmpty();
        }
    }
}
