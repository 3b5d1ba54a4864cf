// Stand-in for Minecraft's CommandSuggestions: the chat screen's suggestion list, shown or hidden.
package net.minecraft.client.gui.components;

public class CommandSuggestions {
    private boolean shown;

    public void hide() {
        shown = false;
    }
}
