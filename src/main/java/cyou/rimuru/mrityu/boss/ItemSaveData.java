/*
 * Persistent world data holding boss records keyed by UUID and a list of raw byte arrays, read and
 * written through a Mojang codec. The codec's three optional field keys and both save ids are
 * computed at class initialization by a bootstrap method, with each result or LinkageError cached
 * in one of eight atomic slots. Decoding fills the map in record order and copies each byte buffer
 * into its own array; encoding reads them back through lIII accessors. isDirty reports true
 * whenever either collection is non-empty.
 */
package cyou.rimuru.mrityu.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved item entries and raw byte snapshots. */
final class ItemSaveData extends SavedData {
    /**
     * Missing fields default to empty lists, so a partial save decodes to empty collections.
     * Evaluating this initializer runs itemsKey, uuidsKey and buffersKey.
     */
    static final Codec<ItemSaveData> CODEC = RecordCodecBuilder.create(i -> i.group(
            BossRecord.CODEC.listOf().optionalFieldOf(itemsKey(), List.of()).forGetter(lIII::recordsOf),
            /* A list of UUIDs is still read but ignored, and always written empty. */
            UUIDUtil.CODEC.listOf().optionalFieldOf(uuidsKey(), List.of()).forGetter(x -> List.of()),
            Codec.BYTE_BUFFER.listOf().optionalFieldOf(buffersKey(), List.of()).forGetter(lIII::buffersOf))
        .apply(i, (entries, legacy, bufs) -> new ItemSaveData(entries, legacy, bufs)));

