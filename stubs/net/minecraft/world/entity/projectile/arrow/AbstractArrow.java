// Stand-in for Minecraft's AbstractArrow: an arrow's damage, weapon, crit, pierce and in-ground state.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public double baseDamage = 2.0;
    /**
     * Nothing here sets these fields, so they keep their defaults, whereas Minecraft's arrow sets
     * them when fired and on landing.
     */
    private boolean inGround;
    private boolean critArrow;
    private byte pierceLevel;
    private ItemStack weapon = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public boolean isInGround() {
        return inGround;
    }

    public boolean isCritArrow() {
        return critArrow;
    }

    public byte getPierceLevel() {
        return pierceLevel;
    }

    public ItemStack getWeaponItem() {
        return weapon;
    }
}
