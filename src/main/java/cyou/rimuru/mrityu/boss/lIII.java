package cyou.rimuru.mrityu.boss;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The boss records (BossRecord) of the running server, kept in the overworld's saved data
 * (ItemSaveData). Each saved record is also handed to the store (tamper.II11), which checks it
 * when the boss comes back.
 */
public final class lIII {
    private static MinecraftServer server;
    private static ItemSaveData data;
    /** True while the records read from the save are being restored. */
    private static boolean loading;
    /** Judgment of the last killed boss until its defeat is finished: 0 none, 1 or 2. */
    private static int judgment;

    private lIII() {
    }

    /** Binds the save when a server starts. */
    static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(lIII::bind);
    }

    /** Forgets the server and its save. */
    static void reset() {
        server = null;
        data = null;
        loading = false;
        judgment = 0;
    }

    static MinecraftServer server() {
        return server;
    }

    private static ItemSaveData bind(MinecraftServer next) {
        if (next != server || data == null) {
            server = next;
            data = ByteDataStore.storage(next).computeIfAbsent(ItemSaveData.TYPE);
        }
        return data;
    }

    /** The records of the server's save, to be restored; restoring lasts until {@link #endRestore()}. */
    static Iterable<BossRecord> beginRestore(MinecraftServer next) {
        loading = true;
        return new ArrayList<>(bind(next).itemsByUuid.values());
    }

    static void endRestore() {
        loading = false;
    }

    /** Whether the saved records are being restored. */
    static boolean isRestoring() {
        return loading;
    }

    /** Whether a save is bound. */
    static boolean isBound() {
        return data != null;
    }

    /** A reloaded overworld of the bound server takes the records into its own storage. */
    static void adoptReloadedOverworld(ServerLevel level) {
        if (data == null || level.getServer() != server || level.dimension() != Level.OVERWORLD) {
            return;
        }
        ItemSaveData fresh = level.getDataStorage().computeIfAbsent(ItemSaveData.TYPE);
        if (fresh != data) {
            fresh.itemsByUuid.putAll(data.itemsByUuid);
            fresh.setDirty();
            data = fresh;
        }
    }

    /** Every 200 ticks a changed save is scheduled for writing. */
    static void tickSave(int tick) {
        if (data != null && data.isDirty() && tick % 200 == 0) {
            ByteDataStore.storage(server).scheduleSave();
        }
    }

    /** The saved records. */
    static Iterable<BossRecord> allRecords() {
        return data == null ? List.of() : new ArrayList<>(data.itemsByUuid.values());
    }

    /** The saved record of the boss, made and saved when there is none. */
    static BossRecord recordOrCreate(UUID uuid) {
        if (data == null) {
            return new BossRecord(uuid);
        }
        BossRecord record = data.itemsByUuid.computeIfAbsent(uuid, BossRecord::new);
        data.setDirty();
        return record;
    }

    /** The saved record of the boss, or a new one that is not saved. */
    static BossRecord recordOrUnsaved(UUID uuid) {
        BossRecord record = data == null ? null : data.itemsByUuid.get(uuid);
        return record != null ? record : new BossRecord(uuid);
    }

    /** Drops the boss's record. */
    static void remove(UUID uuid) {
        if (data != null && data.itemsByUuid.remove(uuid) != null) {
            data.setDirty();
        }
    }

    /** The record held in these bytes (a slot of the store), or null. */
    static BossRecord decodeSlot(byte[] slot) {
        return BossRecord.decode(slot);
    }

    /** Saves the live state written into the boss's record, as a new revision the store takes in. */
    static void saveRevision(II1l boss, BossRecord record) {
        if (data == null || !record.uuid.equals(boss.getUuid())) {
            return;
        }
        record.revision++;
        record.cachedBytes = null;
        data.itemsByUuid.put(record.uuid, record);
        data.setDirty();
        cyou.rimuru.mrityu.tamper.II11.do__8.do__18(record.uuid, record.revision, record.toBytes(), record.for__2);
    }

    /** Keeps a record the store accepted. */
    static void keepAccepted(BossRecord record) {
        if (data != null && data.itemsByUuid.putIfAbsent(record.uuid, record) == null) {
            data.setDirty();
        }
    }

    /** The defeated boss's record is dropped. */
    static void dropDefeated(II1l boss) {
        remove(boss.getUuid());
    }

    static void setJudgment(int value) {
        judgment = value;
    }

    /** Whether a killed boss's defeat is still running. */
    static boolean isDefeatRunning() {
        return judgment != 0;
    }

    /** Writes a record into the server's save. */
    static void put(MinecraftServer target, BossRecord record) {
        ItemSaveData save = bind(target);
        save.itemsByUuid.put(record.uuid, record);
        save.setDirty();
    }

    static List<BossRecord> recordsOf(ItemSaveData save) {
        return new ArrayList<>(save.itemsByUuid.values());
    }

    static List<ByteBuffer> buffersOf(ItemSaveData save) {
        return save.toBuffers();
    }
}
