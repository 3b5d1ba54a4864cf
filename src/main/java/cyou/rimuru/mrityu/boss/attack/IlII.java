package cyou.rimuru.mrityu.boss.attack;

public final class IlII {
    public static final class IIIl {}
    public static final class II11 {}
    public static final class IIII {}
    public static final class II1l {}
    public enum IllI { do_, if_, for_, new_, int_ }
    public enum Illl { do_, if_, for_, new_, int_, byte_, try_, char_, else_ }
    public enum IIll { if_, int_ }
    public enum IlIl { for_ }
    public enum IIl1 { else_ }
}
