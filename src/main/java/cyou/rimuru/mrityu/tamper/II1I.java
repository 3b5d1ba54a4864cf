package cyou.rimuru.mrityu.tamper;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/** Ties the stores to the server's life: what they hold for a server goes when it stops. */
public final class II1I {

    private II1I() {
    }

    public static void if_() {
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            IIlI.do_.forget(server);
            II11.do__8.forget();
        });
    }
}
