/*
 * Checks entity removals, non-positive health and extreme or kill-type damage on the server
 * thread, and returns true for some of them. Each public check builds a detail string and passes
 * it to flagEntity. flagEntity goes on only when a watcher from IllI.bossesIn is strictly within
 * RANGE of the entity and findOffendingClass names a foreign caller. It then logs, calls
 * IlIl.onBlast and returns whether the entity lies within 16 of the elevated watcher position.
 * Every text fragment comes from a private accessor that resolves it once through a bootstrap
 * handle and caches it in a LinkCell slot.
 */
package cyou.rimuru.mrityu.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import standin.StandIn;

public final class EntityGuard {
    /**
     * Squared to 9216 and compared with squared distances in flagEntity, so a watcher counts only
     * when strictly nearer than 96.
     */
    public static final double RANGE = 96.0;
    /**
     * Compared as !(amount < limit) in checkDamage, so one million or more, or NaN, counts as one
     * hit.
     */
    private static final float DAMAGE_LIMIT = 1E06F;
    /**
     * RETAIN_CLASS_REFERENCE is needed for getDeclaringClass in findOffendingClass; without it
     * that call throws UnsupportedOperationException.
     */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    /**
     * Raised once for each flag that passes every check; it is only touched on the server thread,
     * after the thread test in flagEntity.
     */
    private static int flagCount = 0;
    /**
     * True while a flag is being handled, so removals, health changes or damage set off by logging
     * or onBlast return false instead of flagging recursively.
     */
    private static boolean flagging = false;

    private EntityGuard() {
    }

