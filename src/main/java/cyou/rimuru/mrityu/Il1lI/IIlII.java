package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.cinematic.Subject;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;
import cyou.rimuru.rimulib.skill.Tuning;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Base of the client-side skill effects: lifecycle, timing, anchoring, render hooks
 * and shared helpers.
 */
public abstract class IIlII {

    protected final Skill skill;
    protected final I11lI do__2;
    /** Source point. */
    protected final Vec3 do__3;
    /** Target point. */
    protected final Vec3 target;
    protected final long do__4;
    /** The seed reduced to a unit fraction, for per-effect jitter. */
    protected final float seedFraction;
    protected final boolean flagged;
    protected final RandomSource random;

    /** Playback speed, in ticks per client frame. */
    protected final float speed;
    protected int tick;
    /** Continuous simulation time — advances {@link #speed} ticks per client frame. */
    private double time;

    private Subject subject;

    protected IIlII(I11lI data) {
        this.skill = SkillSet.byIndex(constant0(), data.do__4());
        this.do__2 = data;
        this.do__3 = new Vec3(data.do__5(), data.if__2(), data.for_());
        this.target = new Vec3(data.int_(), data.new_(), data.try_());
        this.do__4 = data.do__7();
        this.seedFraction = (float) ((do__4 & constant1()) / 65535.0);
        this.flagged = (data.for__2() & 1) != 0;
        this.random = RandomSource.create(do__4);
        this.speed = Tuning.SPEED.clamp(data.headYaw());
    }

    /**
     * Advance one client frame at this effect's {@link #speed}. At 1.0 it fires one tick per
     * frame; faster speeds walk several ticks per frame in order, so every cue keeps its
     * relative spacing.
     */
    final void advance(Minecraft mc, ClientLevel level) {
        // Catch the clock up when the tick counter is ahead of it.
        if (tick > time + 1.0) {
            time = tick;
        }
        int stop = (int) Math.floor(time + 1.0e-6);
        while (tick <= stop) {
            do__6(mc, level, tick);
            tick++;
        }
        time += speed;
    }

    /**
     * Effect-local progress in ticks for a frame fraction.
     */
    public float progress(float delta) {
        return tick == 0 ? delta * speed : (float) (time - speed + 1.0 + delta * speed);
    }

    /** Playback speed. */
    public float getSpeed() {
        return speed;
    }

    /** Runs once for each effect tick. */
    protected abstract void do__6(Minecraft mc, ClientLevel level, int t);

    /** Whether the effect has run past its duration. */
    public boolean finished() {
        return tick > do__3();
    }

    protected int do__3() {
        return skill.duration();
    }

    /** Runs when the effect is removed; does nothing by default. */
    protected void setup() {
    }

    /**
     * Whether this effect is persistent. False by default; a persistent effect opts in.
     */
    public boolean isPersistent() {
        return false;
    }

    /**
     * World-space position the camera anchors on; the target point by default.
     */
    public Vec3 do__5() {
        return target;
    }

    /**
     * Effect-local progress for this frame in seconds (20 ticks each).
     */
    protected float progressFraction(RenderContext ctx) {
        return progress(ctx.partialTick()) / 20.0f;
    }

    /** Capture range around {@link #do__5()}. */
    public double range() {
        return 600.0;
    }

    /** Whether the effect covers the point; false by default. */
    boolean covers(Vec3 point) {
        return false;
    }

    /** Visibility test against the camera; false by default. */
    boolean visibleFrom(Vec3 camera) {
        return false;
    }

    /** Whether the effect is active at the given tick; false by default. */
    boolean isActiveAt(int tick) {
        return false;
    }

    /**
     * The anchor entity in the level, if it is loaded.
     */
    protected net.minecraft.world.entity.Entity findEntity(ClientLevel level) {
        return level.getEntity(do__2.if_());
    }

    /** The boss bound to the anchor entity, if any. */
    protected cyou.rimuru.mrityu.boss.II1l findBoss(
            ClientLevel level) {
        return BossRegistry.find(Minecraft.getInstance(), do__2.if_());
    }

    /**
     * Where the effect currently is: the boss if there is one, else the live entity,
     * else the origin.
     */
    private Vec3 resolvePosition(ClientLevel level, float delta) {
        cyou.rimuru.mrityu.boss.II1l boss = findBoss(level);
        if (boss != null) {
            return boss.getPosition(delta);
        }
        net.minecraft.world.entity.Entity entity = findEntity(level);
        return entity != null ? entity.getPosition(delta) : do__3;
    }

    /** {@link #resolvePosition} at the render frame fraction. */
    protected Vec3 positionFor(RenderContext ctx) {
        if (ctx.minecraft().level == null) {
            return do__3;
        }
        return resolvePosition(ctx.minecraft().level, ctx.partialTick());
    }

    /** {@link #resolvePosition} at the end of the current tick. */
    protected Vec3 currentPosition(ClientLevel level) {
        return resolvePosition(level, 1.0f);
    }

    /**
     * Effect-local progress in ticks at the render frame fraction.
     */
    protected float tickAt(RenderContext ctx) {
        return progress(ctx.partialTick());
    }

    /**
     * A window that ramps linearly from zero at {@code in} to full at {@code full}, holds,
     * then ramps back to zero between {@code gone} and {@code zero}.
     */
    protected static float smoothWindow(float tick, float in, float full, float gone,
                                     float zero) {
        double rise = Mth.clamp((tick - in) / Math.max(full - in, 1.0E-3), 0.0, 1.0);
        double fall = Mth.clamp((tick - gone) / Math.max(zero - gone, 1.0E-3), 0.0, 1.0);
        return (float) (rise * (1.0 - fall));
    }

