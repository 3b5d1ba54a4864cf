package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.client.Minecraft;

// The client tick of the boss attacks running on the client (I1ll), which drops those that have ended;
// MrityuDemoClient ticks it while the game is not paused. Their time moves on and they draw in IIIlI's frame.
public final class IllIl {
    private IllIl() {
    }

    public static void do_(Minecraft minecraft) {
        I1ll.tick(minecraft);
    }
}
