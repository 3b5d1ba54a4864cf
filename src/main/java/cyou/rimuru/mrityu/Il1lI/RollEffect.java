/*
 * Rolls the rendered game view for a timed effect started and ended by incoming payloads. start()
 * records the level game tick and a type, and plays a UI sound chosen by that type. currentAngle()
 * turns the ticks elapsed since then into a roll angle and clears the active flag once the
 * duration runs out. Both the HUD render callback and the mouse-turn hook read that angle. The
 * render callback copies the main color buffer into a lazily built texture and redraws it rotated
 * through a small shader. String constants come from a slot cache filled on first use through a
 * bootstrap method handle.
 */
package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.client.ClientHooks;
import cyou.rimuru.rimulib.client.api.SoundApi;
import cyou.rimuru.rimulib.client.render.PostFxRenderer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

public final class RollEffect {

    /**
     * Set by start(); cleared by stop() and by currentAngle() once the elapsed ticks reach
     * durationTicks.
     */
    private static boolean active;
    /**
     * Level game time at start(); elapsedTicks() subtracts it from the current game time.
     */
    private static long startTick;
    private static int durationTicks;

    /**
     * Type 1 makes one full eased turn over the whole duration; any other value rolls in to a half
     * turn and back out on fixed tick timings.
     */
    private static int type;

    /**
     * Zero means the GL objects have not been created yet; ensureTexture() builds the program,
     * vertex array and both framebuffers together on that first call.
     */
    private static int shaderProgram;
    private static int vertexArray;
    private static int framebuffer;

    /**
     * Holds a copy of the main color buffer, so the shader never samples the texture it is drawing
     * into.
     */
    private static int tempFramebuffer;
    private static int tempTexture;
    /**
     * Size of the current temp texture; a mismatch with the render target makes ensureTexture()
     * reallocate it.
     */
    private static int textureWidth;
    private static int textureHeight;

    private static int angleUniform;
    private static int aspectUniform;

    /**
     * Set once program creation fails; from then on render() returns at once for as long as the
     * class stays loaded.
     */
    private static boolean unsupported;
    /**
     * The playing sound, kept so that stop() can end it early.
     */
    private static SoundInstance sound;

    private RollEffect() {}

    /** Client start: turn deltas follow the roll, and the rolled frame is drawn each frame. */
    public static void do_() {
        // Registers render() as a HUD layer added after those registered before it, so the roll is
        // drawn on every HUD pass.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("mrityu", "screen_roll"), (graphics, delta) -> render());
        // Rotates mouse turn deltas by the current roll so controls follow the rotated view.
        ClientHooks.limitTurn((dyaw, dpitch) -> {
            // currentAngle() may clear active when the effect has expired, so it is called before
            // active is checked below.
            float roll = currentAngle(0);

            // Returns null rather than a pair when no roll applies.
            if (!active || Math.abs(roll) < 0.0001F) {
                return null;
            }
            // Rotates the (yaw, pitch) delta by -roll; at roll π/2, cos is 0 and sin is 1, so
            // (dyaw, dpitch) becomes (dpitch, -dyaw).
            double cosine = Math.cos(roll);
            double sine = Math.sin(roll);

            return new double[]{
                    dyaw * cosine + dpitch * sine,
                    -dyaw * sine + dpitch * cosine
            };
        });
    }

    /** KIND_ONE starts a roll of {@code level} ticks and type {@code stage}; KIND_TWO ends it early. */
    public static void do__2(ScreenEffectPayload payload) {
        if (payload.id() == ScreenEffectPayload.KIND_ONE) {
            start(payload.level(), payload.stage());
        } else if (payload.id() == ScreenEffectPayload.KIND_TWO) {
            stop();
        }
    }

