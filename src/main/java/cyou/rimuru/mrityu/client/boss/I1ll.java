package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.II1ll;
import cyou.rimuru.mrityu.boss.II1l;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

// The boss under the local player's crosshair: the nearest client boss whose box the view ray meets
// within the range, or null.
final class I1ll {

    private I1ll() {
    }

    static II1l do_(Minecraft client, double range) {
        LocalPlayer player = client.player;
        if (player == null) {
            return null;
        }
        Vec3 eye = player.getEyePosition(1.0F);
        double yaw = Math.toRadians(player.getYRot());
        double pitch = Math.toRadians(player.getXRot());
        Vec3 end = eye.add(-Math.sin(yaw) * Math.cos(pitch) * range, -Math.sin(pitch) * range,
                Math.cos(yaw) * Math.cos(pitch) * range);
        II1l nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (II1l boss : II1ll.do_(client)) {
            if (boss.try_()) {
                continue;
            }
            Optional<Vec3> hit = boss.do_().clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearestDistance) {
                nearest = boss;
                nearestDistance = eye.distanceToSqr(hit.get());
            }
        }
        return nearest;
    }
}
