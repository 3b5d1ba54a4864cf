package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.render.PostFxRenderer;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;
import cyou.rimuru.rimulib.client.text.Overlay;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side lifecycle + render facade for {@link IIlII}s.
 */
public final class IIIlI {

    private IIIlI() {}

    private static final int MAX_EFFECTS = 64;
    private static final List<IIlII> effects = new ArrayList<>();
    private static final List<Predicate<IIlII>> deferredRemovals = new ArrayList<>();
    private static boolean ticking;
    private static final List<IIlII> pendingAdds = new ArrayList<>();
    private static boolean adding;

    /** Shared post pipeline used for all effects. */
    private static final PostFxRenderer postFx = new PostFxRenderer(constString0());

    /** Screen-space effect state gathered each frame. */
    private static final ScreenFx screenFx = new ScreenFx();

    /** Cached matrices from the latest frame. */
    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix4f viewMatrix = new Matrix4f();
    private static final Matrix4f combined = new Matrix4f();

    /** Cached camera position from the latest render frame. */
    private static Vec3 cameraPos = Vec3.ZERO;

    /** Camera-shake trauma [0,1] - feeds the camera rotation in {@link #applyShake} and the screen shake. */
    private static float trauma;
    /** Effect screen shake of the latest frame, added to the camera shake. */
    private static float lastTrauma;

    /** World-sound suppression state (see {@link #setSoundsPaused}). */
    private static boolean soundsPaused;

    /**
     * Last seen client level - used to detect level changes so all stale
     * effects are wiped.
     */
    private static ClientLevel lastLevel;

    public static void do_(I11lI apply) {
        if (SkillSet.byIndex(constString1(), apply.do__4()) instanceof cyou.rimuru.mrityu.boss.BossEventKind skill) {
            SkillEffectFactory.create(skill, apply);
        }
    }

    // ─── Spawn / lifecycle ────────────────────────────────────────────────────

    /** Adds an effect; adds made while rendering are deferred. */
    public static void add(IIlII effect) {
        if (adding) {
            pendingAdds.add(effect);
            return;
        }

        while (effects.size() >= MAX_EFFECTS) {
            // Evict the first effect whose do__4() is set, otherwise the oldest.
            int dispose = 0;
            for (int i = 0; i < effects.size(); i++) {
                if (effects.get(i).isPersistent()) {
                    dispose = i;
                    break;
                }
            }
            effects.remove(dispose).setup();
        }
        effects.add(effect);
    }

