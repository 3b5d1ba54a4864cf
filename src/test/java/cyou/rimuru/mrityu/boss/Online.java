package cyou.rimuru.mrityu.boss;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Test setup: a player joins its level's server as the game lets one join (a connection, the player list, the level). */
final class Online {

    private Online() {
    }

    static void join(ServerPlayer player) {
        player.connection = new ServerGamePacketListenerImpl(player.level().getServer(), player);
        player.level().getServer().getPlayerList().getPlayers().add(player);
        player.level().addNewPlayer(player);
    }
}
