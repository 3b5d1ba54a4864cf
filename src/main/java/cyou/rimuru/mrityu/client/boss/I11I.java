package cyou.rimuru.mrityu.client.boss;

import net.minecraft.client.Minecraft;

// A client part ticked at the end of every client tick (MrityuDemoClient); it has no state to tick.
public final class I11I {

    private I11I() {
    }

    public static void tick(Minecraft minecraft) {
    }
}
