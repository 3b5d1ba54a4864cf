// Stand-in for Minecraft's Gui: the HUD, the open screen and the loading overlay.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Window window;
    private Screen screen;
    private Overlay overlay;

    public Gui(Window window) {
        this.window = window;
    }

    public Screen screen() {
        return screen;
    }

    /** Shows the screen (null closes it), laid out at the window's GUI-scaled size. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            // Fabric API fires its after-init event here.
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker().afterInit(
                    net.minecraft.client.Minecraft.getInstance(), screen, screen.width, screen.height);
        }
    }

    public Overlay overlay() {
        return overlay;
    }
}
