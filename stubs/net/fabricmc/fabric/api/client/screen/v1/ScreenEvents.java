// Stand-in for Fabric API's ScreenEvents: a screen was initialised; per-screen events around its drawing.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) {
            listener.afterInit(client, screen, width, height);
        }
    });

    private static final Map<Screen, Event<BeforeExtract>> BEFORE_EXTRACT = new WeakHashMap<>();
    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /** The screen's own event, called before it draws. */
    public static synchronized Event<BeforeExtract> beforeExtract(Screen screen) {
        // This stub hands a null screen an event of its own, since WeakHashMap takes a null key,
        // unlike Fabric API, which throws a NullPointerException for a null screen.
        return BEFORE_EXTRACT.computeIfAbsent(screen, key -> new Event<>(listeners -> (s, graphics, mouseX, mouseY, tickDelta) -> {
            for (BeforeExtract listener : listeners) {
                listener.beforeExtract(s, graphics, mouseX, mouseY, tickDelta);
            }
        }));
    }

    /** The screen's own event, called after it draws. */
    public static synchronized Event<AfterExtract> afterExtract(Screen screen) {
        // As in beforeExtract, a null screen gets an event here instead of the
        // NullPointerException that Fabric API throws.
        return AFTER_EXTRACT.computeIfAbsent(screen, key -> new Event<>(listeners -> (s, graphics, mouseX, mouseY, tickDelta) -> {
            for (AfterExtract listener : listeners) {
                listener.afterExtract(s, graphics, mouseX, mouseY, tickDelta);
            }
        }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