    /** Per-tick update + cleanup. */
    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) {
            clear();
            lastLevel = null;
            return;
        }
        if (lastLevel != null && lastLevel != level) {
            // Level changed - wipe stale effects.
            clear();
        }
        lastLevel = level;

        ticking = true;
        try {
            Iterator<IIlII> it = effects.iterator();
            while (it.hasNext()) {
                IIlII e = it.next();
                e.advance(mc, level);
                if (e.finished()) {
                    it.remove();
                    e.setup();
                }
            }
        } finally {
            ticking = false;
        }
        while (!deferredRemovals.isEmpty()) removeIf(deferredRemovals.removeFirst());

        // Tick the standalone client effects, even with no effect alive.
        cyou.rimuru.mrityu.client.boss.BossPulse.tick(mc);
        cyou.rimuru.mrityu.client.boss.I111.tick(mc);
        Il1ll.tick(mc);
        l11I.tick(mc);

        // Pause vanilla world sounds while any effect asks for it or the
        // boss flag is set; the boss flag also keeps hostile sounds audible.
        boolean audible = false;
        for (IIlII e : effects) audible |= e.covers(cameraPos);
        boolean dim = cyou.rimuru.mrityu.client.boss.llIl.isActive();
        setSoundsPaused(audible || dim, dim);

        trauma = Math.max(0f, trauma - 0.035f);
    }

    /** Removes all effects matching {@code predicate}. */
    public static void removeIf(Predicate<IIlII> predicate) {
        if (ticking) { deferredRemovals.add(predicate); return; }
        Iterator<IIlII> it = effects.iterator();
        while (it.hasNext()) {
            IIlII e = it.next();
            if (predicate.test(e)) {
                it.remove();
                CutsceneDirector.stop(e.subject());
                e.setup();
            }
        }
    }

    /** Wipes every effect and resets the standalone client effects and sound state. */
    public static void clear() {
        CutsceneDirector.clear();
        for (IIlII e : List.copyOf(effects)) e.setup();
        effects.clear();
        pendingAdds.clear();
        cyou.rimuru.mrityu.client.boss.BossPulse.clear();
        cyou.rimuru.mrityu.client.boss.I111.clear();
        Il1ll.reset();
        l11I.clear();
        setSoundsPaused(false, false);
        trauma = 0f;
        lastTrauma = 0f;
    }

    /** Whether our lifecycle currently suppresses vanilla world sounds. See {@link #setSoundsPaused}. */
    public static boolean isSoundsPaused() { return soundsPaused; }

    /**
     * Toggle vanilla world-sound suppression: pauses every channel except
     * players, master and UI (plus hostile when {@code keepHostile}), or
     * resumes all channels.
     */
    private static void setSoundsPaused(boolean paused, boolean keepHostile) {
        if (paused == soundsPaused) return;
        soundsPaused = paused;
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        if (paused && keepHostile) {
            sm.pauseAllExcept(net.minecraft.sounds.SoundSource.PLAYERS, net.minecraft.sounds.SoundSource.HOSTILE,
                    net.minecraft.sounds.SoundSource.MASTER, net.minecraft.sounds.SoundSource.UI);
        } else if (paused) {
            sm.pauseAllExcept(net.minecraft.sounds.SoundSource.PLAYERS,
                    net.minecraft.sounds.SoundSource.MASTER,
                    net.minecraft.sounds.SoundSource.UI);
        } else {
            sm.resume();
        }
    }

    /** Whether the local camera is currently inside any active effect volume. */
    public static boolean isInsideEffect() {
        if (effects.isEmpty()) return false;
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        for (IIlII e : effects) if (e.visibleFrom(cam)) return true;
        return false;
    }

    /** Returns the most-recently-applied effect matching {@code skill}, or {@code null}. */
    public static IIlII findEffect(Skill skill) {
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (effects.get(i).skill == skill) return effects.get(i);
        }
        return null;
    }

    /**
     * Adds a camera-shake {@code trauma} impulse of {@code strength} at
     * {@code origin}, falling off linearly to zero at {@code radius} from
     * the camera.
     */
    public static void addShake(Vec3 origin, float strength, double radius) {
        float k = (float) Mth.clamp(1.0 - cameraPos.distanceTo(origin) / radius, 0.0, 1.0);
        trauma = Math.min(1f, trauma + strength * k);
    }

    /** Caches the matrices of the current frame. */
    public static void setMatrices(Matrix4f projection, Matrix4f view) {
        IIIlI.projection.set(projection);
        IIIlI.viewMatrix.set(view);
    }

    /** The cached matrix from the latest stage (identity before the first frame). */
    public static Matrix4f getProjection() { return projection; }
    public static Matrix4f getViewMatrix() { return viewMatrix; }

    // ─── Render ───────────────────────────────────────────────────────────────

    /**
     * Renders every active effect's 3D geometry and runs the shared post
     * pipeline.
     */
    public static void render(Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        cameraPos = camera.position();
        combined.set(viewMatrix).mul(projection);

        PostPassRegistry.reload();

        boolean manaFx = cyou.rimuru.mrityu.client.boss.IlII.hasEffect();
        boolean rasterFx = II11I.isAnyActive() || RasterBurst.isActive();
        boolean breakFx = Il1ll.prepare(partialTick);
        if (effects.isEmpty() && trauma <= 0f && !CutsceneDirector.active() && !manaFx && !l11I.isActive() && !rasterFx && !breakFx && !cyou.rimuru.mrityu.client.boss.llIl.isRendering()
                && !cyou.rimuru.mrityu.client.boss.BossPulse.isActive() && !cyou.rimuru.mrityu.client.boss.I111.isActive() && !AttackRuntime.hasAttacks()) {
            lastTrauma = 0f;
            return;
        }

        RenderContext ctx = new RenderContext(mc, partialTick, cameraPos);
        List<PostPass> all = new ArrayList<>();
        screenFx.reset();

        // Re-entrancy guard: effects added while iterating are deferred
        // until the loop is done.
        adding = true;
        try {
            for (IIlII effect : effects) {
                // Skip effects farther from the camera than their render distance.
                if (effect.do__5().distanceTo(cameraPos) > effect.range()) continue;
                effect.do__9(ctx, all);
                effect.do__10(ctx, screenFx);
            }
        } finally {
            adding = false;
        }
        if (!pendingAdds.isEmpty()) {
            List<IIlII> pending = List.copyOf(pendingAdds);
            pendingAdds.clear();
            pending.forEach(IIIlI::add);
        }

        II11I.addPasses(ctx, all, screenFx);
        AttackRuntime.render(ctx, all, screenFx);

        RasterBurst.apply(screenFx, partialTick);

        cyou.rimuru.mrityu.client.boss.llIl.do__6(ctx, all);

        // Passes gathered from here on come after the domain shell pass
        // inserted below.
        int postFxStart = all.size();
        cyou.rimuru.mrityu.client.boss.I111.addPostPasses(ctx, all);
        Il1ll.addPostPass(all);
        l11I.collectPasses(ctx, all);
        if (!cyou.rimuru.mrityu.client.boss.IIIl.isReady()) cyou.rimuru.mrityu.client.boss.BossPulse.addPostPasses(ctx, all);
        if (manaFx) cyou.rimuru.mrityu.client.boss.IlII.applyEffects(screenFx);

        // The effects' screen shake is kept for the camera shake, then damped
        // and combined with squared trauma so only heavy hits visibly shake.
        lastTrauma = screenFx.shake;
        screenFx.shake = Math.min(1f, screenFx.shake * 0.4f + trauma * trauma * 0.35f);

        float time = ((mc.level == null ? 0L : mc.level.getGameTime() % constLong2()) + partialTick) / 20f;
        PostPass domainShell = IIl1I.do__5(viewMatrix, projection, cameraPos, time);
        if (domainShell != null) all.add(postFxStart, domainShell);

        if (all.isEmpty() && screenFx.idle()) return;

        postFx.render(all, screenFx, viewMatrix, projection, time);
    }

    /**
     * Applies the procedural camera-shake rotation to {@code poseStack}.
     */
    public static void applyShake(PoseStack poseStack, float partialTick) {
        float amount = trauma * trauma + lastTrauma * 0.25f;
        if (amount <= 0.0001f) return;

        float seconds = CutsceneDirector.seconds(partialTick);
        float t = Float.isNaN(seconds) ? (System.nanoTime() % constLong3()) / 1_000_000_000f : seconds;
        float yaw = (float) (Math.sin(t * 37.0) * 0.6 + Math.sin(t * 61.0) * 0.4) * 2.6f * amount;
        float pitch = (float) (Math.sin(t * 43.0 + 1.3) * 0.6 + Math.sin(t * 71.0) * 0.4) * 2.2f * amount;
        float roll = (float) Math.sin(t * 29.0 + 0.7) * 3f * amount;

        poseStack.rotate(Axis.ZP.rotationDegrees(roll));
        poseStack.rotate(Axis.XP.rotationDegrees(pitch));
        poseStack.rotate(Axis.YP.rotationDegrees(yaw));
    }

    /**
     * Renders every effect's 2D screen-space slice ({@link IIlII#do__11}).
     */
    public static void renderOverlay(GuiGraphicsExtractor extractor, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        RenderContext ctx = new RenderContext(mc, partialTick, cameraPos);
        for (IIlII effect : effects) {
            // SkipsOverlayPass and IIIII draw without the Overlay begin/end pass.
            boolean ownsOverlayPass = !(effect instanceof SkipsOverlayPass)
                    && !(effect instanceof IIIII);
            if (ownsOverlayPass) Overlay.begin(extractor);
            effect.do__11(extractor, ctx);
            if (ownsOverlayPass) Overlay.end(extractor);
        }
    }

    /** Cached camera position from the latest render frame. */
    public static Vec3 getCameraPos() { return cameraPos; }

    /**
     * Warms one post shader ahead of time so its first live use doesn't
     * stall the render thread.
     */
    public static boolean preload(String shader) {
        if (IIl1I.isBuiltin(shader)) return IIl1I.probeProgram(shader);
        cyou.rimuru.mrityu.client.boss.IIIl.warm(shader);
        return postFx.warm(shader);
    }

    /** Decodes an encoded constant, keyed by the lookup class and the given name. */
    private static Object Fn(MethodHandles.Lookup caller, String name, Class<?> type, String raw) {
        int seed = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x8291DF48;
        char[] cs = raw.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            seed = seed * 1103515245 + 12345;
            cs[i] = (char) (cs[i] ^ (seed >>> 16));
        }
        if (type == long.class) {
            return (long) cs[0] << 48 | (long) cs[1] << 32 | (long) cs[2] << 16 | cs[3];
        }
        if (type == int.class) return cs[0] << 16 | cs[1];
        return new String(cs).intern();
    }

    private static String constString0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "", String.class, ""), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIIlI.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                linked = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String constString1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "", String.class, ""), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(2, null, err);
            }
        }
        return (String) linked.get();
    }

    private static long constLong2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "", long.class, ""), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(3, null, err);
            }
        }
        return (long) linked.get();
    }

    private static long constLong3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                        "", long.class, ""), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(4, null, err);
            }
        }
        return (long) linked.get();
    }

    /** Resolution record for the per-site linkage cells. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle id, Object... args) {
            try {
                Object site = id.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static Object constant(MethodHandle id, Object... args) {
            try {
                if (id.type().parameterCount() < 2
                        || id.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(id.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(err.getMessage());
            }
            mapped.initCause(err.getCause() == null ? err : err.getCause());
            return mapped;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
