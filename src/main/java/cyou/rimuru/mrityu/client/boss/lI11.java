package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.I11Il;

// Receives the server's I11Il payload (MrityuDemoClient): it carries no value, so its arrival is the
// signal, and it opens the window in which the pause menu may shatter (Il1l.resetTimer), which
// nothing else opens.
public final class lI11 {

    private lI11() {
    }

    public static void receive(I11Il payload) {
        Il1l.resetTimer();
    }
}
