package cyou.rimuru.mrityu.Il1lI;

// ARGB colour helpers for effect geometry.
public final class ArgbColors {
    private ArgbColors() {
    }

    private static int alphaByte(float alpha) {
        return Math.round(Math.max(0F, Math.min(1F, alpha)) * 255F);
    }

    /** The RGB of the colour with this alpha (0..1). */
    public static int fromRgb(int rgb, float alpha) {
        return alphaByte(alpha) << 24 | rgb & 0xFFFFFF;
    }

    /** The alpha byte (0..255) of the colour. */
    public static int alphaOf(int argb) {
        return argb >>> 24;
    }

    /** The two colours multiplied channel by channel. */
    public static int multiply(int a, int b) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int channel = (a >>> shift & 0xFF) * (b >>> shift & 0xFF) / 255;
            result |= channel << shift;
        }
        return result;
    }

    /** The colour brightened halfway to white, alpha kept. */
    public static int lighten(int argb) {
        int result = argb & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = argb >>> shift & 0xFF;
            result |= (channel + (255 - channel) / 2) << shift;
        }
        return result;
    }

    /** The colour with its alpha set to this value (0..1). */
    public static int withAlpha(int argb, float alpha) {
        return fromRgb(argb, alpha);
    }
}
