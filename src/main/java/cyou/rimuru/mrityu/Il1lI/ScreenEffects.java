/*
 * Collects the screen effects for one impact: each add or set call keeps only the largest value
 * requested per channel, and pass registrations go into three lists. reset clears the channels and
 * lists but not the colours, the impact or strength. apply merges the numeric channels into a
 * frame's ScreenFx by max, each scaled by strength. applyEffect, applyAt and applyAtRange forward
 * to AttackStages or IIl1I only while an impact is set, and the latter two only while strength is
 * positive. Pass ids are checked against prefixes that are resolved lazily through a shared
 * bootstrap handle and cached in Linkage.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;
import cyou.rimuru.rimulib.client.render.Uniforms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import net.minecraft.world.phys.Vec3;

/**
 * the screen effects collected for one impact: every channel keeps the strongest value
 * asked for until reset, and is scaled by strength when applied
 */
public final class ScreenEffects {

    /** combined compositing values for this impact */
    float shake, aberration, bloom;
    /**
     * Packed colours as given to setFlash and setVignette; reset leaves them in place, and apply
     * ignores them while the matching strength is 0.
     */
    int flashColor; float flashStrength;
    int vignetteColor; float vignetteStrength;
    float desaturate, zoomBlur, contrast, grain;
    /** peak value asked for through addSlow (0 none) */
    float slow;
    /** peak value asked for through addTint */
    float tint;
    /** peak value asked for through addDistort */
    float distort;
    /** passes accepted by addPass */
    final List<PostPass> passes = new ArrayList<>();
    /** passes registered through addPassTo with the plane flag unset */
    final List<PostPass> overlayPasses = new ArrayList<>();

    /** passes registered through addPassTo with the plane flag set */
    final List<PostPass> scaledPasses = new ArrayList<>();
    /** the impact these effects belong to; while null the world-side calls do nothing */
    IlIl do__4;
    /** multiplier for every channel: 1f by default, 0f or less mutes them */
    float strength = 1f;

    ScreenEffects() {}

    /**
     * Keeps flashColor, vignetteColor, the impact and strength, so a reused instance stays bound
     * to the same impact at the same scale.
     */
    void reset() {
        shake = aberration = bloom = 0f;
        flashStrength = 0f;
        vignetteStrength = 0f;
        desaturate = zoomBlur = contrast = grain = 0f;
        slow = 0f;
        tint = 0f;
        distort = 0f;
        passes.clear();
        overlayPasses.clear();
        scaledPasses.clear();
    }

    /**
     * Channels never accumulate: addShake(0.3f) then addShake(0.2f) leaves 0.3f, and since
     * channels start at 0 a negative request has no effect.
     */
    public void addShake(float a) { shake = Math.max(shake, a); }
    public void addAberration(float a) { aberration = Math.max(aberration, a); }
    public void addBloom(float a) { bloom = Math.max(bloom, a); }

    /**
     * The colour changes only together with a strictly stronger flash, so on equal strengths the
     * first colour wins.
     */
    public void setFlash(int rgba, float a) {
        if (a > flashStrength) { flashStrength = a; flashColor = rgba; }
    }

    public void setVignette(int rgba, float a) {
        if (a > vignetteStrength) { vignetteStrength = a; vignetteColor = rgba; }
    }

    public void addDesaturate(float a) { desaturate = Math.max(desaturate, a); }
    public void addZoomBlur(float a) { zoomBlur = Math.max(zoomBlur, a); }
    public void addContrast(float a) { contrast = Math.max(contrast, a); }
    public void addGrain(float a) { grain = Math.max(grain, a); }
    /** zoom blur at 15% of the amount, plus a shake */
    public void addShakeZoom(float amount, float jolt) { addZoomBlur(amount * 0.15f); addShake(jolt); }
    public void addSlow(float strength) { slow = Math.max(slow, strength); }

    public void addTint(float a) { tint = Math.max(tint, a); }

    public void addDistort(float a) { distort = Math.max(distort, a); }

    /** host post-pass this impact asked for; ids without the expected prefix are dropped */
    public void addPass(String id, Consumer<Uniforms> uniforms) {
        // Null or wrongly prefixed ids are dropped silently, unlike addPassTo, which warns; a
        // linkage failure while resolving prefix is rethrown on every call.
        if (id != null && id.startsWith(prefix())) passes.add(new PostPass(id, uniforms));
    }

    /** pass for the overlay plane */
    public void addOverlayPass(String id, Consumer<Uniforms> uniforms) {
        addPassTo(id, false, uniforms);
    }

    /** stage-scaled pass for the overlay plane */
    public void addScaledPass(String id, TimingRow attack, boolean secondAct,
                              Consumer<Uniforms> uniforms) {
        addScaledPass(id, attack, secondAct, false, uniforms);
    }

    /** stage-scaled pass: the stage value for the attack is written into the pass's
     *  uniforms before the caller's own ones */
    public void addScaledPass(String id, TimingRow attack, boolean secondAct, boolean scaledPlane,
                              Consumer<Uniforms> uniforms) {
        // The stage value is captured once at registration; the lambda reuses that number every
        // time the pass writes its uniforms.
        float s = AttackStages.strength(attack, secondAct);
        // The stage uniform is written first, so the caller's consumer runs after it on the same
        // Uniforms.
        addPassTo(id, scaledPlane, u -> {
            u.f1(uniformName(), s);
            uniforms.accept(u);
        });
    }

