package cyou.rimuru.mrityu.client.boss;

// A client part set up at start (MrityuDemoClient); it has nothing to set up.
public final class I11l {

    private I11l() {
    }

    public static void init() {
    }
}
