package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.net.RimuNetClient;

import net.minecraft.client.Minecraft;

// The client tick of the boss attacks running on the client (AttackRuntime), which drops those that have ended;
// MrityuDemoClient ticks it while the game is not paused. Their time moves on and they draw in IIIlI's frame.
// The tick also reports to the server (I1II1) the dimension the client is in and whether its player is alive,
// whenever either changes: the boss encounter engages a player once that report has held for a while.
public final class ClientAttackTicker {
    private static String reported;

    private ClientAttackTicker() {
    }

    public static void tick(Minecraft minecraft) {
        AttackRuntime.tick(minecraft);
        report(minecraft);
    }

    private static void report(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            reported = null;
            return;
        }
        String dimension = minecraft.level.dimension().identifier().toString();
        boolean alive = minecraft.player.isAlive();
        if (!(dimension + alive).equals(reported)) {
            reported = dimension + alive;
            RimuNetClient.sendToServer(new I1II1(dimension, alive));
        }
    }
}
