// Stand-in for Minecraft's ARGB: packing and blending of 0xAARRGGBB colours.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    // Blends each channel, alpha included, straight in the stored sRGB values.
    public static int srgbLerp(float delta, int from, int to) {
        return color(lerpChannel(delta, from >>> 24, to >>> 24),
                lerpChannel(delta, from >> 16 & 0xFF, to >> 16 & 0xFF),
                lerpChannel(delta, from >> 8 & 0xFF, to >> 8 & 0xFF),
                lerpChannel(delta, from & 0xFF, to & 0xFF));
    }

    private static int lerpChannel(float delta, int from, int to) {
        return from + Mth.floor(delta * (to - from));
    }
}
