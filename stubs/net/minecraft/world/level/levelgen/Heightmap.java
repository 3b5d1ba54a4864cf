// Stand-in for Minecraft's Heightmap: the kinds of column top a world reports.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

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

        // A fluid, or a collision shape the game counts as solid: its bounds a full block tall or at least
        // 0.7291666666666666 of a block on average across the three sides, so a carpet's thin slab does not count.
        private static boolean blocksMotion(BlockState state) {
            AABB bounds = null;
            for (AABB box : state.getCollisionShape(null, null).toAabbs()) {
                bounds = bounds == null ? box : bounds.minmax(box);
            }
            return !state.getFluidState().isEmpty() || bounds != null && (bounds.getYsize() >= 1.0
                    || (bounds.getXsize() + bounds.getYsize() + bounds.getZsize()) / 3.0 >= 0.7291666666666666);
        }
    }
}
