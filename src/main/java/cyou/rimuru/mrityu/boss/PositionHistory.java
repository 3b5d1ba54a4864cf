/*
 * Keeps a bounded, newest-first deque of Snapshot records for each living entity, keyed by UUID.
 * record() pushes at the front and trims at the back. Both collections are static and shared by
 * every caller. A UUID in the frozen set makes record() return without adding and keeps its buffer
 * out of prune(). setFrozen(false, trim) lifts that pause and discards the newest samples. clear()
 * forgets both the buffer and the pause, while the prune cutoff and the salt field come from
 * constants loaded once through the nested Linkage cache.
 */
package cyou.rimuru.mrityu.boss;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Per-entity buffers of recent position snapshots, newest first, capped at
 * 120 entries each.
 */
public final class PositionHistory {

    /**
     * Loaded during class initialisation through constantInt(); if that load ends in a
     * LinkageError, the class fails to initialise.
     */
    static final int salt = constantInt();

    /**
     * Entries are created lazily by record() and removed by clear() or prune(); a deque can be
     * empty after setFrozen trims it.
     */
    private static final Map<UUID, ArrayDeque<Snapshot>> histories = new HashMap<>();

    /** Entities whose recording is paused. */
    private static final Set<UUID> frozen = new HashSet<>();

    private PositionHistory() {
    }

    /**
     * Pushes one snapshot of e stamped with now, unless e is frozen or its newest stored sample is
     * not older than now.
     */
    static void record(final LivingEntity e, final long now) {
        // This runs before computeIfAbsent, so a frozen entity with no buffer does not get an
        // empty one created.
        if (frozen.contains(e.getUUID())) {
            return;
        }
        // Samples that are not newer than the front one are ignored.
        final ArrayDeque<Snapshot> deque = histories.computeIfAbsent(e.getUUID(), k -> new ArrayDeque<>());
        // Example: with a front time of 100, calls with now 100 or 99 return without adding, while
        // now 101 is pushed.
        if (!deque.isEmpty() && deque.peekFirst().time() >= now) {
            return;
        }

        // Only Player instances report ability-based flying; every other entity records false
        // here.
        final boolean flying = e instanceof Player p && p.getAbilities().flying;
        deque.addFirst(new Snapshot(e.position(), e.getYRot(), e.getXRot(),
                e.getDeltaMovement(), flying, e.isFallFlying(), e.fallDistance, now));

        // Removing from the tail drops the oldest samples; since the cap holds after every call,
        // at most one entry goes per push.
        while (deque.size() > 120) {
            deque.removeLast();
        }
    }

    /**
     * Dropping the frozen flag too means a later record() for this UUID starts a fresh history.
     */
    static void clear(final UUID uuid) {
        histories.remove(uuid);
        frozen.remove(uuid);
    }

    /**
     * Drops the histories of entities that are not frozen and whose buffer is
     * empty or whose newest sample is older than the cutoff.
     */
    static void prune(final long now) {
        // The cutoff is now minus the value constantLong() loads, call it C. With now 1000, a
        // buffer whose newest time is 999 - C is dropped and one at exactly 1000 - C is kept.
        // Frozen entries stay even when stale or empty.
        histories.entrySet().removeIf(e -> !frozen.contains(e.getKey()) && (e.getValue().isEmpty()
                || e.getValue().peekFirst().time() < now - constantLong()));
    }

    /** The recorded snapshots, newest first. Empty when nothing was recorded. */
    public static List<Snapshot> getHistory(final LivingEntity e) {
        final ArrayDeque<Snapshot> deque = histories.get(e.getUUID());
        // The ArrayList is a separate mutable copy, so callers cannot change the stored deque
        // through it; the empty result is the immutable List.of().
        return deque == null ? List.of() : new ArrayList<>(deque);
    }

