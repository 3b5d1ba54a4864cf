// Stand-in for Minecraft's GameRenderer: holds the main camera, the main render target and the lightmap; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;
    private final Lightmap lightmap = new Lightmap();

    public GameRenderer(int width, int height) {
        this.mainRenderTarget = new RenderTarget("Main", width, height, true);
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Lightmap levelLightmap() {
        return lightmap;
    }
}
