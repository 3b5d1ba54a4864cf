/*
 * Drives a client-side audio beat. Each tick call checks that the local player is in the
 * overworld, holds a particular item in either hand and passes ArenaLayout.insideRadius with
 * RANGE. It then advances a beat counter whose rate rises as the horizontal distance to a fixed
 * point shrinks. The counter and an active flag are static state carried between ticks. The item
 * and sound identifiers are built at class load from strings that asH produces through the Linkage
 * cache.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class I1III {
    private static final Identifier ITEM_ID =
        Identifier.fromNamespaceAndPath(itemNamespace(), itemPath());
    private static final Identifier SOUND_ID =
        Identifier.fromNamespaceAndPath(soundNamespace(), soundPath());
    /**
     * This distance gives the slowest beat: the horizontal distance is divided by it and clamped
     * to 0..1.
     */
    private static final double RANGE = 512.0D;
    /**
     * Beat interval in ticks at the center point, while MAX_BEAT_TICKS is the interval at or
     * beyond RANGE.
     */
    private static final float BASE_BEAT_TICKS = 3.0F;
    private static final float MAX_BEAT_TICKS = 40.0F;
    private static final double CENTER_X = -32767.5D;
    private static final double CENTER_Z = 32767.5D;

    /**
     * Fraction of the way to the next beat; a beat plays when it reaches 1.
     */
    private static float progress;
    /**
     * True while the previous tick passed every check, which lets a re-entry restart the counter.
     */
    private static boolean active;

    private I1III() {}

    // Plays a beat that gets faster the closer the holder is to the center point.
    public static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        // Any failed check clears active, so the next qualifying tick starts fresh.
        if (player == null
            || client.level == null
            || client.level.dimension() != Level.OVERWORLD
            || !holdsItem(player)
            || !ArenaLayout.insideRadius(player.position(), RANGE)) {
            active = false;
            return;
        }

        if (!active) {
            active = true;
            // Starting at 1 makes the first counted tick after entry cross the threshold, so a
            // beat sounds at once instead of after a full interval.
            progress = 1.0F;
        }

        // While the item is in use or the phase is 2, the counter pauses: progress does not
        // advance and active stays set, so no restart beat occurs when the pause ends.
        if (player.isUsingItem() || ClientArenaState.getPhase() == 2) {
            return;
        }

        // Only X and Z count, and height is ignored.
        double dx = player.getX() - CENTER_X;
        double dz = player.getZ() - CENTER_Z;
        double rawDistance = Math.sqrt(dx * dx + dz * dz);
        float distance = (float) Mth.clamp(rawDistance / RANGE, 0.0D, 1.0D);
        // The 0.6 exponent makes the interval climb fastest near the center. At 256 blocks,
        // distance is 0.5 and 0.5^0.6 is about 0.66, so the interval is 3 + 37 * 0.66, about 27.4
        // ticks. At the center it is 3 ticks, and at 512 or more it is 40.
        float interval = BASE_BEAT_TICKS
            + (MAX_BEAT_TICKS - BASE_BEAT_TICKS) * (float) Math.pow(distance, 0.6D);
        progress += 1.0F / interval;
        if (progress < 1.0F) {
            return;
        }

        // Keeps the overshoot so timing stays even, capped at 0.5. This runs before the sound
        // check, so when the sound is unregistered the beat is consumed silently.
        progress = Math.min(progress - 1.0F, 0.5F);
        if (client.getSoundManager().getSoundEvent(SOUND_ID) == null) {
            return;
        }

        // Attenuation NONE with relative true at offset 0,0,0 plays at the listener without
        // distance falloff. Pitch falls from 1.12 at the center to 0.90 at RANGE.
        client.getSoundManager().play(new SimpleSoundInstance(
            SOUND_ID,
            SoundSource.PLAYERS,
            0.55F,
            1.12F - 0.22F * distance,
            SoundInstance.createUnseededRandom(),
            false,
            0,
            SoundInstance.Attenuation.NONE,
            0.0D,
            0.0D,
            0.0D,
            true
        ));
    }

    private static boolean holdsItem(LocalPlayer player) {
        return isTargetItem(player.getMainHandItem()) || isTargetItem(player.getOffhandItem());
    }

    private static boolean isTargetItem(ItemStack stack) {
        // Empty stacks are rejected before the registry lookup, and a stack matches only when its
        // item's registry key equals ITEM_ID.
        return !stack.isEmpty()
            && ITEM_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    // Decodes the encrypted string constants; used as bootstrap through decoder().
    private static Object asH(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The seed is (class name hash * 31 + name hash) XOR this class's constant, in that order
        // by Java precedence, and overflow wraps.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x1fc20177;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        // A long result uses four chars and an int result two, each char giving 16 bits, so
        // shorter input throws ArrayIndexOutOfBoundsException.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    private static String itemNamespace() {
        // Cell 0 caches the item namespace; once stored, its value is returned or its error
        // rethrown on every call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.value();
    }

    private static MethodHandle decoder() {
        // Cell 1 holds the handle to asH that every constant lookup uses. Failures are cached too,
        // so a broken link fails every later call the same way.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(I1III.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.value();
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String itemPath() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.value();
    }

    private static String soundNamespace() {
        // Cells 3 and 4 hold the sound namespace and path, linked when SOUND_ID initializes after
        // ITEM_ID.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.value();
    }

    private static String soundPath() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.value();
    }

    private static final class Linkage {
        /**
         * The five cells hold the item namespace, decoder handle, item path, sound namespace and
         * sound path.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first entry stored in a cell sticks, and concurrent callers all read back
            // that entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object value() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... safePositions) {
            try {
                Object site = bootstrap.invokeWithArguments(safePositions);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType target = ((CallSite) site).getTarget().type();
                if (!target.equals(safePositions[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error rewritten) {
                throw rewritten;
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T { throw (T) value; }

        static Object constant(MethodHandle bootstrap, Object... safePositions) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // An identity handle casts the raw decoded result to the requested class; a wrong
                // type surfaces as ClassCastException wrapped in BootstrapMethodError.
                MethodHandle selected = MethodHandles.identity(Class.class.cast(safePositions[2]));
                Object raw = bootstrap.invokeWithArguments(safePositions);
                return selected.invoke(raw);
            } catch (Error rewritten) {
                throw rewritten;
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        static LinkageError failure(ReflectiveOperationException step) {
            // Reuses a LinkageError cause directly. Otherwise it picks the LinkageError subclass
            // matching the reflective exception, defaulting to IncompatibleClassChangeError, and
            // attaches the cause or the exception itself.
            if (step.getCause() instanceof LinkageError) {
                return (LinkageError) step.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(step.getMessage());
            if (step instanceof IllegalAccessException) {
                error = new IllegalAccessError(step.getMessage());
            }
            if (step instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(step.getMessage());
            }
            if (step instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(step.getMessage());
            }
            error.initCause(step.getCause() == null ? step : step.getCause());
            return error;
        }

    }
}
