// Stand-in for Minecraft's OverlayTexture: packs overlay texture coordinates (u = white flash, v = red hurt tint).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int pack(float whiteOverlayProgress, boolean hurt) {
        return pack((int) (whiteOverlayProgress * 15.0F), hurt ? 3 : 10);
    }
}
