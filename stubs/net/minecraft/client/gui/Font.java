// Stand-in for Minecraft's Font: a font with no glyphs loaded, so text measures 0 wide and prepares no glyphs.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int width(Component text) {
        return 0;
    }

    public int width(FormattedCharSequence text) {
        return 0;
    }

    /**
     * Returns no lines here for any text; Minecraft's font returns the text wrapped into lines of
     * at most maxWidth.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        return List.of();
    }

    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean dropShadow,
            boolean includeEmpty, int backgroundColor) {
        return visitor -> {
        };
    }

    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }

    public interface GlyphVisitor {
        void acceptGlyph(TextRenderable.Styled glyph);

        void acceptEffect(TextRenderable effect);
    }
}