    /**
     * Monochrome grade at {@code strength}; above half strength it also steps the frame
     * rate down to {@code stepFps} when that is positive.
     */
    protected static void applyMonochrome(ScreenFx fx, float strength, float stepFps) {
        if (strength <= 0.001f) {
            return;
        }
        fx.desaturate = Math.max(fx.desaturate, strength);
        fx.contrast = Math.max(fx.contrast, 0.3f * strength);
        fx.keepHot = Math.max(fx.keepHot, strength);
        fx.grain = Math.max(fx.grain, 0.35f * strength);
        if (strength > 0.5f && stepFps > 0.0f) {
            fx.stepFps = fx.stepFps > 0.0f ? Math.min(fx.stepFps, stepFps) : stepFps;
        }
    }

    // ==================================================================
    // RENDER-SCREEN LAYER
    // ==================================================================

    /**
     * Post-processing passes for this frame. Default: nothing.
     */
    public void do__9(RenderContext ctx, List<PostPass> sink) {
    }

    /**
     * Screen-space adjustments and ambient effects. Default: nothing.
     */
    public void do__10(RenderContext ctx, ScreenFx fx) {
    }

    // ==================================================================
    // RENDER-GUI LAYER
    // ==================================================================

    /**
     * Full-screen UI overlay. Default: nothing.
     */
    public void do__11(GuiGraphicsExtractor g, RenderContext ctx) {
    }

    // ==================================================================
    // ACCESSORS
    // ==================================================================

    /** Anchor entity id. */
    public int entityId() {
        return do__2.if_();
    }

    /** The effect's skill. */
    public Skill getSkill() {
        return skill;
    }

    /** Per-cast seed. */
    public long getSeed() {
        return do__4;
    }

    /** Current local tick. */
    public int getTick() {
        return tick;
    }

    /** Effect-specific flag bit 0. */
    public boolean isFlagged() {
        return flagged;
    }

    // ==================================================================
    // SUBJECT (audition) — who this effect is about and facing what
    // ==================================================================

    /**
     * The subject frame of this effect. Built once and cached.
     */
    public Subject subject() {
        if (subject == null) {
            double yaw = Math.toRadians(do__2.do__6());
            net.minecraft.world.phys.Vec3 forward = new net.minecraft.world.phys.Vec3(
                    -Math.sin(yaw), 0.0, Math.cos(yaw));
            subject = new Subject() {
                @Override
                public net.minecraft.world.phys.Vec3 feet(float delta) {
                    ClientLevel level = Minecraft.getInstance().level;
                    return level == null ? do__3 : resolvePosition(level, delta);
                }

                @Override
                public net.minecraft.world.phys.Vec3 target() {
                    return targetPosition();
                }

                @Override
                public net.minecraft.world.phys.Vec3 forward() {
                    return forward;
                }
            };
        }
        return subject;
    }

    /** Where the subject looks; the target point by default. */
    protected net.minecraft.world.phys.Vec3 targetPosition() {
        return target;
    }

    // ==================================================================
    // HELPERS
    // ==================================================================

    /** Deterministic Gaussian jitter (seed). */
    protected double gaussian(double sigma) {
        return random.nextGaussian() * sigma;
    }

    /** A local cue anchored at {@code pos}, on the player volume. */
    protected static void playSound(ClientLevel level, SoundEvent sound, Vec3 pos, float volume,
                                    float pitch) {
        level.playLocalSound(pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /** {@link #playSound} taking a registry holder. */
    protected static void playHolderSound(ClientLevel level, Holder<SoundEvent> sound, Vec3 pos,
                                          float volume, float pitch) {
        playSound(level, sound.value(), pos, volume, pitch);
    }

    /**
     * One forced particle at {@code pos} with the given velocity.
     */
    protected static void spawnParticle(ClientLevel level, net.minecraft.core.particles.ParticleOptions options,
                                        Vec3 pos, double xa, double ya, double za) {
        level.addParticle(options, true, false, pos.x, pos.y, pos.z, xa, ya, za);
    }

    /** A dust particle in {@code rgb} (0xRRGGBB). */
    protected static net.minecraft.core.particles.DustParticleOptions dustOptions(int rgb, float scale) {
        return new net.minecraft.core.particles.DustParticleOptions(rgb, scale);
    }

    /** Emit {@code count} particles on a horizontal ring of {@code radius} around {@code center},
     *  each moving outward at {@code xa} and upward at {@code ya}. Directions come from
     *  {@link #random}, so a replay is reproducible. */
    protected void spawnRing(ClientLevel level, net.minecraft.core.particles.ParticleOptions options,
                             Vec3 center, double radius, int count, double xa, double ya) {
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            spawnParticle(level, options, center.add(dx * radius, 0.0, dz * radius),
                    xa * dx, ya, xa * dz);
        }
    }

    /** Four floats per emitter. */
    protected static float[] newBuffer(int emitters) {
        return new float[emitters * 4];
    }

    /** Constant decoder, resolved reflectively by the constant accessors below. */
    private static Object sr(MethodHandles.Lookup lookup, String name, Class type, String data) {
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x19cfb2c8;
        char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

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

    private static MethodHandle decoderHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIlII.class, "", decoderType()), null);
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

    private static long constant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    /** A lazily resolved constant, or the linkage failure met while resolving it. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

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
