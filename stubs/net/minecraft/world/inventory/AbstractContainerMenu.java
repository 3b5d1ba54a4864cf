// Stand-in for Minecraft's AbstractContainerMenu: an open container screen's server side, with the stack on the cursor.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class AbstractContainerMenu {
    private ItemStack carried = ItemStack.EMPTY;

    public ItemStack getCarried() {
        return carried;
    }

    // The stand-in has no client to send slot contents to.
    public void broadcastChanges() {
    }

    public void sendAllDataToRemote() {
    }
}
