package cyou.rimuru.mrityu.client.boss;

// A client part set up at start (MrityuDemoClient). The mod holds nothing else of it, and none of its
// parts that nothing starts is set up once at start (see client.IIII), so there is nothing to set up.
public final class I11l {

    private I11l() {
    }

    public static void do_() {
    }
}
