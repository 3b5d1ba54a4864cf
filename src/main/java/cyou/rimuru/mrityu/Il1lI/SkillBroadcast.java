package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.boss.IllI;
import cyou.rimuru.rimulib.net.RimuNet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

// Hands skill snapshots to the players in range of a skill, and tells whether a boss fight runs in a level.
final class SkillBroadcast {
    private SkillBroadcast() {
    }

    /** Whether an active boss is in this level. */
    static boolean hasActiveBoss(ServerLevel level) {
        for (II1l boss : IllI.allBosses()) {
            if (boss.isAlive() && boss.getLevel() == level) {
                return true;
            }
        }
        return false;
    }

    /** Sends the snapshot to every player of the level within range of the target. */
    static void sendToPlayersNear(ServerLevel level, Vec3 target, double range, I11lI snapshot) {
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(target) <= range * range) {
                RimuNet.send(player, snapshot);
            }
        }
    }
}
