package cyou.rimuru.mrityu.boss;

public final class IIII1 {
}
