// Stand-in for Minecraft's SectionOcclusionGraph: the visibility graph of chunk sections (none are rendered).
package net.minecraft.client.renderer;

public class SectionOcclusionGraph {
    private boolean needsFullUpdate = true;

    public void invalidate() {
        needsFullUpdate = true;
    }
}
