// Stand-in for rimulib's SaoUi (the maker's library, not available): UI colour helper; shard sprites are a renderer, so nothing is drawn.
package cyou.rimuru.rimulib.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class SaoUi {
    private SaoUi() {}

    public static void init() {
    }

    /** ARGB from an alpha in 0..1 and an RGB colour. */
    public static int argb(float alpha, int rgb) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return a << 24 | rgb & 0xFFFFFF;
    }

    public static void shard(GuiGraphicsExtractor g, int rgb, float alpha, int style) {
    }

    public static void mirrorShard(GuiGraphicsExtractor g, float u, float v, float shardAlpha, float tint,
                                   float alpha, boolean intro) {
    }
}
