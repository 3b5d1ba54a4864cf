package cyou.rimuru.mrityu.client;

// A client part set up once at start (MrityuDemoClient); it has nothing to set up.
final class IIII {

    private IIII() {
    }

    static void init() {
    }
}
