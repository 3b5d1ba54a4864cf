/*
 * Runs a per-frame chain of full-screen GPU passes into off-screen half-float render targets, then
 * returns one final PostPass whose setup binds those results and a few scalars for a later
 * composite. do__5 is the entry point: it takes the sun position stored by setSun, fits the
 * working resolution to a pixel budget through resize, and lets every registered pass add into a
 * half-size target, with deferred passes and an optional overlay adding into an accumulation
 * target. It then runs the fixed mip, blur, grid and compose sequence in runSkyPasses. Shader
 * programs, targets, samplers and the vertex array live in static fields that all methods share,
 * and do__5 asserts it is on the render thread. Blend, buffer and sampler bindings changed along
 * the way are restored in a finally block, and any runtime failure yields no final pass for that
 * frame. When the timing environment variable is set, GPU timestamps from two alternating query
 * sets are read back a frame late and logged at a fixed interval.
 */
package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.client.render.FxTextures;
import cyou.rimuru.rimulib.client.render.PostFxRenderer;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ShaderProgram;
import cyou.rimuru.rimulib.client.render.Uniforms;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Holds only static state and methods, so there is one pipeline per class loader, and its GL
 * objects belong to the context that was current when they were first created.
 */
public final class IIl1I {
    /**
     * Upper bound on working pixels. At 2560x1440 (3,686,400 px) the scale is sqrt(2,300,000 /
     * 3,686,400) ≈ 0.79, giving 2022x1137; at 1920x1080 (2,073,600 px) the ratio is above 1, so
     * the scale is capped at 1.0 and the full size is kept.
     */
    private static final double PIXEL_BUDGET = 2_300_000.0;
    /**
     * Fraction of the working size used for the five TAP blur targets, for example 2022x1137
     * becomes round(505.5)=506 by round(284.25)=284.
     */
    private static final float QUARTER = 0.25f;
    /**
     * Used three ways: to size HALF_TARGET, to map NDC in -1..1 to UV in 0..1 (x*0.5+0.5), and to
     * turn a projected radius into the same UV units.
     */
    private static final float HALF = 0.5f;
    /**
     * Divisor that turns TAP_0's height into the unit for blur offsets: a height of 284 gives
     * 284/360 ≈ 0.789 per unit.
     */
    private static final float FULL_TURN = 360.0f;
    /**
     * GRID_W and GRID_H size GRID_TARGET and are also sent to the grid program as an integer pair,
     * so both must stay in step.
     */
    private static final int GRID_W = 32;
    private static final int GRID_H = 18;
    /**
     * Set.of rejects duplicates, so if any two of these accessors return equal strings, class
     * initialisation fails with IllegalArgumentException.
     */
    private static final Set<String> BUILTIN_NAMES = Set.of(
            constant$0(),
            constant$1(),
            constant$2(),
            constant$3(),
            constant$4(),
            constant$5(),
            constant$6(),
            constant$7(),
            constant$8(),
            constant$9(),
            constant$10()
    );
    /**
     * Read once during class initialisation; presence is all that counts, so even an empty value
     * turns timing on until restart.
     */
    private static final boolean DEBUG_TIMING = System.getenv(constant$11()) != null;
    /**
     * Sent to every registered pass as SKY_HEIGHT - cam.y, so a camera at y=80 gets -15 and one at
     * y=40 gets 25.
     */
    private static final double SKY_HEIGHT = 65.0;
    /**
     * Lower end of the sky-light remap in skyLight: a factor of 0.24 or below maps to 0, and 0.62
     * maps to (0.62-0.24)/0.76 = 0.5.
     */
    private static final float SKY_LIGHT_MIN = 0.24f;
    /**
     * Indexed by mip level in the upsample loop, which reads only levels 1 through 7; index 0 is
     * never read. Those seven weights sum to exactly 1.0.
     */
    private static final float[] MIP_WEIGHTS = {
            0.0f, 0.30f, 0.24f, 0.17f, 0.12f, 0.08f, 0.05f, 0.04f
    };
    /**
     * Each row is x offset, y offset, amount and sparkle; y offset and amount are multiplied by
     * the texel unit. The y offsets grow by a factor of seven (1, 7, 49, 343), so four chained
     * passes widen the blur quickly.
     */
    private static final float[][] BLUR_TAPS = {
            {0.0f, 1.0f, 220.0f, 0.0f},
            {0.0f, 7.0f, 220.0f, 0.0f},
            {0.0f, 49.0f, 220.0f, 0.0f},
            {0.0f, 343.0f, 220.0f, 0.03f}
    };
    /**
     * Each pair is x offset and amount for one three-pass glow chain whose last pass is added into
     * TAP_4.
     */
    private static final float[][] GLOW_TAPS = {
            {20.0f, 68.0f},
            {80.0f, 80.0f},
            {140.0f, 68.0f}
    };
    /**
     * Six vec4 entries sent as one array to the compose program; the count uniform is derived from
     * the length, so adding an entry here also needs a matching colour in LIGHT_COLORS.
     */
    private static final float[] LIGHT_PARAMS = {
            -0.32f, 0.03f, 0.36f, 1.0f,
            -0.7f, 0.07f, 0.11f, 0.8f,
            -1.15f, 0.048f, 0.16f, 1.0f,
            0.48f, 0.022f, 0.22f, 1.0f,
            -1.75f, 0.11f, 0.035f, 0.6f,
            1.38f, 0.04f, 0.11f, 1.0f
    };
    /**
     * Colours parallel to LIGHT_PARAMS, one vec4 per entry with w held at zero.
     */
    private static final float[] LIGHT_COLORS = {
            1.0f, 0.78f, 0.38f, 0.0f,
            0.45f, 0.78f, 1.0f, 0.0f,
            0.75f, 0.55f, 1.0f, 0.0f,
            0.75f, 1.0f, 0.62f, 0.0f,
            0.8f, 0.85f, 1.0f, 0.0f,
            1.0f, 0.62f, 0.72f, 0.0f
    };
    /**
     * Compiled programs by name. Nothing here removes entries, so a program compiles at most once
     * for the life of the class.
     */
    private static final Map<String, ShaderProgram> PROGRAMS = new HashMap<>();
    /**
     * Names whose compile failed; loadProgram checks this so a broken shader is tried once and not
     * every frame.
     */
    private static final Set<String> FAILED_PROGRAMS = new HashSet<>();
    /**
     * Memoised answers of hasResourceFlag, false included. Nothing here clears it, so the first
     * answer for a name stands until restart.
     */
    private static final Map<String, Boolean> RESOURCE_CACHE = new HashMap<>();
    /**
     * A single uniform writer reused for every registered pass; runPass resets its program and
     * next texture unit before each use.
     */
    private static final IIII UNIFORMS = new IIII();
    /**
     * Scratch buffer reused by setMatrix; a direct buffer is needed for the LWJGL uniform upload.
     */
    private static final FloatBuffer MATRIX_BUF = BufferUtils.createFloatBuffer(16);
    /**
     * Nothing writes to this buffer, so it keeps the zeros it was allocated with, and every
     * glClearBufferfv using it clears to transparent black.
     */
    private static final FloatBuffer CLEAR_BUF = BufferUtils.createFloatBuffer(4);
    /**
     * HALF_TARGET receives the registered passes and is half the working size. The other targets
     * below are rebuilt together in resize and deleted together in releaseTargets.
     */
    private static FxTarget HALF_TARGET;
    private static FxTarget SIZE_HALF;
    private static FxTarget SIZE_QUARTER;
    private static FxTarget SIZE_EIGHTH;
    private static FxTarget TAP_0;
    private static FxTarget TAP_1;
    private static FxTarget TAP_2;
    private static FxTarget TAP_3;
    private static FxTarget TAP_4;
    private static FxTarget SKY_HALF;
    private static FxTarget GRID_TARGET;
    private static FxTarget TINY_TARGET;
    /**
     * Created lazily by bindAccum at the working size, and only on frames that need it.
     */
    private static FxTarget ACCUM_TARGET;
    /**
     * Reset by do__5 each frame and set by bindAccum on the first clear, so it also tells later
     * steps whether the accumulation target holds this frame's content.
     */
    private static boolean accumCleared;
    /**
     * Created lazily for the overlay's first draw, at the working size with nearest filtering.
     */
    private static FxTarget TEMP_TARGET;
    /**
     * Slot 0 is never filled; slots 1 to 7 hold targets at width >> level. resize may replace the
     * whole array, so it is not final.
     */
    private static FxTarget[] MIP_TARGETS = new FxTarget[8];
    /**
     * Slot 0 is never filled; slots 1 to 6 hold upsample results at width >> level.
     */
    private static FxTarget[] UP_TARGETS = new FxTarget[7];
    private static int frameCount;
    /**
     * One empty vertex array bound for every full-screen draw; no attribute buffers are attached.
     */
    private static int vao;
    /**
     * Both samplers are created together in resize, so checking only samplerLinear for zero covers
     * both.
     */
    private static int samplerLinear;
    private static int samplerNearest;
    /**
     * The budget-scaled working size, not the main render target's size; resize compares against
     * it to skip rebuilds.
     */
    private static int targetWidth;
    private static int targetHeight;
    /**
     * A 1x1 framebuffer and texture used only by probeProgram and kept for the life of the
     * process.
     */
    private static int probeFbo;
    private static int probeTex;
    /**
     * Computed once per frame in do__5 and then read by runPass, bindTarget (as the scale
     * uniform), sunFactors, the overlay draws and finalPass.
     */
    private static float skyLight;
    /**
     * Sun world position kept by setSun until updateSunScreen consumes it.
     */
    private static double lastSunX;
    private static double lastSunY;
    private static double lastSunZ;
    /**
     * Sun radii from setSun; updateSunScreen zeroes both every frame, so the sun must be set again
     * each frame to stay visible.
     */
    private static float shaftOuter;
    private static float shaftInner;
    /**
     * Per-frame result of updateSunScreen: sun UV x, UV y, inner radius and outer radius; all four
     * are zero when there is no usable sun.
     */
    private static final float[] sunScreen = new float[4];
    /**
     * Largest outer radius allowed after projection; updateSunScreen scales both radii down
     * together once this is exceeded.
     */
    private static final float BLUR_CAP = 3.0f;
    /**
     * Scratch matrix and vector reused by updateSunScreen to avoid allocating every frame.
     */
    private static final Matrix4f TMP_VIEW_PROJ = new Matrix4f();
    private static final Vector4f TMP_SUN = new Vector4f();
    /**
     * Labels for the four timed spans; span i runs from timestamp i to timestamp i+1.
     */
    private static final String[] PASS_NAMES = {constant$12(), constant$13(), constant$14(), constant$15()};
    /**
     * Two query sets, one per alternating frame, each with five timestamps for phases 0 to 4.
     */
    private static final int[][] QUERY_IDS = new int[2][PASS_NAMES.length + 1];
    /**
     * Marks a set whose timestamps were issued but not yet read back.
     */
    private static final boolean[] queryPending = new boolean[2];
    /**
     * Set currently written to; flipped with XOR 1 after each timed frame.
     */
    private static int queryIndex;
    /**
     * Per label: sum of milliseconds, sample count and maximum. Insertion order keeps the log
     * line's order stable.
     */
    private static final Map<String, double[]> TIMINGS = new LinkedHashMap<>();
    /**
     * Starts at zero, so the first timed frame logs at once if nanoTime already exceeds the
     * interval.
     */
    private static long lastLogNanos;
    /**
     * Registered plus deferred pass count of the latest timed frame, shown in the log header.
     */
    private static int passCount;

