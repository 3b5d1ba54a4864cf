package cyou.rimuru.mrityu.boss.rig;

public final class IIlI {
}
