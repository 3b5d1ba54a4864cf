package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Blends one keyframe from the boss's keyframe map into the rig once the phase clock has passed
 * {@link #PULSE_START_TICKS}, as long as the boss stands within {@link #PULSE_MAX_RADIUS} blocks
 * (horizontally) of the origin reported by {@link DawnTracker}. The blend eases out over the last
 * {@link #FADE_WINDOW_TICKS} ticks before the keyframe ends.
 */
public final class PulseEffect {

    /** Phase tick at which this stage starts. */
    private static final float PULSE_START_TICKS = 244.0F;
    /** Horizontal distance from the origin beyond which the boss is left untouched. */
    private static final double PULSE_MAX_RADIUS = 12.0;
    /** Ticks before the keyframe ends over which the blend eases out. */
    private static final double FADE_WINDOW_TICKS = 6.0;
    /** Reused pose buffer, reallocated only when the rig's size changes. */
    private static cyou.rimuru.mrityu.boss.rig.BonePose scratch;

    private PulseEffect() {}

    /**
     * Samples the keyframe at the time elapsed since {@link #PULSE_START_TICKS} and blends it into
     * {@code rig}; does nothing before that tick, after the keyframe ends, without an origin, or
     * when the boss is out of range.
     */
    public static void apply(cyou.rimuru.mrityu.boss.II1l bossEntity,
                             float partialTick,
                             cyou.rimuru.mrityu.boss.rig.BonePose rig,
                             Map<String, cyou.rimuru.mrityu.boss.rig.III1> blendKeyframes) {
        float phaseTicks = DawnTracker.timeAt(partialTick);
        if (phaseTicks < PULSE_START_TICKS) return;
        cyou.rimuru.mrityu.boss.rig.III1 combined = blendKeyframes.get(constant$0());
        Vec3 pulseOrigin = DawnTracker.center();
        if (combined == null || pulseOrigin == null) return;
        double elapsedTicks = phaseTicks - PULSE_START_TICKS;
        if (elapsedTicks >= combined.period) return;
        Vec3 bossPos = bossEntity.position();
        double dx = bossPos.x - pulseOrigin.x;
        double dz = bossPos.z - pulseOrigin.z;
        if (dx * dx + dz * dz > PULSE_MAX_RADIUS * PULSE_MAX_RADIUS) return;
        double fadeT = Mth.clamp((elapsedTicks - (combined.period - FADE_WINDOW_TICKS)) / FADE_WINDOW_TICKS, 0.0, 1.0);
        double broadWeight = 1.0 - fadeT * fadeT * (3.0 - 2.0 * fadeT); // smoothstep: 1 until the fade window, easing to 0 at the keyframe's end.
        if (scratch == null || scratch.rotation.length != rig.rotation.length) {
            // Three values per part.
            scratch = new cyou.rimuru.mrityu.boss.rig.BonePose(rig.rotation.length / 3);
        }
        int[] parts = combined.do_();
        scratch.clear(parts);
        combined.apply(elapsedTicks, 1.0, scratch);
        rig.blend(scratch, parts,
                1.0 - broadWeight, broadWeight);
    }

    private static Object qtK(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x18ec4d22;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    private static String constant$0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle handle$0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PulseEffect.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Cached lazy link cell: `null` = unlinked, else the bound value or the linkage error it failed with (rethrown on every later lookup). */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError bridged = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) bridged = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) bridged = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) bridged = new NoSuchFieldError(failure.getMessage());
            bridged.initCause(failure.getCause() == null ? failure : failure.getCause());
            return bridged;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
