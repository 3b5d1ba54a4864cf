package cyou.rimuru.mrityu.boss;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Which entities a boss may pick as the target of an attack or an encounter. */
final class TargetFilter {
    private TargetFilter() {
    }

    /** Alive, and not a player who spectates or plays in creative mode. */
    static boolean isTargetable(LivingEntity entity) {
        return entity.isAlive() && !(entity instanceof Player player && (player.isSpectator() || player.isCreative()));
    }
}
