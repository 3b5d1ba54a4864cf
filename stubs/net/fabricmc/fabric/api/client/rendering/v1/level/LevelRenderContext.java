// Stand-in for Fabric API's LevelRenderContext: what a level-render listener is handed; the host renders nothing, so it is empty.
package net.fabricmc.fabric.api.client.rendering.v1.level;

public interface LevelRenderContext {
}
