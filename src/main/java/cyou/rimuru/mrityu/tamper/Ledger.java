package cyou.rimuru.mrityu.tamper;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** What the hooks into players ask of the pool store. */
public interface Ledger {

    /** Whether the store serves a running server. */
    boolean isAnswering();

    /** The player respawned. */
    void respawned(ServerPlayer player);

    /** Whether the player's pool ran out, so the player is held dead. */
    boolean isForced(Object player);

    /** Whether the player's damage goes to a pool. */
    boolean isHolding(UUID player);

    /** Whether the player is held in place. */
    boolean isPinned(UUID player);
}
