package cyou.rimuru.mrityu.boss;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The engagement of an encounter (BossEncounter): a timed event of kind {@link lI1I#null_} from
 * the boss towards the spawn point, naming the engaged player for clients. While it runs the
 * encounter does not search again.
 */
final class IIIl extends I1ll {
    IIIl(II1l boss, ServerPlayer player, Vec3 spawnPoint) {
        super(lI1I.null_, boss, boss.position(), spawnPoint, boss.getRandom().nextLong());
        extraInts.add(player.getId());
    }

    @Override
    protected void runTick(int tick) {
    }
}
