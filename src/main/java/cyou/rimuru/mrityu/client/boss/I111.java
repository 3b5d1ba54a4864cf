package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.IIII1;
import cyou.rimuru.rimulib.client.render.PostPass;

import java.util.List;

import net.minecraft.client.Minecraft;

// A standalone client screen effect run beside the boss pulse (BossPulse) by the effect queue
// (Il1lI.IIIlI): ticked by do__3, cleared by do__4, asked by do__5 whether it draws and by do__6
// for its passes. It has no state and never draws.
public final class I111 {

    private I111() {
    }

    public static void do__3(Minecraft minecraft) {
    }

    public static void do__4() {
    }

    public static boolean do__5() {
        return false;
    }

    public static void do__6(IIII1 context, List<PostPass> passes) {
    }
}