    /**
     * Does nothing without a loaded level or when FeatureConfig is disabled; otherwise it replaces
     * any running roll.
     */
    static void start(int durationTicks, int type) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !FeatureConfig.isEnabled()) {
            return;
        }

        // Ends the previous roll and its sound before the fields are overwritten, so two sounds
        // never overlap.
        stop();
        RollEffect.active = true;
        RollEffect.startTick = minecraft.level.getGameTime();
        RollEffect.durationTicks = durationTicks;
        RollEffect.type = type;

        // Type 1 picks the first sound path; every other type uses the second.
        String soundPath = type == 1 ? soundIdOne() : soundIdTwo();

        sound = SoundApi.effects(SimpleSoundInstance.forUI(
                SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(soundNamespace(),soundPath)),
                1.0F,
                1.0F
        ));

        minecraft.getSoundManager().play(sound);
    }

    /**
     * Can be called when nothing is running; it leaves startTick and type as they are, since
     * start() sets them again.
     */
    public static void stop() {
        if (sound != null) {
            Minecraft.getInstance().getSoundManager().stop(sound);
            sound = null;
        }

        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Rounds the angle to whole half turns; an odd count means the view is closer to upside down.
     * For example, 1.1π rounds to 1 (true) and 0.4π rounds to 0 (false).
     */
    public static boolean isInverted() {
        if (!active) {
            return false;
        }

        long halfTurns = Math.round(currentAngle(0) / Math.PI);
        return (halfTurns & 1L) == 1L;
    }

    /**
     * For example, with startTick 100, game time 110 and partialTick 0.5, the result is 10.5.
     */
    private static float elapsedTicks(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return 0.0F;
        }

        return (minecraft.level.getGameTime() - startTick) + partialTick;
    }

    /**
     * Clamps to [0,1], then applies 3x²−2x³; an input of 0.5 gives 0.5, and inputs of 0 or less
     * give 0.
     */
    private static float smoothstep(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Returns the roll in radians for this frame, or 0 when inactive or expired.
     */
    static float currentAngle(float partialTick) {
        if (!active) {
            return 0.0F;
        }

        float elapsed = elapsedTicks(partialTick);
        // Expiry is detected here, so active is cleared by whichever caller asks first; the sound
        // is left for stop().
        if (elapsed >= durationTicks) {
            active = false;
            return 0.0F;
        }

        boolean reducedMotion = screenEffectsReduced();
        float angle;

        if (type == 1) {
            // The divisor is at least 1. With a duration of 40 and 20 elapsed ticks, progress is
            // 0.5 and easeEdges gives 0.5, so the angle is π.
            float progress = elapsed / Math.max(1.0F, durationTicks);
            angle = (float) (Math.PI * 2.0) * (reducedMotion
                    ? (progress < 0.5F ? 0.0F : 1.0F)
                    : easeEdges(progress));
        } else {
            // Rolling in eases over ticks 0–12; with reduced motion it jumps at tick 6, the
            // midpoint. For example, at elapsed 6 smoothstep(0.5)=0.5, giving π/2.
            float rollIn = reducedMotion
                    ? (elapsed >= 6.0F ? 1.0F : 0.0F)
                    : smoothstep(elapsed / 12.0F);
            // Rolling out eases over ticks 92–104, or jumps at tick 98 under reduced motion,
            // whatever durationTicks is.
            float rollOut = reducedMotion
                    ? (elapsed >= 98.0F ? 1.0F : 0.0F)
                    : smoothstep((elapsed - 92.0F) / 12.0F);
            // At elapsed 50, rollIn is 1 and rollOut is 0, so the angle is π; at elapsed 98,
            // rollOut is 0.5, so the angle is π/2.
            angle = (float) Math.PI * (rollIn - rollOut);
        }

        // While a screen is open, snap to the nearest half turn.
        if (Minecraft.getInstance().gui.screen() != null) {
            // For example, 0.7π becomes π and 0.3π becomes 0.
            angle = (float) (Math.round(angle / Math.PI) * Math.PI);
        }

        return angle;
    }

    /**
     * Eases in quadratically over the first 12% and out over the last 12%, and is linear in
     * between with slope 1/(1−edge). At progress 0.12, both formulas give 0.0144/0.2112 ≈ 0.068,
     * so the curve has no jump; at 0.5 it gives 0.5.
     */
    private static float easeEdges(float progress) {
        float edge = 0.12F;
        if (progress < edge) {
            return progress * progress / (2.0F * edge * (1.0F - edge));
        }

        if (progress > 1.0F - edge) {
            float remaining = 1.0F - progress;
            return 1.0F - remaining * remaining / (2.0F * edge * (1.0F - edge));
        }

        return (progress - 0.5F * edge) / (1.0F - edge);
    }

    private static boolean screenEffectsReduced() {
        double scale = Minecraft.getInstance().options.screenEffectScale().get();
        // Below a quarter scale, the roll steps between fixed angles instead of easing.
        return scale < 0.25D;
    }

    public static void render() {
        if (!active || unsupported) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Uses the partial tick so the angle changes smoothly between game ticks.
        float angle = currentAngle(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        if (Math.abs(angle) < 0.0001F) {
            return;
        }

        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        // Only a GL-backed color texture can be attached to the framebuffer below; any other kind
        // skips the frame.
        if (!(target.getColorTexture() instanceof GlTexture colorTexture)) {
            return;
        }

        int width = target.width;
        int height = target.height;
        // Captured before any GL call so that the finally block restores bindings and toggles even
        // after an early return.
        PostFxRenderer.GlState state = PostFxRenderer.GlState.capture();

        try {
            // Returns false when the shader cannot be built; the finally block still restores
            // state.
            if (!ensureTexture(width, height)) {
                return;
            }

            // Copy the main color buffer into the temp texture, then draw it rotated back onto the main target.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL30.glFramebufferTexture2D(
                    GL30.GL_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D,
                    colorTexture.glId(),
                    0
            );
            // The main texture is read through framebuffer and copied at the same size into
            // tempTexture, which is attached to tempFramebuffer.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, tempFramebuffer);
            GL30.glBlitFramebuffer(
                    0, 0, width, height,
                    0, 0, width, height,
                    GL30.GL_COLOR_BUFFER_BIT,
                    GL30.GL_NEAREST
            );
            // Draws back into the main color texture, which is still attached to framebuffer.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL30.glViewport(0, 0, width, height);
            // Depth, blend, cull and scissor are turned off so the rotated image fully replaces
            // every pixel of the target.
            GL30.glDisable(GL30.GL_DEPTH_TEST);
            GL30.glDisable(GL30.GL_BLEND);
            GL30.glDisable(GL30.GL_CULL_FACE);
            GL30.glDisable(GL30.GL_SCISSOR_TEST);
            GL30.glColorMask(true, true, true, true);

            GL30.glUseProgram(shaderProgram);
            GL30.glBindVertexArray(vertexArray);
            GL30.glActiveTexture(GL30.GL_TEXTURE0);
            GL30.glBindTexture(GL11.GL_TEXTURE_2D, tempTexture);
            // Unbinding any sampler object makes the texture's own linear filtering and edge
            // clamping apply.
            GL33.glBindSampler(0, 0);
            GL30.glUniform1f(angleUniform, angle);
            // Passes the width-to-height ratio, for example 1920/1080 ≈ 1.78; height is floored at
            // 1 to avoid dividing by zero.
            GL30.glUniform1f(aspectUniform, (float) width / Math.max(1, height));
            // Draws three vertices; no vertex buffers are set up for this vertex array here.
            GL30.glDrawArrays(GL30.GL_TRIANGLES, 0, 3);

        } finally {
            state.restore();
        }
    }

    /**
     * Returns false only when the program cannot be built; otherwise it makes sure the temp
     * texture matches width × height.
     */
    private static boolean ensureTexture(int width, int height) {
        if (shaderProgram == 0) {
            shaderProgram = createProgram();
            if (shaderProgram == 0) {
                unsupported = true;
                return false;
            }

            GL30.glUseProgram(shaderProgram);
            // The sampler uniform is set to texture unit 0 once, since the value stays with the
            // program; render() binds tempTexture on unit 0.
            GL30.glUniform1i(GL30.glGetUniformLocation(shaderProgram, samplerUniform()), 0);
            angleUniform = GL30.glGetUniformLocation(shaderProgram, angleUniformName());
            aspectUniform = GL30.glGetUniformLocation(shaderProgram, aspectUniformName());
            vertexArray = GL30.glGenVertexArrays();
            framebuffer = GL30.glGenFramebuffers();
            tempFramebuffer = GL30.glGenFramebuffers();
        }

        // Reallocates when there is no texture yet or when the render target was resized.
        if (tempTexture == 0 || textureWidth != width || textureHeight != height) {
            if (tempTexture != 0) {
                GL11.glDeleteTextures(tempTexture);
            }

            tempTexture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tempTexture);
            // Passing null data allocates storage without uploading pixels; the blit in render()
            // fills it.
            GL11.glTexImage2D(
                    GL11.GL_TEXTURE_2D,
                    0,
                    GL11.GL_RGBA8,
                    width,
                    height,
                    0,
                    GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE,
                    (ByteBuffer) null
            );
            // Linear filtering smooths the sampling at rotated coordinates, and clamping keeps
            // samples at the edges inside the image.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
            // Attaches the new texture to tempFramebuffer so that it becomes the blit destination.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, tempFramebuffer);
            GL30.glFramebufferTexture2D(
                    GL30.GL_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D,
                    tempTexture,
                    0
            );
            textureWidth = width;
            textureHeight = height;
        }

        return true;
    }

    /**
     * Returns 0 if either shader fails to compile or the link fails, and frees whatever was
     * created along the way.
     */
    private static int createProgram() {
        int vertexShader = compileShader(GL30.GL_VERTEX_SHADER, vertexSource());
        int fragmentShader = compileShader(GL30.GL_FRAGMENT_SHADER, fragmentSource());
        if (vertexShader == 0 || fragmentShader == 0) {
            GL30.glDeleteShader(vertexShader);
            GL30.glDeleteShader(fragmentShader);
            return 0;
        }

        int program = GL30.glCreateProgram();
        GL30.glAttachShader(program, vertexShader);
        GL30.glAttachShader(program, fragmentShader);
        // The output name must be bound before glLinkProgram for it to take effect.
        GL30.glBindFragDataLocation(program, 0, fragOutName());
        GL30.glLinkProgram(program);
        // Once linked, the shaders can be flagged for deletion; GL keeps them until the program
        // itself is deleted.
        GL30.glDeleteShader(vertexShader);
        GL30.glDeleteShader(fragmentShader);

        if (GL30.glGetProgrami(program, GL30.GL_LINK_STATUS) == 0) {
            MrityuDemo.LOGGER.warn(programLinkWarning(), GL30.glGetProgramInfoLog(program));
            GL30.glDeleteProgram(program);
            return 0;
        }

        return program;
    }

    /**
     * Returns the shader id, or logs the info log and returns 0 when compilation fails.
     */
    private static int compileShader(int type, String source) {
        int shader = GL30.glCreateShader(type);
        GL30.glShaderSource(shader, source);
        GL30.glCompileShader(shader);

        if (GL30.glGetShaderi(shader, GL30.GL_COMPILE_STATUS) == 0) {
            MrityuDemo.LOGGER.warn(shaderCompileWarning(), GL30.glGetShaderInfoLog(shader));
            GL30.glDeleteShader(shader);
            return 0;
        }

        return shader;
    }


