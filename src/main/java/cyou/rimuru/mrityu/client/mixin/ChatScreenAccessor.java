package cyou.rimuru.mrityu.client.mixin;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Reads the chat screen's command suggestions, which the shatter effect hides.
@Mixin(ChatScreen.class)
public interface ChatScreenAccessor {

    @Accessor("commandSuggestions")
    CommandSuggestions mrityu$suggestions();
}
