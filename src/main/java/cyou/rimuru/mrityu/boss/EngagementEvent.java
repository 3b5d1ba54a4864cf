package cyou.rimuru.mrityu.boss;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The engagement of an encounter (BossEncounter): a timed event of kind {@link BossEventKind#null_} from
 * the boss towards the spawn point, naming the engaged player for clients. While it runs the
 * encounter does not search again.
 */
final class EngagementEvent extends TimedBossEvent {
    EngagementEvent(II1l boss, ServerPlayer player, Vec3 spawnPoint) {
        super(BossEventKind.null_, boss, boss.position(), spawnPoint, boss.getRandom().nextLong());
        extraInts.add(player.getId());
    }

    @Override
    protected void runTick(int tick) {
    }
}
