/*
 * Drives a client-side effect that, on each render frame, turns its effect-local tick into two
 * weights: a screen contraction and a short shockwave. When either weight is above a small
 * threshold, it fills a 12-float buffer and queues one reused post pass. That pass's callback
 * reads the buffer as three vec4 uniforms. The pass name and the uniform names come from lazily
 * decoded constants cached in slots of an atomic array. At the very start of the effect, a tick
 * hook plays one sound at the origin.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.render.PostPass;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Detonation: a screen contraction toward the origin that builds over the first 12 ticks
 * and releases between 140 and 180, and a shockwave pass that opens at 137.
 */
public final class IIIll extends IIlII {

    /** Capture range around the origin. */
    private static final double RANGE = 640.0;
    /**
     * The shockwave rises over these 3 ticks, from 137 to 140, which is exactly where its fall
     * starts.
     */
    private static final float FADE_WIDTH = 3.0f;

    /**
     * Written by do__9 and read by the pass callback, so the callback sees whatever the latest
     * qualifying frame stored. do__9 writes only slots 0 to 9, so slots 10 and 11 keep their
     * initial zero.
     */
    private final float[] uniformData = new float[12];
    /**
     * One pass instance is built per effect and added again on each frame; its uniform names are
     * resolved when the callback runs.
     */
    private final PostPass pass = new PostPass(constant0(), uniforms -> {
        uniforms.f4(constant1(), uniformData[0], uniformData[1], uniformData[2], uniformData[3]);
        uniforms.f4(constant2(), uniformData[4], uniformData[5], uniformData[6], uniformData[7]);
        uniforms.f4(constant3(), uniformData[8], uniformData[9], uniformData[10], uniformData[11]);
    });

    /**
     * A packed start of 200 clamps to 180. An empty argument array starts at 0, which is the only
     * case where the sound cue can play.
     */
    IIIll(I11lI data) {
        super(data);
        // Start offset from the packed arguments, clamped to 0..180.
        this.tick = Mth.clamp(data.do__8().length > 0 ? data.do__8()[0] : 0, 0, 180);
    }

    /**
     * The camera anchors on the origin point rather than the base class's target point.
     */
    @Override
    public Vec3 do__5() {
        return do__3;
    }

    @Override
    public double range() {
        return RANGE;
    }

    @Override
    protected void do__6(Minecraft mc, ClientLevel level, int t) {
        // The cue only plays when the effect starts from the beginning.
        if (t == 0 && tick == 0) {
            level.playLocalSound(do__3.x, do__3.y, do__3.z, lIlII.SOUND_59,
                    SoundSource.HOSTILE, 1.0f, 1.0f, false);
        }
    }

    @Override
    public void do__9(RenderContext ctx, List<PostPass> sink) {
        // Fractional ticks: the partial tick is scaled by the playback speed, so the ramps below
        // move smoothly between ticks.
        float t = tickAt(ctx);
        // Contraction: builds over 0–12, holds, then releases between 140 and 180.
        float dollyIn = smoothWindow(t, 0f, 12f, 140f, 180f);
        // Shockwave window: quick open, long roll after the burst.
        float shock = Mth.clamp((t - 137f) / FADE_WIDTH, 0f, 1f)
                * (1f - Mth.clamp((t - 140f) / 16f, 0f, 1f))
                * (1f - Mth.clamp((t - 140f) / 16f, 0f, 1f));
        // At t=138.5 the shock weight is 0.5 × 1 × 1 = 0.5. At t=148 it is 1 × 0.5 × 0.5 = 0.25.
        // Past 156 it is 0, and the contraction reaches 0 at 180, so later frames queue nothing.
        if (dollyIn <= 0.0005f && shock <= 0.0005f) {
            return;
        }
        // Slots 0–2 hold the origin as mapped by the render context, and slot 3 holds the
        // fractional tick.
        Vec3 p = ctx.transform(do__3);
        uniformData[0] = (float) p.x;
        uniformData[1] = (float) p.y;
        uniformData[2] = (float) p.z;
        uniformData[3] = t;
        uniformData[4] = dollyIn;
        uniformData[5] = shock;
        // Slots 6–9 are fixed values; the 140 equals the tick where both the release and the
        // shockwave fall begin.
        uniformData[6] = 2.5f;
        uniformData[7] = 64f;
        uniformData[8] = 20f;
        uniformData[9] = 140f;
        sink.add(pass);
    }

    /** Constant decoder, resolved reflectively by the constant accessors below. */
    private static Object KD(MethodHandles.Lookup lookup, String name, Class type, String data) {
        // Java precedence makes this (classHash*31 + nameHash) XOR the constant. Each char is then
        // XORed with the top 16 bits of a linear congruential step of the key, so the result
        // depends on both the lookup class and the name.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x51d7c7f8;
        char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        // A long result needs at least four chars and an int needs two; shorter data throws an
        // index exception.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Resolves the pass name once into cell 0. A LinkageError raised while resolving is cached
     * too, so every later call rethrows it instead of retrying.
     */
    private static String constant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 holds a handle to this class's static decoder with the four-argument signature.
     * Reflective failures are turned into the matching LinkageError by failure.
     */
    private static MethodHandle decoderHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIIll.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cells 2 to 4 hold the three uniform names used by the pass callback, resolved and cached in
     * the same way as cell 0.
     */
    private static String constant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /** A lazily resolved constant, or the linkage failure met while resolving it. */
    private static final class Linkage {
        /**
         * Five cells: pass name, decoder handle, then three uniform names.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win under a race. Returning the stored cell, not the
         * new object, makes concurrent callers agree on one value or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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
         * Rejects a handle whose first parameter is not a Lookup. arguments[2] is the requested
         * type, and the identity handle casts or unboxes the decoded result to it. Errors pass
         * through unchanged, and any other throwable is wrapped in BootstrapMethodError.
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
         * A LinkageError cause is returned as is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError, and the original cause, or the exception itself, is
         * chained.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
