package cyou.rimuru.mrityu.client.boss;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.util.Util;

// The client's play connections: the tasks handed to addJoinTask (the payload receivers) run again each
// time the client joins a server, once register has hooked the join; nowMillis is the millisecond clock the
// synced boss state is timed by.
public final class ClientConnection {
    private static final List<Runnable> JOIN_TASKS = new ArrayList<>();

    private ClientConnection() {
    }

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            for (Runnable task : JOIN_TASKS) {
                task.run();
            }
        });
    }

    public static void addJoinTask(Runnable task) {
        JOIN_TASKS.add(task);
    }

    static long nowMillis() {
        return Util.getMillis();
    }
}
