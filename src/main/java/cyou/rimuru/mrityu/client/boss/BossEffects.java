/*
 * Holds client-side state for a boss encounter and turns it into key input and screen effects.
 * setState stores the latest server snapshot with its arrival time. onEvent keeps a bounded event
 * log and restarts a timed screen effect when a matching event targets the local player, and
 * onAbility sets a cooldown deadline; applyScreenFx and isOnCooldown compare those timestamps with
 * Util.getMillis(). tick turns presses of the registered key into server requests while the
 * snapshot is active. Numeric and string settings come from the Linkage helper, which runs a
 * bootstrap once per slot and caches the result or its failure.
 */
package cyou.rimuru.mrityu.client.boss;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.mrityu.Il1lI.I1Ill;
import cyou.rimuru.mrityu.Il1lI.StintPayload;
import cyou.rimuru.mrityu.Il1lI.ClientRequestPayload;
import cyou.rimuru.mrityu.Il1lI.StintEffectPayload;
import cyou.rimuru.rimulib.client.net.RimuNetClient;
import cyou.rimuru.rimulib.client.platform.ClientPlatform;
import cyou.rimuru.rimulib.client.render.ScreenFx;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class BossEffects {
    /**
     * Upper bound on recentEvents; onEvent drops the oldest entries once the log grows past it.
     */
    private static final int MAX_EVENTS = 32;
    /**
     * Stays null until registerKeys runs, and tick returns at once while it is null.
     */
    private static KeyMapping keyMapping;

    /**
     * The same snapshot reset() installs; tick checks isActive() on it before sending any request.
     */
    private static StintPayload state = new StintPayload(false, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0);
    /**
     * Stays 0 until setState first runs, so getStateAgeTicks measures from the clock's zero before
     * any snapshot arrives.
     */
    private static long stateSetMillis;
    /**
     * Initial value comes from slot 0 of the Linkage cache; onEvent overwrites it with the event's
     * arrival time.
     */
    private static long effectStartMillis = effectStartInit();
    /**
     * Initial value comes from slot 2; onAbility overwrites it and isOnCooldown compares the
     * current time against it.
     */
    private static long cooldownEndMillis = cooldownEndInit();

    /**
     * Pairs a server event with the client time at which it was received.
     */
    public record TimedEvent(StintEffectPayload event, long timestamp) {
    }

    /**
     * Oldest entries at the head and newest at the tail, so trimming from the front keeps the
     * latest events.
     */
    private static final ArrayDeque<TimedEvent> recentEvents = new ArrayDeque<>();

    private BossEffects() {}

    /**
     * Must run before tick does anything; registers a keyboard mapping on key code 25 whose
     * category identifier and name come from cached constants, and keeps the returned mapping for
     * tick to poll.
     */
    public static void registerKeys() {
        KeyMapping.Category category = KeyMapping.Category
                .register(Identifier.fromNamespaceAndPath(keyCategoryNamespace(), keyCategoryPath()));
        keyMapping = ClientPlatform.get()
                .registerKey(new KeyMapping(keyName(), InputConstants.Type.KEYBOARD,
                        25, category, 0));
    }

    public static void tick(Minecraft minecraft) {
        if (keyMapping == null) {
            return;
        }
        // Drains every queued click in one call; a click rejected by a check below is still
        // consumed and is not retried on a later tick.
        while (keyMapping.consumeClick()) {
            if (minecraft.player == null) {
                continue;
            }
            // Presses made while any screen is open never reach the server.
            if (minecraft.gui.screen() != null) {
                continue;
            }
            if (!state.isActive()) {
                continue;
            }
            // One request per remaining click, so three presses since the last tick send three
            // requests.
            RimuNetClient.sendToServer(new ClientRequestPayload(1));
        }
    }

    public static void setState(StintPayload newState) {
        // The timestamp lets getStateAgeTicks report how old the current snapshot is.
        state = newState;
        stateSetMillis = Util.getMillis();
    }

    public static void onEvent(StintEffectPayload serverEvent) {
        long now = Util.getMillis();
        recentEvents.addLast(new TimedEvent(serverEvent, now));
        // With 33 entries the loop removes one, leaving the newest 32.
        while (recentEvents.size() > MAX_EVENTS) {
            recentEvents.removeFirst();
        }
        Minecraft minecraft = Minecraft.getInstance();
        // event type 6 aimed at the local player starts the screen effect
        if (serverEvent.getKind() == 6
                && minecraft.player != null
                && minecraft.player.getId() == serverEvent.getEntityId()) {
            // Restarts the window even if an effect is already running; applyScreenFx measures
            // elapsed time from this value.
            effectStartMillis = now;
        }
    }

    /**
     * Leaves stateSetMillis unchanged; the two timestamps take values from slots 6 and 7 rather
     * than the initial slots 0 and 2.
     */
    public static void reset() {
        state = new StintPayload(false, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0);
        recentEvents.clear();
        effectStartMillis = effectStartReset();
        cooldownEndMillis = cooldownEndReset();
    }

    public static StintPayload getState() {
        return state;
    }

    public static float getStateAgeTicks() {
        // Converts milliseconds to ticks at 50 ms each, so 1250 ms gives 25.0.
        return (Util.getMillis() - stateSetMillis) / 50.0F;
    }

    public static void applyScreenFx(ScreenFx fx) {
        long elapsed = Util.getMillis() - effectStartMillis;
        // Nothing is written outside the window; a negative elapsed time covers a start time later
        // than now, and the upper bound comes from slot 8.
        if (elapsed < 0L || elapsed > effectDurationMillis()) {
            return;
        }
        // quick fade-in, then linear fade-out over 500 ms
        float fade = Math.min(1.0F, elapsed / 60.0F)
                * (1.0F - elapsed / 500.0F);
        // Math.max only raises the shared fx values, so a stronger value set elsewhere wins. At 30
        // ms the fade is min(1, 0.5) × (1 − 0.06) = 0.47, giving a desaturation of about 0.26 and
        // a blur of about 0.16.
        fx.desaturate = Math.max(fx.desaturate, 0.55F * fade);
        fx.zoomBlur = Math.max(fx.zoomBlur, 0.35F * fade);
    }

    public static void onAbility(I1Ill ability) {
        // Only a do__3() of 1 sets a cooldown. The deadline is now plus if_() times the slot 9
        // unit: with a unit of 1000 ms, an if_() of 3 ends it 3000 ms from now.
        if (ability.do__3() == 1) {
            cooldownEndMillis = Util.getMillis()
                    + ability.if_() * cooldownUnitMillis();
        }
    }

    public static boolean isOnCooldown() {
        // The comparison is strict, so the cooldown counts as over exactly at the deadline.
        return Util.getMillis() < cooldownEndMillis;
    }

    // Bootstrap that decodes an encoded constant; looked up by name through bootstrapHandle()
    private static Object Uk(MethodHandles.Lookup lookup, String marker, Class<?> type, String payload) {
        int key = (lookup.lookupClass().getName().hashCode() * 31 + marker.hashCode()) ^ 0x788a43a1;
        char[] characters = payload.toCharArray();
        for (int index = 0; index < characters.length; ++index) {
            key = key * 1103515245 + 12345;
            // Int overflow wraps, which the sequence depends on; the compound XOR keeps only the
            // low 16 bits of the shifted state.
            characters[index] ^= key >>> 16;
        }
        if (type == long.class) {
            // Example: pieces 0x0001, 0x0002, 0x0003, 0x0004 give 0x0001000200030004.
            return ((long) characters[0] << 48) | ((long) characters[1] << 32) | ((long) characters[2] << 16) | characters[3];
        }
        if (type == int.class) {
            return (characters[0] << 16) | characters[1];
        }
        return new String(characters).intern();
    }

    /**
     * The first call runs the bootstrap through Linkage.constant and caches either the value or
     * the LinkageError. Later calls return that value or rethrow that error. Every slot accessor
     * below follows this pattern with its own index.
     */
    private static long effectStartInit() {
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
     * Slot 1 caches the static bootstrap handle with the bootstrapType signature. Linkage.failure
     * turns reflective failures into a LinkageError, so they are cached and rethrown like any
     * other failure. Every constant accessor fetches this handle first.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage value = Linkage.cells.get(1);
        if (value == null) {
            try {
                value = Linkage.keep(1, MethodHandles.lookup().findStatic(BossEffects.class, "", bootstrapType()), null);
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

    /**
     * Slot 2, read once by the initialiser of cooldownEndMillis.
     */
    private static long cooldownEndInit() {
        Linkage value = Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(2, null, error);
            }
        }
        return (long) value.get();
    }

    /**
     * Slots 3, 4 and 5 supply the three strings that registerKeys uses for the category identifier
     * and the key name.
     */
    private static String keyCategoryNamespace() {
        Linkage value = Linkage.cells.get(3);
        if (value == null) {
            try {
                value = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(3, null, error);
            }
        }
        return (String) value.get();
    }

    private static String keyCategoryPath() {
        Linkage value = Linkage.cells.get(4);
        if (value == null) {
            try {
                value = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(4, null, error);
            }
        }
        return (String) value.get();
    }

    private static String keyName() {
        Linkage value = Linkage.cells.get(5);
        if (value == null) {
            try {
                value = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(5, null, error);
            }
        }
        return (String) value.get();
    }

    /**
     * Write-once cache with ten slots, indexed 0 to 9 by the accessors of the outer class; each
     * slot holds either a value or the error from producing it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, so racing callers all get the
            // winner and a later value is discarded.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Returns the value or rethrows the same stored error every time, so a failed slot is
         * never retried.
         */
        Object get() {
            if (error == null) {
                return value;
            }
            throw error;
        }

        /**
         * Returns a LinkageError that is already the direct cause. Otherwise it maps access,
         * method and field lookup failures to the matching error, defaults to
         * IncompatibleClassChangeError, and chains the original cause, or the exception itself
         * when there is none.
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
         * Accepts only a CallSite whose target type equals the third argument. Any other result
         * becomes an Error, and non-Error throwables are wrapped in BootstrapMethodError.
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
         * Requires at least two parameters with a Lookup first, then passes the result through an
         * identity handle of the requested class, so a result that cannot convert to that type
         * fails. Errors pass unchanged; other throwables become BootstrapMethodError, which
         * callers catch as LinkageError and cache.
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

    /**
     * Slot 6 supplies the effect start that reset installs.
     */
    private static long effectStartReset() {
        Linkage value = Linkage.cells.get(6);
        if (value == null) {
            try {
                value = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(6, null, error);
            }
        }
        return (long) value.get();
    }

    /**
     * Slot 7 supplies the cooldown deadline that reset installs.
     */
    private static long cooldownEndReset() {
        Linkage value = Linkage.cells.get(7);
        if (value == null) {
            try {
                value = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(7, null, error);
            }
        }
        return (long) value.get();
    }

    /**
     * Slot 8 sets the length of the window that applyScreenFx checks.
     */
    private static long effectDurationMillis() {
        Linkage value = Linkage.cells.get(8);
        if (value == null) {
            try {
                value = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(8, null, error);
            }
        }
        return (long) value.get();
    }

    /**
     * Slot 9 gives the milliseconds per unit of if_() used by onAbility.
     */
    private static long cooldownUnitMillis() {
        Linkage value = Linkage.cells.get(9);
        if (value == null) {
            try {
                value = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(9, null, error);
            }
        }
        return (long) value.get();
    }
}
