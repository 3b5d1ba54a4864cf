package cyou.rimuru.mrityu.client.boss;

import net.minecraft.client.Minecraft;

// A client part ticked every client tick, paused or not, and stopped when the client leaves a
// server (MrityuDemoClient). The mod holds nothing else of it, so it has nothing to tick or stop.
public final class IIII {

    private IIII() {
    }

    public static void do_(Minecraft minecraft) {
    }

    public static void do__2() {
    }
}
