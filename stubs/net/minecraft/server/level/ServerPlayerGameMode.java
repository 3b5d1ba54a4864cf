// Stand-in for Minecraft's ServerPlayerGameMode: the game mode a player plays in. Nothing on the stand-in server
// changes a game mode, so every player plays in survival.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    public boolean isCreative() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    // Survival and adventure both count as survival.
    public boolean isSurvival() {
        return true;
    }
}
