/*
 * Tests IIIl's crater carving. carveCircle queues a carve, and the carve runs when END_SERVER_TICK
 * fires. After the carve, sand left over the gap turns to sandstone. The SanctumDimension level is
 * not carved, and CarveApi.turnTime throws away the carves still in the queue. Each case puts sand
 * at (1, minY + 1, 0), carves at (0.5, minY, 0.5) with arguments 0.4 and 3, fires one tick, and
 * reads the block back.
 */
package cyou.rimuru.mrityu.boss.attack;

import static org.junit.jupiter.api.Assertions.assertSame;

import cyou.rimuru.mrityu.boss.SanctumDimension;
import cyou.rimuru.rimulib.api.CarveApi;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CarveTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server; the tick event below
     * is fired with it.
     */
    private final MinecraftServer server = new MinecraftServer(Path.of("world"));

    /** A loaded chunk with sand hanging over air in the column east of (0, 0). */
    private ServerLevel levelWithLooseSand(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(server, dimension, new LevelData(false));
        // Loads chunk (0, 0) before the sand is placed. Column x = 1 lies in that chunk.
        level.getChunk(0, 0);
        level.setBlock(sandAt(level), Blocks.SAND.defaultBlockState(), 3);
        return level;
    }

    private static BlockPos sandAt(ServerLevel level) {
        // One block above the level's lowest Y, so the sand sits just above the crater's centre
        // height.
        return new BlockPos(1, level.getMinY() + 1, 0);
    }

    private Block afterACraterAtTheOrigin(ServerLevel level, boolean turnTimeFirst) {
        // Called before every carve in these tests, ahead of the queue and the tick.
        IIIl.init();
        IIIl.carveCircle(level, new Vec3(0.5, level.getMinY(), 0.5), 0.4, 3);
        if (turnTimeFirst) {
            // A time turn before the tick empties the queue, so nothing is carved when the tick
            // fires.
            CarveApi.turnTime(level);
        }
        // Fires the end-of-tick event, which is where queued carves run. Without it, the sand
        // would be read before any carve had run.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        return level.getBlockState(sandAt(level)).getBlock();
    }

    @Test
    void theStartRunsQueuedCarvesAtTheTickAndHardensSandLeftWithoutSupport() {
        ServerLevel level = levelWithLooseSand(Level.OVERWORLD);
        // Sandstone shows the carve ran and hardened the unsupported sand.
        assertSame(Blocks.SANDSTONE, afterACraterAtTheOrigin(level, false));
    }

    @Test
    void theBossDimensionIsNeverCarved() {
        ServerLevel level = levelWithLooseSand(SanctumDimension.KEY);
        // In the sanctum dimension the sand is left as it was.
        assertSame(Blocks.SAND, afterACraterAtTheOrigin(level, false));
    }

    @Test
    void aTimeTurnDropsTheCarvesStillQueued() {
        ServerLevel level = levelWithLooseSand(Level.OVERWORLD);
        assertSame(Blocks.SAND, afterACraterAtTheOrigin(level, true));
    }
}
