// Stand-in for Minecraft's TextRenderable: a glyph or text effect that writes its own quads.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.joml.Matrix4f;

public interface TextRenderable {
    GpuTextureView textureView();

    RenderPipeline guiPipeline();

    void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean flat);

    /** A glyph drawn in a text style. */
    interface Styled extends TextRenderable {
    }
}
