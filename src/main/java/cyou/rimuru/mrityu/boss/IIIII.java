/*
 * Reaches into a server level's entity internals by reflection to test whether an entity is still
 * registered, to force it out of every registry, and to add or drop UUIDs in the entity manager's
 * UUID set. The needed fields are found once, at class load, by declared type rather than by name.
 * A single link such as level to manager to lookup is read from the first matching field, while
 * maps are tried through every matching field. Warning texts come from constants linked lazily
 * through a method handle and cached, together with any linking error, in the Linkage cells.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.MrityuDemo;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.util.ClassInstanceMultiMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

public final class IIIII {
    /**
     * Each list holds every non-static field of the owner whose declared type is exactly the given
     * class. An empty list makes the lookups below yield null, and those steps are skipped.
     */
    private static final List<Field> entityManagerField =
            findFieldsOfType(ServerLevel.class, PersistentEntitySectionManager.class);
    private static final List<Field> tickListField =
            findFieldsOfType(ServerLevel.class, EntityTickList.class);
    private static final List<Field> tickListEntitiesField =
            findFieldsOfType(EntityTickList.class, Int2ObjectMap.class);
    private static final List<Field> lookupField =
            findFieldsOfType(PersistentEntitySectionManager.class, EntityLookup.class);
    private static final List<Field> sectionStorageField =
            findFieldsOfType(PersistentEntitySectionManager.class, EntitySectionStorage.class);
    /**
     * Matches any Set-typed instance field of the manager. readFirstField uses only the first
     * match, so the set that is touched depends on the order getDeclaredFields returns.
     */
    private static final List<Field> persistentUuidsField =
            findFieldsOfType(PersistentEntitySectionManager.class, Set.class);
    private static final List<Field> byIdField =
            findFieldsOfType(EntityLookup.class, Int2ObjectMap.class);
    private static final List<Field> byUuidField =
            findFieldsOfType(EntityLookup.class, Map.class);
    private static final List<Field> sectionsField =
            findFieldsOfType(EntitySectionStorage.class, Long2ObjectMap.class);
    private static final List<Field> entitiesField =
            findFieldsOfType(EntitySection.class, ClassInstanceMultiMap.class);
    private static final List<Field> byClassMapField =
            findFieldsOfType(ClassInstanceMultiMap.class, Map.class);
    private static final List<Field> allEntitiesField =
            findFieldsOfType(ClassInstanceMultiMap.class, List.class);
    /**
     * Read from the level's chunk map in sendRemoveEntityPackets to find the per-entity tracker,
     * keyed by entity id.
     */
    private static final List<Field> entityTrackersField =
            findFieldsOfType(ChunkMap.class, Int2ObjectMap.class);

    private IIIII() {
    }

    /**
     * Subtypes of type do not match, because the check is exact class equality. A field whose
     * setAccessible throws is logged and left out, so class initialisation does not fail.
     */
    private static List<Field> findFieldsOfType(Class<?> owner, Class<?> type) {
        var fields = new ArrayList<Field>();
        for (var field : owner.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType() != type) {
                continue;
            }
            try {
                field.setAccessible(true);
                fields.add(field);
            } catch (RuntimeException exception) {
                MrityuDemo.LOGGER.warn(fieldWarningText(), field.getName(), owner.getName(), exception);
            }
        }
        return fields;
    }

    /**
     * Returns null when no field matched or the owner is null, so a chain such as manager to
     * lookup stops at null at the first missing link instead of throwing.
     */
    private static Object readFirstField(List<Field> fields, Object owner)
            throws IllegalAccessException {
        return fields.isEmpty() || owner == null ? null : fields.get(0).get(owner);
    }

    /**
     * Counts the entity as tracked when this same instance, compared by identity and not equals,
     * is in any by-id lookup map, any by-UUID map or the tick list's id map, checked in that
     * order. If reflection or a cast fails, it falls back to the entity's own removed flag.
     */
    static boolean isEntityTracked(ServerLevel level, Entity entity) {
        try {
            var manager = readFirstField(entityManagerField, level);
            var lookup = readFirstField(lookupField, manager);
            for (var field : byIdField) {
                var byId = lookup == null ? null : (Int2ObjectMap<?>) field.get(lookup);
                if (lookup != null && byId.get(entity.getId()) == entity) {
                    return true;
                }
            }
            for (var field : byUuidField) {
                var byUuid = lookup == null ? null : (Map<?, ?>) field.get(lookup);
                if (lookup != null && byUuid.get(entity.getUUID()) == entity) {
                    return true;
                }
            }
            var tick = readFirstField(tickListField, level);
            for (var field : tickListEntitiesField) {
                var entities = tick == null ? null : (Int2ObjectMap<?>) field.get(tick);
                if (entities != null && entities.get(entity.getId()) == entity) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // For example, an entity whose removed flag is unset counts as tracked whenever its
            // internals could not be read.
            return !entity.isRemoved();
        }
    }

    /**
     * Notifies clients, then purges the tick list, every section of section storage and the lookup
     * maps. At each step the entry is removed only when the stored value is this exact instance. A
     * failure logs a warning and skips the rest of the first block, but the level callback is
     * still replaced.
     */
    static void removeEntity(ServerLevel level, Entity entity) {
        try {
            // Because this runs first, an exception while handling trackers reaches the catch
            // before any level map has been altered.
            sendRemoveEntityPackets(level, entity);
            var tick = readFirstField(tickListField, level);
            for (var field : tickListEntitiesField) {
                var entities = tick == null ? null : (Int2ObjectMap<?>) field.get(tick);
                // The identity check keeps a different entity that happens to be stored under the
                // same id from being removed.
                if (entities != null && entities.get(entity.getId()) == entity) {
                    entities.remove(entity.getId());
                }
            }
            var manager = readFirstField(entityManagerField, level);
            var storage = readFirstField(sectionStorageField, manager);
            for (var field : sectionsField) {
                var sections = storage == null ? null : (Long2ObjectMap<?>) field.get(storage);
                if (sections == null) {
                    continue;
                }
                // Every loaded section is scanned, since the entity's own section is not looked
                // up, so the cost grows with the number of sections.
                for (var section : sections.values()) {
                    removeFromSection(section, entity);
                }
            }
            var lookup = readFirstField(lookupField, manager);
            for (var field : byIdField) {
                var byId = lookup == null ? null : (Int2ObjectMap<?>) field.get(lookup);
                if (byId != null && byId.get(entity.getId()) == entity) {
                    byId.remove(entity.getId());
                }
            }
            for (var field : byUuidField) {
                var byUuid = lookup == null ? null : (Map<Object, Entity>) field.get(lookup);
                if (byUuid != null && byUuid.get(entity.getUUID()) == entity) {
                    byUuid.remove(entity.getUUID());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            MrityuDemo.LOGGER.warn(entityRemoveWarningText(), entity, exception);
        }
        try {
            // Kept outside the first try so the no-op NULL callback replaces the manager's
            // callback even when the reflective removal failed.
            entity.setLevelCallback(EntityInLevelCallback.NULL);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Removes the entity by identity from the section's multimap, first from its flat list of all
     * entities and then from each per-class list, so both views stay in step. A section whose
     * multimap cannot be read is left alone.
     */
    private static void removeFromSection(Object section, Entity entity) throws IllegalAccessException {
        var entities = readFirstField(entitiesField, section);
        if (entities == null) {
            return;
        }
        for (var field : allEntitiesField) {
            var all = (List<?>) field.get(entities);
            if (all != null) {
                all.removeIf(candidate -> candidate == entity);
            }
        }
        for (var field : byClassMapField) {
            var byClass = (Map<?, ?>) field.get(entities);
            if (byClass == null) {
                continue;
            }
            // Each per-class value is cast to List. A value of another type throws
            // ClassCastException, which the catch in removeEntity turns into a logged warning.
            for (var grouped : byClass.values()) {
                ((List<?>) grouped).removeIf(candidate -> candidate == entity);
            }
        }
    }

    /**
     * Takes the entity's tracker out of the chunk map and unpairs the entity from each connection
     * that had seen it. Afterwards the remove packet goes to every player in the level, so a
     * player may receive it more than once.
     */
    private static void sendRemoveEntityPackets(ServerLevel level, Entity entity)
            throws IllegalAccessException {
        var removePacket = new ClientboundRemoveEntitiesPacket(entity.getId());
        for (var field : entityTrackersField) {
            var trackers = (Int2ObjectMap<?>) field.get(level.getChunkSource().chunkMap);
            var tracker = trackers == null ? null : trackers.get(entity.getId());
            if (tracker == null) {
                continue;
            }
            trackers.remove(entity.getId());
            ServerEntity serverEntity = null;
            Set<?> seen = null;
            // The tracker's fields are sorted by type: the ServerEntity field supplies
            // removePairing, and the Set field holds the viewing connections. If several Set
            // fields exist, the last one scanned wins.
            for (var trackerField : tracker.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(trackerField.getModifiers())) {
                    continue;
                }
                trackerField.setAccessible(true);
                if (trackerField.getType() == ServerEntity.class) {
                    serverEntity = (ServerEntity) trackerField.get(tracker);
                } else if (trackerField.getType() == Set.class) {
                    seen = (Set<?>) trackerField.get(tracker);
                }
            }
            if (serverEntity != null && seen != null) {
                // A snapshot copy is iterated, so changes made to seen during removePairing cannot
                // disturb the loop.
                for (var candidate : List.copyOf(seen)) {
                    if (candidate instanceof ServerPlayerConnection connection) {
                        try {
                            serverEntity.removePairing(connection.getPlayer());
                        } catch (RuntimeException exception) {
                            // If unpairing throws, that connection is sent the bare remove packet
                            // instead, so its client still drops the entity.
                            connection.send(removePacket);
                        }
                    }
                }
                // Cleared only after every viewer was handled, leaving the detached tracker with
                // no viewers.
                seen.clear();
            }
        }
        // Sent whether or not a tracker was found, which also reaches clients that were never
        // recorded as viewers.
        for (var player : level.players()) {
            player.connection.send(removePacket);
        }
    }

    /**
     * Adds the UUID to the manager's first Set-typed field. A missing link leaves everything
     * unchanged, and failures are logged, not thrown.
     */
    static void addPersistentUuid(ServerLevel level, UUID uuid) {
        try {
            var persistentUuids = readFirstField(persistentUuidsField, readFirstField(entityManagerField, level));
            if (persistentUuids != null) {
                ((Set<UUID>) persistentUuids).add(uuid);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            MrityuDemo.LOGGER.warn(addUuidWarningText(), uuid, exception);
        }
    }

    /**
     * Drops the UUID from that set only when no by-UUID lookup map still holds the key, so a UUID
     * still used by a registered entity stays in the set.
     */
    static void clearPersistentUuid(ServerLevel level, UUID uuid) {
        try {
            var manager = readFirstField(entityManagerField, level);
            var lookup = readFirstField(lookupField, manager);
            for (var field : byUuidField) {
                var byUuid = lookup == null ? null : (Map<UUID, Entity>) field.get(lookup);
                if (lookup != null && byUuid.containsKey(uuid)) {
                    return;
                }
            }
            var persistentUuids = readFirstField(persistentUuidsField, manager);
            if (persistentUuids != null) {
                ((Set<UUID>) persistentUuids).remove(uuid);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            MrityuDemo.LOGGER.warn(removeUuidWarningText(), uuid, exception);
        }
    }

    // Decodes an encoded constant with a key derived from the calling class and the given name.
    private static Object Ck(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // The key is seeded from the hash of the lookup class's name and the hash of name. It is
        // then stepped as a linear congruential generator once per char, and its upper 16 bits are
        // XOR-ed into that char. The same encoded text therefore decodes differently in another
        // class or under another name.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x407ecc3f;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        // For long, the first four decoded chars each supply 16 bits, highest first. For int, the
        // first two do. Strings are interned, so equal results share one instance.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Uses cell 0 and links the message on first use through the bootstrap handle and
     * Linkage.constant. A LinkageError is stored in the cell, so every later call rethrows that
     * same error instead of retrying.
     */
    private static String fieldWarningText() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Caches in cell 1 a static handle on this class with the bootstrapType signature. A
     * reflective lookup failure is turned into a LinkageError by failure and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIIII.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Describes (Lookup, String, Class, String) returning Object, which matches the four arguments
     * Linkage.constant passes on.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same scheme as fieldWarningText, using cell 2.
     */
    private static String entityRemoveWarningText() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same scheme, using cell 3.
     */
    private static String addUuidWarningText() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same scheme, using cell 4.
     */
    private static String removeUuidWarningText() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Each instance holds one linked value or the LinkageError that linking raised. The cells
     * array has room for indexes 0 to 4, and this class uses each index for a single purpose.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first thread that races here install its result. Every
         * caller then returns what the cell holds, so concurrent first calls all see the same
         * value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, and value is returned only when linking
         * succeeded.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to produce a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take at least two parameters, the first being Lookup. Its result goes
         * through an identity handle for arguments[2], which casts it to that class, for example
         * String.class for the warning texts.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. The original cause, or the exception itself, is attached
         * as the new error's cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without a checked-exception declaration, since the cast to T is
         * erased at runtime. The method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
