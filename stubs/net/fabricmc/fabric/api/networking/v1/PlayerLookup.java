// Stand-in for Fabric API's PlayerLookup: the level's players within a radius of a point.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    public static Collection<ServerPlayer> around(ServerLevel level, Vec3 pos, double radius) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos) <= radius * radius) {
                found.add(player);
            }
        }
        return found;
    }
}
