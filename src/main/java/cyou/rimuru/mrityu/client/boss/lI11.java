package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.I11Il;

// Receives the server's I11Il payload (MrityuDemoClient). The server sends none and the payload
// carries nothing the mod reads, so there is nothing to apply.
public final class lI11 {

    private lI11() {
    }

    public static void do_(I11Il payload) {
    }
}
