// Stand-in for rimulib's Overlay (the maker's library, not available): brackets an overlay drawing pass; its size is the GUI's.
package cyou.rimuru.rimulib.client.text;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class Overlay {
    private Overlay() {}

    public static void begin(GuiGraphicsExtractor g) {
    }

    public static void end(GuiGraphicsExtractor g) {
    }

    public static float width(GuiGraphicsExtractor g) {
        return g.guiWidth();
    }

    public static float height(GuiGraphicsExtractor g) {
        return g.guiHeight();
    }
}
