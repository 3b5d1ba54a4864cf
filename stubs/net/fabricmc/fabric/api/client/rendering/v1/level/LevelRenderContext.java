// Stand-in for Fabric API's LevelRenderContext: what a level-render listener is handed, the pose stack and the
// collector that takes the frame's geometry; the host renders nothing, so both draw nothing.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public interface LevelRenderContext {
    PoseStack poseStack();

    SubmitNodeCollector submitNodeCollector();
}
