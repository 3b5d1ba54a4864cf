package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.RenderContext;
import cyou.rimuru.rimulib.client.render.PostPass;

import java.util.List;

import net.minecraft.client.Minecraft;

// A standalone client screen effect run beside the boss pulse (BossPulse) by the effect queue
// (Il1lI.IIIlI): ticked by tick, cleared by clear, asked by isActive whether it draws and by addPostPasses
// for its passes. It has no state and never draws.
public final class I111 {

    private I111() {
    }

    public static void tick(Minecraft minecraft) {
    }

    public static void clear() {
    }

    public static boolean isActive() {
        return false;
    }

    public static void addPostPasses(RenderContext context, List<PostPass> passes) {
    }
}
