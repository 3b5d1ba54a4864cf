package cyou.rimuru.mrityu.client.boss;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;

// The death screen DeathScreenHandler keeps open while the player lies dead: it leaves each frame to
// the handler's own menu until show() turns it into the plain death screen with its own buttons.
final class DeathChoiceScreen extends DeathScreen {
    private boolean shown;

    DeathChoiceScreen(boolean hardcore, LocalPlayer player) {
        super(null, hardcore, player);
    }

    void show() {
        shown = true;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() != this) {
            minecraft.gui.setScreen(this);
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
