// Stand-in for Minecraft's DeathScreen: the "you died" screen with its cause of death.
package net.minecraft.client.gui.screens;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    public final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component title, Component causeOfDeath, boolean hardcore) {
        super(title);
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    public DeathScreen(Component causeOfDeath, boolean hardcore, LocalPlayer player) {
        this(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"), causeOfDeath, hardcore);
    }
}