    /** prefix-guarded pass registration for the overlay and scaled planes */
    void addPassTo(String id, boolean voidPlane, Consumer<Uniforms> uniforms) {
        // The voidPlane flag selects scaledPasses when true and overlayPasses when false; a null
        // or wrongly prefixed id is sent to PostPassRegistry.warnOnce with the resolved message
        // instead.
        if (id != null && id.startsWith(overlayPrefix())) {
            (voidPlane ? scaledPasses : overlayPasses).add(new PostPass(id, uniforms));
        } else {
            PostPassRegistry.warnOnce(id, errorMessage());
        }
    }

    /** replays this impact's effects for the elapsed time, scaled by strength */
    public void applyEffect(float elapsed) {
        // Unlike applyAt, there is no early return for strength <= 0; strength is forwarded to
        // AttackStages.request as is.
        if (do__4 == null) return;
        AttackStages.request(currentAttack(), elapsed, strength);
    }

    /** replays this impact's effects at the emitter */
    public void applyAt(Vec3 emitter, float elapsed) {
        // Here strength scales the elapsed time, not an amount: with strength 0.5f and elapsed 10f
        // the emitter request receives 5f.
        if (do__4 == null || strength <= 0f) return;
        AttackStages.requestFromEmitter(currentAttack(), do__4.id, emitter, elapsed * strength);
    }

    public void applyAtRange(Vec3 emitter, float range, float elapsed) {
        if (do__4 == null || strength <= 0f) return;
        // Strength only gates this call; range and elapsed are passed unscaled.
        IIl1I.setSun(emitter, range, elapsed);
    }

    /** the attack resolved from the source's stored id */
    TimingRow currentAttack() {
        // Requires do__4 to be set; every caller in this class checks for null first.
        return TimingRow.of(do__4.do_.kind);
    }

    /**
     * The getters return the live lists, not copies, so callers see later additions, and a reset
     * empties what they hold.
     */
    public List<PostPass> overlayPasses() { return overlayPasses; }

    public List<PostPass> scaledPasses() { return scaledPasses; }

    public float slow() { return slow; }

    public float tint() { return tint; }

    public float distort() { return distort; }

    public List<PostPass> passes() { return passes; }

    /** merges this impact into the frame's effects, every channel scaled by strength */
    public void apply(ScreenFx fx) {
        // Example: with strength 0.5f, shake 0.8f here and fx.shake already 0.3f, fx.shake becomes
        // 0.4f; a weaker impact never lowers a channel another impact raised. Slow, tint, distort
        // and the pass lists are not merged here and are read through their getters.
        float s = strength;
        if (s <= 0f) return;
        fx.shake = Math.max(fx.shake, shake * s);
        fx.aberration = Math.max(fx.aberration, aberration * s);
        fx.bloom = Math.max(fx.bloom, bloom * s);
        if (flashStrength > 0f) fx.addFlash(flashColor, flashStrength * s);
        if (vignetteStrength > 0f) fx.addVignette(vignetteColor, vignetteStrength * s);
        fx.desaturate = Math.max(fx.desaturate, desaturate * s);
        fx.zoomBlur = Math.max(fx.zoomBlur, zoomBlur * s);
        fx.contrast = Math.max(fx.contrast, contrast * s);
        fx.grain = Math.max(fx.grain, grain * s);
    }

    /** decodes the encoded constants below, keyed by the looking-up class and the name */
    private static Object bootstrapValue(MethodHandles.Lookup lookup, String name, Class<?> type, String value) {
        // Same decoding scheme as the payload's, with its own seed constant mixed in.
        int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xab5d616f;
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            state = state * 1103515245 + 12345;
            chars[i] = (char) (chars[i] ^ state >>> 16);
        }
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32
                    | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) return chars[0] << 16 | chars[1];
        return new String(chars).intern();
    }

    private static String prefix() {
        // Cell 0: the id prefix addPass requires.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try { linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1: the handle shared by all four constant lookups; reflective failures become
        // LinkageErrors via failure.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ScreenEffects.class, "", bootstrapType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, String.class);
    }

    private static String uniformName() {
        // Cell 2: the name of the float uniform addScaledPass writes the stage value into.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try { linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        return (String) linked.get();
    }

    private static String overlayPrefix() {
        // Cell 3: the id prefix addPassTo requires for both planes.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try { linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
        }
        return (String) linked.get();
    }

    private static String errorMessage() {
        // Cell 4: the text handed to warnOnce for a rejected overlay or scaled id.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try { linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { linked = Linkage.keep(4, null, error); }
        }
        return (String) linked.get();
    }

    /** caches each linked constant, or its linkage failure, in its own cell */
    private static final class Linkage {
        /**
         * Five slots, one per resolved value above; a null slot means not yet resolved, and once
         * set a slot is never replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored result wins; later callers get that result back, not their own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Errors pass through unchanged; any other throwable, including a non-CallSite result or a
         * type mismatch, ends up as a BootstrapMethodError or its own Error.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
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
         * The identity handle of the requested type checks the bootstrap's result against that
         * type; a mismatch is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Picks the LinkageError subtype that matches the reflective failure, keeping the
         * underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws unchecked whatever it is given; the declared return value is never produced.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
