/*
 * Stores world locations (dimension, position, yaw, pitch) keyed by UUID in the overworld's saved
 * data, keeping them in insertion order. Location.CODEC encodes one entry, and the store's CODEC
 * writes all entries as a single list field. Decoding rebuilds the map from that list. add and
 * remove mark the store dirty, and get(UUID) reads from it. Field names, namespace and path are
 * computed lazily through per-class handle() methods and cached in one ten-slot Linkage array that
 * the outer class and Location share.
 */
package cyou.rimuru.mrityu.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * Saved data holding world locations keyed by UUID, in insertion order.
 */
public final class SavedLocations extends SavedData {

  /** A saved world location. */
  public record Location(
      UUID uuid,
      ResourceKey<Level> dimension,
      Vec3 pos,
      float yaw,
      float pitch) {

    /**
     * Yaw and pitch are optional with a default of 0.0F, so saved entries that lack them decode
     * facing zero. The uuid, dimension and pos fields must be present for decoding to succeed.
     */
    static final Codec<Location> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        UUIDUtil.CODEC.fieldOf(uuidField()).forGetter(Location::uuid),
        Level.RESOURCE_KEY_CODEC.fieldOf(dimensionField()).forGetter(Location::dimension),
        Vec3.CODEC.fieldOf(posField()).forGetter(Location::pos),
        Codec.FLOAT.optionalFieldOf(yawField(), 0.0F).forGetter(Location::yaw),
        Codec.FLOAT.optionalFieldOf(pitchField(), 0.0F).forGetter(Location::pitch)).apply(instance, Location::new));

    // Decodes an encoded constant; looked up reflectively by handle().
    private static Object XE(MethodHandles.Lookup lookup, String name, Class<?> type, String value) {
      // Same scheme as the outer ek, but with its own seed constant, and the lookup class here is
      // Location, so the hash input differs.
      int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x51d95091;
      char[] chars = value.toCharArray();
      for (int index = 0; index < chars.length; index++) {
        state = state * 1103515245 + 12345;
        chars[index] ^= state >>> 16;
      }
      if (type == long.class) {
        return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
      }
      if (type == int.class) {
        return (chars[0] << 16) | chars[1];
      }
      return new String(chars).intern();
    }

    private static String uuidField() {
      // Location's names use cells 4 to 9 of the outer Linkage array, so they never collide with
      // the outer class's cells 0 to 3.
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(4, null, error);
        }
      }
      return (String) linked.get();
    }

    private static MethodHandle handle() {
      // Cell 5 caches a handle looked up on Location.class, separate from the outer class's handle
      // in cell 1.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5, MethodHandles.lookup().findStatic(Location.class, "", type()), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(5, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(5, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType type() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
      return MethodType.methodType(Object.class, parameters);
    }

    private static String dimensionField() {
      // Cell 6 caches the dimension field name.
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6, Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(6, null, error);
        }
      }
      return (String) linked.get();
    }

    private static String posField() {
      // Cell 7 caches the position field name.
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
        try {
          linked = Linkage.keep(7, Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(7, null, error);
        }
      }
      return (String) linked.get();
    }

    private static String yawField() {
      // Cell 8 caches the yaw field name.
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
        try {
          linked = Linkage.keep(8, Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(8, null, error);
        }
      }
      return (String) linked.get();
    }

    private static String pitchField() {
      // Cell 9 caches the pitch field name.
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
        try {
          linked = Linkage.keep(9, Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(9, null, error);
        }
      }
      return (String) linked.get();
    }

  }

  /**
   * Encoding copies the entries into an immutable list in insertion order. A missing list field
   * decodes as an empty list, giving an empty store.
   */
  public static final Codec<SavedLocations> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Location.CODEC.listOf().optionalFieldOf(listField(), java.util.List.of())
          .forGetter(store -> java.util.List.copyOf(store.entries.values())))
      .apply(instance, SavedLocations::new));

  /**
   * Public so other code can refer to the same saved-data type; building it runs namespace() and
   * path() during class initialisation.
   */
  public static final SavedDataType<SavedLocations> TYPE =
      new SavedDataType<>(
          Identifier.fromNamespaceAndPath(namespace(), path()),
          SavedLocations::new,
          CODEC,
          null);

  /**
   * LinkedHashMap keeps first-insertion order. Putting an existing UUID replaces its value but
   * keeps its original position.
   */
  private final Map<UUID, Location> entries = new LinkedHashMap<>();

  public SavedLocations() {
  }

  private SavedLocations(java.util.List<Location> list) {
    // If the list holds duplicate UUIDs, the later entry wins and sits at the earlier one's
    // position. For example, [A1, B, A2] loads as A2, B.
    for (Location location : list) {
      entries.put(location.uuid(), location);
    }
  }

  /**
   * Loads (or lazily creates) the store from the overworld's data storage.
   */
  static SavedLocations get(MinecraftServer server) {
    // Unlike ByteDataStore.get, this reads server.overworld() directly and does not check the
    // level map first.
    return server.overworld().getDataStorage().computeIfAbsent(TYPE);
  }

  void add(Location location) {
    // Marks the store dirty on every add, including replacement of an existing UUID.
    entries.put(location.uuid(), location);
    setDirty();
  }

  Location get(UUID id) {
    // Returns null when the UUID has no saved location.
    return entries.get(id);
  }

  Location remove(UUID id) {
    // Marks the store dirty only when something was removed; returns the removed location or null.
    Location removed = entries.remove(id);
    if (removed != null) {
      setDirty();
    }
    return removed;
  }

  // Decodes an encoded constant; looked up reflectively by handle().
  private static Object ek(MethodHandles.Lookup lookup, String name, Class<?> type, String value) {
    // The state is seeded from this class's name and the requested name. Each char is XORed with
    // the upper 16 bits of a linear congruential step.
    int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x5e677987;
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      state = state * 1103515245 + 12345;
      chars[index] ^= state >>> 16;
    }
    // For long results the first four chars are packed high to low. For int results the first two
    // chars are used. Any other type yields an interned string.
    if (type == long.class) {
      return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
    }
    if (type == int.class) {
      return (chars[0] << 16) | chars[1];
    }
    return new String(chars).intern();
  }

  private static String listField() {
    // Cell 0 caches the list field name used by CODEC.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (String) linked.get();
  }

  private static MethodHandle handle() {
    // Cell 1 caches the outer class's handle, found on SavedLocations.class.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SavedLocations.class, "", type()), null);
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

  private static String namespace() {
    // Cell 2 caches the namespace.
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

  private static String path() {
    // Cell 3 caches the path.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (String) linked.get();
  }

  private static final class Linkage {
    /**
     * Ten slots: 0 list field, 1 outer handle, 2 namespace, 3 path, and 4 to 9 for Location's
     * field names and its handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first entry stored wins; a caller that loses the race gets the entry already in place.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on every call, so a failed lookup is never retried.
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
        // arguments[2] must be a MethodType equal to the produced call site's target type.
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
        // The bootstrap must take at least two parameters with a Lookup first.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for arguments[2] casts the bootstrap result to the requested class;
        // non-Error failures are wrapped in BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned unchanged. Otherwise the reflective exception kind
      // selects the matching LinkageError subclass, with IncompatibleClassChangeError as the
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
      // The cause chain points at the original cause when one exists, or else at the reflective
      // exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The unchecked cast throws any throwable without declaring it; the return type allows throw
      // pass(e) at call sites.
      throw (T) thrown;
    }
  }

}
