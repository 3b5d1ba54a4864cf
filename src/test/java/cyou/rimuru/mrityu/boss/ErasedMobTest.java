package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

/**
 * Checks the IIIII calls that erase a mob: once it is removed and its UUID is held, the level no
 * longer tracks it and refuses to add it again, and clearing the UUID lets it back in.
 */
class ErasedMobTest {

    /** As BossHealth keeps an erased boss out (keepErased, then do__11 to forget it): gone from the level, its UUID held until forgotten. */
    @Test
    void anErasedMobLeavesTheLevelAndCannotComeBackUntilItsUuidIsReleased() {
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world")), Level.OVERWORLD, new LevelData(false));
        EntityType<Mob> type = new EntityType<>(0.6F, 1.95F);
        Mob mob = new Mob(type, level) {
        };
        mob.setPos(20.0, 64.0, -7.0);
        level.addFreshEntity(mob);
        // Must be tracked first, or the false readings below would prove nothing.
        assertTrue(IIIII.isEntityTracked(level, mob));

        IIIII.removeEntity(level, mob);
        // Holding the UUID right after removal is what blocks the mob from coming back.
        IIIII.addPersistentUuid(level, mob.getUUID());
        assertFalse(IIIII.isEntityTracked(level, mob));
        assertNull(level.getEntity(mob.getId()));
        // The same mob object is refused while its UUID is held.
        assertFalse(level.addFreshEntity(mob));

        // Releasing the UUID is the only step between the refusal and the success below.
        IIIII.clearPersistentUuid(level, mob.getUUID());
        assertTrue(level.addFreshEntity(mob));
        assertTrue(IIIII.isEntityTracked(level, mob));
    }
}
