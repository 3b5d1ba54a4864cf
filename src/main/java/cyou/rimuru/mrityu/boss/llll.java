package cyou.rimuru.mrityu.boss;

/** One of the classes the start's boundary check (tamper.II1l) is given. */
public final class llll {
    private llll() {
    }
}
