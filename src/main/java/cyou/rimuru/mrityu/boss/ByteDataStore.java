/*
 * Keeps a per-server map from UUID to raw byte arrays in the overworld's saved-data storage. get
 * finds that storage through storage() and calls computeIfAbsent with TYPE, which either creates
 * an empty store or decodes one through CODEC. Each map key is encoded as a UUID string and each
 * value as a byte buffer. put and remove mark the store dirty so the game writes it back. The
 * identifier's namespace and path come from namespace() and path(), which run during class
 * initialisation and cache their result or error in the shared Linkage cells.
 */
package cyou.rimuru.mrityu.boss;

import com.mojang.serialization.Codec;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

/**
 * Saved data mapping UUIDs to raw byte arrays, each stored as a {@code BYTE_BUFFER}.
 */
final class ByteDataStore extends SavedData {

  /**
   * Decoding copies the buffer's remaining bytes into a new array. Encoding wraps the stored array
   * without copying, so the buffer shares memory with the map value.
   */
  private static final Codec<byte[]> BYTES = Codec.BYTE_BUFFER.xmap(ByteDataStore::readBytes, ByteBuffer::wrap);

  /**
   * Decoding goes through the map constructor, which copies the entries into the mutable field.
   * Encoding hands the live map to the codec.
   */
  private static final Codec<ByteDataStore> CODEC =
      Codec.unboundedMap(UUIDUtil.STRING_CODEC, BYTES)
          .xmap(ByteDataStore::new, store -> store.data);

  /**
   * Built during static initialisation, so an error thrown by namespace() or path() makes this
   * class fail to initialise.
   */
  private static final SavedDataType<ByteDataStore> TYPE = new SavedDataType<>(
      Identifier.fromNamespaceAndPath(namespace(), path()),
      ByteDataStore::new,
      CODEC,
      null);

  /**
   * Values are held by reference: put keeps the caller's array, and later changes to that array
   * show up in what gets saved.
   */
  private final Map<UUID, byte[]> data = new HashMap<>();

  private ByteDataStore() {
  }

  private ByteDataStore(Map<UUID, byte[]> data) {
    this.data.putAll(data);
  }

  /**
   * duplicate() reads through an independent position, so the caller's buffer is left unchanged.
   * For example, a buffer at position 2 with limit 10 yields an 8-byte array.
   */
  private static byte[] readBytes(ByteBuffer buf) {
    byte[] out = new byte[buf.remaining()];
    buf.duplicate().get(out);
    return out;
  }

  /**
   * Fetches (or lazily creates) the store from the {@link Level#OVERWORLD} data
   * storage, falling back to {@code server.overworld()} when the level map has no entry.
   */
  static ByteDataStore get(MinecraftServer server) {
    return storage(server).computeIfAbsent(TYPE);
  }

  static SavedDataStorage storage(MinecraftServer server) {
    // Reads the level map directly so that a missing overworld entry does not fail here; in that
    // case server.overworld() supplies the level instead.
    ServerLevel level = server.levels.get(Level.OVERWORLD);
    return (level != null ? level : server.overworld()).getDataStorage();
  }

  /**
   * Shallow copy: callers may add or remove keys without touching the store, but the byte arrays
   * are still shared.
   */
  Map<UUID, byte[]> snapshot() {
    return new HashMap<>(data);
  }

  void put(UUID id, byte[] bytes) {
    // Marks the store dirty on every call, even when the same array is stored again.
    data.put(id, bytes);
    setDirty();
  }

  void remove(UUID id) {
    // Marks the store dirty only when a mapping actually existed, so removing an unknown id does
    // not schedule a save.
    if (data.remove(id) != null) {
      setDirty();
    }
  }

  // Decodes an encoded constant; looked up reflectively by handle().
  private static Object jRk(MethodHandles.Lookup lookup, String name, Class<?> type, String value) {
    // The state is seeded from the lookup class name and the requested name. Each char is XORed
    // with the upper 16 bits of a linear congruential step, so the same input always gives the
    // same output.
    int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xa1597516;
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      state = state * 1103515245 + 12345;
      chars[index] ^= state >>> 16;
    }
    // Packs the first four chars as 16-bit parts, first char highest; with fewer than four chars
    // the array access throws ArrayIndexOutOfBoundsException.
    if (type == long.class) {
      return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
    }
    if (type == int.class) {
      // Packs the first two chars into an int, first char in the high half.
      return (chars[0] << 16) | chars[1];
    }
    return new String(chars).intern();
  }

  private static String namespace() {
    // Cell 0 caches the namespace. Because keep uses compareAndSet, racing threads all end up with
    // the first value or error stored.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError error) {
        // The failure is cached as well, so later calls rethrow the same error instead of retrying
        // the lookup.
        linked = Linkage.keep(0, null, error);
      }
    }
    return (String) linked.get();
  }

  private static MethodHandle handle() {
    // Cell 1 caches the handle; a ReflectiveOperationException is converted by failure into a
    // LinkageError before it is cached.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ByteDataStore.class, "", type()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static String path() {
    // Cell 2 caches the path, computed the same way as the namespace.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (String) linked.get();
  }

  private static final class Linkage {
    /**
     * Three slots: 0 namespace, 1 handle, 2 path.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Installs a new entry only if the slot is still empty, then returns whatever the slot
      // holds, which may be another thread's entry.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = (Object) bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite site)) {
          throw new ClassCastException();
        }
        // arguments[2] must be the expected MethodType, and the call site's target must match it
        // exactly.
        if (!site.getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires the handle to take at least two parameters, the first being a Lookup.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // arguments[2] is the expected result class. Passing the result through an identity handle
        // of that class casts it, and a mismatch surfaces as a BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as is. Otherwise the reflective exception kind is mapped
      // to the matching error (access, method or field), with IncompatibleClassChangeError as the
      // default.
      if (thrown.getCause() instanceof LinkageError native_) {
        return native_;
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The unchecked cast lets any throwable escape without a throws clause. The RuntimeException
      // return type lets callers write throw pass(e).
      throw (T) thrown;
    }
  }

}
