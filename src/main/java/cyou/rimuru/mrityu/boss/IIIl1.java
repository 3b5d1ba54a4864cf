package cyou.rimuru.mrityu.boss;

/** The seeded layout of an ascension column: its seed, its foot and the horizontal axis it faces along. */
public record IIIl1(long seed, double x, double z, double axisX, double axisZ) {
    public static IIIl1 do__2(long seed, double x, double z, double axisX, double axisZ) {
        return new IIIl1(seed, x, z, axisX, axisZ);
    }
}
