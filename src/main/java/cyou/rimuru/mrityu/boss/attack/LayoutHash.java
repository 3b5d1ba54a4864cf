package cyou.rimuru.mrityu.boss.attack;

/**
 * Deterministic hashing for attack layouts: the same cell, salt and channel always give the same
 * value, so the server's hit shapes, its terrain carves and the client's telegraphs agree.
 */
public final class LayoutHash {

    private LayoutHash() {
    }

    /** Mixes three ints into one salt. */
    public static int salt(int a, int b, int c) {
        return mix(mix(mix(a * 0x9E3779B1) ^ b * 0x85EBCA77) ^ c * 0xC2B2AE3D);
    }

    /** A value in [0, 1) for a grid cell, a salt and a channel. */
    public static double unitHash(int x, int z, int salt, int channel) {
        int hash = mix(x * 0x9E3779B1 ^ mix(z * 0x85EBCA77 ^ mix(salt ^ channel * 0x27D4EB2F)));
        return (hash >>> 8) / 16777216.0;
    }

    /** Folds a long seed into an int salt. */
    public static int seedSalt(long seed) {
        return mix((int) seed ^ mix((int) (seed >>> 32)));
    }

    /**
     * World offset {x, z} of a jittered cell: the centre of cell (cx, cz) of the given size, moved
     * by up to half of {@code spread} blocks along each axis.
     */
    public static double[] jitteredCell(int cx, int cz, int pattern, double cell, double spread) {
        return new double[] {
            (cx + 0.5) * cell + (unitHash(cx, cz, pattern, 0) - 0.5) * spread,
            (cz + 0.5) * cell + (unitHash(cx, cz, pattern, 1) - 0.5) * spread
        };
    }

    private static int mix(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ value >>> 16;
    }
}
