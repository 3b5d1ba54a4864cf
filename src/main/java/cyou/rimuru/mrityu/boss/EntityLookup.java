package cyou.rimuru.mrityu.boss;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Finds a loaded entity by UUID in any level of the running server. */
final class EntityLookup {
    private EntityLookup() {
    }

    /** The loaded entity with this UUID in any level of the server, or null. */
    static Entity find(UUID uuid) {
        MinecraftServer server = LivingEntities.server();
        if (uuid == null || server == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }
}
