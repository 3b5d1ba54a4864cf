// Stand-in for Minecraft's ServerPlayerGameMode: the game mode a player plays in.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    private boolean creative;
    private boolean spectator;

    public boolean isCreative() {
        return creative;
    }

    public boolean isSpectator() {
        return spectator;
    }

    // Survival and adventure both count as survival.
    public boolean isSurvival() {
        return !creative && !spectator;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
