package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

// An offscreen target the size of the window that II1I1 shares among the sparks of one flush.
final class RenderTarget {
    private final com.mojang.blaze3d.pipeline.RenderTarget target;

    private RenderTarget(com.mojang.blaze3d.pipeline.RenderTarget target) {
        this.target = target;
    }

    /** A new target, or null while the window has no size. */
    static RenderTarget create() {
        Window window = Minecraft.getInstance().getWindow();
        if (window.getScreenWidth() <= 0 || window.getScreenHeight() <= 0) {
            return null;
        }
        return new RenderTarget(new com.mojang.blaze3d.pipeline.RenderTarget(
                RenderTarget.class.getSimpleName(), window.getScreenWidth(), window.getScreenHeight(), false));
    }

    void close() {
        target.close();
    }
}
