// Stand-in for Minecraft's ItemEntity: a dropped stack with its owner and pickup delay.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int INFINITE_LIFETIME = -Short.MAX_VALUE - 1;

    private ItemStack item;
    private int pickupDelay;
    private int age;
    private UUID owner;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    /** The thrower, looked up by UUID in the entity's level; null when none is known or loaded. */
    public Entity getOwner() {
        return owner != null && level() instanceof ServerLevel level ? level.getEntity(owner) : null;
    }

    public void setDefaultPickUpDelay() {
        setPickUpDelay(10);
    }

    public void setPickUpDelay(int pickupDelay) {
        this.pickupDelay = pickupDelay;
    }

    public void setUnlimitedLifetime() {
        age = INFINITE_LIFETIME;
    }
}