    /**
     * The snapshot {@code ticksBack} entries behind the newest one (the oldest
     * if fewer were recorded), or null when nothing was recorded.
     */
    public static Snapshot getSnapshot(final LivingEntity e, final int ticksBack) {
        final ArrayDeque<Snapshot> deque = histories.get(e.getUUID());
        if (deque == null || deque.isEmpty())
            return null;

        // Trace for 5 samples and ticksBack 2: i=0 takes s0, i=1 takes s1, i=2 takes s2 and
        // breaks, returning s2. With ticksBack 10 the loop ends on s4, the oldest; with ticksBack
        // 0 or negative it returns s0.
        int i = 0;
        Snapshot last = null;
        for (Snapshot snapshot : deque) {
            last = snapshot;
            if (i++ >= ticksBack)
                break;
        }
        return last;
    }

    public static int historySize(final LivingEntity e) {
        final ArrayDeque<Snapshot> deque = histories.get(e.getUUID());
        // Zero both for unknown entities and for a buffer that exists but was emptied.
        return deque == null ? 0 : deque.size();
    }

    /**
     * Starts or stops an entity's recording.
     *
     * @param trim  number of newest samples dropped on release.
     */
    static void setFrozen(final LivingEntity e, final boolean value, final int trim) {
        // Server-side players also pass the new flag to BossForce.carry before the pause state
        // changes; other entities skip this.
        if (e instanceof ServerPlayer sp) {
            BossForce.carry(sp, value);
        }

        // Freezing leaves the buffer untouched, so it is kept intact and safe from prune() while
        // paused.
        if (value) {
            frozen.add(e.getUUID());
            return;
        }
        frozen.remove(e.getUUID());
        final ArrayDeque<Snapshot> deque = histories.get(e.getUUID());
        // Drops up to trim entries from the front: with 5 samples and trim 3, the two oldest
        // remain; trim 0 or less removes nothing. The null and empty checks stop early when there
        // is no buffer or it runs out.
        for (int i = 0; i < trim && deque != null && !deque.isEmpty(); i++) {
            deque.removeFirst();
        }
    }

    /**
     * Turns data into a value of the requested kind. A mask is seeded from the caller class name
     * hash and the tag hash, XORed with a fixed value (addition binds before ^). It then steps a
     * linear congruential generator once per char, and each char is XORed with the mask's upper 16
     * bits.
     */
    private static Object vWN(final java.lang.invoke.MethodHandles.Lookup caller, final String tag, final Class<?> kind,
            final String data) {
        int mask = caller.lookupClass().getName().hashCode() * 31 + tag.hashCode() ^ 0xe752ea12;
        final char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            mask = mask * 1103515245 + 12345;
            chars[i] ^= (mask >>> 16);
        }
        // A long needs at least four chars, with chars[0] as the highest 16 bits. An int needs
        // two; for example, chars 0x0001 and 0x0002 give 0x00010002.
        if (kind == long.class)
            return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
        if (kind == int.class)
            return (chars[0] << 16) | chars[1];
        // Any other kind yields the transformed chars as an interned String.
        return new String(chars).intern();
    }
    /**
     * Returns slot 0 of the Linkage cache. On first use it runs handle() as a bootstrap through
     * Linkage.constant with int.class. A LinkageError is stored instead of a value, so every later
     * call rethrows that same error.
     */
    private static int constantInt() { final cyou.rimuru.mrityu.boss.PositionHistory.Linkage linked = cyou.rimuru.mrityu.boss.PositionHistory.Linkage.cells.get(0); if (linked != null) { return (int) linked.get(); } try { return (int) cyou.rimuru.mrityu.boss.PositionHistory.Linkage.keep(0, cyou.rimuru.mrityu.boss.PositionHistory.Linkage.constant(cyou.rimuru.mrityu.boss.PositionHistory.handle(), java.lang.invoke.MethodHandles.lookup(), "", (Class<?>) int.class, ""), null).get(); } catch (final LinkageError firstFailure) { return (int) cyou.rimuru.mrityu.boss.PositionHistory.Linkage.keep(0, null, firstFailure).get(); } }

