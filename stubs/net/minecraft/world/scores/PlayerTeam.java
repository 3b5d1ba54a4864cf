// Stand-in for Minecraft's PlayerTeam: a scoreboard team and its friendly-fire rule.
package net.minecraft.world.scores;

public class PlayerTeam {
    private final String name;
    private boolean allowFriendlyFire = true;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public boolean isAlliedTo(PlayerTeam team) {
        return this == team;
    }

    public boolean isAllowFriendlyFire() {
        return allowFriendlyFire;
    }
}
