/*
 * Builds a column of stone up to y 60 in a test level, tops it with a carpet at 61 and a structure
 * void at 62, and checks that IIll.surfaceY reports the carpet.
 */
package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.storage.LevelData;

import org.junit.jupiter.api.Test;

class CarveSurfaceTest {

    @Test
    void theSurfaceIsTheTopBlockThatCollidesNotThePassableOnesAboveIt() {
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world")), Level.OVERWORLD, new LevelData(false));
        // Filling from the level's minimum y leaves no air gap below that a downward scan could
        // stop in.
        for (int y = level.getMinY(); y <= 60; y++) {
            level.setBlock(new BlockPos(3, y, 5), Blocks.STONE.defaultBlockState(), 3);
        }
        // The heightmap tops out at the stone: a carpet is too thin to block motion, yet it collides.
        level.setBlock(new BlockPos(3, 61, 5), new CarpetBlock(BlockBehaviour.Properties.of()).defaultBlockState(), 3);
        // Structure void lets things pass through, so a surface search must skip it and not report
        // 62.
        level.setBlock(new BlockPos(3, 62, 5), Blocks.STRUCTURE_VOID.defaultBlockState(), 3);
        // 61 is the carpet: it is the highest block with a collision shape, even though it is
        // thinner than a full block.
        assertEquals(61, IIll.surfaceY(level, 3, 5));
    }
}
