// Stand-in for Minecraft's ThreadedLevelLightEngine: the server's lighting; the stand-in computes no light.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;

public class ThreadedLevelLightEngine {
    public void checkBlock(BlockPos pos) {
    }

    public void tryScheduleUpdate() {
    }

    // No light work is ever pending.
    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }
}
