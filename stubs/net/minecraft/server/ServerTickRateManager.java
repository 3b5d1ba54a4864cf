// Stand-in for Minecraft's ServerTickRateManager: the server's tick rate and whether the game is running or frozen.
package net.minecraft.server;

public class ServerTickRateManager {
    public boolean runGameElements = true;
    private final float tickrate = 20.0F;

    public float tickrate() {
        return tickrate;
    }
}
