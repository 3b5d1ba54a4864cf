package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.AttackBossPayload;
import cyou.rimuru.mrityu.Il1lI.BossRegistry;
import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.rimulib.client.net.RimuNetClient;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

// The boss under the local player's crosshair: the nearest client boss whose box the view ray meets
// within the range, or null. An attack press on a boss within the weapon's reach goes to the server as
// a hit (AttackBossPayload) at the point the ray meets, and the game does not handle the press itself.
public final class BossCrosshair {

    private BossCrosshair() {
    }

    static II1l targetedBoss(Minecraft client, double range) {
        LocalPlayer player = client.player;
        if (player == null) {
            return null;
        }
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 end = end(player, eye, range);
        II1l nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (II1l boss : BossRegistry.all(client)) {
            if (boss.isRemoved()) {
                continue;
            }
            Optional<Vec3> hit = boss.getBoundingBox().clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearestDistance) {
                nearest = boss;
                nearestDistance = eye.distanceToSqr(hit.get());
            }
        }
        return nearest;
    }

    private static Vec3 end(LocalPlayer player, Vec3 eye, double range) {
        double yaw = Math.toRadians(player.getYRot());
        double pitch = Math.toRadians(player.getXRot());
        return eye.add(-Math.sin(yaw) * Math.cos(pitch) * range, -Math.sin(pitch) * range,
                Math.cos(yaw) * Math.cos(pitch) * range);
    }

    /** The attack press (ClientPreAttackCallback): true when it hit a boss and was sent. */
    public static boolean onAttackPress(Minecraft client, LocalPlayer player, int clicks) {
        double reach = cyou.rimuru.mrityu.boss.llIl.effectiveRange(player);
        II1l boss = player.isSpectator() ? null : targetedBoss(client, reach);
        if (boss == null) {
            return false;
        }
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 hit = boss.getBoundingBox().clip(eye, end(player, eye, reach)).orElse(eye);
        RimuNetClient.sendToServer(new AttackBossPayload(boss.getId(), (float) hit.x, (float) hit.y, (float) hit.z));
        player.swing(InteractionHand.MAIN_HAND);
        return true;
    }
}
