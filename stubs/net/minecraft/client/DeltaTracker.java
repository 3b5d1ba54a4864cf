// Stand-in for Minecraft's DeltaTracker: the partial tick and frame time of the last frame (none drawn: 0).
package net.minecraft.client;

public class DeltaTracker {
    private float gameTimeDeltaPartialTick;
    private float realtimeDeltaTicks;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return gameTimeDeltaPartialTick;
    }

    public float getRealtimeDeltaTicks() {
        return realtimeDeltaTicks;
    }
}
