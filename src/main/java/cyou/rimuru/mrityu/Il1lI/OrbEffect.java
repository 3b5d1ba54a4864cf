/*
 * Draws an attack effect on each fixed point of the context. While the effect is active, a beam
 * runs from a position above the point, computed by offsetPos, down to the point. When
 * ctx.isInRange(92.0F) holds, spawnBurst adds a ground dust ring, a particle burst and a tracker
 * playback there, and addScreenEffects adds a shake scaled from the same progress. Two constants
 * are resolved lazily through the cached bootstrap scheme shown in FeatureConfig: a long seed step
 * and a string passed to the tracker. They sit in slots 0 and 2 of a three-slot INDY_CACHE.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class OrbEffect implements AttackRenderer {
    private static final float ORB_SIZE = 0.75F;

    private static Object invokeCallSite(MethodHandle defaultBootstrap, Object... arguments) {
        try {
            Object callSite = defaultBootstrap.invokeWithArguments(arguments);
            if (!(callSite instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return callSite;
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    /**
     * Same checks and result adaptation as FeatureConfig.constant.
     */
    private static Object constant(MethodHandle defaultBootstrap, Object... arguments) {
        try {
            if (defaultBootstrap.type().parameterCount() < 2 || defaultBootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(defaultBootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    /**
     * Maps reflective failures to LinkageErrors exactly as in FeatureConfig.
     */
    private static LinkageError wrapBootstrapFailure(ReflectiveOperationException exception) {
        if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) {
            error = new IllegalAccessError(exception.getMessage());
        }
        if (exception instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(exception.getMessage());
        }
        if (exception instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(exception.getMessage());
        }
        error.initCause(exception.getCause() == null ? exception : exception.getCause());
        return error;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Value-or-error holder; once a slot is filled, its entry is not replaced.
     */
    private static final class CachedValue {
        private final Object value;
        private final LinkageError error;

        private CachedValue(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CachedValue store(java.util.concurrent.atomic.AtomicReferenceArray<CachedValue> cache, int index, Object value, LinkageError error) {
            cache.compareAndSet(index, null, new CachedValue(value, error));
            return cache.get(index);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    }

    /**
     * Slot 0 holds phaseStep's value, slot 1 the bootstrap handle and slot 2 burstConstant's
     * string.
     */
    private static final java.util.concurrent.atomic.AtomicReferenceArray<CachedValue> INDY_CACHE = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

    /**
     * Same lookup and failure caching as in FeatureConfig, here against this class's own
     * bootstrap.
     */
    private static MethodHandle lookupDefaultBootstrap(Class<?> owner) {
        CachedValue cached = INDY_CACHE.get(1);
        if (cached == null) {
            try {
                MethodType type = java.lang.invoke.MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, String.class);
                MethodHandle handle = MethodHandles.lookup().findStatic(owner, "", type);
                cached = CachedValue.store(INDY_CACHE, 1, handle, null);
            } catch (ReflectiveOperationException exception) {
                cached = CachedValue.store(INDY_CACHE, 1, null, wrapBootstrapFailure(exception));
            } catch (LinkageError error) {
                cached = CachedValue.store(INDY_CACHE, 1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Level 4 and above picks the first colour; both values are fully opaque before
     * ArgbColors.withAlpha adjusts them per beam.
     */
    private static int colorFor(IlIl ctx) {
        return ctx.getLevel() >= 4 ? 0xFFF3E2B3 : 0xFFE4DFD0;
    }

    @Override
    public void drawTelegraph(IlIl ctx) {
        renderOrbs(ctx, ctx.getStartHolder(), ctx.getCurrent());
    }

    private static void renderOrbs(IlIl ctx, AttackBeams beams, float age) {
        // At most 12 points are processed, so any further points get no beam or burst.
        int count = Math.min(12, ctx.pointCount());
        for (int i = 0; i < count; i++) {
            // Points that are not fixed, and all ages before 18 or after 94, are skipped entirely,
            // so no burst can fire outside that window either.
            if (!ctx.isPointFixed(i) || age < 18.0F || age > 94.0F) {
                continue;
            }

            Vec3 center = ctx.getPoint(i);
            Vec3 orb = offsetPos(ctx, center, age, i);
            // The fade-in input runs from 0 to 1 as age goes from 26 to 32, and the fade-out input
            // from 0 to 1 as age goes from 86 to 90. For example, age 29 gives a first input of
            // 0.5, and age 88 gives a second input of 0.5.
            float activity = Easing.smoothStep((age - 26.0F) / 6.0F) * (1.0F - Easing.smoothStep((age - 86.0F) / 4.0F));
            // Skips beams whose activity is 0.02 or less.
            if (activity > 0.02F) {
                // Shimmer stays between 0.5 and 1.0 and is offset by the point index, so
                // neighbouring beams pulse out of step.
                float shimmer = 0.75F + 0.25F * (float) Math.sin(age * 0.25D + i);
                // The beam starts one block below the offset position and ends 0.10 above the
                // point. The first colour's alpha is 0.55 times activity and shimmer; the second's
                // is 0.10 times activity.
                beams.beam(orb.add(0, -1.0D, 0), center.add(0, 0.10D, 0), 0.22F, ArgbColors.withAlpha(colorFor(ctx), 0.55F * activity * shimmer), ArgbColors.withAlpha(colorFor(ctx), 0.10F * activity), EffectRenderState.BEAM).submit();
            }
            // Checked inside the loop, so each qualifying point gets its own burst.
            if (ctx.isInRange(92.0F)) {
                spawnBurst(ctx, center, i);
            }
        }
    }

    /**
     * The height above origin is 10 + 4·rise − 8.6·dash·(1 − settle) + 8·settle. With rise 0, dash
     * 1 and settle 0 it is 1.4, and with settle 1 it is 18 + 4·rise. The dash input goes from 0 to
     * 1 over ages 89 to 92, and the settle input over ages 95 to 105.
     */
    static Vec3 offsetPos(IlIl ctx, Vec3 origin, float age, int i) {
        float rise = Easing.riseAndFall(age, 82.0F, 89.0F, 90.0F);
        float dash = Easing.curve(3, (age - 89.0F) / 3.0F);
        float settle = Easing.smoothStep((age - 95.0F) / 10.0F);
        return origin.add(0, 10.0D + 4.0D * rise - 8.6D * dash * (1.0D - settle) + 8.0D * settle, 0);
    }

    private static void spawnBurst(IlIl ctx, Vec3 center, int i) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level, GroundKind.do_ is used instead of sampling the ground at the
        // point.
        GroundKind cache = mc.level == null ? GroundKind.do_ : GroundSample.at(mc.level, center).kind();
        // More than six points gives the smaller 3.5 ring. The seed adds phaseStep times the
        // index, so index 2 adds twice the step and each point's ring differs.
        GroundDust.spawnRing(ctx, center, cache, ctx.pointCount() > 6 ? 3.5F : 5.5F, ctx.computeSeed() + phaseStep() * i);
        // The burst count halves from 28 to 14 when more than six points share the effect, and its
        // colour follows the ground kind.
        ctx.getTimeline().addBurst(center.add(0, 0.30D, 0), new Vector3f(0.0F, 1.0F, 0.0F), ctx.pointCount() > 6 ? 14 : 28, 0.55F, 16.0F, 0.60F, GroundDust.colorOf(cache), ParticleBursts.ParticleKind.try_, EffectRenderState.BEAM);
        // The point is converted through the context's transform before the tracker call at
        // progress 92.
        ctx.getTracker().playAtProgressAtPosition(92.0F, burstConstant(), 2.0F, 1.0F, ctx.getTransform().toFrame(center));
    }

    @Override
    public void addScreenEffects(IlIl ctx, ScreenEffects renderer) {
        // A strength of 0.5 passes 0.3 and 0.225 to addShakeZoom; values of 0.01 or below add
        // nothing.
        float charge = ctx.interpolate(92.0F, 5.0F);
        if (charge > 0.01F) {
            renderer.addShakeZoom(0.6F * charge, 0.45F * charge);
        }
    }

    @Override
    public void drawIcon(IconCanvas out, int color) {
        // The four lines trace a square of half-width ORB_SIZE with stroke 0.16, then two dots at
        // y −0.15 and an arc centred at (0, 0.45) are drawn inside it.
        out.setColor(color);
        out.line(-ORB_SIZE, -ORB_SIZE, ORB_SIZE, -ORB_SIZE, 0.16F);
        out.line(ORB_SIZE, -ORB_SIZE, ORB_SIZE, ORB_SIZE, 0.16F);
        out.line(ORB_SIZE, ORB_SIZE, -ORB_SIZE, ORB_SIZE, 0.16F);
        out.line(-ORB_SIZE, ORB_SIZE, -ORB_SIZE, -ORB_SIZE, 0.16F);
        out.fillCircle(-0.25F, -0.15F, 0.08F);
        out.fillCircle(0.25F, -0.15F, 0.08F);
        out.arc(0.0F, 0.45F, 0.30F, 0.07F, 0.55F, 0.95F);
    }

    @Override
    public int iconSize() {
        return 10;
    }

    // Decodes an encoded constant with a key derived from the caller class and the requested name.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // Same decoding as FeatureConfig's bootstrap, but seeded with this class's name and a
        // different mask.
        int key = (lookup.lookupClass().getName().hashCode() * 31) + name.hashCode();
        key ^= 0xFD0770A5;
        char[] value = encoded.toCharArray();
        for (int i = 0; i < value.length; i++) {
            key = key * 1103515245 + 12345;
            value[i] ^= key >>> 16;
        }
        if (type == long.class) {
            // Needs at least four encoded chars for a long.
            return (long) value[0] << 48 | (long) value[1] << 32 | (long) value[2] << 16 | value[3];
        }
        if (type == int.class) {
            return value[0] << 16 | value[1];
        }
        return new String(value).intern();
    }

    /**
     * Resolves slot 0 once; a LinkageError is cached and rethrown on every later call.
     */
    private static long phaseStep() {
        CachedValue cached = INDY_CACHE.get(0);
        if (cached == null) {
            try {
                cached = CachedValue.store(INDY_CACHE, 0, constant(lookupDefaultBootstrap(OrbEffect.class), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                cached = CachedValue.store(INDY_CACHE, 0, null, error);
            }
        }
        return (long) cached.get();
    }

    /**
     * Resolves slot 2 the same way, as a String.
     */
    private static String burstConstant() {
        CachedValue cached = INDY_CACHE.get(2);
        if (cached == null) {
            try {
                cached = CachedValue.store(INDY_CACHE, 2, constant(lookupDefaultBootstrap(OrbEffect.class), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                cached = CachedValue.store(INDY_CACHE, 2, null, error);
            }
        }
        return (String) cached.get();
    }

}
