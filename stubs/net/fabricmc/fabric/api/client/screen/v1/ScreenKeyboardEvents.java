// Stand-in for Fabric API's ScreenKeyboardEvents: a per-screen veto on key presses.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenKeyboardEvents {
    private static final Map<Screen, Event<AllowKeyPress>> ALLOW_KEY_PRESS = new WeakHashMap<>();

    private ScreenKeyboardEvents() {
    }

    /** The screen's own event: the key press goes ahead only if every listener allows it. */
    public static synchronized Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ALLOW_KEY_PRESS.computeIfAbsent(screen, key -> new Event<>(listeners -> (s, keyEvent) -> {
            for (AllowKeyPress listener : listeners) {
                if (!listener.allowKeyPress(s, keyEvent)) {
                    return false;
                }
            }
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        /** key: the host's key event, which the mod does not read. */
        boolean allowKeyPress(Screen screen, Object key);
    }
}