// Decodes an encoded constant with a keystream seeded from the caller class and name.
private static Object bootstrap(MethodHandles.Lookup lookup, String kind, Class<?> type, String value) {
    // Seeds the state from the hash of the looking-up class's name and kind, mixed with a fixed
    // constant.
    int state = lookup.lookupClass().getName().hashCode() * 31 + kind.hashCode() ^ 0xECAF83A7;
    char[] values = value.toCharArray();
    for (int i = 0; i < values.length; i++) {
        // Advances a linear congruential generator for each char and XORs the char with the
        // state's upper bits.
        state = state * 1103515245 + 12345;
        values[i] ^= state >>> 16;
    }
    // A long is packed from the first four chars, sixteen bits each; an int is packed from the
    // first two.
    if (type == long.class) {
        return (long) values[0] << 48 | (long) values[1] << 32 | (long) values[2] << 16 | values[3];
    }
    return type == int.class ? values[0] << 16 | values[1] : new String(values).intern();
}

/**
 * On first call it resolves its constant through the bootstrap handle and stores it in slot 0.
 * Later calls return the stored value, or rethrow a stored LinkageError.
 */
private static String soundIdOne() { Linkage cached = Linkage.cells.get(0); if (cached == null) { try { cached = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(0, null, error); } } return (String) cached.get(); }

