package cyou.rimuru.mrityu.client.boss;

// A client part cleared when the client leaves a server (MrityuDemoClient); it holds nothing to clear.
public final class Ill1 {

    private Ill1() {
    }

    public static void clear() {
    }
}
