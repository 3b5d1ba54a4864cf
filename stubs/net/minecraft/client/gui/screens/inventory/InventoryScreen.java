// Stand-in for Minecraft's InventoryScreen: the player's inventory (the stand-in keeps no menu).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public class InventoryScreen extends AbstractContainerScreen<Object> {
    public InventoryScreen(Component title) {
        super(title);
    }
}