    /**
     * Private and empty: the class is used only through its static members.
     */
    private IIl1I() {
    }

    /**
     * Cheap checks run first; hasResourceFlag may read a resource file, but only the first time
     * each name is asked.
     */
    public static boolean isBuiltin(String name) {
        return BUILTIN_NAMES.contains(name) || constant$16().equals(name) || hasResourceFlag(name);
    }

    /**
     * Only names with one of three prefixes consult resources; every other name is false without
     * touching the cache.
     */
    private static boolean hasResourceFlag(String name) {
        if (!name.startsWith(constant$17()) && !name.startsWith(constant$18()) && !name.startsWith(constant$19())) {
            return false;
        }
        // The lambda returns a plain boolean that is boxed, so a missing resource or read failure
        // is cached as false and never retried.
        return RESOURCE_CACHE.computeIfAbsent(name, key -> {
            // The resource path is a fixed prefix, the full name, then a fixed suffix, all in one
            // fixed namespace.
            Identifier id = Identifier.fromNamespaceAndPath(constant$20(), constant$22() + key + constant$21());
            // A missing resource is not an error; it simply makes the flag false.
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
            if (resource.isEmpty()) {
                return false;
            }
            // try-with-resources closes the stream on both the return paths and the exception
            // path.
            try (InputStream in = resource.get().open()) {
                String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The first line that is neither blank nor a comment decides the flag.
                for (String line : content.split(constant$23())) {
                    // Trimming lets indented or padded lines match the comment marker and the flag
                    // value.
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty() && !trimmed.startsWith(constant$24())) {
                        // An exact match after trimming gives true; any other first meaningful
                        // line gives false.
                        return trimmed.equals(constant$25());
                    }
                }
                // Reached when the file is empty or holds only blank and comment lines.
                return false;
            } catch (Exception e) {
                // Any read or decode failure is treated as false and cached like a normal answer.
                return false;
            }
        });
    }

    /**
     * Compiles a program if needed and makes one tiny draw with it; true means the program loaded
     * and the draw was issued. One name is answered by IIl1l.ready() and is not drawn here. The
     * whole GL state captured at the start is restored in finally, even when loading fails.
     */
    public static boolean probeProgram(String name) {
        if (constant$26().equals(name)) {
            return IIl1l.ready();
        }
        // Captured before any binding changes so the finally block can put everything back.
        PostFxRenderer.GlState state = PostFxRenderer.GlState.capture();
        try {
            // loadProgram catches its own exceptions, so a failed compile shows up here only as
            // null.
            ShaderProgram program = loadProgram(name);
            if (program == null) {
                return false;
            }
            // Made on first use and reused; the 1x1 half-float texture is the only colour
            // attachment.
            if (probeFbo == 0) {
                probeFbo = GL30.glGenFramebuffers();
                probeTex = GL11.glGenTextures();
                setupTexture(probeTex, 1, 1, GL30.GL_RGBA16F, GL11.GL_LINEAR);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, probeFbo);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, probeTex, 0);
                GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            }
            // Shared with resize, so whichever runs first creates the vertex array.
            if (vao == 0) {
                vao = GL30.glGenVertexArrays();
            }
            // Turns off every test and mask that could discard the probe's single triangle.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            // Only the draw framebuffer is rebound, which is enough for the draw below.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, probeFbo);
            GL11.glViewport(0, 0, 1, 1);
            GL30.glBindVertexArray(vao);
            GL20.glUseProgram(program.id);
            // Three vertices with no attribute buffers: the full-screen triangle pattern used by
            // every draw in this class.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            // Blocks until the GPU has finished the draw, so the cost of the program's first use
            // is paid in this call.
            GL11.glFinish();
            return true;
        } finally {
            // Runs on every path, including the early return for a null program.
            state.restore();
        }
    }

    /**
     * Package-private, so other classes share the same cache and failure list. On success the
     * program is stored and the compile time is logged; on failure the name goes into
     * FAILED_PROGRAMS and this and every later call return null.
     */
    static ShaderProgram loadProgram(String name) {
        ShaderProgram program = PROGRAMS.get(name);
        if (program == null && !FAILED_PROGRAMS.contains(name)) {
            try {
                long started = System.nanoTime();
                // Every program name is read from one fixed path prefix.
                String path = constant$27() + name;
                program = ShaderProgram.compile(path, ShaderProgram.readSource(path));
                PROGRAMS.put(name, program);
                // Elapsed nanoseconds are divided by a fixed long constant before logging.
                MrityuDemo.LOGGER.info(constant$28(), name, (System.nanoTime() - started) / constant$29());
            } catch (Exception e) {
                // Recorded before logging, so the next call for this name returns null at once.
                FAILED_PROGRAMS.add(name);
                MrityuDemo.LOGGER.error(constant$30(), name, e.getMessage());
            }
        }
        return program;
    }

    /**
     * Returns 0 with no level or in a flat world. Otherwise the SKY_LIGHT_FACTOR attribute at the
     * camera is remapped from 0.24..1 to 0..1 and clamped; a null attribute counts as 1.0. While
     * DawnTracker runs or the arena state is fresh, the result is multiplied by the sampled block
     * sky light, so being under cover darkens it.
     */
    public static float skyLight(Minecraft minecraft, Vec3 cam) {
        if (minecraft.level == null || AttackRuntime.isFlatWorld()) {
            return 0.0f;
        }
        Float attr = minecraft.level.environmentAttributes().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, cam);
        // A missing attribute value counts as full light, which remaps to 1.
        float factor = attr == null ? 1.0f : attr;
        // Clamped at both ends, so factors below 0.24 give 0 and the division by 0.76 cannot push
        // the result past 1.
        float smooth = Math.max(0.0f, Math.min(1.0f, (factor - SKY_LIGHT_MIN) / (1.0f - SKY_LIGHT_MIN)));
        if ((DawnTracker.isRunning() || ClientArenaState.isFresh())) {
            smooth *= sampleSkyBrightness(minecraft.level, cam);
        }
        return smooth;
    }

    // Trilinear blend of the sky light of the eight blocks around the camera.
    private static float sampleSkyBrightness(Level level, Vec3 cam) {
        // Shifting by half a block makes block centres the sample points. With cam.x = 10.2, fx =
        // 9.7, x0 = 9 and tx = 0.7, so block 9 gets weight 0.3 and block 10 gets 0.7.
        double fx = cam.x - 0.5;
        double fy = cam.y - 0.5;
        double fz = cam.z - 0.5;
        int x0 = Mth.floor(fx);
        int y0 = Mth.floor(fy);
        int z0 = Mth.floor(fz);
        double tx = fx - x0;
        double ty = fy - y0;
        double tz = fz - z0;
        double total = 0.0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Bits 0, 1 and 2 of i choose the x, y and z corner; the eight weights multiply out to a
        // sum of 1.
        for (int i = 0; i < 8; i++) {
            int dx = i & 1;
            int dy = (i >> 1) & 1;
            int dz = (i >> 2) & 1;
            double w = (dx == 1 ? tx : 1.0 - tx) * (dy == 1 ? ty : 1.0 - ty) * (dz == 1 ? tz : 1.0 - tz);
            pos.set(x0 + dx, y0 + dy, z0 + dz);
            // Each block's sky light adds in proportion to its corner weight.
            total += w * level.getBrightness(LightLayer.SKY, pos);
        }
        // Dividing by 15, the largest sky light level, gives 0..1; the clamp guards against any
        // rounding overshoot.
        return (float) Math.max(0.0, Math.min(1.0, total / 15.0));
    }

    /**
     * The per-frame entry point. It consumes the sun first, so a stale sun never carries over,
     * then returns null when there are no registered passes or the main target's textures are not
     * GL textures. On success it renders everything and returns the final pass; on a runtime
     * failure it logs and returns null. The registry is cleared after any attempt to render.
     */
    public static PostPass do__5(Matrix4f viewRotation, Matrix4f projection, Vec3 cam, float strength) {
        // Runs before the early returns, so the radii stored by setSun are consumed even on frames
        // that draw nothing.
        updateSunScreen(projection, viewRotation, cam);
        float sunX = sunScreen[0];
        float sunY = sunScreen[1];
        // These locals hide the static fields of the same names, which updateSunScreen has just
        // zeroed; only the locals reach finalPass.
        float shaftInner = sunScreen[2];
        float shaftOuter = sunScreen[3];
        if (!PostPassRegistry.hasPasses()) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        if (!(main.getColorTexture() instanceof GlTexture colorTexture)
                || !(main.getDepthTexture() instanceof GlTexture depthTexture)) {
            // The registry is cleared here as well, so passes queued for an unusable frame are
            // dropped and not carried to the next one.
            PostPassRegistry.clear();
            return null;
        }
        RenderSystem.assertOnRenderThread();
        // Cached in the static field because many later steps read it for the rest of this frame.
        skyLight = skyLight(minecraft, cam);
        // 1 only in a flat world, where skyLight itself returns 0.
        float skyFactor = AttackRuntime.isFlatWorld() ? 1.0f : 0.0f;
        // Read before rendering, so the final pass uses the strength as it stood at the start of
        // the frame.
        float intensity = AttackStages.strongest();
        // 0 when any registered or deferred pass uses one of the checked program-name prefixes,
        // else 1.
        float prefixFactor = hasPrefixedPass() ? 0.0f : 1.0f;
        // Reset so the first bindAccum this frame clears the accumulation target and any later
        // ones add to it.
        accumCleared = false;
        // The GlState snapshot is taken together with the blend functions, blend equations, array
        // buffer and pixel unpack buffer read just below; all of them are written back in finally.
        PostFxRenderer.GlState state = PostFxRenderer.GlState.capture();
        int previousBlendRgbSrc = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int previousBlendRgbDst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int previousBlendAlphaSrc = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int previousBlendAlphaDst = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int previousBlendRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int previousBlendAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        int previousArrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int previousPixelUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        boolean rendered = false;
        try {
            // With a pixel unpack buffer bound, glTexImage2D would read the 0L data argument as an
            // offset into that buffer; unbinding makes new targets allocate uninitialised storage.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // Math.max(1.0, …) avoids dividing by zero for a zero-sized target, and Math.min keeps
            // the scale at or below 1, so the budget never upscales.
            double scale = Math.min(1.0, Math.sqrt(PIXEL_BUDGET / Math.max(1.0, (double) main.width * main.height)));
            // Both sides are at least 2, so half-size targets have at least one pixel.
            resize(
                    Math.max(2, (int) (main.width * scale)),
                    Math.max(2, (int) (main.height * scale))
            );
            // Counted only after resize succeeds, so frames that return early are not counted.
            frameCount++;
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glColorMask(true, true, true, true);
            // Bound after resize, which guarantees the vertex array exists.
            GL30.glBindVertexArray(vao);
            // Runs before any pass reads IIllI's texture id or origin in runPass.
            IIllI.maybeUpdate(cam);
            if (DEBUG_TIMING) {
                // Reads back the other query set before this frame starts writing to the current
                // one.
                collectQueries();
                passCount = PostPassRegistry.passes().size() + PostPassRegistry.deferredPasses().size();
                queryMark(0);
            }
            drawSky(
                    colorTexture.glId(),
                    depthTexture.glId(),
                    projection,
                    viewRotation,
                    cam,
                    strength,
                    skyFactor
            );
            // accumCleared is true exactly when bindAccum ran this frame, that is, when deferred
            // passes or the overlay drew.
            runSkyPasses(accumCleared);
            if (DEBUG_TIMING) {
                // Marks this frame's set for reading next frame, then switches sets so the next
                // frame's timestamps don't overwrite it.
                queryPending[queryIndex] = true;
                queryIndex ^= 1;
                logTimings();
            }
            rendered = true;
        } catch (RuntimeException e) {
            MrityuDemo.LOGGER.error(constant$31(), new Object[] {e});
        } finally {
            // Passes are registered anew each frame; clearing in finally stops a failed frame's
            // passes from leaking into the next.
            PostPassRegistry.clear();
            // Bound sampler objects override texture parameters, so units 0 to 15, which cover
            // every unit this class uses, are reset to sampler 0 for later rendering.
            for (int i = 0; i < 16; i++) {
                GL33.glBindSampler(i, 0);
            }
            // Undoes the ONE/ONE additive blending the passes set up.
            GL14.glBlendFuncSeparate(
                    previousBlendRgbSrc,
                    previousBlendRgbDst,
                    previousBlendAlphaSrc,
                    previousBlendAlphaDst
            );
            GL20.glBlendEquationSeparate(previousBlendRgb, previousBlendAlpha);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousPixelUnpackBuffer);
            // Restored last, after the explicit bindings, so the snapshot has the final say on
            // everything it covers.
            state.restore();
        }
        // The final pass is built only when rendering completed, so it never refers to half-drawn
        // targets.
        return rendered ? finalPass(intensity, prefixFactor, sunX, sunY, shaftInner, shaftOuter) : null;
    }

    /**
     * Accepts a sun only when 0 < inner < outer and inner is larger than the inner radius already
     * stored. Among several calls in one frame, the one with the largest inner radius wins: inner
     * 2 then inner 1.5 keeps 2. updateSunScreen zeroes the stored radii each frame, so a sun has
     * to be set every frame before do__5.
     */
    public static void setSun(Vec3 worldPosition, float outerRadius, float innerRadius) {
        if (worldPosition != null && innerRadius > 0.0F && outerRadius > innerRadius && innerRadius > shaftInner) {
            lastSunX = worldPosition.x;
            lastSunY = worldPosition.y;
            lastSunZ = worldPosition.z;
            shaftOuter = outerRadius;
            shaftInner = innerRadius;
        }
    }

    /**
     * Empties sunScreen, consumes the stored radii, and fills in screen values only for a set sun
     * in front of the camera. The view matrix carries rotation only, so the sun is placed relative
     * to the camera by subtracting cam. Radii are scaled by m11 / w * 0.5, the screen-height
     * fraction one world unit covers at that depth.
     */
    private static void updateSunScreen(Matrix4f projection, Matrix4f viewRotation, Vec3 cam) {
        sunScreen[0] = 0.0f;
        sunScreen[1] = 0.0f;
        sunScreen[2] = 0.0f;
        sunScreen[3] = 0.0f;
        float inner = shaftInner;
        float outer = shaftOuter;
        // Zeroed before any early return, so a sun that is behind the camera this frame still has
        // to be set again.
        shaftInner = 0.0f;
        shaftOuter = 0.0f;
        // No accepted setSun since the last frame: sunScreen stays all zeros.
        if (inner <= 0.0f) {
            return;
        }
        TMP_VIEW_PROJ.set(projection).mul(viewRotation);
        TMP_SUN.set((float) (lastSunX - cam.x), (float) (lastSunY - cam.y), (float) (lastSunZ - cam.z), 1.0f);
        TMP_VIEW_PROJ.transform(TMP_SUN);
        // w at or below 0.05 means the sun is behind or almost at the camera, where dividing by w
        // would flip or blow up the result.
        if (TMP_SUN.w <= 0.05f) {
            return;
        }
        // For example, m11 = 1.5 and w = 10 give 0.075, so an inner radius of 20 becomes 1.5 and
        // an outer radius of 60 becomes 4.5.
        float px = projection.m11() / TMP_SUN.w * HALF;
        float innerPx = inner * px;
        float outerPx = outer * px;
        // Keeps the inner-to-outer ratio while capping the outer radius: outer 4.5 becomes 3, and
        // inner 1.5 becomes 1.5 × 3/4.5 = 1.0.
        if (outerPx > BLUR_CAP) {
            innerPx *= BLUR_CAP / outerPx;
            outerPx = BLUR_CAP;
        }
        // Perspective divide, then NDC -1..1 mapped to 0..1: an NDC x of 0.4 becomes 0.7.
        sunScreen[0] = TMP_SUN.x / TMP_SUN.w * HALF + HALF;
        sunScreen[1] = TMP_SUN.y / TMP_SUN.w * HALF + HALF;
        sunScreen[2] = innerPx;
        sunScreen[3] = outerPx;
    }

    /**
     * Checks registered passes and deferred passes, each list against its own prefix constant, and
     * stops at the first match.
     */
    private static boolean hasPrefixedPass() {
        for (PostPass pass : PostPassRegistry.passes()) {
            if (pass.program().startsWith(constant$32())) {
                return true;
            }
        }
        for (PostPass pass : PostPassRegistry.deferredPasses()) {
            if (pass.program().startsWith(constant$33())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the pass that composes this frame's results. The texture ids and sky light are copied
     * into locals so the setup lambda uses this frame's values when it runs later. Without
     * accumulation content, HALF_TARGET's texture stands in for the accumulation texture and its
     * flag uniform is 0.
     */
    private static PostPass finalPass(float intensity, float prefixFactor, float sunX, float sunY, float inner, float outer) {
        int halfTex = HALF_TARGET.do_;
        boolean useAccum = accumCleared;
        // A valid texture is still bound in that slot, so the shader always has something to
        // sample, and the flag below says whether to use it.
        int accumTex = useAccum ? ACCUM_TARGET.do_ : HALF_TARGET.do_;
        int upTex = UP_TARGETS[1].do_;
        int mipTex = MIP_TARGETS[1].do_;
        int eighthTex = SIZE_EIGHTH.do_;
        int tap3Tex = TAP_3.do_;
        int tap4Tex = TAP_4.do_;
        int skyHalfTex = SKY_HALF.do_;
        int tinyTex = TINY_TARGET.do_;
        float light = skyLight;
        // The setup runs later, when the returned pass is applied, not now.
        return new PostPass(constant$34(), setup -> {
            setup.glTexture(constant$35(), halfTex);
            setup.glTexture(constant$36(), upTex);
            setup.glTexture(constant$37(), mipTex);
            setup.glTexture(constant$38(), eighthTex);
            setup.glTexture(constant$39(), tap3Tex);
            setup.glTexture(constant$40(), tap4Tex);
            setup.glTexture(constant$41(), skyHalfTex);
            setup.glTexture(constant$42(), tinyTex);
            setup.glTexture(constant$43(), accumTex);
            setup.f1(constant$44(), light);
            // A fixed value of 7.0, sent every frame.
            setup.f1(constant$45(), 7.0F);
            setup.f1(constant$46(), intensity);
            setup.f1(constant$47(), prefixFactor);
            setup.f1(constant$48(), useAccum ? 1.0f : 0.0f);
            // Sun UV position and both radii in one vec4; all zeros when no sun was accepted this
            // frame.
            setup.f4(constant$49(), sunX, sunY, inner, outer);
        });
    }

    /**
     * Clears HALF_TARGET and draws every registered pass into it with ONE/ONE additive blending,
     * so their outputs add up. Deferred passes add into the accumulation target under the same
     * blend state. The inverse and combined matrices are computed once and shared by every pass.
     * When StreakBuffer has something shown and IIl1l.ready2() holds, an overlay draws into
     * TEMP_TARGET, composites it into the accumulation target, and then a second draw adds
     * directly there.
     */
    private static void drawSky(
            int colorTexture,
            int depthTexture,
            Matrix4f projection,
            Matrix4f viewRotation,
            Vec3 cam,
            float strength,
            float skyFactor
    ) {
        Matrix4f inverseProjection = new Matrix4f(projection).invert();
        Matrix4f inverseView = new Matrix4f(viewRotation).invert();
        // Projection times view rotation, matching the order updateSunScreen uses.
        Matrix4f viewProjection = new Matrix4f(projection).mul(viewRotation);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, HALF_TARGET.fbo);
        GL11.glViewport(0, 0, HALF_TARGET.width, HALF_TARGET.height);
        // Clearing first is required because additive blending would otherwise add to the previous
        // frame's contents.
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, CLEAR_BUF);
        GL11.glEnable(GL11.GL_BLEND);
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
        // ONE/ONE on both colour and alpha makes each pass a pure sum.
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
        for (PostPass pass : PostPassRegistry.passes()) {
            runPass(pass, HALF_TARGET, colorTexture, depthTexture, inverseProjection, inverseView, viewProjection, cam, strength, skyFactor);
        }
        // bindAccum runs only when there is deferred work, so frames without it never create or
        // clear the accumulation target.
        if (!PostPassRegistry.deferredPasses().isEmpty()) {
            bindAccum();
            for (PostPass pass : PostPassRegistry.deferredPasses()) {
                runPass(pass, ACCUM_TARGET, colorTexture, depthTexture, inverseProjection, inverseView, viewProjection, cam, strength, skyFactor);
            }
        }
        // The overlay program is loaded only when StreakBuffer has something shown; a failed load
        // gives null, which skips the block.
        ShaderProgram overlay = StreakBuffer.anyShown() ? loadProgram(constant$50()) : null;
        if (overlay != null && IIl1l.ready2()) {
            bindAccum();
            // Kept across frames and released with the other targets on resize.
            if (TEMP_TARGET == null) {
                TEMP_TARGET = do__28(targetWidth, targetHeight, GL30.GL_RGBA16F, GL11.GL_NEAREST);
            }
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, TEMP_TARGET.fbo);
            GL11.glViewport(0, 0, TEMP_TARGET.width, TEMP_TARGET.height);
            // Cleared each time, because the primary draw starts from empty.
            GL30.glClearBufferfv(GL11.GL_COLOR, 0, CLEAR_BUF);
            // m11 of the projection is passed on unchanged as the field-of-view term.
            float fov = projection.m11();
            IIl1l.drawPrimary(depthTexture, samplerNearest, viewProjection, inverseProjection, fov, cam, TEMP_TARGET.width, TEMP_TARGET.height, skyLight);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, ACCUM_TARGET.fbo);
            GL11.glViewport(0, 0, ACCUM_TARGET.width, ACCUM_TARGET.height);
            // Blending is still enabled with ONE/ONE from above, so the overlay's output adds to
            // what the deferred passes left.
            GL20.glUseProgram(overlay.id);
            bindTexture(overlay, constant$51(), 0, TEMP_TARGET.do_, samplerNearest);
            int location = overlay.location(constant$52());
            // The brightness uniform is optional; a program without it still draws.
            if (location >= 0) {
                GL20.glUniform1f(location, StreakBuffer.overlayBrightness());
            }
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            // Draws straight into the accumulation target, after the overlay composite.
            IIl1l.drawSecondary(depthTexture, samplerNearest, viewProjection, inverseProjection, fov, cam, ACCUM_TARGET.width, ACCUM_TARGET.height, skyLight);
        }
        // Disabled before runSkyPasses, whose steps overwrite their targets unless they enable
        // blending themselves.
        GL11.glDisable(GL11.GL_BLEND);
        // Phase 1 ends the registered-pass span that phase 0 began.
        queryMark(1);
    }

    /**
     * Creates the accumulation target on first use at the working size, binds it and sets its
     * viewport. Only the first call in a frame clears it, so deferred passes and the overlay keep
     * adding to one another. Setting accumCleared is also what makes runSkyPasses and finalPass
     * use it.
     */
    private static void bindAccum() {
        if (ACCUM_TARGET == null) {
            ACCUM_TARGET = do__28(targetWidth, targetHeight, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, ACCUM_TARGET.fbo);
        GL11.glViewport(0, 0, ACCUM_TARGET.width, ACCUM_TARGET.height);
        if (!accumCleared) {
            GL30.glClearBufferfv(GL11.GL_COLOR, 0, CLEAR_BUF);
            accumCleared = true;
        }
    }

    /**
     * Draws one registered pass as a full-screen triangle into the currently bound target. A pass
     * whose program fails to load is skipped without drawing. Fixed inputs are set first, so
     * pass.setup() runs last and can override any of them or bind extra textures from unit 3
     * upward.
     */
    private static void runPass(
            PostPass pass,
            FxTarget target,
            int colorTexture,
            int depthTexture,
            Matrix4f inverseProjection,
            Matrix4f inverseView,
            Matrix4f viewProjection,
            Vec3 cam,
            float strength,
            float skyFactor
    ) {
        ShaderProgram program = loadProgram(pass.program());
        if (program == null) {
            return;
        }
        GL20.glUseProgram(program.id);
        // The shared writer must point at this program, or the setup callback would look up
        // locations in the wrong one.
        UNIFORMS.program = program;
        // Units 0-2 are taken by the fixed inputs below.
        UNIFORMS.nextUnit = 3;
        // Colour is sampled linearly and depth with nearest filtering, since averaging
        // neighbouring depths would give positions that are not on any surface.
        activateTexture(0, colorTexture, samplerLinear);
        activateTexture(1, depthTexture, samplerNearest);
        setSampler(program, constant$53(), 0);
        setSampler(program, constant$54(), 1);
        int extraTexture = IIllI.getTextureId();
        // A zero id means IIllI has no texture, so unit 2 is left as it was and its sampler
        // uniform is not set.
        if (extraTexture != 0) {
            activateTexture(2, extraTexture, samplerNearest);
            setSampler(program, constant$55(), 2);
        }
        int worldX = IIllI.getOriginX();
        int worldZ = IIllI.getOriginZ();
        // x and z: the IIllI origin relative to the camera. z and w: the origin taken modulo 512
        // with floorMod, so it is never negative; worldX = -5 gives 507, not -5.
        UNIFORMS.f4(
                constant$56(),
                (float) (worldX - cam.x),
                (float) (worldZ - cam.z),
                Math.floorMod(worldX, 512),
                Math.floorMod(worldZ, 512)
        );
        // The first component is 1 only when IIllI is active and its texture exists; the second
        // carries the camera height.
        UNIFORMS.f2(constant$57(), IIllI.isActive() && extraTexture != 0 ? 1.0f : 0.0f, (float) cam.y);
        setMatrix(program, constant$58(), inverseProjection);
        // Tells shaders whether the device's depth range is 0..1 or -1..1, which changes how depth
        // is turned back into position.
        UNIFORMS.f1(constant$59(), RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1.0f : 0.0f);
        setMatrix(program, constant$60(), inverseView);
        setMatrix(program, constant$61(), viewProjection);
        // The size of the target being drawn, which for registered passes is half the working
        // size.
        UNIFORMS.f2(constant$62(), target.width, target.height);
        UNIFORMS.f1(constant$63(), strength);
        UNIFORMS.f1(constant$64(), skyLight);
        UNIFORMS.f4(constant$65(), (float) (SKY_HEIGHT - cam.y), skyFactor, 0.0f, 0.0f);
        UNIFORMS.f1(constant$66(), 0.0f);
        // Runs after every fixed uniform, so the pass's own values win where names overlap.
        pass.setup().accept(UNIFORMS);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    /**
     * Runs the fixed sequence that turns HALF_TARGET, plus the accumulation target when it has
     * content, into the textures finalPass reads: a mip chain, a tinted upsample chain, quarter
     * and eighth copies, a shaft pass with chained blurs and glow, then edges, a grid reduction
     * and a compose pass. The order matters because each step samples targets written by earlier
     * steps.
     */
    private static void runSkyPasses(boolean accumHasContent) {
        ShaderProgram downsample = loadProgram(constant$67());
        ShaderProgram blend = loadProgram(constant$68());
        ShaderProgram upsample = loadProgram(constant$69());
        ShaderProgram shaft = loadProgram(constant$70());
        ShaderProgram blur = loadProgram(constant$71());
        ShaderProgram edges = loadProgram(constant$72());
        ShaderProgram grid = loadProgram(constant$73());
        ShaderProgram compose = loadProgram(constant$74());
        // All eight programs are required; a missing one throws, do__5 catches it, and no final
        // pass is produced that frame.
        if (downsample == null || blend == null || upsample == null
                || shaft == null || blur == null || edges == null
                || grid == null || compose == null) {
            throw new IllegalStateException(constant$99());
        }
        // HALF_TARGET is round(w*0.5) wide while MIP_TARGETS[1] is w>>1 wide, so for odd sizes
        // they can differ by one pixel (569 against 568 for a height of 1137); linear sampling
        // covers the gap.
        drawStep(downsample, MIP_TARGETS[1], 1.0F, constant$75(), HALF_TARGET.do_);
        // Adds the accumulation result on top of the downsampled half target, using a different
        // sampler name, under ONE/ONE blending.
        if (accumHasContent) {
            GL11.glEnable(GL11.GL_BLEND);
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
            drawStep(downsample, MIP_TARGETS[1], 1.0F, constant$76(), ACCUM_TARGET.do_);
            GL11.glDisable(GL11.GL_BLEND);
        }
        // Writes into SIZE_HALF, which has the same size as MIP_TARGETS[1].
        drawStep(blend, SIZE_HALF, 0.0F, constant$77(), MIP_TARGETS[1].do_);
        // Level 2 is built from SIZE_HALF, so the whole chain below sees the blended result, not
        // raw MIP_TARGETS[1].
        drawStep(downsample, MIP_TARGETS[2], 0.0F, constant$78(), SIZE_HALF.do_);
        // Each level halves the previous one; for 2022x1137, level 7 is 15x8.
        for (int level = 3; level <= 7; level++) {
            drawStep(downsample, MIP_TARGETS[level], 0.0F, constant$79(), MIP_TARGETS[level - 1].do_);
        }
        // Runs from the smallest level upward because each level reads the upsample result of the
        // level above. Level 6 reads MIP_TARGETS[7] in its place, and level 1 uses SIZE_HALF as
        // its own-level input.
        for (int level = 6; level >= 1; level--) {
            bindTarget(upsample, UP_TARGETS[level]);
            int lowerMip = level == 1 ? SIZE_HALF.do_ : MIP_TARGETS[level].do_;
            int higherMip = level == 6 ? MIP_TARGETS[7].do_ : UP_TARGETS[level + 1].do_;
            bindTexture(upsample, constant$80(), 0, lowerMip, samplerLinear);
            bindTexture(upsample, constant$81(), 1, higherMip, samplerLinear);
            // Tints the level's weight; with sky light 0, level 1 gets (1.16, 0.97, 0.74) × 0.30 =
            // (0.348, 0.291, 0.222).
            float[] tint = sunFactors(level);
            setVec4(
                    upsample,
                    constant$82(),
                    tint[0] * MIP_WEIGHTS[level],
                    tint[1] * MIP_WEIGHTS[level],
                    tint[2] * MIP_WEIGHTS[level],
                    0.0f
            );
            // Only level 6 reads raw MIP_TARGETS[7], so only it gets level 7's tinted weight; the
            // other levels take the coarser upsample result unchanged with weight (1, 1, 1).
            if (level == 6) {
                float[] tail = sunFactors(7);
                setVec4(
                        upsample,
                        constant$83(),
                        tail[0] * MIP_WEIGHTS[7],
                        tail[1] * MIP_WEIGHTS[7],
                        tail[2] * MIP_WEIGHTS[7],
                        0.0f
                );
            } else {
                setVec4(upsample, constant$84(), 1.0f, 1.0f, 1.0f, 0.0f);
            }
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        }
        // Built from MIP_TARGETS[1] after the upsample chain; the eighth-size target comes from
        // this quarter target.
        drawStep(downsample, SIZE_QUARTER, 0.0F, constant$85(), MIP_TARGETS[1].do_);
        drawStep(downsample, SIZE_EIGHTH, 0.0F, constant$86(), SIZE_QUARTER.do_);
        queryMark(2);
        // The shaft pass reads the half-size mip and the eighth-size copy and writes TAP_0, the
        // source of both blur chains.
        bindTarget(shaft, TAP_0);
        bindTexture(shaft, constant$87(), 0, MIP_TARGETS[1].do_, samplerLinear);
        bindTexture(shaft, constant$88(), 1, SIZE_EIGHTH.do_, samplerLinear);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        // Ties blur offsets to the blur target's height: a height of 284 gives 0.789, so row 2
        // moves 7 × 0.789 ≈ 5.5 units with amount 220 × 0.789 ≈ 173.6.
        float texel = TAP_0.height / FULL_TURN;
        int source = TAP_0.do_;
        for (int i = 0; i < BLUR_TAPS.length; i++) {
            // Ping-pongs so no pass reads the target it writes: i=0 writes TAP_1, i=1 TAP_2, i=2
            // TAP_1 again, and i=3 writes TAP_3, which keeps the chain's result.
            FxTarget destination = i == BLUR_TAPS.length - 1 ? TAP_3 : (i % 2 == 0 ? TAP_1 : TAP_2);
            drawTap(blur, destination, source, BLUR_TAPS[i][0], BLUR_TAPS[i][1] * texel, BLUR_TAPS[i][2] * texel, BLUR_TAPS[i][3]);
            source = destination.do_;
        }
        // Cleared because the glow chains below add into it. The viewport is not set first; clears
        // ignore the viewport, and scissor testing is off.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, TAP_4.fbo);
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, CLEAR_BUF);
        // TAP_1 and TAP_2 are reused as scratch here, which is fine because the previous chain's
        // result is already in TAP_3. Each glow chain restarts from TAP_0 with offsets of 1, 7 and
        // 49 units.
        for (float[] tap : GLOW_TAPS) {
            drawTap(blur, TAP_1, TAP_0.do_, tap[0], texel, tap[1] * texel, 0.0F);
            drawTap(blur, TAP_2, TAP_1.do_, tap[0], 7.0f * texel, tap[1] * texel, 0.0F);
            GL11.glEnable(GL11.GL_BLEND);
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
            // Only this last step of each chain blends, so three chains add up in TAP_4 while the
            // intermediate targets are overwritten.
            drawTap(blur, TAP_4, TAP_2.do_, tap[0], 49.0f * texel, tap[1] * texel, 0.11F);
            GL11.glDisable(GL11.GL_BLEND);
        }
        // Phase 3 ends the shaft-and-blur span and starts the grid span.
        queryMark(3);
        bindTarget(edges, GRID_TARGET);
        bindTexture(edges, constant$89(), 0, SIZE_EIGHTH.do_, samplerLinear);
        // A fixed integer 5 is sent to this uniform; a missing uniform gives location -1, which GL
        // ignores.
        GL20.glUniform1i(edges.location(constant$90()), 5);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        // Reduces the 32x18 grid to a 2x1 target with nearest sampling, so each read gets one grid
        // cell's exact value.
        bindTarget(grid, TINY_TARGET);
        bindTexture(grid, constant$91(), 0, GRID_TARGET.do_, samplerNearest);
        bindTexture(grid, constant$92(), 1, SIZE_EIGHTH.do_, samplerLinear);
        // Must match GRID_TARGET's size, which resize builds from the same constants.
        GL20.glUniform2i(grid.location(constant$93()), GRID_W, GRID_H);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        bindTarget(compose, SKY_HALF);
        bindTexture(compose, constant$94(), 0, TINY_TARGET.do_, samplerNearest);
        // Both arrays go up as vec4 arrays; the count uniform is 24/4 = 6.
        GL20.glUniform4fv(compose.location(constant$95()), LIGHT_PARAMS);
        GL20.glUniform4fv(compose.location(constant$96()), LIGHT_COLORS);
        GL20.glUniform1i(compose.location(constant$97()), LIGHT_PARAMS.length / 4);
        // The three strengths from AttackStages are read at this point in the frame, not when
        // do__5 started.
        setVec4(
                compose,
                constant$98(),
                AttackStages.firstStrength(),
                AttackStages.secondStrength(),
                AttackStages.thirdStrength(),
                0.0f
        );
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        // Phase 4 is the last timestamp; collectQueries measures the total from phase 0 to here.
        queryMark(4);
    }

    /**
     * Uses the frame's sky light, so the same level is tinted the same way throughout one frame.
     */
    private static float[] sunFactors(int level) {
        return tintFor(level, skyLight);
    }

    /**
     * Levels 1 to 3 get warm-to-neutral base tints and every other level gets the cool default
     * (0.9, 0.99, 1.12). Each channel then moves toward white by amount × 0.7. With amount 1,
     * level 1's red becomes 1.16 + (1 - 1.16) × 0.7 = 1.048 and its blue 0.74 + 0.26 × 0.7 =
     * 0.922; with amount 0 the base tint is returned unchanged.
     */
    static float[] tintFor(int level, float amount) {
        float r = 0.9f;
        float g = 0.99f;
        float b = 1.12f;
        if (level == 1) {
            r = 1.16f;
            g = 0.97f;
            b = 0.74f;
        } else if (level == 2) {
            r = 1.10f;
            g = 0.99f;
            b = 0.82f;
        } else if (level == 3) {
            r = 1.0f;
            g = 1.0f;
            b = 0.98f;
        }
        // The 0.7 factor means the tint never becomes fully white even at full sky light.
        float blend = amount * 0.7f;
        return new float[] {
                r + (1.0f - r) * blend,
                g + (1.0f - g) * blend,
                b + (1.0f - b) * blend
        };
    }

    /**
     * Draws one blur step from source into target with the offset, amount and sparkle packed into
     * one vec4. The fixed integer 6 is sent without checking its location; if the uniform is
     * missing, GL ignores location -1.
     */
    private static void drawTap(ShaderProgram program, FxTarget target, int source, float offsetX, float offsetY, float amount, float sparkle) {
        bindTarget(program, target);
        bindTexture(program, constant$100(), 0, source, samplerLinear);
        setVec4(program, constant$101(), offsetX, offsetY, amount, sparkle);
        GL20.glUniform1i(program.location(constant$102()), 6);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    /**
     * A single-input pass: binds the target and one source on unit 0. The offset uniform is set
     * only when the program declares it, so downsample and blend can share this helper.
     */
    private static void drawStep(ShaderProgram program, FxTarget target, float offset, String sampler, int source) {
        bindTarget(program, target);
        bindTexture(program, sampler, 0, source, samplerLinear);
        int location = program.location(constant$103());
        if (location >= 0) {
            GL20.glUniform1f(location, offset);
        }
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    /**
     * Every internal step gets the frame's sky light as its scale uniform.
     */
    private static void bindTarget(ShaderProgram program, FxTarget target) {
        do__18(program, target, skyLight);
    }

    /**
     * Binds the draw framebuffer, matches the viewport to it and activates the program, so
     * glUniform calls afterwards go to this program. Package-private so other classes can draw
     * with their own scale value; the size and scale uniforms are optional.
     */
    static void do__18(ShaderProgram program, FxTarget target, float scale) {
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.fbo);
        GL11.glViewport(0, 0, target.width, target.height);
        // Must come before the glUniform calls below, which apply only to the program in use.
        GL20.glUseProgram(program.id);
        int outSize = program.location(constant$104());
        if (outSize >= 0) {
            GL20.glUniform2f(outSize, target.width, target.height);
        }
        int scaleLocation = program.location(constant$105());
        if (scaleLocation >= 0) {
            GL20.glUniform1f(scaleLocation, scale);
        }
    }

    /**
     * Binds the texture and sampler to a unit, then points the named sampler uniform at it; the
     * program must already be in use.
     */
    static void bindTexture(ShaderProgram program, String name, int unit, int texture, int sampler) {
        activateTexture(unit, texture, sampler);
        setSampler(program, name, unit);
    }

    /**
     * Switches back to unit 0 afterwards, so other code that binds without choosing a unit does
     * not disturb unit 2 or higher. A sampler of 0 leaves the texture's own filtering in charge.
     */
    private static void activateTexture(int unit, int texture, int sampler) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL33.glBindSampler(unit, sampler);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /**
     * Skips names the program does not declare or that the linker removed, so shaders can leave
     * inputs out.
     */
    static void setSampler(ShaderProgram program, String name, int unit) {
        int location = program.location(name);
        if (location >= 0) {
            GL20.glUniform1i(location, unit);
        }
    }

    /**
     * Same missing-uniform rule as setSampler; the program must already be in use.
     */
    static void setVec4(ShaderProgram program, String name, float x, float y, float z, float w) {
        int location = program.location(name);
        if (location >= 0) {
            GL20.glUniform4f(location, x, y, z, w);
        }
    }

    /**
     * Uploads column-major, as JOML stores it, so no transpose is requested.
     */
    private static void setMatrix(ShaderProgram program, String name, Matrix4f matrix) {
        int location = program.location(name);
        if (location >= 0) {
            // clear() resets the position to 0, and JOML's get(FloatBuffer) writes 16 floats from
            // that position without moving it, so the buffer is ready to pass on directly.
            MATRIX_BUF.clear();
            matrix.get(MATRIX_BUF);
            GL20.glUniformMatrix4fv(location, false, MATRIX_BUF);
        }
    }

    /**
     * Creates the vertex array and both samplers on first use, then rebuilds every target only
     * when the size changed or the set is incomplete. For 2022x1137: HALF 1011x569, MIP1 and UP1
     * 1011x568, MIP7 15x8, QUARTER 505x284, EIGHTH 252x142, TAP 506x284, SKY_HALF 1011x568, plus
     * the fixed 32x18 grid and 2x1 tiny targets.
     */
    private static void resize(int width, int height) {
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
        }
        if (samplerLinear == 0) {
            samplerLinear = createSampler(GL11.GL_LINEAR);
            samplerNearest = createSampler(GL11.GL_NEAREST);
        }
        boolean targetSetComplete = targetsReady();
        // The common path: same size and every target present, so nothing is rebuilt and no GL
        // objects are touched.
        if (width == targetWidth && height == targetHeight && HALF_TARGET != null && targetSetComplete) {
            return;
        }
        // A wrong-sized or partly filled array set is replaced by fresh arrays before the release
        // step runs.
        if (!targetSetComplete) {
            MIP_TARGETS = new FxTarget[8];
            UP_TARGETS = new FxTarget[7];
        }
        // Also deletes the lazily made accumulation and overlay targets, so they are recreated at
        // the new size when next needed.
        releaseTargets();
        targetWidth = width;
        targetHeight = height;
        // Math.round rounds .5 up, so a height of 1137 gives 569 here while 1137 >> 1 gives 568
        // elsewhere.
        HALF_TARGET = do__28(
                Math.max(2, Math.round(width * HALF)),
                Math.max(2, Math.round(height * HALF)),
                GL30.GL_RGBA16F,
                GL11.GL_LINEAR
        );
        for (int level = 1; level <= 7; level++) {
            // Shifting can reach zero for very small sizes; do__28 raises each side to at least 1.
            MIP_TARGETS[level] = do__28(width >> level, height >> level, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        }
        SIZE_HALF = do__28(width >> 1, height >> 1, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        for (int level = 1; level <= 6; level++) {
            UP_TARGETS[level] = do__28(width >> level, height >> level, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        }
        SIZE_QUARTER = do__28(width >> 2, height >> 2, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        SIZE_EIGHTH = do__28(width >> 3, height >> 3, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        int blurWidth = Math.round(width * QUARTER);
        int blurHeight = Math.round(height * QUARTER);
        TAP_0 = do__28(blurWidth, blurHeight, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        TAP_1 = do__28(blurWidth, blurHeight, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        TAP_2 = do__28(blurWidth, blurHeight, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        TAP_3 = do__28(blurWidth, blurHeight, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        TAP_4 = do__28(blurWidth, blurHeight, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        SKY_HALF = do__28(width >> 1, height >> 1, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        // 32-bit floats and nearest filtering for the two small targets, which carry exact
        // per-cell values and not smooth images.
        GRID_TARGET = do__28(GRID_W, GRID_H, GL30.GL_RGBA32F, GL11.GL_NEAREST);
        TINY_TARGET = do__28(2, 1, GL30.GL_RGBA32F, GL11.GL_NEAREST);
    }

    /**
     * Public check that the target arrays have the expected shape and, once HALF_TARGET exists,
     * that mip levels 1 to 7 and upsample levels 1 to 6 are filled. Before the first build it
     * returns true whenever the shapes are right, since empty slots are expected then.
     */
    public static boolean targetsReady() {
        if (MIP_TARGETS == null || UP_TARGETS == null || MIP_TARGETS.length != 8 || UP_TARGETS.length != 7) {
            return false;
        }
        if (HALF_TARGET == null) {
            return true;
        }
        for (int i = 1; i <= 7; i++) {
            if (MIP_TARGETS[i] == null) {
                return false;
            }
            if (i <= 6 && UP_TARGETS[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts only frames that got past the early returns and through resize in do__5.
     */
    public static int frameCount() {
        return frameCount;
    }

    /**
     * Deletes the GL texture and framebuffer of every target, including array slots, and nulls the
     * array slots and the three targets created or checked lazily. The other single-target fields
     * keep their old references until resize overwrites them right after.
     */
    private static void releaseTargets() {
        FxTarget[] targets = {
                HALF_TARGET,
                SIZE_HALF,
                SIZE_QUARTER,
                SIZE_EIGHTH,
                TAP_0,
                TAP_1,
                TAP_2,
                TAP_3,
                TAP_4,
                SKY_HALF,
                GRID_TARGET,
                TINY_TARGET,
                ACCUM_TARGET,
                TEMP_TARGET
        };
        for (FxTarget target : targets) {
            do__27(target);
        }
        // Slot 0 of both arrays is always null, which do__27 skips.
        for (int i = 0; i < MIP_TARGETS.length; i++) {
            do__27(MIP_TARGETS[i]);
            MIP_TARGETS[i] = null;
        }
        for (int i = 0; i < UP_TARGETS.length; i++) {
            do__27(UP_TARGETS[i]);
            UP_TARGETS[i] = null;
        }
        HALF_TARGET = null;
        ACCUM_TARGET = null;
        TEMP_TARGET = null;
    }

    /**
     * Null-safe, so callers can pass slots that were never filled.
     */
    static void do__27(FxTarget target) {
        if (target != null) {
            GL11.glDeleteTextures(target.do_);
            GL30.glDeleteFramebuffers(target.fbo);
        }
    }

    /**
     * Creates a float texture of the given format and filter, attaches it to a new framebuffer and
     * clears it. Each side is raised to at least 1. An incomplete framebuffer throws
     * IllegalStateException with the status code appended. The new framebuffer is left bound, so
     * callers bind their own target before drawing.
     */
    static FxTarget do__28(int width, int height, int format, int filter) {
        FxTarget target = new FxTarget();
        target.width = Math.max(1, width);
        target.height = Math.max(1, height);
        target.do_ = GL11.glGenTextures();
        setupTexture(target.do_, target.width, target.height, format, filter);
        target.fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, target.do_, 0);
        // Selects the only attachment as the draw target, so the clear and later draws go to it.
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException(constant$106() + status);
        }
        // Clears right away, so a new target reads as black and not as uninitialised memory.
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, CLEAR_BUF);
        return target;
    }

    /**
     * Allocates storage without uploading data; the 0L pointer is read as an offset instead if a
     * pixel unpack buffer is bound, which do__5 unbinds beforehand. Clamp-to-edge keeps blur and
     * upsample taps from wrapping to the far edge.
     */
    private static void setupTexture(int tex, int width, int height, int internalFormat, int filter) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
    }

    /**
     * Clamp-to-edge with the given filter. Compare mode is off, so depth textures bound with these
     * samplers return raw depth values and not comparison results.
     */
    static int createSampler(int filter) {
        int sampler = GL33.glGenSamplers();
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL33.glSamplerParameteri(sampler, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        return sampler;
    }

    /**
     * Does nothing unless timing is on. On first use it generates the ids of both query sets,
     * detected by the first id still being zero, then records a GPU timestamp for this phase in
     * the current set.
     */
    private static void queryMark(int phase) {
        if (!DEBUG_TIMING) {
            return;
        }
        if (QUERY_IDS[0][0] == 0) {
            for (int[] ids : QUERY_IDS) {
                GL15.glGenQueries(ids);
            }
        }
        GL33.glQueryCounter(QUERY_IDS[queryIndex][phase], GL33.GL_TIMESTAMP);
    }

    // Reads back the timestamps of the previous frame once they are available.
    private static void collectQueries() {
        // The set not currently being written is the one issued last frame.
        int frame = queryIndex ^ 1;
        if (!queryPending[frame]) {
            return;
        }
        int[] ids = QUERY_IDS[frame];
        // Returns without blocking if the last timestamp is not ready yet; the set stays pending
        // and is tried again next frame.
        if (GL15.glGetQueryObjecti(ids[ids.length - 1], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) {
            return;
        }
        queryPending[frame] = false;
        long[] times = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // GL timestamps are in nanoseconds, so dividing differences by 1,000,000 gives
            // milliseconds.
            times[i] = GL33.glGetQueryObjecti64(ids[i], GL15.GL_QUERY_RESULT);
        }
        for (int i = 0; i < PASS_NAMES.length; i++) {
            recordTiming(PASS_NAMES[i], (times[i + 1] - times[i]) / 1_000_000.0);
        }
        // The total runs from phase 0 to phase 4 and includes every span.
        recordTiming(constant$107(), (times[ids.length - 1] - times[0]) / 1_000_000.0);
    }

    /**
     * Stores sum, count and maximum, so the log can print an average and a peak for each label.
     */
    private static void recordTiming(String label, double millis) {
        double[] total = TIMINGS.computeIfAbsent(label, key -> new double[3]);
        total[0] += millis;
        total[1] += 1.0;
        total[2] = Math.max(total[2], millis);
    }

    /**
     * Logs at most once per fixed interval measured with nanoTime, then clears the totals, so each
     * line covers only the frames since the previous line. Locale.ROOT keeps the decimal point the
     * same in every system locale.
     */
    private static void logTimings() {
        long now = System.nanoTime();
        if (now - lastLogNanos < constant$108()) {
            return;
        }
        lastLogNanos = now;
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, constant$109(), targetWidth, targetHeight, passCount));
        TIMINGS.forEach((label, total) -> line.append(String.format(
                Locale.ROOT,
                constant$110(),
                label,
                total[0] / Math.max(total[1], 1.0),
                total[2]
        )));
        MrityuDemo.LOGGER.info(line.toString());
        TIMINGS.clear();
    }

    // Decodes an encoded constant; the key is derived from the calling class name and the constant name.
    private static Object ZfX(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // Because ^ binds more loosely than +, the key is (classHash × 31 + nameHash) XOR the
        // mask. Each character is then XORed with the top 16 bits of a linear congruential step (×
        // 1103515245, + 12345). A long packs the first four characters as 16-bit parts from high
        // to low, an int packs the first two, and anything else becomes an interned string.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x7cbe151b;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Resolves on first use and caches the result in cell 0 through Linkage$.keep; later calls
     * read the cell and skip resolution. A LinkageError is cached too, so every later call throws
     * the same error. It runs during class initialisation for BUILTIN_NAMES, where an error makes
     * the class fail to initialise.
     */
    private static String constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Finds a static method on this class with type$0's signature and caches the handle in cell 1.
     * Reflective failures are turned into a matching LinkageError by Linkage$.failure, cached, and
     * rethrown on each use. Every outer constant accessor goes through this handle.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(IIl1I.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The same parameter shape as ZfX, (Lookup, String, Class, String) returning Object, which is
     * what Linkage$.constant checks its first parameter against.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as constant$0, but from here on each accessor uses the cell one above its own
     * number (constant$1 uses cell 2), because cell 1 holds the handle.
     */
    private static String constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$5() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$6() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$7() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$8() {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$9() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$10() {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Used only for the DEBUG_TIMING check during class initialisation, so a resolution failure
     * here also fails initialisation.
     */
    private static String constant$11() {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * constant$12 to constant$15 give the four labels in PASS_NAMES, also resolved during class
     * initialisation.
     */
    private static String constant$12() {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$13() {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$14() {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$15() {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * A single name that isBuiltin accepts besides BUILTIN_NAMES.
     */
    private static String constant$16() {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * constant$17 to constant$19 are the three prefixes that let a name go on to the resource
     * lookup.
     */
    private static String constant$17() {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$18() {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$19() {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$20() {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$21() {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$22() {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Passed to String.split, so it is read as a regular expression and not as literal text.
     */
    private static String constant$23() {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$24() {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$25() {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$26() {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$27() {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$28() {
        Linkage$ linked = Linkage$.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage$.keep(29,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(29, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Resolved as long.class, so Linkage$.constant unboxes the result to long; it divides elapsed
     * nanoseconds in the compile log.
     */
    private static long constant$29() {
        Linkage$ linked = Linkage$.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage$.keep(30,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(30, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$30() {
        Linkage$ linked = Linkage$.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage$.keep(31,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(31, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Message logged with the exception when a frame's rendering throws.
     */
    private static String constant$31() {
        Linkage$ linked = Linkage$.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage$.keep(32,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(32, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$32() {
        Linkage$ linked = Linkage$.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage$.keep(33,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(33, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$33() {
        Linkage$ linked = Linkage$.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage$.keep(34,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(34, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Program name of the final PostPass returned to the caller.
     */
    private static String constant$34() {
        Linkage$ linked = Linkage$.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage$.keep(35,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(35, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$35() {
        Linkage$ linked = Linkage$.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage$.keep(36,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(36, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$36() {
        Linkage$ linked = Linkage$.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage$.keep(37,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(37, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$37() {
        Linkage$ linked = Linkage$.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage$.keep(38,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(38, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$38() {
        Linkage$ linked = Linkage$.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage$.keep(39,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(39, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$39() {
        Linkage$ linked = Linkage$.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage$.keep(40,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(40, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$40() {
        Linkage$ linked = Linkage$.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage$.keep(41,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(41, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$41() {
        Linkage$ linked = Linkage$.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage$.keep(42,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(42, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$42() {
        Linkage$ linked = Linkage$.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage$.keep(43,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(43, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$43() {
        Linkage$ linked = Linkage$.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage$.keep(44,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(44, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$44() {
        Linkage$ linked = Linkage$.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage$.keep(45,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(45, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$45() {
        Linkage$ linked = Linkage$.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage$.keep(46,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(46, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$46() {
        Linkage$ linked = Linkage$.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage$.keep(47,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(47, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$47() {
        Linkage$ linked = Linkage$.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage$.keep(48,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(48, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$48() {
        Linkage$ linked = Linkage$.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage$.keep(49,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(49, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$49() {
        Linkage$ linked = Linkage$.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage$.keep(50,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(50, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Overlay program name; loaded only on frames where StreakBuffer has something shown.
     */
    private static String constant$50() {
        Linkage$ linked = Linkage$.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage$.keep(51,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(51, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$51() {
        Linkage$ linked = Linkage$.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage$.keep(52,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(52, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$52() {
        Linkage$ linked = Linkage$.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage$.keep(53,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(53, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$53() {
        Linkage$ linked = Linkage$.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage$.keep(54,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(54, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$54() {
        Linkage$ linked = Linkage$.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage$.keep(55,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(55, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$55() {
        Linkage$ linked = Linkage$.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage$.keep(56,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(56, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$56() {
        Linkage$ linked = Linkage$.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage$.keep(57,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(57, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$57() {
        Linkage$ linked = Linkage$.cells.get(58);
        if (linked == null) {
            try {
                linked = Linkage$.keep(58,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(58, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$58() {
        Linkage$ linked = Linkage$.cells.get(59);
        if (linked == null) {
            try {
                linked = Linkage$.keep(59,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(59, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$59() {
        Linkage$ linked = Linkage$.cells.get(60);
        if (linked == null) {
            try {
                linked = Linkage$.keep(60,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(60, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$60() {
        Linkage$ linked = Linkage$.cells.get(61);
        if (linked == null) {
            try {
                linked = Linkage$.keep(61,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(61, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$61() {
        Linkage$ linked = Linkage$.cells.get(62);
        if (linked == null) {
            try {
                linked = Linkage$.keep(62,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(62, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$62() {
        Linkage$ linked = Linkage$.cells.get(63);
        if (linked == null) {
            try {
                linked = Linkage$.keep(63,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(63, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$63() {
        Linkage$ linked = Linkage$.cells.get(64);
        if (linked == null) {
            try {
                linked = Linkage$.keep(64,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(64, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$64() {
        Linkage$ linked = Linkage$.cells.get(65);
        if (linked == null) {
            try {
                linked = Linkage$.keep(65,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(65, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$65() {
        Linkage$ linked = Linkage$.cells.get(66);
        if (linked == null) {
            try {
                linked = Linkage$.keep(66,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(66, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$66() {
        Linkage$ linked = Linkage$.cells.get(67);
        if (linked == null) {
            try {
                linked = Linkage$.keep(67,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(67, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * constant$67 to constant$74 name the eight programs runSkyPasses requires.
     */
    private static String constant$67() {
        Linkage$ linked = Linkage$.cells.get(68);
        if (linked == null) {
            try {
                linked = Linkage$.keep(68,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(68, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$68() {
        Linkage$ linked = Linkage$.cells.get(69);
        if (linked == null) {
            try {
                linked = Linkage$.keep(69,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(69, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$69() {
        Linkage$ linked = Linkage$.cells.get(70);
        if (linked == null) {
            try {
                linked = Linkage$.keep(70,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(70, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$70() {
        Linkage$ linked = Linkage$.cells.get(71);
        if (linked == null) {
            try {
                linked = Linkage$.keep(71,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(71, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$71() {
        Linkage$ linked = Linkage$.cells.get(72);
        if (linked == null) {
            try {
                linked = Linkage$.keep(72,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(72, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$72() {
        Linkage$ linked = Linkage$.cells.get(73);
        if (linked == null) {
            try {
                linked = Linkage$.keep(73,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(73, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$73() {
        Linkage$ linked = Linkage$.cells.get(74);
        if (linked == null) {
            try {
                linked = Linkage$.keep(74,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(74, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$74() {
        Linkage$ linked = Linkage$.cells.get(75);
        if (linked == null) {
            try {
                linked = Linkage$.keep(75,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(75, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$75() {
        Linkage$ linked = Linkage$.cells.get(76);
        if (linked == null) {
            try {
                linked = Linkage$.keep(76,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(76, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$76() {
        Linkage$ linked = Linkage$.cells.get(77);
        if (linked == null) {
            try {
                linked = Linkage$.keep(77,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(77, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$77() {
        Linkage$ linked = Linkage$.cells.get(78);
        if (linked == null) {
            try {
                linked = Linkage$.keep(78,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(78, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$78() {
        Linkage$ linked = Linkage$.cells.get(79);
        if (linked == null) {
            try {
                linked = Linkage$.keep(79,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(79, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$79() {
        Linkage$ linked = Linkage$.cells.get(80);
        if (linked == null) {
            try {
                linked = Linkage$.keep(80,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(80, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$80() {
        Linkage$ linked = Linkage$.cells.get(81);
        if (linked == null) {
            try {
                linked = Linkage$.keep(81,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(81, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$81() {
        Linkage$ linked = Linkage$.cells.get(82);
        if (linked == null) {
            try {
                linked = Linkage$.keep(82,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(82, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$82() {
        Linkage$ linked = Linkage$.cells.get(83);
        if (linked == null) {
            try {
                linked = Linkage$.keep(83,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(83, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$83() {
        Linkage$ linked = Linkage$.cells.get(84);
        if (linked == null) {
            try {
                linked = Linkage$.keep(84,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(84, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$84() {
        Linkage$ linked = Linkage$.cells.get(85);
        if (linked == null) {
            try {
                linked = Linkage$.keep(85,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(85, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$85() {
        Linkage$ linked = Linkage$.cells.get(86);
        if (linked == null) {
            try {
                linked = Linkage$.keep(86,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(86, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$86() {
        Linkage$ linked = Linkage$.cells.get(87);
        if (linked == null) {
            try {
                linked = Linkage$.keep(87,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(87, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$87() {
        Linkage$ linked = Linkage$.cells.get(88);
        if (linked == null) {
            try {
                linked = Linkage$.keep(88,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(88, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$88() {
        Linkage$ linked = Linkage$.cells.get(89);
        if (linked == null) {
            try {
                linked = Linkage$.keep(89,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(89, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$89() {
        Linkage$ linked = Linkage$.cells.get(90);
        if (linked == null) {
            try {
                linked = Linkage$.keep(90,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(90, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$90() {
        Linkage$ linked = Linkage$.cells.get(91);
        if (linked == null) {
            try {
                linked = Linkage$.keep(91,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(91, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$91() {
        Linkage$ linked = Linkage$.cells.get(92);
        if (linked == null) {
            try {
                linked = Linkage$.keep(92,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(92, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$92() {
        Linkage$ linked = Linkage$.cells.get(93);
        if (linked == null) {
            try {
                linked = Linkage$.keep(93,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(93, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$93() {
        Linkage$ linked = Linkage$.cells.get(94);
        if (linked == null) {
            try {
                linked = Linkage$.keep(94,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(94, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$94() {
        Linkage$ linked = Linkage$.cells.get(95);
        if (linked == null) {
            try {
                linked = Linkage$.keep(95,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(95, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$95() {
        Linkage$ linked = Linkage$.cells.get(96);
        if (linked == null) {
            try {
                linked = Linkage$.keep(96,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(96, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$96() {
        Linkage$ linked = Linkage$.cells.get(97);
        if (linked == null) {
            try {
                linked = Linkage$.keep(97,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(97, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$97() {
        Linkage$ linked = Linkage$.cells.get(98);
        if (linked == null) {
            try {
                linked = Linkage$.keep(98,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(98, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$98() {
        Linkage$ linked = Linkage$.cells.get(99);
        if (linked == null) {
            try {
                linked = Linkage$.keep(99,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(99, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Message of the exception thrown when any of those eight programs is missing.
     */
    private static String constant$99() {
        Linkage$ linked = Linkage$.cells.get(100);
        if (linked == null) {
            try {
                linked = Linkage$.keep(100,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(100, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$100() {
        Linkage$ linked = Linkage$.cells.get(101);
        if (linked == null) {
            try {
                linked = Linkage$.keep(101,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(101, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$101() {
        Linkage$ linked = Linkage$.cells.get(102);
        if (linked == null) {
            try {
                linked = Linkage$.keep(102,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(102, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$102() {
        Linkage$ linked = Linkage$.cells.get(103);
        if (linked == null) {
            try {
                linked = Linkage$.keep(103,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(103, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$103() {
        Linkage$ linked = Linkage$.cells.get(104);
        if (linked == null) {
            try {
                linked = Linkage$.keep(104,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(104, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$104() {
        Linkage$ linked = Linkage$.cells.get(105);
        if (linked == null) {
            try {
                linked = Linkage$.keep(105,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(105, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$105() {
        Linkage$ linked = Linkage$.cells.get(106);
        if (linked == null) {
            try {
                linked = Linkage$.keep(106,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(106, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Prefix of the incomplete-framebuffer message, to which do__28 appends the numeric status.
     */
    private static String constant$106() {
        Linkage$ linked = Linkage$.cells.get(107);
        if (linked == null) {
            try {
                linked = Linkage$.keep(107,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(107, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$107() {
        Linkage$ linked = Linkage$.cells.get(108);
        if (linked == null) {
            try {
                linked = Linkage$.keep(108,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(108, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * The second long constant: the minimum nanoseconds between timing log lines.
     */
    private static long constant$108() {
        Linkage$ linked = Linkage$.cells.get(109);
        if (linked == null) {
            try {
                linked = Linkage$.keep(109,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(109, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Header format filled with the working width, height and pass count.
     */
    private static String constant$109() {
        Linkage$ linked = Linkage$.cells.get(110);
        if (linked == null) {
            try {
                linked = Linkage$.keep(110,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(110, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Per-label format filled with the label, average milliseconds and maximum milliseconds; it is
     * the last accessor in the outer class and uses cell 111.
     */
    private static String constant$110() {
        Linkage$ linked = Linkage$.cells.get(111);
        if (linked == null) {
            try {
                linked = Linkage$.keep(111,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(111, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * A framebuffer and its single colour texture; do__28 makes both sides at least 1.
     */
    static final class FxTarget {
        /**
         * Texture id of the colour attachment, the value passed wherever a target is sampled.
         */
        int do_;
        int fbo;
        int width;
        int height;
    }

    /**
     * The Uniforms writer given to each registered pass's setup. program and nextUnit must be set
     * first, which runPass does. Missing uniforms are skipped quietly, and textures take units
     * from nextUnit up to 15, so after the three fixed inputs a pass can bind up to 13 more.
     */
    private static final class IIII implements Uniforms {
        /**
         * Active-uniform array sizes per program, filled on first use by arraySize and never
         * cleared here.
         */
        private static final Map<ShaderProgram, Map<String, Integer>> PROGRAM_UNIFORMS = new HashMap<>();
        /**
         * One-element direct buffers that glGetActiveUniform writes size and type into; cleared
         * before each use.
         */
        private static final IntBuffer sizeBuf = BufferUtils.createIntBuffer(1);
        private static final IntBuffer typeBuf = BufferUtils.createIntBuffer(1);
        /**
         * Grows as needed in vec4s and never shrinks.
         */
        private static FloatBuffer vecBuf = BufferUtils.createFloatBuffer(64);
        ShaderProgram program;
        /**
         * Next free texture unit; runPass resets it to 3 before each pass.
         */
        int nextUnit;

        /**
         * Looks up in the program set by runPass, so calling before that would fail on a null
         * program.
         */
        private int locate(String name) {
            return program.location(name);
        }

        // Active array size of a uniform, read once per program.
        private static int arraySize(ShaderProgram program, String name) {
            // The first call for a program lists all its active uniforms and stores their sizes
            // under names without any "[...]" suffix; later calls only read the map.
            Map<String, Integer> uniforms = PROGRAM_UNIFORMS.get(program);
            if (uniforms == null) {
                uniforms = new HashMap<>();
                int count = GL20.glGetProgrami(program.id, GL20.GL_ACTIVE_UNIFORMS);
                for (int i = 0; i < count; i++) {
                    sizeBuf.clear();
                    typeBuf.clear();
                    String uniformName = GL20.glGetActiveUniform(program.id, i, 256, sizeBuf, typeBuf);
                    int bracket = uniformName.indexOf('[');
                    // Array uniforms may be reported as "name[0]"; cutting at the bracket lets
                    // callers use the plain name.
                    uniforms.put(bracket >= 0 ? uniformName.substring(0, bracket) : uniformName, sizeBuf.get(0));
                }
                PROGRAM_UNIFORMS.put(program, uniforms);
            }
            Integer size = uniforms.get(name);
            // Unknown names give 0, which vec4s reads as "no size limit".
            return size == null ? 0 : size;
        }

        /**
         * Each scalar and vector setter skips the call when the uniform is not found, so passes
         * can send values their shader does not use.
         */
        @Override
        public void f1(String name, float value) {
            int location = locate(name);
            if (location >= 0) {
                GL20.glUniform1f(location, value);
            }
        }

        /**
         * Same missing-uniform rule as f1, for two components.
         */
        public void f2(String name, float valueA, float valueB) {
            int location = locate(name);
            if (location >= 0) {
                GL20.glUniform2f(location, valueA, valueB);
            }
        }

        /**
         * Same missing-uniform rule as f1, for three components.
         */
        public void f3(String name, float valueA, float valueB, float valueC) {
            int location = locate(name);
            if (location >= 0) {
                GL20.glUniform3f(location, valueA, valueB, valueC);
            }
        }

        /**
         * Same missing-uniform rule, for four components.
         */
        @Override
        public void f4(String name, float valueA, float valueB, float valueC, float valueD) {
            int location = locate(name);
            if (location >= 0) {
                GL20.glUniform4f(location, valueA, valueB, valueC, valueD);
            }
        }

        /**
         * Tries the name with an array suffix first and then the plain name. If the program
         * declares fewer entries than values holds, only the declared count is sent: an array of 4
         * vec4 with 24 floats sends the first 16. Otherwise the whole array goes up as length / 4
         * vectors.
         */
        @Override
        public void vec4s(String name, float[] values) {
            int location = locate(name + constant$111());
            if (location < 0) {
                location = locate(name);
            }
            if (location < 0) {
                return;
            }
            int count = arraySize(program, name);
            if (count > 0 && values.length / 4 > count) {
                // The scratch buffer is replaced by a larger one only when the declared count
                // needs more room.
                if (vecBuf.capacity() < count * 4) {
                    vecBuf = BufferUtils.createFloatBuffer(count * 4);
                }
                vecBuf.clear();
                // flip() sets the limit to the floats just written, which tells LWJGL how many
                // vectors to send.
                vecBuf.put(values, 0, count * 4).flip();
                GL20.glUniform4fv(location, vecBuf);
            } else {
                GL20.glUniform4fv(location, values);
            }
        }

        /**
         * Resolves a named texture through FxTextures under a fixed qualifier and then binds it
         * like any other GL texture id.
         */
        @Override
        public void texture(String field, String name) {
            glTexture(field, FxTextures.get(FxTextures.qualify(constant$112(), name)));
        }

        /**
         * Takes the next free unit for each texture. It does nothing when the uniform is missing,
         * the id is 0, or all 16 units are used, and in those cases no unit is consumed.
         */
        @Override
        public void glTexture(String field, int textureId) {
            int location = locate(field);
            if (location < 0 || nextUnit >= 16 || textureId == 0) {
                return;
            }
            int unit = nextUnit++;
            // Sampler 0, so the texture's own filter and wrap settings apply, unlike the fixed
            // inputs, which use the shared samplers.
            activateTexture(unit, textureId, 0);
            GL20.glUniform1i(location, unit);
        }

        // Decodes an encoded constant; the key is derived from the calling class name and the constant name.
        private static Object gLm(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
            // Same scheme as ZfX with a different mask; the lookup class here is IIII, so its
            // class-name hash also changes the key.
            int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x4b779e2f;
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                key = key * 1103515245 + 12345;
                chars[i] ^= key >>> 16;
            }
            if (type == long.class) {
                return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
            }
            if (type == int.class) {
                return chars[0] << 16 | chars[1];
            }
            return new String(chars).intern();
        }

        /**
         * Suffix tried first in vec4s; it uses cell 112, after the outer class's 112 cells.
         */
        private static String constant$111() {
            Linkage$ linked = Linkage$.cells.get(112);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(112,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(112, null, error);
                }
            }
            return (String) linked.get();
        }

        /**
         * The nested class's own handle, found on IIII and cached in cell 113, with the same error
         * handling as handle$0.
         */
        private static MethodHandle handle$1() {
            Linkage$ linked = Linkage$.cells.get(113);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(113, MethodHandles.lookup().findStatic(IIII.class, "", type$1()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(113, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(113, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * The same signature as type$0, matching gLm's parameters.
         */
        private static MethodType type$1() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }

        /**
         * Qualifier passed to FxTextures.qualify in texture(); it uses cell 114, the last one.
         */
        private static String constant$112() {
            Linkage$ linked = Linkage$.cells.get(114);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(114,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(114, null, error);
                }
            }
            return (String) linked.get();
        }
    }

    // Caches each resolved constant, or the linkage error it failed with, per cell.
    private static final class Linkage$ {
        /**
         * 115 cells cover every index used: 0 to 111 in the outer class and 112 to 114 in IIII.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(115);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value or error is meaningful; get checks error first.
         */
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the cell is read back, so when two
         * threads race, both get the first stored result and the loser's value is dropped.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed constant fails every use the same
         * way and is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap that must return a CallSite whose target type equals arguments[2];
         * otherwise it throws ClassCastException or WrongMethodTypeException, wrapped as
         * BootstrapMethodError. Errors pass through unwrapped.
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

        /**
         * Requires a bootstrap that takes at least two parameters, the first a Lookup. It invokes
         * it and passes the result through an identity handle of the requested class, so for
         * long.class a Long is unboxed and a value of the wrong type fails. Non-Error throwables
         * become BootstrapMethodError.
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
         * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
         * returned as is; otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and
         * anything else IncompatibleClassChangeError. The new error's cause is the original cause,
         * or the exception itself when it has none.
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
         * The unchecked cast to the type parameter lets any throwable, checked or not, be thrown
         * without being declared; the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
