// Stand-in for rimulib's TessType (the maker's library, not available): title type drawing is a renderer, so nothing is drawn and no glyph has size.
package cyou.rimuru.rimulib.client.text;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class TessType {

    public enum Face {
        DISPLAY, MONO
    }

    /** Colour (ARGB) at a point of a glyph: vertical runs 0 at the top to 1 at the bottom. */
    @FunctionalInterface
    public interface Paint {
        int at(float vertical, float units);

        static Paint flat(int argb) {
            return (vertical, units) -> argb;
        }
    }

    private TessType() {}

    public static float width(GuiGraphicsExtractor g, Face face, String text, float tracking, float scale) {
        return 0f;
    }

    /** Draws text anchored at align (0 left, 0.5 centre, 1 right); returns its width. */
    public static float draw(GuiGraphicsExtractor g, Face face, String text, float x, float y, float align,
                             float tracking, float scale, Paint paint, float opacity, float edge) {
        return 0f;
    }

    public static void rule(GuiGraphicsExtractor g, float x0, float x1, float y, float thickness, Paint paint,
                            float opacity) {
    }

    public static void veil(GuiGraphicsExtractor g, float cx, float cy, float w, float h, float opacity) {
    }
}
