// Stand-in for Minecraft's Minecraft: the one client, holding its level, player, screen, window, options,
// renderers, sound and texture managers, camera and font. It runs no game loop and renders nothing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.data.AtlasIds;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer;
    public final Gui gui;
    private final Window window = new Window(854, 480);
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final AtlasManager atlasManager = new AtlasManager(AtlasIds.GUI);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();

    private Minecraft() {
        gameRenderer = new GameRenderer(window.getScreenWidth(), window.getScreenHeight());
        gui = new Gui(window);
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    /** Whether the game is paused: the game menu is open. */
    public boolean isPaused() {
        return gui.screen() instanceof PauseScreen;
    }

    /** Runs a task on the client thread; the stand-in client has one thread, so it runs at once. */
    public void execute(Runnable task) {
        task.run();
    }
}
