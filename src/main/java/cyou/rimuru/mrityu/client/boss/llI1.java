package cyou.rimuru.mrityu.client.boss;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

// Holds the local player's view while a boss effect freezes it: do_ takes the direction the player
// faces when the hold starts, ClientHooks.look (do__3) keeps the view on it, do__2 lets go.
public final class llI1 {
    private static Vec3 held;

    private llI1() {
    }

    public static void do_(LocalPlayer player) {
        if (held == null) {
            double yaw = Math.toRadians(player.getYRot());
            double pitch = Math.toRadians(player.getXRot());
            held = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        }
    }

    public static void do__2() {
        held = null;
    }

    public static Vec3 do__3(float partialTick) {
        return held;
    }
}
