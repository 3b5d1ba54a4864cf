/*
 * Persists boss-related server state as one byte-array field in a world SavedData entry. load
 * reads a version byte, a tamper counter and per-UUID tamper counts (handed to TamperWatch), and
 * main-boss UUID pairs (handed to MainBosses.restore). It also reads per-boss timer and threat
 * maps, which it parks in the static pending map. tick hands each pending entry to its boss
 * tracker once one exists, or drops it after the server has run 1200 ticks if the boss is absent.
 * save rebuilds the same layout from live state, so it writes fresh data only after load has bound
 * a server.
 */
package cyou.rimuru.mrityu.boss;

import com.mojang.serialization.Codec;

import cyou.rimuru.mrityu.MrityuDemo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class BossSavedData extends SavedData {
    private static final byte VERSION = 1;
    /**
     * The whole payload is one optional byte-buffer field; a missing field decodes to an empty
     * buffer, decoding goes through the buffer constructor and encoding through save().
     */
    private static final Codec<BossSavedData> CODEC = Codec.BYTE_BUFFER
        .optionalFieldOf(constant0(), java.nio.ByteBuffer.allocate(0))
        .xmap(BossSavedData::new, BossSavedData::save)
        .codec();
    /**
     * Registered under an identifier built from two decoded constants; the no-arg constructor
     * supplies an empty instance when nothing is stored yet.
     */
    private static final SavedDataType<BossSavedData> DATA_TYPE =
        new SavedDataType<>(Identifier.fromNamespaceAndPath(constant1(), constant2()), BossSavedData::new, CODEC, null);
    /**
     * Restored timer and threat maps keyed by boss UUID, waiting for tick to find a live tracker;
     * every load clears it, so entries from an earlier server do not carry over.
     */
    private static final Map<UUID, TrackState> pending = new HashMap<>();
    /**
     * Set by the latest load; tick does nothing for any other server.
     */
    private static BossSavedData instance;

    /**
     * Raw payload from disk, held only until load parses it; save returns it unchanged while no
     * server is bound.
     */
    private byte[] savedBytes = new byte[0];
    private MinecraftServer server;

    private BossSavedData() {
    }

    /**
     * Copies the remaining bytes through a duplicate, so the codec's buffer keeps its position.
     */
    private BossSavedData(java.nio.ByteBuffer buffer) {
        this.savedBytes = new byte[buffer.remaining()];
        buffer.duplicate().get(savedBytes);
    }

    static void load(MinecraftServer server) {
        BossSavedData data = ByteDataStore.storage(server).computeIfAbsent(BossSavedData.DATA_TYPE);
        data.server = server;
        instance = data;
        pending.clear();
        // The field is emptied here, so the raw payload is parsed once and later saves write live
        // state instead.
        byte[] bytes = data.savedBytes;
        data.savedBytes = new byte[0];
        Map<UUID, UUID> pairs = new HashMap<>();
        if (bytes.length > 0) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
                // An unknown version skips all parsing, leaving pending and pairs empty;
                // MainBosses.restore is still called below with the empty map.
                if (in.readByte() == VERSION) {
                    // After the version byte come an int for TamperWatch, then counted sections of
                    // UUID-int records, UUID pairs and per-boss state, each count checked by
                    // readCount.
                    TamperWatch.do__15(server, in.readInt());
                    int recordCount = readCount(in);
                    for (int i = 0; i < recordCount; i++) {
                        TamperWatch.do__14(server, readUuid(in), in.readInt());
                    }
                    int pairCount = readCount(in);
                    for (int i = 0; i < pairCount; i++) {
                        pairs.put(readUuid(in), readUuid(in));
                    }
                    int stateCount = readCount(in);
                    for (int i = 0; i < stateCount; i++) {
                        UUID state = readUuid(in);
                        Map<UUID, Long> ticks = new HashMap<>();
                        int tickCount = readCount(in);
                        for (int j = 0; j < tickCount; j++) {
                            // Stored values are remaining ticks, capped at a decoded upper bound
                            // before being held.
                            ticks.put(readUuid(in), Math.min(in.readLong(), constant3()));
                        }
                        Map<UUID, Float> floats = new HashMap<>();
                        int floatCount = readCount(in);
                        for (int j = 0; j < floatCount; j++) {
                            floats.put(readUuid(in), in.readFloat());
                        }
                        pending.put(state, new TrackState(ticks, floats));
                    }
                }
            } catch (IOException | RuntimeException ex) {
                MrityuDemo.LOGGER.warn(constant4(), new Object[]{ex});
            }
        }
        MainBosses.restore(pairs);
        // Marking dirty at once makes the next world save write the state just gathered.
        data.setDirty();
    }

    /**
     * Marks the data dirty on every call so each world save rewrites it, then hands pending
     * entries to their boss trackers once they exist.
     */
    static void tick(MinecraftServer server) {
        BossSavedData data = instance;
        if (data == null || data.server != server) {
            return;
        }
        data.setDirty();
        Iterator<Map.Entry<UUID, TrackState>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, TrackState> entry = iterator.next();
            II1l tracker = IllI.findBoss(entry.getKey());
            if (tracker == null) {
                // An entry is discarded only when its boss is neither tracked nor present and the
                // server has run more than 1200 ticks; until then it waits.
                if (!IllI.isBossPresent(server, entry.getKey()) && server.getTickCount() > 1200) {
                    iterator.remove();
                }
                continue;
            }
            iterator.remove();
            long now = tracker.getLevel().getGameTime();
            // Stored delays become absolute deadlines on the boss's level clock: a delay of 500
            // loaded at game time 8000 becomes a deadline of 8500.
            entry.getValue().ticks().forEach((state, delay) -> tracker.getHelper().hitBook().setCaptureDeadline(state, now + delay));
            entry.getValue().floats().forEach((state, value) -> tracker.getHelper().loadThreat(state, value));
        }
    }

    /**
     * With no bound server, the bytes as loaded are returned, so an unparsed payload is written
     * back unchanged.
     */
    private java.nio.ByteBuffer save() {
        MinecraftServer currentServer = server;
        if (currentServer == null) {
            return java.nio.ByteBuffer.wrap(savedBytes);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(out)) {
            data.writeByte(VERSION);
            data.writeInt(TamperWatch.do__13(currentServer));
            Map<UUID, Integer> tamperCounts = TamperWatch.do__12(currentServer);
            data.writeInt(tamperCounts.size());
            for (Map.Entry<UUID, Integer> entry : tamperCounts.entrySet()) {
                writeUuid(data, entry.getKey());
                data.writeInt(entry.getValue());
            }
            Map<UUID, UUID> mains = MainBosses.snapshot();
            data.writeInt(mains.size());
            for (Map.Entry<UUID, UUID> entry : mains.entrySet()) {
                writeUuid(data, entry.getKey());
                writeUuid(data, entry.getValue());
            }
            // Pending entries for bosses not yet found are kept; a live tracker with the same UUID
            // replaces its pending entry.
            Map<UUID, TrackState> merged = new HashMap<>(pending);
            for (II1l tracker : IllI.allBosses()) {
                long now = tracker.getLevel().getGameTime();
                Map<UUID, Long> timers = new HashMap<>();
                tracker.getHelper().hitBook().captureDeadlines().forEach((state, deadline) -> {
                    // Only deadlines still ahead are kept, as remaining ticks: a deadline of 1500
                    // at time 1000 stores 500, while one at or before now is dropped.
                    if (deadline > now) {
                        timers.put(state, deadline - now);
                    }
                });
                Map<UUID, Float> states = tracker.getHelper().threatSnapshot(now);
                // Bosses with no timers and no threat values are left out of the record.
                if (!timers.isEmpty() || !states.isEmpty()) {
                    merged.put(tracker.getUuid(), new TrackState(timers, states));
                }
            }
            data.writeInt(merged.size());
            for (Map.Entry<UUID, TrackState> entry : merged.entrySet()) {
                writeUuid(data, entry.getKey());
                data.writeInt(entry.getValue().ticks().size());
                for (Map.Entry<UUID, Long> tick : entry.getValue().ticks().entrySet()) {
                    writeUuid(data, tick.getKey());
                    data.writeLong(tick.getValue());
                }
                data.writeInt(entry.getValue().floats().size());
                for (Map.Entry<UUID, Float> value : entry.getValue().floats().entrySet()) {
                    writeUuid(data, value.getKey());
                    data.writeFloat(value.getValue());
                }
            }
        } catch (IOException ignored) {
        }
        return java.nio.ByteBuffer.wrap(out.toByteArray());
    }

    /**
     * Counts below 0 or above 4096 raise an IOException, which load catches, so a corrupt count
     * cannot drive a huge loop.
     */
    private static int readCount(DataInputStream data) throws IOException {
        int value = data.readInt();
        if (value < 0 || value > 4096) {
            throw new IOException(constant5() + value);
        }
        return value;
    }

    /**
     * Reads the most significant bits first, matching writeUuid.
     */
    private static UUID readUuid(DataInputStream data) throws IOException {
        return new UUID(data.readLong(), data.readLong());
    }

    private static void writeUuid(DataOutputStream data, UUID uuid) throws IOException {
        data.writeLong(uuid.getMostSignificantBits());
        data.writeLong(uuid.getLeastSignificantBits());
    }

    // Bootstrap that decodes this class's encoded string and number constants.
    private static Object X(MethodHandles.Lookup lookup, String name, Class<?> type, String data) {
        // The key is seeded from the class name and the requested name, then each char is XORed
        // with the high 16 bits of a linear congruential step; a long is packed from the first
        // four chars and an int from the first two, high chars first.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x81963F97;
        char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            key = key * 1103515245 + 12345;
            chars[i] = (char)(chars[i] ^ (key >>> 16));
        }
        if (type == long.class) return ((long)chars[0] << 48) | ((long)chars[1] << 32) | ((long)chars[2] << 16) | chars[3];
        if (type == int.class) return (chars[0] << 16) | chars[1];
        return new String(chars).intern();
    }

    /**
     * Decodes cell 0 once; the first stored result, value or error, is shared by every later call,
     * and a failure is rethrown each time.
     */
    private static String constant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 caches the handle to the decoding bootstrap; reflective failures are turned into the
     * matching LinkageError before being cached.
     */
    private static MethodHandle decoderHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BossSavedData.class, "", decoderType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap's signature: lookup, name, requested type and encoded data, returning
     * Object.
     */
    private static MethodType decoderType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, params);
    }

    private static String constant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Unboxed from the decoded Long; load uses it as the cap on restored delays.
     */
    private static long constant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                    Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Used as the warning message when parsing fails.
     */
    private static String constant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                    Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Prefix of the message for a rejected count.
     */
    private static String constant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                    Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * For one boss: remaining ticks until each capture deadline, and threat values, both keyed by
     * UUID.
     */
    private record TrackState(Map<UUID, Long> ticks, Map<UUID, Float> floats) {
    }

    /**
     * Seven cells, one per cached constant or handle, each written at most once.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Only the first value stored at an index survives; the stored cell is returned, and it
         * may come from another thread.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Invokes a bootstrap and requires a CallSite whose target type equals the third argument;
         * other checked failures are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Checks that the bootstrap takes a Lookup first, invokes it, then passes the result
         * through an identity handle of the requested type, so a boxed Long comes back as a long.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Keeps an existing LinkageError cause; otherwise access, method and field lookup failures
         * map to their error counterparts, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError cause) return cause;
            LinkageError failure = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) failure = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) failure = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) failure = new NoSuchFieldError(ex.getMessage());
            failure.initCause(ex.getCause() == null ? ex : ex.getCause());
            return failure;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
