// Stand-in for rimulib's HudType (the maker's library, not available): HUD type and shape drawing is a renderer, so nothing is drawn and no glyph has size.
package cyou.rimuru.rimulib.client.text;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class HudType {

    public enum Face {
        DISPLAY, LABEL, MONO;

        /** Cap height per unit of size; no font is loaded, so 0. */
        public final float cap = 0f;
    }

    /** Colour (ARGB) at a point of a glyph: vertical runs 0 at the top to 1 at the bottom. */
    @FunctionalInterface
    public interface Paint {
        int at(float vertical, float units);

        static Paint flat(int argb) {
            return (vertical, units) -> argb;
        }

        /** Top colour blending down to the bottom colour. */
        static Paint down(int top, int bottom) {
            return (vertical, units) -> {
                float t = Math.max(0f, Math.min(1f, vertical));
                int color = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    int a = top >>> shift & 0xFF;
                    int b = bottom >>> shift & 0xFF;
                    color |= Math.round(a + (b - a) * t) << shift;
                }
                return color;
            };
        }
    }

    private HudType() {}

    public static float width(GuiGraphicsExtractor g, Face face, String text, float size, float tracking) {
        return 0f;
    }

    public static float drawEdged(GuiGraphicsExtractor g, Face face, String text, float x, float y, float pivot,
                                  float size, float tracking, Paint paint, float alpha, int edgeColor, float edgeWidth) {
        return 0f;
    }

    /** GUI pixels per unit; 1 without a window to ask. */
    public static float density(GuiGraphicsExtractor g) {
        return 1f;
    }

    public static void box(GuiGraphicsExtractor g, float x, float y, float w, float h, int argb) {
    }

    public static void diamond(GuiGraphicsExtractor g, float x, float y, float size, float glow, int argb) {
    }

    public static void tri(GuiGraphicsExtractor g, float x, float y, float size, int direction, int argb) {
    }

    public static void rule(GuiGraphicsExtractor g, float x0, float x1, float y, float thickness, int argb) {
    }

    public static void quad(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1,
                            float x2, float y2, float x3, float y3, int argb) {
    }
}
