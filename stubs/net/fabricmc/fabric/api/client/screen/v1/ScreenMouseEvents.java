// Stand-in for Fabric API's ScreenMouseEvents: per-screen vetoes on mouse clicks and scrolling.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_CLICK = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseScroll>> ALLOW_SCROLL = new WeakHashMap<>();

    private ScreenMouseEvents() {
    }

    /** The screen's own event: the click goes ahead only if every listener allows it. */
    public static synchronized Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_CLICK.computeIfAbsent(screen, key -> new Event<>(listeners -> (s, click) -> {
            for (AllowMouseClick listener : listeners) {
                if (!listener.allowMouseClick(s, click)) {
                    return false;
                }
            }
            return true;
        }));
    }

    /** The screen's own event: the scroll goes ahead only if every listener allows it. */
    public static synchronized Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return ALLOW_SCROLL.computeIfAbsent(screen, key -> new Event<>(listeners -> (s, mouseX, mouseY, horizontal, vertical) -> {
            for (AllowMouseScroll listener : listeners) {
                if (!listener.allowMouseScroll(s, mouseX, mouseY, horizontal, vertical)) {
                    return false;
                }
            }
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        /** click: the host's mouse button event, which the mod does not read. */
        boolean allowMouseClick(Screen screen, Object click);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
