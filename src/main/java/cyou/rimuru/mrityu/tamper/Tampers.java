/*
 * Answers each Ledger query by forwarding it to IIlI.do_, so the hooks into players reach the
 * store through the single INSTANCE constant and hold no state of their own.
 */
package cyou.rimuru.mrityu.tamper;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The ledger over the pool store the game uses. */
public enum Tampers implements Ledger {
    INSTANCE;

    @Override
    public boolean isAnswering() {
        return IIlI.do_.answering();
    }

    @Override
    public void respawned(ServerPlayer player) {
        IIlI.do_.respawned(player);
    }

    @Override
    public boolean isForced(Object player) {
        // Anything that is not a ServerPlayer, null included, is answered false without asking the
        // store.
        return player instanceof ServerPlayer serverPlayer && IIlI.do_.do__6(serverPlayer);
    }

    @Override
    public boolean isHolding(UUID player) {
        return IIlI.do_.do__3(player);
    }

    @Override
    public boolean isPinned(UUID player) {
        return IIlI.do_.new_(player);
    }
}
