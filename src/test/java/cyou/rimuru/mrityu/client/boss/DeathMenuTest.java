/*
 * Tests DeathScreenHandler, which is driven by its dead flag and by ticks. With the flag set, a
 * tick opens DeathChoiceScreen. Clearing the flag and ticking again closes it. A new LocalPlayer
 * instance, as after a respawn, also ends it. An open vanilla DeathScreen is replaced, and its
 * cause of death carries over. Every test sets the shared Minecraft level and player and clears
 * them at the end, so the singleton is left empty for the next test.
 */
package cyou.rimuru.mrityu.client.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class DeathMenuTest {

    @Test
    void fallingInTheFightHoldsTheDeathMenuOpenUntilTheFightLetsGo() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(new ClientLevel.ClientLevelData(false), Level.OVERWORLD, new RegistryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, "player");
        DeathScreenHandler.setDead(true);
        // The screen is checked only after a tick has run with the flag set.
        DeathScreenHandler.tick(minecraft);
        assertInstanceOf(DeathChoiceScreen.class, minecraft.gui.screen());
        assertTrue(DeathScreenHandler.isDeathScreenActive());
        DeathScreenHandler.setDead(false);
        DeathScreenHandler.tick(minecraft);
        // With the flag cleared, one tick closes the menu and leaves no screen.
        assertNull(minecraft.gui.screen());
        minecraft.player = null;
        minecraft.level = null;
    }

    @Test
    void aRespawnedPlayerEndsTheMenuHisFallenEntityHeldOpen() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(new ClientLevel.ClientLevelData(false), Level.OVERWORLD, new RegistryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, "player");
        DeathScreenHandler.setDead(true);
        DeathScreenHandler.tick(minecraft);
        // A fresh LocalPlayer object stands in for the respawned player, while the handler still
        // holds the dead flag from the old one.
        minecraft.player = new LocalPlayer(minecraft.level, "player");
        DeathScreenHandler.tick(minecraft);
        DeathScreenHandler.tick(minecraft);
        // After two ticks with the new player, the menu is gone and the handler no longer reports
        // it active.
        assertNull(minecraft.gui.screen());
        assertFalse(DeathScreenHandler.isDeathScreenActive());
        minecraft.player = null;
        minecraft.level = null;
    }

    @Test
    void theMenuTakesOverTheDeathScreenWithItsCauseOfDeath() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(new ClientLevel.ClientLevelData(false), Level.OVERWORLD, new RegistryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, "player");
        Component cause = Component.literal("fell");
        // A vanilla death screen is already open when the handler first ticks.
        minecraft.gui.setScreen(new DeathScreen(cause, false, minecraft.player));
        DeathScreenHandler.setDead(true);
        DeathScreenHandler.tick(minecraft);
        // assertSame shows the menu holds the very Component from the replaced screen.
        assertSame(cause, assertInstanceOf(DeathChoiceScreen.class, minecraft.gui.screen()).causeOfDeath);
        DeathScreenHandler.setDead(false);
        // Clears the flag and ticks so the menu closes before the level and player are dropped.
        DeathScreenHandler.tick(minecraft);
        minecraft.player = null;
        minecraft.level = null;
    }
}
