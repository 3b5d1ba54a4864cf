/*
 * Tracks on the client whether a boss fight is running and how much of its bar remains, driven by
 * packets passed to apply. apply clears the idle counter, records the sync time, sets
 * BossForce.clientDown and the death screen from "active with nothing remaining", and passes hit
 * data to IlII.recordHit. tick, callable within the package, counts unpaused ticks and calls reset
 * only when both the tick limit and a cached grace period have passed since the last packet, and
 * only when the caller does not suppress it.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.I1lll;
import cyou.rimuru.mrityu.boss.BossForce;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class BossFightState {
    /**
     * Number of unpaused ticks without an apply before tick checks the grace period.
     */
    private static final int IDLE_TICK_LIMIT = 200;
    private static final int EXTRA_LIMIT = 5;
    private static boolean active;
    private static int remaining;
    /**
     * Starts at 1 and apply keeps it at least 1, so getProgress never divides by zero.
     */
    private static int maxValue = 1;
    private static int idleTicks;
    /**
     * Set from ClientConnection.nowMillis() on each apply; tick measures the grace period from it.
     */
    private static long lastSyncTime;

    private BossFightState() {}

    public static boolean isActive() {
        return active;
    }

    public static int getRemaining() {
        return remaining;
    }

    public static float getProgress() {
        // Example: 30 remaining of 120 gives 0.25; a negative remaining clamps to 0, and a
        // remaining above the maximum clamps to 1.
        return Math.max(0.0F, Math.min(1.0F, (float) remaining / Math.max(1, maxValue)));
    }

    public static void apply(I1lll packet) {
        idleTicks = 0;
        lastSyncTime = ClientConnection.nowMillis();
        active = packet.hasFirstFlag();
        remaining = packet.do__4();
        maxValue = Math.max(1, packet.if_());
        // Both flags follow the same test, so the death screen and clientDown change together.
        BossForce.clientDown = active && remaining <= 0;
        DeathScreenHandler.setDead(active && remaining <= 0);
        // Hit data is passed on only for a positive for_(). An int_() of 6 sets both bits and
        // gives a position with true; an int_() of 2 gives a null position with true.
        if (packet.for_() > 0) {
            // flag 4 carries an explicit position, flag 2 is passed on as a switch
            Vec3 position = (packet.int_() & 4) != 0
                    ? new Vec3(packet.do__5(), packet.if__2(), packet.for__2())
                    : null;
            IlII.recordHit(packet.for_(), (packet.int_() & 2) != 0, true, position);
        }
    }

    static void tick(Minecraft minecraft, boolean suppressed) {
        if (!active) {
            // Clearing the count while inactive stops an old count from carrying into the next
            // fight.
            idleTicks = 0;
            return;
        }
        if (!minecraft.isPaused()) {
            // Paused ticks are not counted, so time spent paused does not add to the count.
            ++idleTicks;
        }
        // While suppressed, the count keeps rising but nothing is cleared; once suppression ends,
        // the wall-clock check below still has to pass.
        if (idleTicks < IDLE_TICK_LIMIT || suppressed) {
            return;
        }
        // drop the state once no update has arrived within the grace period
        if (ClientConnection.nowMillis() - lastSyncTime < graceMillis()) {
            return;
        }
        reset();
    }

    /**
     * lastSyncTime is kept, which does no harm because active only becomes true through apply, and
     * apply sets lastSyncTime first.
     */
    public static void reset() {
        BossForce.clientDown = false;
        DeathScreenHandler.reset();
        active = false;
        remaining = 0;
        maxValue = 1;
        idleTicks = 0;
    }

    /**
     * Two write-once slots, 0 for the grace period and 1 for the bootstrap handle, each holding a
     * value or the error from producing it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first stored result survives, so racing callers share it.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error == null) {
                return value;
            }
            throw error;
        }

        /**
         * Returns a direct LinkageError cause as is; otherwise maps the lookup failure to a
         * matching error and chains its cause.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError converted = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                converted = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(failure.getMessage());
            }
            converted.initCause(failure.getCause() == null ? failure : failure.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }

        /**
         * Accepts only a CallSite whose target type equals the third argument, and wraps non-Error
         * failures in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (result instanceof CallSite site) {
                    if (site.getTarget().type().equals(arguments[2])) {
                        return result;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts the bootstrap result through an identity handle of the requested class;
         * failures surface as BootstrapMethodError, which callers cache as a LinkageError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
    }

    // Bootstrap that decodes an encoded constant; looked up by name through bootstrapHandle()
    private static Object R(MethodHandles.Lookup lookup, String marker, Class<?> type, String payload) {
        int key = (lookup.lookupClass().getName().hashCode() * 31 + marker.hashCode()) ^ 0xd39c6dfd;
        char[] characters = payload.toCharArray();
        for (int index = 0; index < characters.length; ++index) {
            key = key * 1103515245 + 12345;
            characters[index] ^= key >>> 16;
        }
        if (type == long.class) {
            return ((long) characters[0] << 48) | ((long) characters[1] << 32) | ((long) characters[2] << 16) | characters[3];
        }
        if (type == int.class) {
            return (characters[0] << 16) | characters[1];
        }
        return new String(characters).intern();
    }

    /**
     * Slot 0 caches the grace period, or its error, on first use.
     */
    private static long graceMillis() {
        Linkage value = Linkage.cells.get(0);
        if (value == null) {
            try {
                value = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(0, null, error);
            }
        }
        return (long) value.get();
    }

    /**
     * Slot 1 caches the static bootstrap handle; reflective failures are converted by
     * Linkage.failure before caching.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage value = Linkage.cells.get(1);
        if (value == null) {
            try {
                value = Linkage.keep(1, MethodHandles.lookup().findStatic(BossFightState.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException wrapped) {
                value = Linkage.keep(1, null, Linkage.failure(wrapped));
            } catch (LinkageError error) {
                value = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }
}
