/*
 * Keeps one client copy of each boss, keyed by entity id. apply creates, replaces, moves or drops
 * a copy from each sync. tick removes copies left in another level and interpolates the rest while
 * the game is not paused. bosses exposes the map's values directly.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.BossEntityPayload;
import cyou.rimuru.mrityu.boss.II1l;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Collection;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;

// The client's copies of the bosses near the player, kept from the server's BossEntityPayload syncs: mode 0
// adds one, 1 updates it, 2 updates it after a teleport, and BossEntityPayload.REMOVE drops it. Each client
// tick moves them towards their synced place.
public final class ClientBosses {
    private static final Int2ObjectOpenHashMap<II1l> BOSSES = new Int2ObjectOpenHashMap<>();

    private ClientBosses() {
    }

    public static void apply(BossEntityPayload payload) {
        // Removal runs before the level check, so a copy can be dropped even when no level is
        // loaded.
        if (payload.mode() == BossEntityPayload.REMOVE) {
            II1l gone = BOSSES.remove(payload.id());
            if (gone != null) {
                gone.removeIfClient();
            }
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        II1l boss = BOSSES.get(payload.id());
        // A copy is rebuilt when the id is unknown, even for mode 1 or 2, or when mode 0 arrives
        // for a known id; in that case the old copy is removed from the client first.
        boolean added = boss == null || payload.mode() == 0;
        if (added) {
            if (boss != null) {
                boss.removeIfClient();
            }
            boss = new II1l(minecraft.level, payload.uuid(), payload.id());
            BOSSES.put(payload.id(), boss);
        }
        boss.lerpTo(payload.x(), payload.y(), payload.z(), payload.yaw(), added, payload.mode() == 2);
        // Spawn data is read again on every sync, not only when a copy is created, so each sync
        // refreshes the copy's state.
        boss.readSpawnData(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()),
                minecraft.level.registryAccess()));
    }

    public static void tick(Minecraft minecraft) {
        Iterator<II1l> bosses = BOSSES.values().iterator();
        while (bosses.hasNext()) {
            II1l boss = bosses.next();
            // A copy whose level is not the client's current one is dropped through the iterator,
            // so the map is never changed while it is walked.
            if (boss.getLevel() != minecraft.level) {
                boss.removeIfClient();
                bosses.remove();
            } else if (!minecraft.isPaused()) {
                boss.interpolateTick();
            }
        }
    }

    public static void clear() {
        // Entries are only forgotten here; removeIfClient is not called on them.
        BOSSES.clear();
    }

    /** The bosses the client holds. */
    public static Collection<II1l> bosses() {
        // The returned collection is the map's live view, so later changes to the map show through
        // it.
        return BOSSES.values();
    }
}
