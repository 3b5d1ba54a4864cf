package cyou.rimuru.mrityu.client;

// A client part set up at start (MrityuDemoClient). The mod holds nothing else of it, so there is
// nothing to set up.
final class IIII {

    private IIII() {
    }

    static void do_() {
    }
}
