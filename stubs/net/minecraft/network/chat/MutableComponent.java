// Stand-in for Minecraft's MutableComponent: a component whose style can be changed.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    // There are no language files in the stand-in, so a translatable text reads as its key.
    @Override
    public String getString() {
        return literal != null ? literal : key;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return withColor(format.getColor());
    }

    public MutableComponent withColor(int rgb) {
        this.style = style.withColor(TextColor.fromRgb(rgb));
        return this;
    }

    @Override
    public String toString() {
        return getString();
    }
}
