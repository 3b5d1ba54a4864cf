// Stand-in for Minecraft's Player: name, inventory, ender chest, abilities, food, experience, stats and attack strength.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.food.FoodData;

public abstract class Player extends LivingEntity {
    /** Ticks for the attack strength to recharge fully (attack speed 4). */
    private static final float ATTACK_STRENGTH_DELAY = 5.0F;

    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final SimpleContainer enderChestInventory = new SimpleContainer(27);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final Map<Identifier, Integer> stats = new HashMap<>();
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;
    private int score;
    private long attackStrengthResetTime = Long.MIN_VALUE / 2;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public String getScoreboardName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public SimpleContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    @Override
    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    @Override
    public ItemStack getOffhandItem() {
        return inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Sends changed abilities to the client; the stand-in has none. */
    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public void causeFoodExhaustion(float exhaustion) {
        // Minecraft adds exhaustion only on the server side, but this stub adds it on either side.
        if (!abilities.invulnerable) foodData.addExhaustion(exhaustion);
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public void setExperienceLevels(int levels) {
        experienceLevel = Math.max(0, levels);
    }

    public int getScore() {
        return score;
    }

    public void awardStat(Identifier stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    /** How far the attack strength has recharged since the last attack, from 0 to 1, by the level's clock. */
    public float getAttackStrengthScale(float partialTick) {
        // The charge is measured from the level's game time against a fixed 5-tick delay, whereas
        // Minecraft counts ticks on the player and takes the delay from the attack speed attribute
        // (20 divided by attack speed).
        float ticks = level().getGameTime() - attackStrengthResetTime + partialTick;
        return Math.max(0.0F, Math.min(1.0F, ticks / ATTACK_STRENGTH_DELAY));
    }

    public void resetOnlyAttackStrengthTicker() {
        attackStrengthResetTime = level().getGameTime();
    }

    /** No item blocks attacking in the stand-in. */
    public boolean cannotAttackWithItem(ItemStack stack, int ticks) {
        return false;
    }
}
