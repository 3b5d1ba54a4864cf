package cyou.rimuru.mrityu.boss.attack;

public final class IIl1 {
}
