package cyou.rimuru.mrityu.boss.attack;

public final class II1I {
    public static final class IIII {}
    public static final class III1 {}
    public static final class IIll {}
}
