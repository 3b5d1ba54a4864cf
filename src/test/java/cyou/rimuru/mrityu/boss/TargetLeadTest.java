package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.boss.attack.TargetPoint;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TargetLeadTest {

    /** As a move's step fixes a led point (IIlI): the target's horizontal motion over the lead, at most the point's cap in blocks. */
    @Test
    void aLedPointFollowsTheTargetsHorizontalMotionUpToItsCapInBlocks() {
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world")), Level.OVERWORLD, new LevelData(false));
        Mob mob = new Mob(new EntityType<Mob>(0.6F, 1.95F), level) {
        };
        mob.setPos(0.0, 64.0, 0.0);
        TargetPoint point = TargetPoint.target(-12, 1.0F);
        int ticks = Math.round(point.lead() * 20.0F);

        mob.setDeltaMovement(0.25, 0.5, 0.0);
        assertEquals(new Vec3(5.0, 64.0, 0.0), TimedBossEvent.predictPosition(mob, ticks, point.maxLead()));
        mob.setDeltaMovement(0.0, 0.0, -4.0);
        assertEquals(new Vec3(0.0, 64.0, -point.maxLead()), TimedBossEvent.predictPosition(mob, ticks, point.maxLead()));
    }

    /** As a move decides its variant (IIlI): the alternate one is used against a target in the air, off the ground. */
    @Test
    void theAlternateVariantIsUsedAgainstATargetOffTheGround() {
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world")), Level.OVERWORLD, new LevelData(false));
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        Mob mob = new Mob(new EntityType<Mob>(0.6F, 1.95F), level) {
        };
        mob.setPos(0.5, 64.0, 0.5);
        assertFalse(BossBrain.isAirborne(mob));
        mob.setPos(0.5, 65.0, 0.5);
        assertTrue(BossBrain.isAirborne(mob));
    }
}
