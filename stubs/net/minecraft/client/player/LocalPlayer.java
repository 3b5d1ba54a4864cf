// Stand-in for Minecraft's LocalPlayer: the client's own player, in survival mode unless its abilities say creative.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final boolean showDeathScreen = true;

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    @Override
    public boolean isCreative() {
        return getAbilities().instabuild;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    /** Whether dying shows the death screen (false with immediate respawn). */
    public boolean shouldShowDeathScreen() {
        return showDeathScreen;
    }

    /** Closes the open container and its screen. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        Minecraft.getInstance().gui.setScreen(null);
    }
}
