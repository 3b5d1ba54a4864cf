package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.PauseShatterPayload;

// Receives the server's PauseShatterPayload payload (MrityuDemoClient): it carries no value, so its arrival is the
// signal, and it opens the window in which the pause menu may shatter (Il1l.resetTimer), which
// nothing else opens.
public final class ShatterWindowOpener {

    private ShatterWindowOpener() {
    }

    public static void receive(PauseShatterPayload payload) {
        Il1l.resetTimer();
    }
}
