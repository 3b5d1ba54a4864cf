package cyou.rimuru.mrityu.client.boss;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

// Holds the local player's view while a boss effect freezes it: hold takes the direction the player
// faces when the hold starts, ClientHooks.look (heldDirection) keeps the view on it, release lets go.
public final class ViewLock {
    private static Vec3 held;

    private ViewLock() {
    }

    public static void hold(LocalPlayer player) {
        if (held == null) {
            double yaw = Math.toRadians(player.getYRot());
            double pitch = Math.toRadians(player.getXRot());
            held = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        }
    }

    public static void release() {
        held = null;
    }

    public static Vec3 heldDirection(float partialTick) {
        return held;
    }
}
