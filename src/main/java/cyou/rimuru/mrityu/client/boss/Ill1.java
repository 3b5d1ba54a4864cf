package cyou.rimuru.mrityu.client.boss;

// A client part cleared when the client leaves a server (MrityuDemoClient). The mod holds nothing
// else of it, and none of its parts that nothing calls clears what a server left (BossEffects.reset
// runs in the same list), so there is nothing to clear.
public final class Ill1 {

    private Ill1() {
    }

    public static void do__3() {
    }
}
