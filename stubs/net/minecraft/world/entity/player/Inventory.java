// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots and offhand slot, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private int selected;
    private int changes;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }

    public void setChanged() {
        changes++;
    }

    /** The number of hotbar slots. */
    public static int getSelectionSize() {
        return 9;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int selected) {
        this.selected = selected;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    /** Empties every slot, dropping the stacks at the player's position. */
    public void dropAll() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            setItem(slot, ItemStack.EMPTY);
            if (!stack.isEmpty() && player.level() instanceof ServerLevel level) {
                level.addFreshEntity(new ItemEntity(level, player.getX(), player.getEyeY() - 0.3, player.getZ(), stack));
            }
        }
    }
}