/**
 * Slot 1 holds the handle to the static bootstrap method; a reflective failure is turned into a
 * matching LinkageError by failure().
 */
private static MethodHandle bootstrapHandle() { Linkage cached = Linkage.cells.get(1); if (cached == null) { try { cached = Linkage.keep(1, MethodHandles.lookup().findStatic(RollEffect.class, "", bootstrapType()), null); } catch (ReflectiveOperationException error) { cached = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { cached = Linkage.keep(1, null, error); } } return (MethodHandle) cached.get(); }

/**
 * Matches bootstrap(): Lookup, String, Class and String parameters returning Object.
 */
private static MethodType bootstrapType() { Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class}; return MethodType.methodType(Object.class, parameters); }

/**
 * Same pattern as soundIdOne(), using slot 2; the result is the sound path for types other than 1.
 */
private static String soundIdTwo() { Linkage cached = Linkage.cells.get(2); if (cached == null) { try { cached = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(2, null, error); } } return (String) cached.get(); }

/**
 * Slot 3; supplies the namespace for both sound identifiers.
 */
private static String soundNamespace() { Linkage cached = Linkage.cells.get(3); if (cached == null) { try { cached = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(3, null, error); } } return (String) cached.get(); }

/**
 * Slots 4 to 6 hold the three uniform names that ensureTexture() looks up.
 */
