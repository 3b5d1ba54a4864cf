/*
 * Turns a use on a block into a server-side boss spawn: the point above the clicked block and the
 * player's yaw go to IllI.do__7, and the egg is spent only when a boss comes back.
 */
package cyou.rimuru.mrityu.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/** The boss's spawn egg (listed with the spawn eggs): used on a block, it spawns the boss on top of it. */
public final class BossSpawnEgg extends Item {
    public BossSpawnEgg(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client nothing spawns; it just returns CONSUME.
        if (!(ctx.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.CONSUME;
        }
        Player player = ctx.getPlayer();
        BlockPos pos = ctx.getClickedPos();
        // Clicking block (3, 64, -2) gives (3.5, 65.0, -1.5), the centre of its top face; with no
        // player the yaw is 0.
        II1l boss = IllI.do__7(level, new Vec3(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D),
                player == null ? 0.0F : player.getYRot());
        // A null boss leaves the egg unspent.
        if (boss == null) {
            return InteractionResult.FAIL;
        }
        if (player != null && !player.isCreative()) {
            player.getItemInHand(ctx.getHand()).shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}
