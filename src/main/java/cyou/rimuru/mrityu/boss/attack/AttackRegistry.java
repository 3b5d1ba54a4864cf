/*
 * Keeps a single lazily built table of move definitions, indexed both by numeric id in
 * registration order and by name. The first call to get() creates the registry, marks it as under
 * construction for the calling thread and passes it to AllMoves.registerAll, which feeds moves in
 * through register. Only after that returns is it published as the shared instance. Every static
 * lookup goes through get(), so whichever is called first triggers the build. Private helpers
 * resolve constants lazily through a method-handle bootstrap, caching each result or its
 * LinkageError in a fixed slot of Linkage.cells.
 */
package cyou.rimuru.mrityu.boss.attack;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class AttackRegistry {
    /**
     * Resolved during class initialization through intConstant(), so a LinkageError from the
     * bootstrap path makes the class fail to initialize.
     */
    public static final int ID_BASE = intConstant();
    private static AttackRegistry instance;

    /**
     * A LinkedHashMap, so getAvailable and getAvailableFor return moves in the order they were
     * registered.
     */
    private final Map<Integer, MoveDefinition> byId = new LinkedHashMap<Integer, MoveDefinition>();
    private final Map<String, MoveDefinition> byName = new HashMap<String, MoveDefinition>();
    /**
     * Collects duplicate reports instead of throwing, so registration carries on and the first
     * move with a given id or name wins.
     */
    private final List<String> errors = new ArrayList<String>();

    AttackRegistry() {
    }

    /**
     * Synchronized, so other threads wait on the monitor until the build finishes and then all see
     * the same instance.
     */
    public static synchronized AttackRegistry get() {
        if (instance == null) {
            // A lookup made by registration code on the building thread re-enters here and gets
            // the partly filled registry; without this check it would start a nested build and
            // recurse without end.
            if (building != null && buildingThread == Thread.currentThread()) {
                return building;
            }
            AttackRegistry registry = new AttackRegistry();
            building = registry;
            buildingThread = Thread.currentThread();
            // The finally block clears the build markers even if registerAll throws; instance then
            // stays null and the next call starts a fresh build.
            try {
                AllMoves.registerAll(registry);
            } finally {
                building = null;
                buildingThread = null;
            }
            // Published only after every move is in, so callers on other threads never see a
            // half-filled registry.
            instance = registry;
        }
        return instance;
    }

    // Registry being filled in, and the thread filling it; only that thread may register.
    private static AttackRegistry building;
    private static Thread buildingThread;

    public static MoveDefinition getById(int id) {
        return get().byId.get(id);
    }

    public static MoveDefinition getByName(String name) {
        return get().byName.get(name);
    }

    /**
     * Builds a new list on each call, keeping only moves with id below 112 whose availability is
     * not else_; a move with id 112 is left out even when otherwise available.
     */
    public static List<MoveDefinition> getAvailable() {
        List<MoveDefinition> result = new ArrayList<MoveDefinition>();
        for (MoveDefinition move : get().byId.values()) {
            if (move.id < 112 && move.availability != MoveDefinition.Availability.else_) {
                result.add(move);
            }
        }
        return result;
    }

    /**
     * Filters getAvailable further by hasStage(side), keeping registration order.
     */
    public static List<MoveDefinition> getAvailableFor(int side) {
        List<MoveDefinition> result = new ArrayList<MoveDefinition>();
        for (MoveDefinition move : getAvailable()) {
            if (move.hasStage(side)) {
                result.add(move);
            }
        }
        return result;
    }

    public void register(MoveDefinition.MoveBuilder builder) {
        // Calls are ignored unless this registry is the one being built on the current thread, so
        // register has no effect once get() has published the instance.
        if (building != this || buildingThread != Thread.currentThread()) {
            return;
        }

        MoveDefinition move = builder.build();
        // The id is checked before the name, so a move that repeats both gets only the id error
        // and is not stored.
        if (byId.containsKey(move.id)) {
            addError(move.name + firstString() + move.id);
            return;
        }
        if (byName.containsKey(move.name)) {
            addError(move.name + secondString());
            return;
        }
        // Both maps are written together, so byId and byName always hold the same set of moves.
        byId.put(move.id, move);
        byName.put(move.name, move);
    }

    public void addError(String message) {
        errors.add(message);
    }

    private static String firstString() {
        // Slot 2 holds the message fragment for the duplicate-id error; secondString does the same
        // with slot 3 for duplicate names.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    2,
                    Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                // The failure is cached as well, so later calls rethrow the same error instead of
                // retrying the bootstrap.
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String secondString() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    3,
                    Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    // Decodes an encoded constant, keyed by the calling class and the constant's name.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, Class type, String info) {
        // Since ^ binds looser than +, the key is (classHash * 31 + nameHash) xor the mask, making
        // it depend on both the calling class and the constant name.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x2f8ba482;
        char[] chars = info.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each character advances a linear congruential step and is xored with the upper 16
            // bits of the new key, so every position gets its own mask.
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        // A long is packed from the first four characters, 16 bits each, highest first; fewer than
        // four characters throws ArrayIndexOutOfBoundsException.
        if (type == long.class) {
            return ((long) chars[0] << 48)
                | ((long) chars[1] << 32)
                | ((long) chars[2] << 16)
                | chars[3];
        }
        if (type == int.class) {
            // An int is packed from the first two characters, the first in the high half.
            return (chars[0] << 16) | chars[1];
        }
        return new String(chars).intern();
    }

    private static int intConstant() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    0,
                    Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", int.class,
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle; every constant helper asks for it before invoking it, so the
        // handle is looked up once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                        AttackRegistry.class, "", bootstrapType()
                    ),
                    null
                );
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown by Linkage.get.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
            Object.class,
            MethodHandles.Lookup.class, String.class, Class.class, String.class
        );
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it, one per slot.
     */
    private static final class Linkage {
        /**
         * Four slots: 0 for ID_BASE, 1 for the bootstrap handle, 2 and 3 for the two error-message
         * fragments.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot; the slot is reread so that when two threads
            // race, both use whichever result was stored first.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // Rethrows the stored error on every access to a slot that failed.
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap and requires a CallSite whose target type equals arguments[2];
         * Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(
            MethodHandle bootstrap,
            MethodHandles.Lookup caller,
            String name,
            Class type,
            String encoded
        ) {
            try {
                // Rejects a handle with fewer than two parameters or whose first parameter is not
                // a Lookup.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(caller, name, type, encoded);
                // The identity handle adapted to (Object)Object checks the result against the
                // requested type; a box of the wrong kind raises ClassCastException, which is
                // wrapped in BootstrapMethodError below.
                return MethodHandles.identity(type).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception maps to its
            // counterpart, for example NoSuchMethodException to NoSuchMethodError with the same
            // message. The exception types are disjoint, so at most one branch replaces the
            // default.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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
            // The new error's cause is the underlying cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
