// Stand-in for Minecraft's LevelRenderer: the level's section graph; with no sections to build, all are rendered.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private final SectionOcclusionGraph sectionOcclusionGraph = new SectionOcclusionGraph();

    public SectionOcclusionGraph sectionOcclusionGraph() {
        return sectionOcclusionGraph;
    }

    public boolean hasRenderedAllSections() {
        return true;
    }
}