    /* Two save ids sharing the same codec. */
    static final SavedDataType<ItemSaveData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath(namespace(), path()),
        ItemSaveData::new, CODEC, null);
    /**
     * Both types build empty instances through the no-argument constructor and decode with CODEC,
     * so either id reads the same layout.
     */
    static final SavedDataType<ItemSaveData> ALT_TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath(altNamespace(), altPath()),
        ItemSaveData::new, CODEC, null);

    /**
     * A later record with the same uuid replaces the earlier value but keeps the earlier insertion
     * position.
     */
    Map<UUID, BossRecord> itemsByUuid = new LinkedHashMap<>();
    List<byte[]> rawBuffers = new ArrayList<>();

    ItemSaveData() {}
    /**
     * legacyIds is accepted to match the codec's three fields and then discarded.
     */
    private ItemSaveData(List<BossRecord> entries, List<UUID> legacyIds, List<ByteBuffer> bufs) {
        for (BossRecord ie : entries) itemsByUuid.put(ie.uuid, ie);
        for (var bb : bufs) {
            // remaining() sizes the copy from the buffer's current position, and duplicate()
            // leaves the source buffer's position unchanged while get reads.
            byte[] arr = new byte[bb.remaining()];
            bb.duplicate().get(arr);
            rawBuffers.add(arr);
        }
    }

    /** The stored byte arrays, wrapped as buffers. **/
    List<ByteBuffer> toBuffers() {
        List<ByteBuffer> out = new ArrayList<>();
        // ByteBuffer.wrap shares each array, so writes through a returned buffer change
        // rawBuffers.
        for (var arr : rawBuffers) out.add(ByteBuffer.wrap(arr));
        return out;
    }

    /**
     * While either collection is non-empty the data is written on every save, not only after
     * setDirty; empty data is written only when marked dirty.
     */
    @Override public boolean isDirty() { return !itemsByUuid.isEmpty() || !rawBuffers.isEmpty() || super.isDirty(); }

    /**
     * Uses the same decoding as ItemHover's PRS, but with a different seed mask, so one payload
     * decodes differently in each class.
     */
    private static Object wH(MethodHandles.Lookup lookup, String unused, Class<?> type, String payload) {
        int accumulator = (lookup.lookupClass().getName().hashCode() * 31)
                + unused.hashCode() ^ 0x0895c8e5;

        int length = payload.length();
        char[] chars = payload.toCharArray();
        int index = 0;

        for (; index < length; index++) {
            accumulator = accumulator * 0x41c64e6d + 12345;
            chars[index] ^= accumulator >>> 16;
        }

        if (type == long.class) {
            return ((long) chars[0] << 48)
                    | ((long) chars[1] << 32)
                    | ((long) chars[2] << 16)
                    | chars[3];
        }

        if (type == int.class) {
            return (chars[0] << 16) | chars[1];
        }

        return new String(chars).intern();
    }

    /**
     * Reads slot 0, with String as the target type; the first call comes from CODEC's initializer,
     * and later calls return the cached key or rethrow the cached error.
     */
    private static String itemsKey() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(0, null, bootstrapFailure);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Caches the bootstrap handle in slot 1; all seven string getters share it, and a cached
     * resolution error fails every one of them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle resolved = MethodHandles.lookup().findStatic(
                        ItemSaveData.class, "", bootstrapType());
                linkage = Linkage.keep(1, resolved, null);
            } catch (ReflectiveOperationException resolutionFailure) {
                linkage = Linkage.keep(1, null, Linkage.failure(resolutionFailure));
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(1, null, bootstrapFailure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern on slot 2, for the ignored UUID list's key.
     */
    private static String uuidsKey() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(2, null, bootstrapFailure);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Same pattern on slot 3, for the byte buffer list's key.
     */
    private static String buffersKey() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(3, null, bootstrapFailure);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Same pattern on slot 4; TYPE's initializer calls this and path.
     */
    private static String namespace() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(4, null, bootstrapFailure);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Same pattern on slot 5.
     */
    private static String path() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(5, null, bootstrapFailure);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Same pattern on slot 6; ALT_TYPE's initializer calls this and altPath.
     */
    private static String altNamespace() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(6, null, bootstrapFailure);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Same pattern on slot 7.
     */
    private static String altPath() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(7, null, bootstrapFailure);
            }
        }
        return (String) linkage.get();
    }

    private static final class Linkage {
        /**
         * Eight slots: 1 holds the bootstrap handle, and the other seven hold string keys.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(8);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            Linkage candidate = new Linkage(value, error);
            // Only the first store into a slot wins, and every caller reads back that winner.
            cells.compareAndSet(slot, null, candidate);
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on each access rather than retried.
                throw error;
            }
            return value;
        }

        /**
         * Wraps any non-Error failure, including the result checks below, in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object bound = bootstrap.invokeWithArguments(arguments);
                if (!(bound instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite call = (CallSite) bound;
                if (!call.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error invocationFailure) {
                throw pass(invocationFailure);
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        /**
         * Errors pass through unchanged and other throwables become BootstrapMethodError, so
         * callers catching LinkageError see every non-Error failure.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) arguments[2];
                Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity(type).invoke(value);
            } catch (Error invocationFailure) {
                throw pass(invocationFailure);
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        /**
         * Returns a LinkageError cause directly; otherwise picks the error matching the reflective
         * exception, or IncompatibleClassChangeError, with the cause attached.
         */
        static LinkageError failure(ReflectiveOperationException resolutionFailure) {
            if (resolutionFailure.getCause() instanceof LinkageError) {
                return (LinkageError) resolutionFailure.getCause();
            }

            LinkageError result = new IncompatibleClassChangeError(resolutionFailure.getMessage());
            if (resolutionFailure instanceof IllegalAccessException) {
                result = new IllegalAccessError(resolutionFailure.getMessage());
            }
            if (resolutionFailure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(resolutionFailure.getMessage());
            }
            if (resolutionFailure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(resolutionFailure.getMessage());
            }
            result.initCause(resolutionFailure.getCause() == null
                    ? resolutionFailure : resolutionFailure.getCause());
            return result;
        }

        /**
         * The unchecked cast rethrows the original throwable unwrapped behind a RuntimeException
         * return type.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