private static String samplerUniform() { Linkage cached = Linkage.cells.get(4); if (cached == null) { try { cached = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(4, null, error); } } return (String) cached.get(); }

private static String angleUniformName() { Linkage cached = Linkage.cells.get(5); if (cached == null) { try { cached = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(5, null, error); } } return (String) cached.get(); }

private static String aspectUniformName() { Linkage cached = Linkage.cells.get(6); if (cached == null) { try { cached = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(6, null, error); } } return (String) cached.get(); }

/**
 * Slots 7 and 8 hold the shader sources compiled by createProgram().
 */
private static String vertexSource() { Linkage cached = Linkage.cells.get(7); if (cached == null) { try { cached = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(7, null, error); } } return (String) cached.get(); }

private static String fragmentSource() { Linkage cached = Linkage.cells.get(8); if (cached == null) { try { cached = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(8, null, error); } } return (String) cached.get(); }

/**
 * Slot 9 holds the output name bound to color attachment 0.
 */
private static String fragOutName() { Linkage cached = Linkage.cells.get(9); if (cached == null) { try { cached = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(9, null, error); } } return (String) cached.get(); }

/**
 * Slots 10 and 11 hold the log formats; each gets the GL info log as its single argument.
 */
private static String programLinkWarning() { Linkage cached = Linkage.cells.get(10); if (cached == null) { try { cached = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(10, null, error); } } return (String) cached.get(); }

private static String shaderCompileWarning() { Linkage cached = Linkage.cells.get(11); if (cached == null) { try { cached = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { cached = Linkage.keep(11, null, error); } } return (String) cached.get(); }

/**
 * Stores either a resolved value or the error from resolving it, one per slot.
 */
private static final class Linkage {
    /**
     * Twelve slots, indexed 0–11 to match the accessor methods above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int slot, Object value, LinkageError error) {
        // compareAndSet lets only the first result stick, so threads that race on one slot all
        // return the same stored entry.
        cells.compareAndSet(slot, null, new Linkage(value, error));
        return cells.get(slot);
    }

    /**
     * A stored failure is thrown again on every call instead of being retried.
     */
    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * Requires that the bootstrap result be a CallSite whose target type equals args[2]; errors
     * propagate unchanged and other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (Error error) {
            throw error;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            // Requires a Lookup as the first of at least two parameters, the shape that
            // bootstrap() has.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            // Passes the result through identity(args[2]), so a value of the wrong type fails here
            // and surfaces as a BootstrapMethodError.
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error error) {
            throw error;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * Prefers an existing LinkageError cause; otherwise the exception type picks the error, with
     * IncompatibleClassChangeError when no type matches.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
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
        // Uses the underlying cause when there is one, or else the exception itself.
        error.initCause(exception.getCause() == null ? exception : exception.getCause());
        return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
}
