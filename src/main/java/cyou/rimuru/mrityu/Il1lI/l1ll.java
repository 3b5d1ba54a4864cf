/*
 * Runs a timed client-side effect with one tracked live instance: register creates it, hands it to
 * IIIlI.add and records it in INSTANCE, and do__8 clears that slot only if it still points at
 * the ending object. While its age is from 20 up to 73, do__9 adds one post pass per call, fed
 * with a direction and a gap from gapAt. do__10 adds a screen flash that rises over the three
 * ticks before age 73 and fades by age 100, and do__6 plays a cue at age 20. The pass's name
 * strings come from constant0 to constant3, which decode embedded data through W once and cache
 * the result, or the error, in Linkage cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.rimulib.client.api.SoundApi;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A presence that closes in behind the player, then ends in a screen flash. */
public final class l1ll extends IIlII {

    /** Age at which it appears (and its approach begins). */
    private static final float APPROACH_AGE = 20f;
    /** Age at which the approach turns into the drive. */
    private static final float DRIVE_AGE = 40f;
    /** Age of the kill; the post pass stops here and the flash starts fading. */
    private static final float KILL_AGE = 73f;
    /** How long the flash takes to fade after the kill. */
    private static final float RELEASE_TICKS = 27f;

    /** Flash color (r g b). */
    private static final int FLASH_COLOR = 0xFFFCF7;

    /** Distance cut from the current gap at the start of the approach. */
    private static final float STRIKE_DISTANCE = 320f;
    /** Distance added over the drive. */
    private static final float DRIVE_DISTANCE = 520f;
    /** Gap used once the drive is over. */
    private static final float GONE_DISTANCE = 1_000_000f;
    /** Length of the drive in ticks. */
    private static final float DRIVE_RAMP = 8f;
    /** Last value of the third uniform. */
    private static final float BOOST = 4f;

    /** Window for the global isActive() query. */
    private static final float APPROACH_UNDER = 20f, HANDLOFF_UNDER = 100f;

    /**
     * This is the most recently registered instance and is read by isActive. Each register call
     * replaces it, and do__8 clears it only when it still refers to the instance being ended.
     */
    private static l1ll INSTANCE;

    l1ll(I11lI owner) {
        super(owner);
    }

    static void register(I11lI owner) {
        l1ll created = new l1ll(owner);
        IIIlI.add(created);
        // INSTANCE is set only after IIIlI.add returns; if that call throws, the earlier
        // instance stays recorded.
        INSTANCE = created;
    }

    @Override protected int do__3() { return 0x66; }

