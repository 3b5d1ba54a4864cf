package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

/**
 * Checks that RestoreManager acts on the end of the server tick after an entity loads, not on the
 * load itself: a mob marked for discard is removed, and a mob with flags set gets no AI, no
 * gravity and permanent invulnerability back.
 */
class RestoreTest {

    @Test
    void entitiesTheRewindMarkedAreDiscardedOrGetTheirFlagsBackOnTheTickAfterTheyLoad() {
        MinecraftServer server = new MinecraftServer(Path.of("world"));
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, new LevelData(false));
        EntityType<Mob> type = new EntityType<>(0.6F, 1.95F);
        Mob gone = new Mob(type, level) {
        };
        Mob frozen = new Mob(type, level) {
        };
        // Registers the load and end-tick listeners that the invoker calls below go through.
        RestoreManager.register();
        RestoreManager.markDiscard(gone.getUUID());
        // Flags are keyed by UUID and set before the mob loads, so they wait for the load.
        RestoreManager.setFlags(frozen.getUUID(), true, true, true);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(gone, level);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(frozen, level);
        // Right after loading, neither mob has been changed yet.
        assertFalse(gone.isRemoved());
        assertFalse(frozen.isNoAi());

        // The end-of-tick pass applies both pending actions.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        assertTrue(gone.isRemoved());
        // The mob with flags is updated in place, not discarded.
        assertFalse(frozen.isRemoved());
        assertTrue(frozen.isNoAi());
        assertTrue(frozen.isNoGravity());
        assertTrue(frozen.isPermanentlyInvulnerable());
    }
}
