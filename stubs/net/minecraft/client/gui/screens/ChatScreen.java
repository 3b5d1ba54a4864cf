// Stand-in for Minecraft's ChatScreen: the chat input screen with its command suggestions.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    // Read through client.mixin.ChatScreenAccessor, its accessor.
    private final CommandSuggestions commandSuggestions = new CommandSuggestions();

    public ChatScreen(Component title) {
        super(title);
    }
}