    @Override
    protected void setup() {
        // The identity check stops an older instance from clearing a newer one that was registered
        // after it.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }

    @Override public Vec3 do__5() { return target; }

    @Override public double range() { return 3.0E7; }

    /** Plays the cue once, at age 20. */
    @Override protected void do__6(Minecraft m, ClientLevel level, int age) {
        // The equality test plays the cue only on a call whose age is exactly 20, which is
        // APPROACH_AGE.
        if (age == 20) {
            m.getSoundManager().play(SoundApi.effects(
                    SimpleSoundInstance.forUI(lIlII.SOUND_40, 1.0f, 1.0f)));
        }
    }

    /**
     * Gap at this age: eased in from {@code current - STRIKE_DISTANCE} to {@code current}
     * until DRIVE_AGE, then growing quadratically over DRIVE_RAMP ticks, then gone.
     */
    private float gapAt(float age, float current) {
        if (age < DRIVE_AGE) {
            // p runs from 0 to 1 over ages 20 to 40 and is squared below, so the approach starts
            // slowly. With current 500 at age 30, p is 0.5 and the gap is 180 + 320 * 0.25 = 260.
            float p = Mth.clamp((age - APPROACH_AGE) / (DRIVE_AGE - APPROACH_AGE), 0f, 1f);
            // When current is under 320 the clamp makes the approach start from a gap of 0 instead
            // of a negative value.
            float fog = Math.max(0f, current - STRIKE_DISTANCE);
            return fog + (current - fog) * p * p;
        }
        // m is 0 at age 40, so the gap there equals current, where the approach ended. At age 44,
        // m is 0.5 and the gap is current + 130. From age 48 on it is GONE_DISTANCE.
        float m = (age - DRIVE_AGE) / DRIVE_RAMP;
        return m >= 1f ? GONE_DISTANCE : current + DRIVE_DISTANCE * m * m;
    }

    @Override
    public void do__9(RenderContext p, List<PostPass> out) {
        float age = tickAt(p);
        // Outside ages 20 to 73 no pass is added at all.
        if (age < APPROACH_AGE || age >= KILL_AGE) {
            return;
        }
        // The distance from do__3 to p.do__4() is measured again on every call and passed to gapAt
        // as current.
        float d = gapAt(age, (float) do__3.distanceTo(p.camera()));
        Vec3 along = p.transform(do__3);
        // The lambda captures this call's along and d, and it also sets a zero vector and (1, 1,
        // 1, BOOST).
        out.add(new PostPass(constant0(), u -> {
            u.f4(constant1(), (float) along.x, (float) along.y, (float) along.z, d);
            u.f4(constant2(), 0f, 0f, 0f, 0f);
            u.f4(constant3(), 1f, 1f, 1f, BOOST);
        }));
    }

    @Override
    public void do__10(RenderContext p, ScreenFx fx) {
        float a = tickAt(p);
        // Eases in over the three ticks before the kill, then fades out over RELEASE_TICKS.
        float arrive = smoothstep(KILL_AGE - 3f, KILL_AGE, a);
        // fade is 0 up to age 73 and reaches 1 at age 100, which is 73 + 27.
        float fade = Mth.clamp((a - KILL_AGE) / RELEASE_TICKS, 0f, 1f);
        // Before the kill, the weight is 2 * arrive, which goes from 0 at age 70 to 2 at age 73.
        // After the kill it is (1 - fade)^1.5 times a factor that falls from 2 to 1 by age 75. For
        // example, at age 86.5 fade is 0.5 and the weight is about 0.354.
        float weight = Math.min(2f * arrive,
                a < KILL_AGE ? 2f : (float) Math.pow(1f - fade, 1.5)
                        * (2f - smoothstep(KILL_AGE, KILL_AGE + 2f, a)));
        // The weight is 0 before age 70 and from age 100 on, so no flash is added then.
        if (weight > 0f) {
            fx.addFlash(FLASH_COLOR, weight);
        }
    }

    /**
     * Computes 3t² - 2t³ on t clamped to [0, 1], giving 0 at or below a and 1 at or above b, with
     * zero slope at both ends.
     */
    private static float smoothstep(float a, float b, float x) {
        float t = Mth.clamp((x - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** True while the live instance is between APPROACH_UNDER and HANDLOFF_UNDER. */
    public static boolean isActive() {
        l1ll a = INSTANCE;
        // When int__2() returns true the effect counts as inactive even though INSTANCE is still
        // set.
        if (a == null || a.finished()) {
            return false;
        }
        // The window runs from age 20 to just under 100, the same span covered by the approach,
        // the drive and the flash fade.
        float age = a.progress(0f);
        return age >= APPROACH_UNDER && age < HANDLOFF_UNDER;
    }

    public static boolean isSet(II1l target) {
        return target.isShielded();
    }

    public static boolean isUnset(II1l target) {
        return !target.isShielded();
    }

    /**
     * Maps case__3() to a weight: 0 when it returns true and 1 otherwise.
     */
    public static float weightOf(II1l target) {
        return target.isShielded() ? 0f : 1f;
    }

    /** Decodes an embedded string; looked up by name through {@link #decoderHandle()}. */
    private static Object W(MethodHandles.Lookup lookup, String name, Class type, String data) {
        // The seed mixes the hash of the looking-up class's name with the hash of name, so the
        // same data gives different output under another name. Each char is then XORed with the
        // high 16 bits of a linear congruential step.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xef88d16c;
        char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            seed = seed * 1103515245 + 12345;
            chars[i] ^= seed >>> 16;
        }
        // For long, the first four decoded chars give 16 bits each, highest first. For int it uses
        // the first two, and any other type returns the whole interned string. Too few chars
        // throws ArrayIndexOutOfBoundsException.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    private static String constant0() {
        // Cell 0 holds the decoded value once it is filled, so later calls skip decoding. A stored
        // error is rethrown on every call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.constant calls W through decoderHandle with this lookup, the key name,
                // String.class and the data, then checks the result against String.class.
                linked = Linkage.keep(0,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "ygBz", String.class,
                        "\uf217\u5175\u7fab\uc8bf\ud3ed\u93cf\u5c34\u3527i"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle decoderHandle() {
        // A failed lookup is turned into the matching LinkageError by Linkage.failure and stored
        // in cell 1, so every later call rethrows it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(l1ll.class, "W", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        // These types must match W's parameters exactly, or findStatic fails.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String constant1() {
        // Follows the same pattern as constant0 using cell 2; constant2 and constant3 use cells 3
        // and 4.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "TP", String.class, "\u93eb\u9c19"), null);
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
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "avYj", String.class, "\u8b8f\u043d"),
                        null);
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
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "eCJ", String.class, "\uf79e\ue6b1"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /** Caches each resolved value (or the error that resolving it threw) once per cell. */
    private static final class Linkage {
        /**
         * Cells 0 and 2 to 4 hold decoded strings, and cell 1 holds the decoder handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell, so racing callers all get back the Linkage
            // that was stored first and see the same value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // LinkageError is unchecked, so the stored failure is rethrown as it is.
                throw error;
            }
            return value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals
         * arguments[2]. Errors pass through unchanged, and any other throwable is wrapped in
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. The
                // identity handle for arguments[2] casts the result to that type, and a mismatch
                // ends up as BootstrapMethodError.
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
         * A LinkageError cause is reused as it is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions become their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError. The new error's cause is set to the original cause, or to
         * the exception itself when there is none.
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
         * The cast to T is unchecked and erased, so the throwable is thrown unchanged while the
         * compiler treats it as unchecked; the return type lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
