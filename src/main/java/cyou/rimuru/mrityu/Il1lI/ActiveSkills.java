/*
 * Keeps the server-wide list of running skill instances and advances them once per server tick.
 * tick updates each instance, then disposes and removes the finished ones; instances added during
 * the pass wait in pending and are merged afterwards, so the iterator is never disturbed.
 * Instances with fromBoss set are reported to II11.do__8: live ones with a pending effect after
 * the pass, and finished ones with a flag telling whether they ended cleanly. reset disposes and
 * clears everything and stops terrain edits, while cancelMatching and isActive search both lists.
 * Log messages and guard keys are lazily linked text constants cached in Linkage cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.boss.l11I;
import cyou.rimuru.mrityu.tamper.II11;
import cyou.rimuru.mrityu.tamper.II1l;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.terrain.Carving;
import cyou.rimuru.rimulib.terrain.ChunkEdits;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ActiveSkills {
    /**
     * Instances updated each tick; only tick removes entries, through its iterator, and reset
     * clears the whole list.
     */
    private static final List<SkillInstance> active = new ArrayList<SkillInstance>();
    // Instances added while a tick pass runs wait here until the pass ends.
    private static final List<SkillInstance> pending = new ArrayList<SkillInstance>();
    /**
     * True only while tick iterates active; add checks it so that a skill started during the pass
     * cannot change active and break the running iterator.
     */
    private static boolean ticking;
    /**
     * Server tick count of the last pass that got past the II11 guard; Integer.MIN_VALUE until the
     * first such pass.
     */
    private static int currentTick = Integer.MIN_VALUE;
    private ActiveSkills() {
    }

    public static int getCurrentTick() {
        return currentTick;
    }

    public static void tick(MinecraftServer server) {
        // When II11.do__8.for__2() is false the whole pass is skipped and currentTick keeps its
        // old value.
        if (!II11.do__8.for__2()) return;
        currentTick = server.getTickCount();
        // The boss lists are created only on first use, so a pass without boss skills allocates
        // none of them.
        List<SkillInstance> bossLive = null;
        List<SkillInstance> bossDone = null;
        List<Boolean> bossClean = null;
        ticking = true;
        Iterator<SkillInstance> iterator = active.iterator();
        while (iterator.hasNext()) {
            SkillInstance instance = iterator.next();
            // An instance whose level is no longer the server's level for that dimension is
            // terminated, and the update below then reports it finished.
            if (server.getLevel(instance.level.dimension()) != instance.level)
                instance.terminate();
            boolean finished;
            boolean faulted = false;
            // A RuntimeException from update or the boss report is logged and the instance counts
            // as finished and faulted, so one failing skill does not stop the rest.
            try {
                finished = instance.update();
                if (instance.fromBoss)
                    II11.do__8.if__12(instance, instance.getTick());
                if (instance.fromBoss && !instance.isFinished() && instance.hasEffect())
                    (bossLive == null ? (bossLive = new ArrayList<SkillInstance>()) : bossLive).add(instance);
            } catch (RuntimeException exception) {
                MrityuDemo.LOGGER.error(linkedText0(), new Object[]{instance.skill.id(), exception});
                finished = true;
                faulted = true;
            }
            // If dispose throws, the instance is still removed, but it is marked faulted and
            // dropped from bossLive so it is not reported as live.
            if (finished) {
                try {
                    instance.dispose();
                } catch (RuntimeException exception) {
                    MrityuDemo.LOGGER.error(linkedText1(), new Object[]{instance.skill.id(), exception});
                    faulted = true;
                    if (bossLive != null) bossLive.remove(instance);
                }
                iterator.remove();
                if (instance.fromBoss) {
                    bossDone = bossDone == null ? (bossDone = new ArrayList<SkillInstance>()) : bossDone;
                    bossClean = bossClean == null ? (bossClean = new ArrayList<Boolean>()) : bossClean;
                    bossDone.add(instance);
                    // The clean flag is true only when nothing threw and the instance ended by
                    // expiry rather than cancel or terminate; a boss skill that ran past its
                    // duration gives true, a cancelled one gives false.
                    bossClean.add(!faulted && !instance.isFinished());
                }
            }
        }
        // ticking is cleared before the merge, so later adds go straight to active; merged
        // instances are first updated on the next pass.
        ticking = false;
        active.addAll(pending);
        pending.clear();
        // Boss reports run only after the lists are consistent again, so they see the merged
        // state.
        II11.do__8.for_();
        if (bossLive != null)
            for (SkillInstance instance : bossLive)
                II11.do__8.do__12(instance, instance.getTick());
        if (bossDone != null)
            for (int i = 0; i < bossDone.size(); i++)
                II11.do__8.do__13(bossDone.get(i), bossClean.get(i));
    }

    public static void reset() {
        // The reset is refused only when II1l.do_() is false and l11I.if_ accepts the key from
        // linkedText2.
        if (!II1l.do_())
            if (l11I.if_(linkedText2()))
                return;
        // A failing dispose is logged and the loop goes on, so every other instance is still
        // disposed.
        for (SkillInstance instance : active) {
            try {
                instance.dispose();
            } catch (RuntimeException exception) {
                MrityuDemo.LOGGER.error(linkedText1(), new Object[]{instance.skill.id(), exception});
            }
        }
        active.clear();
        pending.clear();
        Carving.stopAll();
        ChunkEdits.clear();
    }

    /**
     * Returns false, adding nothing, when II1l.do__4() is non-null; otherwise the instance is
     * queued, a boss instance is registered with its owner and priority, and a snapshot goes to
     * players near the target within getRange.
     */
    public static boolean add(SkillInstance instance) {
        if (II1l.do__4() != null)
            return false;
        if (ticking) pending.add(instance);
        else active.add(instance);
        if (instance.fromBoss)
            II11.do__8.do__10(instance, instance.ownerId, instance.getPriority());
        SkillBroadcast.sendToPlayersNear(instance.level, instance.getTarget(), instance.getRange(), instance.toSnapshot());
        return true;
    }

    /**
     * Counts every instance in the given level that the predicate accepts, whether or not the
     * guard inside cancel lets it take effect.
     */
    public static int cancelMatching(ServerLevel level, Predicate<SkillInstance> predicate) {
        if (l11I.if_(linkedText3()))
            return 0;
        int amount = 0;
        for (List<SkillInstance> list : List.of(active, pending))
            for (SkillInstance instance : list)
                if (instance.level == level && predicate.test(instance)) {
                    instance.cancel();
                    amount++;
                }
        return amount;
    }

    /**
     * Skills are compared by identity and owners by equals; pending is searched too, so a skill
     * added during the current pass already counts as active.
     */
    public static boolean isActive(Skill skill, UUID ownerId) {
        for (List<SkillInstance> list : List.of(active, pending))
            for (SkillInstance instance : list)
                if (instance.skill == skill && instance.ownerId.equals(ownerId))
                    return true;
        return false;
    }

    // Bootstrap that decodes the class's encoded constants.
    private static Object decryptString(java.lang.invoke.MethodHandles.Lookup name, String key, Class<?> kind, String payload) {
        // The state is seeded from the hashes of the lookup class name and the key, and advanced
        // as a linear congruential generator; each char is XORed with its high bits.
        int state = (name.lookupClass().getName().hashCode() * 31 + key.hashCode()) ^ 0x8fa03cb1;
        char[] data = payload.toCharArray();
        for (int i = 0; i < data.length; i++) {
            state = state * 1103515245 + 12345;
            data[i] ^= (state >>> 16);
        }
        // A long is built from the first four chars as 16-bit groups and an int from the first
        // two; for an int, chars 0x0001 and 0x0002 give 0x00010002, which is 65538.
        if (kind == long.class) {
            return ((long) data[0] << 48) | ((long) data[1] << 32)
                    | ((long) data[2] << 16) | (long) data[3];
        }
        if (kind == int.class) {
            return (data[0] << 16) | data[1];
        }
        return new String(data).intern();
    }

    /**
     * Computed once through Linkage.constant with the handle from linkHandle; a LinkageError is
     * cached too, so later calls rethrow that same error.
     */
    private static String linkedText0() {
        Linkage value = Linkage.cells.get(0);
        if (value == null) {
            try {
                value = Linkage.keep(0, Linkage.constant(linkHandle(), MethodHandles.lookup(),

                        "", String.class,

                        ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(0, null, error);
            }
        }
        return (String) value.get();
    }

    /**
     * The bootstrap handle is looked up once and cached in cell 1, which every text getter of this
     * class shares; reflective failures are turned into LinkageErrors by Linkage.failure.
     */
    private static MethodHandle linkHandle() {
        Linkage value = Linkage.cells.get(1);
        if (value == null) {
            try {
                value = Linkage.keep(1, MethodHandles.lookup().findStatic(ActiveSkills.class, "", linkType()), null);
            } catch (ReflectiveOperationException error) {
                value = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                value = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) value.get();
    }

    /**
     * Builds the type (Lookup, String, Class, String) returning Object, the same shape as
     * decryptString.
     */
    private static MethodType linkType() {

        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same scheme as linkedText0 with cell 2; tick and reset use the text as the log message for
     * dispose failures.
     */
    private static String linkedText1() {
        Linkage value = Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2, Linkage.constant(linkHandle(), MethodHandles.lookup(),

                        "", String.class,

                        ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(2, null, error);
            }
        }
        return (String) value.get();
    }

    /**
     * Cell 3; the text is the key reset passes to l11I.if_.
     */
    private static String linkedText2() {
        Linkage value = Linkage.cells.get(3);
        if (value == null) {
            try {
                value = Linkage.keep(3, Linkage.constant(linkHandle(), MethodHandles.lookup(),

                        "", String.class,

                        ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(3, null, error);
            }
        }
        return (String) value.get();
    }

    /**
     * Cell 4; the text is the key cancelMatching passes to l11I.if_.
     */
    private static String linkedText3() {
        Linkage value = Linkage.cells.get(4);
        if (value == null) {
            try {
                value = Linkage.keep(4, Linkage.constant(linkHandle(), MethodHandles.lookup(),

                        "", String.class,

                        ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(4, null, error);
            }
        }
        return (String) value.get();
    }


    // Caches each lazily linked value, or the linkage error it failed with.
    private static final class Linkage {
        /**
         * Cells 0, 2, 3 and 4 hold texts and cell 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(5);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet lets the first stored result win when threads race, and the stored cell is
         * returned, which may not be the Linkage just built.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached failure is rethrown on every read instead of linking again.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take a Lookup first and at least two parameters; its result is passed
         * through identity of the requested type, so a result of the wrong type fails and comes
         * out as a BootstrapMethodError.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the exception
         * becomes the matching error, IllegalAccessError, NoSuchMethodError or NoSuchFieldError,
         * with IncompatibleClassChangeError for any other kind.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError converted = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                converted = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                converted = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                converted = new NoSuchFieldError(thrown.getMessage());
            converted.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return converted;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
