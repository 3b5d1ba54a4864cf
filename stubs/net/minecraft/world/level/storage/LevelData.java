// Stand-in for Minecraft's LevelData: a world's clock, hardcore flag and difficulty.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;

public class LevelData {
    private final boolean hardcore;
    private long gameTime;
    private final Difficulty difficulty = Difficulty.NORMAL;

    public LevelData(boolean hardcore) {
        this.hardcore = hardcore;
    }

    public boolean isHardcore() {
        return hardcore;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    // Where players respawn: a block in a dimension.
    public record RespawnData(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