/**
 * Looks up, once, a static method of this class with the handleType() signature and caches it in
 * slot 1. A reflective failure is converted by Linkage.failure and cached as that error.
 */
private static java.lang.invoke.MethodHandle handle() { final cyou.rimuru.mrityu.boss.PositionHistory.Linkage linked = cyou.rimuru.mrityu.boss.PositionHistory.Linkage.cells.get(1); if (linked != null) { return (java.lang.invoke.MethodHandle) linked.get(); } try { return (java.lang.invoke.MethodHandle) cyou.rimuru.mrityu.boss.PositionHistory.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(cyou.rimuru.mrityu.boss.PositionHistory.class, "", cyou.rimuru.mrityu.boss.PositionHistory.handleType()), null).get(); } catch (final ReflectiveOperationException reflection) { return (java.lang.invoke.MethodHandle) cyou.rimuru.mrityu.boss.PositionHistory.Linkage.keep(1, null, cyou.rimuru.mrityu.boss.PositionHistory.Linkage.failure(reflection)).get(); } catch (final LinkageError firstFailure) { return (java.lang.invoke.MethodHandle) cyou.rimuru.mrityu.boss.PositionHistory.Linkage.keep(1, null, firstFailure).get(); } }

/**
 * The shape (Lookup, String, Class, String) returning Object matches vWN's parameter list.
 */
private static java.lang.invoke.MethodType handleType() { return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, Class.class, String.class }); }
/**
 * Same pattern as constantInt, in slot 2 and typed long. prune() calls it each time, but the
 * bootstrap runs only until an outcome is stored.
 */
private static long constantLong() { final cyou.rimuru.mrityu.boss.PositionHistory.Linkage linked = cyou.rimuru.mrityu.boss.PositionHistory.Linkage.cells.get(2); if (linked != null) { return (long) linked.get(); } try { return (long) cyou.rimuru.mrityu.boss.PositionHistory.Linkage.keep(2, cyou.rimuru.mrityu.boss.PositionHistory.Linkage.constant(cyou.rimuru.mrityu.boss.PositionHistory.handle(), java.lang.invoke.MethodHandles.lookup(), "", (Class<?>) long.class, ""), null).get(); } catch (final LinkageError firstFailure) { return (long) cyou.rimuru.mrityu.boss.PositionHistory.Linkage.keep(2, null, firstFailure).get(); } }

    /** Where an entity stood and where it was headed at {@code time}. */
    public record Snapshot(Vec3 position, float yRot, float xRot, Vec3 deltaMovement, boolean flying, boolean fallFlying, double fallDistance, long time) {
    }
    /**
     * A write-once cache of loading outcomes: each slot of cells ends up holding either a value or
     * a LinkageError. get() returns the value or throws the error.
     */
    @SuppressWarnings("RedundantCast")
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<cyou.rimuru.mrityu.boss.PositionHistory.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        Linkage(final Object v, final LinkageError e) {
            value = v;
            error = e;
        }
        static cyou.rimuru.mrityu.boss.PositionHistory.Linkage keep(final int slot, final Object v, final LinkageError e) {
            // compareAndSet succeeds only on an empty slot, so if two threads race, the first
            // stored outcome wins and both return it.
            cells.compareAndSet(slot, null, new cyou.rimuru.mrityu.boss.PositionHistory.Linkage(v, e));
            return cells.get(slot);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Accepts only a CallSite whose target type equals args[2]. Errors pass through unchanged;
         * any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return callSite;
            } catch (final Error fatal) {
                throw fatal;
            } catch (final Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }
        static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of class args[2] converts it to that type,
                // so a mismatched result fails and is rethrown as BootstrapMethodError.
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error fatal) {
                throw fatal;
            } catch (final Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }
        /**
         * An existing LinkageError cause is returned as is. Otherwise the later instanceof checks
         * override the IncompatibleClassChangeError default; for example, NoSuchMethodException
         * becomes NoSuchMethodError with the same message.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable problem) throws T {
            throw (T) problem;
        }
    }
}
