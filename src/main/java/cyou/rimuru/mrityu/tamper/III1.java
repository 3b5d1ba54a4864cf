package cyou.rimuru.mrityu.tamper;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;

/** Counts the hooks this mod's mixins merged into the classes the pool system hooks. */
public final class III1 {

    private static final Class<?>[] HOOKED = {LivingEntity.class, Entity.class, ServerPlayer.class, Inventory.class,
            ServerGamePacketListenerImpl.class, ServerLevel.class, PlayerList.class, MinecraftServer.class};

    private III1() {
    }

    /** The methods of the hooked classes that a mixin of this mod merged in. */
    public static int do_() {
        int count = 0;
        for (Class<?> hooked : HOOKED) {
            for (Method method : hooked.getDeclaredMethods()) {
                if (II1l.isMergedByMod(method)) count++;
            }
        }
        return count;
    }
}
