package cyou.rimuru.mrityu.boss;

/** One of the classes the start's boundary check (tamper.II1l) is given; nothing else uses it. */
public final class llll {
    private llll() {
    }
}
