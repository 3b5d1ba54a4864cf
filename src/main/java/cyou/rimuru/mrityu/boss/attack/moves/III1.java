package cyou.rimuru.mrityu.boss.attack.moves;

public final class III1 {
}