    /**
     * Only KILLED and DISCARDED removals are examined; any other reason returns false at once. The
     * detail is prefix, then the reason name lower-cased in Locale.ROOT, then suffix.
     */
    public static boolean checkRemoval(Entity entity, Entity.RemovalReason reason) {
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED) {
            return flagEntity(entity, reasonPrefix() + reason.name().toLowerCase(Locale.ROOT) + reasonSuffix());
        }
        return false;
    }

    public static boolean checkHealth(LivingEntity entity, float health) {
        // Any positive health passes; zero, negative values and NaN all fall through to
        // flagEntity.
        if (health > 0.0f) {
            return false;
        }
        return flagEntity(entity, healthPrefix() + health);
    }

    public static boolean checkDamage(LivingEntity entity, DamageSource source, float amount) {
        // These two damage types are flagged whatever the amount: amount 5 of GENERIC_KILL is
        // flagged, while amount 5 of any other type is not.
        boolean immortal = source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
        // NaN also counts here because the test is negated: 999999 passes, while 1000000 is
        // flagged.
        boolean oneHit = !(amount < DAMAGE_LIMIT);
        if (!(immortal || oneHit)) {
            return false;
        }
        return flagEntity(entity, damagePrefix() + amount);
    }

    private static boolean flagEntity(Entity entity, String detail) {
        // Returns false while a flag is in progress, on non-server levels and off the server
        // thread, so the static fields are only used from that thread.
        if (flagging || !(entity.level() instanceof ServerLevel world) || !world.getServer().isSameThread()) {
            return false;
        }
        II1l watcher = null;
        // Starts at the squared range, so candidates at or beyond 96 are skipped; the nearest in
        // range wins, and on a tie the first found is kept.
        double closest = RANGE * RANGE;
        for (II1l candidate : IllI.bossesIn(world)) {
            double distance = candidate.position().distanceToSqr(entity.position());
            if (distance < closest) {
                closest = distance;
                watcher = candidate;
            }
        }
        if (watcher == null) {
            return false;
        }
        // Null means the nearest outside caller matched a foreign prefix or is the entity's class
        // or a supertype of it, so nothing is flagged.
        Class<?> offender = EntityGuard.findOffendingClass(entity.getClass());
        if (offender == null) {
            return false;
        }
        // Set before any side effect so that re-entry through onBlast returns early; the finally
        // block clears it even when logging or onBlast throws.
        flagging = true;
        try {
            ++flagCount;
            String signature = offender.getName() + logSeparator() + detail;
            // Logs the offender's name, the entity type's description id and the detail using the
            // format from logFormat.
            TamperWatch.do_.info(logFormat(), new Object[]{offender.getName(), entity.getType().getDescriptionId(), detail});
            IlIl.onBlast(watcher, world, entity.position());
            Vec3 watcherPos = IlIl.elevate(watcher.position());
            double radius = 16.0;
            // True only when the entity is strictly within 16 of the elevated watcher position:
            // offsets of 10 in x and 10 in z give 200, under 256, so true.
            return entity.position().distanceToSqr(watcherPos) < radius * radius;
        }
        finally {
            flagging = false;
        }
    }

    // First caller on the stack outside the guard and the entity classes, if it is not a trusted or related class.
    static Class<?> findOffendingClass(Class<?> entityClass) {
        // Frames run from the innermost outward, so the first class that is not ignored is the
        // closest outside caller. Only that frame goes to isForeignClass; if it fails, the result
        // is null and no frame further out is tried.
        return (Class)STACK_WALKER.walk(frames -> (Class)frames.map(StackWalker.StackFrame::getDeclaringClass).filter(owner -> !EntityGuard.isIgnoredClass(owner)).findFirst().filter(owner -> EntityGuard.isForeignClass(owner, entityClass)).orElse(null));
    }

    static boolean matchesRootSignature(long[] value, int offset, int length) {
        // The root for this class's name is the one non-zero value that still makes the result
        // false.
        long engineRoot = StandIn.root(EntityGuard.class.getName());
        long sentinelRoot = StandIn.root(sentinelName());
        for (int i = 0; i < length; ++i) {
            long candidate = value[offset + i * 1];
            // Entries equal to the sentinel root are skipped. The first other entry decides, and
            // it is true unless it is zero or the engine root. For example [sentinel, x], with x
            // neither, gives true; length zero or all-sentinel entries give false.
            if (candidate != sentinelRoot) {
                return candidate != 0L && candidate != engineRoot;
            }
        }
        return false;
    }

    /**
     * Reports a trespass whenever the call yields a class and returns false otherwise. A hidden
     * class is replaced by its nest host because a hidden class cannot be found by name.
     */
    static boolean reportNestedClass(String missionName) {
        Class<?> current = cyou.rimuru.mrityu.tamper.II1l.do__4();
        if (current == null) {
            return false;
        }
        Class<?> host = current.isHidden() ? current.getNestHost() : current;
        TamperWatch.trespass(missionName + trespassSeparator() + host.getName());
        return true;
    }

    public static boolean reportIfTampered(String missionName) {
        // When this check holds, the method returns false and reports nothing.
        if (cyou.rimuru.mrityu.tamper.II11.do__8.if__3()) {
            return false;
        }
        Class<?> current = cyou.rimuru.mrityu.tamper.II1l.do__4();
        if (current != null) {
            Class<?> host = current.isHidden() ? current.getNestHost() : current;
            TamperWatch.trespass(missionName + reportSeparator() + host.getName());
        }
        // True is returned even when no class was found, so true does not mean a report was sent.
        return true;
    }

    private static boolean isIgnoredClass(Class<?> owner) {
        String name = owner.getName();
        // Skipping these classes during the walk looks past this guard, its helpers, two
        // configured prefixes and the base entity and player classes down to the real caller.
        return owner == EntityGuard.class || owner == BossAgency.class || owner == StandIn.class || name.startsWith(ignoredPrefixFirst()) || name.startsWith(ignoredPrefixSecond()) || owner == Entity.class || owner == LivingEntity.class || owner == Player.class || owner == ServerPlayer.class;
    }

    private static boolean isForeignClass(Class<?> owner, Class<?> entityClass) {
        String name = owner.getName();
        // A caller whose name starts with any of the ten configured prefixes is never foreign.
        if (name.startsWith(foreignPrefix0()) || name.startsWith(foreignPrefix1()) || name.startsWith(foreignPrefix2()) || name.startsWith(foreignPrefix3()) || name.startsWith(foreignPrefix4()) || name.startsWith(foreignPrefix5()) || name.startsWith(foreignPrefix6()) || name.startsWith(foreignPrefix7()) || name.startsWith(foreignPrefix8()) || name.startsWith(foreignPrefix9())) {
            return false;
        }
        // The entity's own class or any supertype counts as part of the entity, so an entity
        // subclass acting on itself is not flagged.
        return !owner.isAssignableFrom(entityClass);
    }

    // Decodes an encoded constant, keyed by the lookup class and the requested name.
    private static Object V(MethodHandles.Lookup caller, String name, Class<?> type, String encoded) {
        // Because + binds tighter than ^, the XOR applies to the whole sum. Folding in the lookup
        // class and requested name makes the same encoded text decode differently per name.
        int seed = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xc04ba231;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // A linear congruential step in wrapping int arithmetic; the char cast keeps bits 16
            // to 31 of the new seed as each character's mask.
            seed = seed * 1103515245 + 12345;
            int n = i;
            chars[n] = (char)(chars[n] ^ seed >>> 16);
        }
        if (type == Long.TYPE) {
            // Packs the first four decoded characters into a long, 16 bits each, highest first;
            // fewer than four characters throws ArrayIndexOutOfBoundsException.
            return (long)chars[0] << 48 | (long)chars[1] << 32 | (long)chars[2] << 16 | (long)chars[3];
        }
        if (type == Integer.TYPE) {
            // Packs the first two characters into an int, high then low.
            return chars[0] << 16 | chars[1];
        }
        // Any other requested type yields the decoded text as an interned string.
        return new String(chars).intern();
    }

    private static String reasonSuffix() {
        // Each accessor uses its own slot. The first call resolves through bootstrapHandle and
        // LinkCell.constant and stores the value or LinkageError. Later calls return that value or
        // rethrow that same error.
        LinkCell entry = LinkCell.cells.get(0);
        if (entry == null) {
            try {
                entry = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(0, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by every other slot, so a failed lookup here
        // makes each of them fail too.
        LinkCell entry = LinkCell.cells.get(1);
        if (entry == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(EntityGuard.class, "", EntityGuard.bootstrapMethodType());
                entry = LinkCell.keep(1, target, null);
            }
            catch (ReflectiveOperationException failure) {
                // Reflective failures are converted to LinkageError so every slot stores one kind
                // of error.
                entry = LinkCell.keep(1, null, LinkCell.failure(failure));
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(1, null, failure);
            }
        }
        return (MethodHandle)entry.get();
    }

    private static MethodType bootstrapMethodType() {
        // The same parameter list as V: lookup, name, type and encoded text, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String reasonPrefix() {
        // Slot 2, placed before the reason name in checkRemoval.
        LinkCell entry = LinkCell.cells.get(2);
        if (entry == null) {
            try {
                entry = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(2, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String healthPrefix() {
        // Slot 3, placed before the non-positive health value.
        LinkCell entry = LinkCell.cells.get(3);
        if (entry == null) {
            try {
                entry = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(3, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String damagePrefix() {
        // Slot 4, placed before the damage amount.
        LinkCell entry = LinkCell.cells.get(4);
        if (entry == null) {
            try {
                entry = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(4, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String logSeparator() {
        LinkCell entry = LinkCell.cells.get(5);
        if (entry == null) {
            try {
                entry = LinkCell.keep(5, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(5, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String logFormat() {
        // Slot 6 holds the log format, which takes the class name, the entity type id and the
        // detail.
        LinkCell entry = LinkCell.cells.get(6);
        if (entry == null) {
            try {
                entry = LinkCell.keep(6, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(6, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String sentinelName() {
        // Slot 7 holds the name whose root marks the entries that matchesRootSignature skips.
        LinkCell entry = LinkCell.cells.get(7);
        if (entry == null) {
            try {
                entry = LinkCell.keep(7, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(7, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String trespassSeparator() {
        // Slot 8 joins the mission name to the host class in reportNestedClass.
        LinkCell entry = LinkCell.cells.get(8);
        if (entry == null) {
            try {
                entry = LinkCell.keep(8, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(8, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String reportSeparator() {
        // Slot 9 joins the mission name to the host class in reportIfTampered.
        LinkCell entry = LinkCell.cells.get(9);
        if (entry == null) {
            try {
                entry = LinkCell.keep(9, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(9, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String ignoredPrefixFirst() {
        // Slots 10 and 11 hold the two prefixes that isIgnoredClass skips during the stack walk.
        LinkCell entry = LinkCell.cells.get(10);
        if (entry == null) {
            try {
                entry = LinkCell.keep(10, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(10, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String ignoredPrefixSecond() {
        LinkCell entry = LinkCell.cells.get(11);
        if (entry == null) {
            try {
                entry = LinkCell.keep(11, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(11, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String foreignPrefix0() {
        // Slots 12 to 21 hold the ten prefixes that isForeignClass treats as never foreign.
        LinkCell entry = LinkCell.cells.get(12);
        if (entry == null) {
            try {
                entry = LinkCell.keep(12, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(12, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String foreignPrefix1() {
        LinkCell entry = LinkCell.cells.get(13);
        if (entry == null) {
            try {
                entry = LinkCell.keep(13, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(13, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String foreignPrefix2() {
        LinkCell entry = LinkCell.cells.get(14);
        if (entry == null) {
            try {
                entry = LinkCell.keep(14, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(14, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String foreignPrefix3() {
        LinkCell entry = LinkCell.cells.get(15);
        if (entry == null) {
            try {
                entry = LinkCell.keep(15, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(15, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String foreignPrefix4() {
        LinkCell entry = LinkCell.cells.get(16);
        if (entry == null) {
            try {
                entry = LinkCell.keep(16, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(16, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String foreignPrefix5() {
        LinkCell entry = LinkCell.cells.get(17);
        if (entry == null) {
            try {
                entry = LinkCell.keep(17, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(17, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String foreignPrefix6() {
        LinkCell entry = LinkCell.cells.get(18);
        if (entry == null) {
            try {
                entry = LinkCell.keep(18, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(18, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String foreignPrefix7() {
        LinkCell entry = LinkCell.cells.get(19);
        if (entry == null) {
            try {
                entry = LinkCell.keep(19, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(19, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String foreignPrefix8() {
        LinkCell entry = LinkCell.cells.get(20);
        if (entry == null) {
            try {
                entry = LinkCell.keep(20, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(20, null, failure);
            }
        }
        return (String)entry.get();
    }

    private static String foreignPrefix9() {
        // Slot 21 is the last index the 22-cell array allows.
        LinkCell entry = LinkCell.cells.get(21);
        if (entry == null) {
            try {
                entry = LinkCell.keep(21, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError failure) {
                entry = LinkCell.keep(21, null, failure);
            }
        }
        return (String)entry.get();
    }

    // Caches each resolved constant or handle, or the linkage error it failed with.
    private static final class LinkCell {
        /**
         * Holds one slot per accessor, indices 0 to 21; an index of 22 or more would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(22);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError err) {
            this.value = value;
            this.error = err;
        }

        static LinkCell keep(int slot, Object value, LinkageError err) {
            // compareAndSet keeps the first cell stored, so threads racing on one slot all return
            // the same cell, and a stored error is never replaced by a later value.
            cells.compareAndSet(slot, null, new LinkCell(value, err));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // Rethrows the same stored error object on every call, so one failure is repeated
                // for good.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap method and requires a CallSite whose target type equals args[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object ... args) {
            Object out;
            try {
                out = bsm.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return out;
        }

        static Object constant(MethodHandle bsm, Object ... args) {
            try {
                // Rejects handles that cannot take a Lookup as their first argument before
                // invoking them.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle on the requested type, args[2], makes invoke cast the raw
                // result; a mismatch throws ClassCastException, which is then wrapped in
                // BootstrapMethodError.
                MethodHandle identity = MethodHandles.identity((Class)args[2]);
                Object raw = bsm.invokeWithArguments(args);
                return identity.invoke(raw);
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException source) {
            LinkageError err;
            // An existing LinkageError cause is returned as is. Otherwise the three reflective
            // exceptions below map to their Error counterparts, and anything else becomes
            // IncompatibleClassChangeError.
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError)source.getCause();
            }
            err = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                err = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(source.getMessage());
            }
            // Attaches the exception's own cause, or the exception itself when it has none.
            err.initCause(source.getCause() == null ? source : source.getCause());
            return err;
        }

        /**
         * The unchecked cast to T lets a checked throwable escape without a throws clause; the
         * method always throws and never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
