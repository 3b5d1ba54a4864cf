/*
 * Carries one entity-related snapshot as a custom network payload: two ints, a position, a
 * velocity, a float angle, a timestamp, a capped list of int ids, a flag bitmask and two more
 * floats. The codec field pairs the private write method with the private buffer constructor, so
 * the field order in write must match the read order in that constructor exactly. The payload
 * type's identifier is built at class initialisation from namespace() and path(), which decode
 * their text through bootstrap and cache it, or the failure, in Linkage slots shared for the life
 * of the class.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * On the wire, typeId, entityId and flags are VarInts, coordinates and velocities are 8-byte
 * doubles, and yaw, power and speed are 4-byte floats.
 */
public record I11lI(
        int typeId,
        int entityId,
        double x,
        double y,
        double z,
        double vx,
        double vy,
        double vz,
        float yaw,
        long timestamp,
        int[] ids,
        int flags,
        float power,
        float speed) implements CustomPacketPayload {

    public static final int FLAG_ONE = 1;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    /**
     * Upper bound on ids sent or accepted; both readIds and write clamp to it, so a 3000-element
     * array is written as its first 2048 entries.
     */
    public static final int MAX_IDS = 2048;

    /**
     * Built during class initialisation, so namespace() and path() run here; a LinkageError from
     * either propagates out of that initialisation.
     */
    public static final Type<I11lI> do__6 = new Type<>(
            Identifier.fromNamespaceAndPath(namespace(), path()));

    /**
     * Encoding calls write on the value; decoding goes through the private buffer constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, I11lI> do__7 = CustomPacketPayload.codec(
            (value, buffer) -> value.write(buffer),
            I11lI::new);

    /**
     * Arguments are evaluated left to right, which keeps these reads aligned with the order write
     * emits the fields.
     */
    private I11lI(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readLong(),
                readIds(buffer),
                buffer.readVarInt(),
                buffer.readFloat(),
                buffer.readFloat());
    }

    public I11lI(
            int typeId,
            int entityId,
            double x,
            double y,
            double z,
            double vx,
            double vy,
            double vz,
            float yaw,
            long timestamp,
            int[] ids,
            int flags,
            float power,
            float speed) {
        this.typeId = typeId;
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
        this.yaw = yaw;
        this.timestamp = timestamp;
        this.ids = ids;
        this.flags = flags;
        this.power = power;
        this.speed = speed;
    }

    private static int[] readIds(RegistryFriendlyByteBuf buffer) {
        // The count prefix is clamped, so a prefix of 5000 yields a 2048-element array and only
        // 2048 VarInts are consumed; a negative prefix makes the allocation throw
        // NegativeArraySizeException.
        int[] ids = new int[Math.min(buffer.readVarInt(), MAX_IDS)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = buffer.readVarInt();
        }
        return ids;
    }

    /**
     * Tests bit value 8: flags 12 (8 | 4) gives true, flags 5 gives false.
     */
    public boolean hasFlag8() {
        return (flags & FLAG_EIGHT) != 0;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(typeId);
        buffer.writeVarInt(entityId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeDouble(vx);
        buffer.writeDouble(vy);
        buffer.writeDouble(vz);
        buffer.writeFloat(yaw);
        buffer.writeLong(timestamp);
        // Writes the clamped count rather than ids.length so the prefix matches the number of
        // entries that follow.
        int count = Math.min(ids.length, MAX_IDS);
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buffer.writeVarInt(ids[i]);
        }
        buffer.writeVarInt(flags);
        buffer.writeFloat(power);
        buffer.writeFloat(speed);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return do__6;
    }

    public int do__4() {
        return typeId;
    }

    public int if_() {
        return entityId;
    }

    public double do__5() {
        return x;
    }

    public double if__2() {
        return y;
    }

    public double for_() {
        return z;
    }

    public double int_() {
        return vx;
    }

    public double new_() {
        return vy;
    }

    public double try_() {
        return vz;
    }

    /**
     * Shares its name with the static field do__6; a method and a field may have the same name in
     * Java.
     */
    public float do__6() {
        return yaw;
    }

    public long do__7() {
        return timestamp;
    }

    public int[] do__8() {
        return ids;
    }

    public int for__2() {
        return flags;
    }

    /**
     * Returns the power component.
     */
    public float pitch() {
        return power;
    }

    /**
     * Returns the speed component.
     */
    public float headYaw() {
        return speed;
    }

    // Decodes an encoded constant, keyed by the calling class and the constant's name.
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String name,
            Class<?> type,
            String value) {
        // Because + binds tighter than ^, the XOR constant applies to the whole sum of the two
        // hashes.
        int mask = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x9FB92B25;
        char[] out = value.toCharArray();
        for (int i = 0; i < out.length; i++) {
            // One linear congruential step per character; each char is XORed with the state
            // shifted right by 16, of which the compound assignment keeps only the low 16 bits.
            mask = mask * 1_103_515_245 + 12_345;
            out[i] ^= mask >>> 16;
        }
        // For long, four chars such as 0x0001, 0x0002, 0x0003, 0x0004 pack to 0x0001000200030004;
        // for int, two chars pack as (out[0] << 16) | out[1]; too few chars throw
        // ArrayIndexOutOfBoundsException.
        return type == long.class
                ? (((long) out[0]) << 48) | (((long) out[1]) << 32) | (((long) out[2]) << 16) | out[3]
                : type == int.class ? (out[0] << 16) | out[1] : new String(out).intern();
    }

    /**
     * Slot 0 holds the namespace text; a cached LinkageError makes every later call rethrow it.
     */
    private static String namespace() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup().findStatic(I11lI.class, "", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to LinkageErrors so they can be cached in the
                // slot like any other failure.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors bootstrap's signature: (Lookup, String, Class, String) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class, String.class, Class.class, String.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static String path() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (String) linked.get();
    }

    // Lazily resolved constants and handles; the first result (or failure) per slot is kept.
    private static final class Linkage {
        /**
         * Slots 0, 1 and 2 hold the namespace, the bootstrap handle and the path; null means not
         * yet resolved.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet only succeeds on an empty slot, so racing callers all return whichever
            // Linkage was stored first.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on each call rather than retrying resolution.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made)
                        .getTarget()
                        .type()
                        .equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first before invoking the handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of args[2] casts it to that class, so a
                // wrong-typed result fails here and is wrapped as a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A reflective exception already caused by a LinkageError yields that error itself.
            if (e.getCause() instanceof LinkageError error) {
                return error;
            }
            // Defaults to IncompatibleClassChangeError; the checks below replace it by exception
            // kind, e.g. NoSuchMethodException becomes NoSuchMethodError.
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's cause when present, otherwise the exception
            // itself.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
