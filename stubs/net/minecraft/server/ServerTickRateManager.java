// Stand-in for Minecraft's ServerTickRateManager: the server's tick rate and whether the game is running or frozen.
package net.minecraft.server;

public class ServerTickRateManager {
    public boolean runGameElements = true;
    private final float tickrate = 20.0F;

    public float tickrate() {
        return tickrate;
    }

    // Each server tick decides afresh whether game elements run; nothing freezes the stand-in's game, so they do.
    public void tick() {
        runGameElements = true;
    }
}
