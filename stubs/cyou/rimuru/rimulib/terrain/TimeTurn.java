// Stand-in for rimulib's TimeTurn (the maker's library, not available): a turn of time (a rewind) in a server
// level, told to every listener; and its client half.
package cyou.rimuru.rimulib.terrain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

public final class TimeTurn {
    private static final List<Consumer<ServerLevel>> LISTENERS = new CopyOnWriteArrayList<>();

    private TimeTurn() {
    }

    public static void listen(Consumer<ServerLevel> listener) {
        LISTENERS.add(listener);
    }

    public static void turn(ServerLevel level) {
        for (Consumer<ServerLevel> listener : LISTENERS) {
            listener.accept(level);
        }
    }

    public static void turnClient() {
        // The client stand-in keeps no terrain state of its own for a time turn to reset.
    }
}
