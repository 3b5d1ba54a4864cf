package cyou.rimuru.mrityu.client.boss;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;

// The death screen DeathScreenHandler keeps open while the player lies dead, with the cause of death
// the handler holds: until show() it makes none of the death screen's own buttons and leaves each
// frame to the handler's own menu, so only that menu takes clicks and keys; show() lays it out again
// as the plain death screen with its own buttons.
final class DeathChoiceScreen extends DeathScreen {
    private boolean shown;

    DeathChoiceScreen(boolean hardcore, LocalPlayer player) {
        super(DeathScreenHandler.deathMessage, hardcore, player);
    }

    void show() {
        shown = true;
        Minecraft.getInstance().gui.setScreen(this);
    }

    @Override
    protected void init() {
        if (shown) {
            super.init();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (shown) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        } else {
            DeathScreenHandler.render();
        }
    }
}
