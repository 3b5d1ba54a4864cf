// Stand-in for Minecraft's GuiRenderState: takes the GUI quads submitted for drawing and draws nothing.
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
    public void addBlitToCurrentLayer(BlitRenderState state) {
    }
}
