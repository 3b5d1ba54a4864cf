// Stand-in for Minecraft's GameRules: a world's rule values (nothing changes them, so each holds its default).
package net.minecraft.world.level.gamerules;

public class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>(false);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>(true);
    public static final GameRule<Boolean> DROWNING_DAMAGE = new GameRule<>(true);
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>(true);
    public static final GameRule<Boolean> FIRE_DAMAGE = new GameRule<>(true);
    public static final GameRule<Boolean> FREEZE_DAMAGE = new GameRule<>(true);

    public <T> T get(GameRule<T> rule) {
        return rule.defaultValue();
    }
}
