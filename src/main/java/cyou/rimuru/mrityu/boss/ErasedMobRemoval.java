package cyou.rimuru.mrityu.boss;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Takes out of its level a boss-bound mob that is still there after its erasure hit. */
final class ErasedMobRemoval {
    private ErasedMobRemoval() {
    }

    static void discardIfPresent(ServerLevel level, LivingEntity mob) {
        if (mob.level() == level && !mob.isRemoved()) {
            mob.discard();
        }
    }
}
