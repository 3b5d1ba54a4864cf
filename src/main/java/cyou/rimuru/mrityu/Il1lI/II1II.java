/*
 * Collects glow rectangles and effect levels submitted during a frame, then renders them as a
 * bloom effect over the main framebuffer. Callers submit with glow, glowRect and the add methods,
 * and render runs the scene callback and the GPU passes. The passes run in a fixed order: copy the
 * scene, write lights into the half-size target, downsample, upsample back, measure into small
 * light and exposure targets, then composite. Render targets, samplers and the vertex array are
 * created lazily and resized when the main target changes size. Shader and uniform names are
 * resolved through lazily linked, cached string constants at the end of the class.
 */
package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.client.boss.IlI1;
import cyou.rimuru.rimulib.client.render.PostFxRenderer;
import cyou.rimuru.rimulib.client.render.ShaderProgram;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Visual post-processing: glow regions are submitted every frame with {@link #glow} /
 * {@link #glowRect}; {@link #render} then copies the scene, extracts the submitted
 * lights, blurs them through a downsample / upsample chain and composites the result
 * back into the main framebuffer in one full-screen pass.
 */
public final class II1II {
    /**
     * Upper bound on lights per frame; addLight drops submissions past it, which keeps lightData
     * (8 floats per light) from overflowing.
     */
    private static final int MAX_LIGHTS = 32;
    private static final int MAX_OCCLUDERS = 32;
    /**
     * Height of the light measurement target; its width is MAX_LIGHTS, and both sizes are also
     * passed to the exposure shader.
     */
    private static final int LIGHT_TEX_HEIGHT = 18;
    /**
     * Largest pixel count the blur chain starts from; larger main targets are scaled down
     * uniformly to fit, smaller ones keep scale 1.
     */
    private static final double PIXEL_BUDGET = 2_300_000.0;

    // Per-level gains of the upsample chain; index 0 is unused.
    private static final float[] BLUR_WEIGHTS = {0f, 0.30f, 0.24f, 0.17f, 0.12f, 0.08f, 0.05f, 0.04f};
    // Six vec4 parameter sets each, passed to the composite shader.
    private static final float[] PARAM_A = {
        -0.32f, 0.04f, 0.55f, 1.0f, -0.70f, 0.105f, 0.20f, 0.80f,
        -1.15f, 0.065f, 0.26f, 1.0f, 0.48f, 0.028f, 0.32f, 1.0f,
        -1.75f, 0.19f, 0.07f, 0.60f, 1.38f, 0.052f, 0.18f, 1.00f
    };
    private static final float[] PARAM_B = {
        1.00f, 0.78f, 0.38f, 0.00f, 0.45f, 0.78f, 1.00f, 0.00f,
        0.75f, 0.55f, 1.00f, 0.00f, 0.75f, 1.00f, 0.62f, 0.00f,
        0.80f, 0.85f, 1.00f, 0.00f, 1.00f, 0.62f, 0.72f, 0.00f
    };

    /** Strength presets for glow submissions. */
    public static final float FULL = 1.0F;
    public static final float HIGH = 0.8F;
    public static final float HALF = 0.5F;
    public static final float LOW = 0.2F;

    /**
     * Lights submitted since the last render call; render clears it in its finally block, so
     * submissions must be repeated every frame.
     */
    private static final List<Light> lights = new ArrayList<>();
    /**
     * The pulse, flash and haze levels are per-frame maxima of what add* received, in 0..1, and
     * are reset to 0 after each render call.
     */
    private static float pulse;
    private static float flash;
    private static float haze;
    /**
     * Full-resolution copy of the main color texture, read by the composite while the composite
     * writes back into that same texture.
     */
    private static IIl1I.FxTarget sceneTarget;
    private static IIl1I.FxTarget halfTarget;
    /**
     * Downsample levels indexed by shift; only slots 2..7 are allocated, each level being
     * halfWidth >> level by halfHeight >> level.
     */
    private static IIl1I.FxTarget[] downTargets = new IIl1I.FxTarget[8];
    /**
     * Upsample levels; slots 1..6 are allocated with the same sizes as the matching down levels,
     * so slot 1 matches halfTarget.
     */
    private static IIl1I.FxTarget[] upTargets = new IIl1I.FxTarget[7];
    /**
     * Counts frames in which the passes actually started, after all shaders loaded.
     */
    private static int frameCount;
    private static IIl1I.FxTarget lightTarget;
    private static IIl1I.FxTarget exposureTarget;
    /**
     * Size of the main render target the current targets were built for; ensureTargets compares
     * against it to detect a resize.
     */
    private static int texWidth;
    private static int texHeight;
    /**
     * Main size after PIXEL_BUDGET scaling; halfTarget and every blur level are derived from it by
     * right shifts.
     */
    private static int halfWidth;
    private static int halfHeight;
    /**
     * One framebuffer used twice per frame: as the read source for the scene copy and as the draw
     * target of the composite, both with the main color texture attached.
     */
    private static int fbo;
    /**
     * The vertex array and the two samplers are created once, on the first ensureTargets call, and
     * never released here.
     */
    private static int vao;
    private static int linearSampler;
    private static int nearestSampler;
    /**
     * Two vec4 per light: rectangle in halfTarget pixels, then linear color times energy plus the
     * additive flag.
     */
    private static final float[] lightData = new float[MAX_LIGHTS * 8];
    /**
     * Three halos of one vec4 each: center x, center y, faded strength, 0.
     */
    private static final float[] haloData = new float[12];
    /**
     * Eight spots of one vec4 each: center x, center y, strength, 0.
     */
    private static final float[] spotData = new float[32];
    /**
     * Set on a missing shader or a runtime error during the passes; once set, render skips every
     * later frame and canRender returns false.
     */
    private static boolean failed;

    private II1II() {
    }

    /**
     * Submits a circular glow; the actual post-processing is carried out
     * later by {@link #render}.
     */
    public static void glow(GuiGraphicsExtractor graphics, float centerX, float centerY, float radius,
                            float strength) {
        // Submits the circle's bounding square in a fixed warm color and with the additive flag
        // set.
        addLight(graphics, centerX - radius, centerY - radius, centerX + radius, centerY + radius,
                0xFFFAF0, strength, true);
    }

    /** Submits a rectangular glow. */
    public static void glowRect(GuiGraphicsExtractor graphics, float x, float y, float width, float height,
                                int color, float strength) {
        // Rectangles use the caller's color and leave the additive flag cleared.
        addLight(graphics, x, y, x + width, y + height, color, strength, false);
    }

    /** Raises this frame's pulse level, capped at 1. */
    public static void addPulse(float len) {
        pulse = Math.max(pulse, Math.min(1.0F, len));
    }

    /** Raises this frame's flash level, capped at 1. */
    public static void addFlash(float len) {
        flash = Math.max(flash, Math.min(1.0F, len));
    }

    /** Raises this frame's haze level, capped at 1. */
    public static void addHaze(float len) {
        haze = Math.max(haze, Math.min(1.0F, len));
    }

    /**
     * Before the peak, ramps the haze up linearly; after it, fades the pulse
     * quadratically over the tail.
     */
    public static void addRing(float time, float peak, float tail, float strength) {
        // Negative time or non-positive strength contributes nothing.
        if (time < 0.0F || strength <= 0.0F) {
            return;
        }
        // During the rise, haze grows linearly to 0.6 * strength at the peak; for example peak
        // 0.5, strength 1 and time 0.25 give haze 0.3.
        if (time < peak) {
            addHaze(strength * 0.6F * time / Math.max(peak, 0.001F));
            return;
        }
        // After the peak, ring falls from 1 to 0 over tail seconds; peak 0.5, tail 1, time 1.0
        // gives ring 0.5 and pulse 0.25, and from time 1.5 on nothing is added. The 0.001 floors
        // avoid division by zero.
        float ring = 1.0F - (time - peak) / Math.max(tail, 0.001F);
        if (ring > 0.0F) {
            addPulse(strength * ring * ring);
        }
    }

    /**
     * Converts a rectangle in the caller's GUI coordinates into main-framebuffer pixels with a
     * bottom-left origin, and stores it with a linear color.
     */
    private static void addLight(GuiGraphicsExtractor graphics, float left, float top, float right, float bottom,
                                 int color, float strength, boolean hole) {
        // Non-positive strengths and submissions past MAX_LIGHTS are dropped without notice.
        if (strength <= 0.0F || lights.size() >= MAX_LIGHTS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // GUI units are multiplied by the window's GUI scale to reach framebuffer pixels.
        float guiScale = minecraft.getWindow().getGuiScale();
        Matrix3x2f transform = graphics.pose();
        // Only the two opposite corners are transformed, and min/max then orders them, so mirrored
        // transforms still give left < right.
        Vector2f min = transform.transformPosition(left, top, new Vector2f());
        Vector2f max = transform.transformPosition(right, bottom, new Vector2f());
        float viewportHeight = minecraft.gameRenderer.mainRenderTarget().height;
        float x1 = Math.min(min.x, max.x) * guiScale;
        float x2 = Math.max(min.x, max.x) * guiScale;
        // The y axis is flipped against the render target height: a GUI top edge at 0 becomes y2 =
        // viewportHeight, matching OpenGL's bottom-up window coordinates.
        float y1 = viewportHeight - Math.max(min.y, max.y) * guiScale;
        float y2 = viewportHeight - Math.min(min.y, max.y) * guiScale;
        // Each 8-bit channel is scaled to 0..1 and linearized; strength is capped at 1.
        lights.add(new Light(x1, y1, x2, y2,
                toLinear((color >> 16 & 255) / 255.0F),
                toLinear((color >> 8 & 255) / 255.0F),
                toLinear((color & 255) / 255.0F),
                Math.min(strength, 1.0F), hole));
    }

    /**
     * Standard sRGB-to-linear transfer: linear segment up to 0.04045, power 2.4 above it; for
     * example a channel of 128/255 ≈ 0.502 becomes about 0.216.
     */
    private static float toLinear(float channel) {
        return channel <= 0.04045F ? channel / 12.92F : (float) Math.pow((channel + 0.055F) / 1.055F, 2.4F);
    }

    /** Energy multiplier for a light, by strength tier. */
    private static float weight(float strength) {
        // Three tiers with jumps between them: strength 0.8 gives 48, 0.75 gives 45, but 0.74
        // gives only 13.32 and 0.39 gives 2.34.
        if (strength >= 0.75F) {
            return 60.0F * strength;
        }
        if (strength >= 0.40F) {
            return 18.0F * strength;
        }
        return 6.0F * strength;
    }

    /**
     * Runs the given callback and then the post-processing passes when there is
     * anything to draw. The inputs collected for this frame are always reset.
     */
    public static void render(Runnable world) {
        // Returns early without running the callback when nothing was submitted or when
        // IlI1.isActive() is true; the finally block still clears the inputs.
        try {
            if (failed || (lights.isEmpty() && flash <= 0.0F && haze <= 0.0F)) {
                return;
            }
            // While IlI1.isActive() is true, submitted lights and levels are discarded without
            // drawing.
            if (IlI1.isActive()) {
                return;
            }
            // The callback runs before the passes so that its drawing is in the main target when
            // the scene copy is taken.
            world.run();
            renderPasses();
        } finally {
            // Reset is unconditional, including after exceptions, so a frame's submissions never
            // carry into the next frame.
            lights.clear();
            pulse = 0.0F;
            flash = 0.0F;
            haze = 0.0F;
        }
    }

    /**
     * Loads the shaders, saves GL state, runs scene copy, lights, blur chain and composite in
     * order, and restores the state even when a pass throws.
     */
    private static void renderPasses() {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft.gameRenderer.mainRenderTarget();
        // Only a GL-backed color texture can be attached to the shared framebuffer; any other
        // texture skips the frame without setting failed.
        if (!(mainTarget.getColorTexture() instanceof GlTexture target)) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        // All six programs are needed; a single missing one disables post-processing for good.
        ShaderProgram threshold = IIl1I.loadProgram(constant$0());
        ShaderProgram composite = IIl1I.loadProgram(constant$1());
        ShaderProgram down = IIl1I.loadProgram(constant$2());
        ShaderProgram up = IIl1I.loadProgram(constant$3());
        ShaderProgram light = IIl1I.loadProgram(constant$4());
        ShaderProgram exposure = IIl1I.loadProgram(constant$5());
        if (down == null || up == null || light == null || threshold == null || exposure == null
                || composite == null) {
            failed = true;
            return;
        }
        // This value from IIl1I.skyLight at the camera position is handed to every pass as its
        // weight argument.
        float fade = IIl1I.skyLight(minecraft, minecraft.gameRenderer.mainCamera().position());

        // The blend functions, blend equations and buffer bindings are read separately and written
        // back in the finally block.
        PostFxRenderer.GlState glState = PostFxRenderer.GlState.capture();
        int prevBlendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int prevBlendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int prevBlendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int prevBlendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int prevBlendEqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int prevBlendEqAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        int prevArrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int prevPixelBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            // Make sure no pixel unpack buffer is bound while the passes run.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // Must run before any pass, because it creates the vao, fbo and samplers on first use
            // and resizes every target to the main target.
            ensureTargets(mainTarget.width, mainTarget.height);
            frameCount++;
            // Scissor, depth, culling and blending are turned off so each pass overwrites its
            // whole target with the shader output.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glColorMask(true, true, true, true);
            // Each pass draws a single three-vertex triangle with this vertex array bound and no
            // vertex buffer set up here.
            GL30.glBindVertexArray(vao);

            // Attaching the main color texture to the shared fbo lets it serve as the blit source
            // now and as the composite target at the end.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, target.glId(), 0);
            // Copies the main texture 1:1 into sceneTarget with nearest filtering; both have size
            // texWidth × texHeight.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneTarget.fbo);
            GL30.glBlitFramebuffer(0, 0, texWidth, texHeight, 0, 0, texWidth, texHeight,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);

            // The three stages depend on each other's outputs: lights fill halfTarget, the chain
            // reads it, and the composite reads the chain's results.
            drawLights(threshold, fade);
            drawBlurChain(down, up, light, exposure, fade);
            drawHalos(composite, fade);
        } catch (RuntimeException exception) {
            // Any runtime failure disables post-processing permanently and is logged with the
            // exception.
            failed = true;
            MrityuDemo.LOGGER.error(constant$6(), new Object[]{exception});
        } finally {
            // Unbind the sampler objects from the units used by the passes, then restore the GL state.
            for (int unit = 0; unit < 8; unit++) {
                GL33.glBindSampler(unit, 0);
            }
            // Restores the saved blend and buffer state before glState.restore() handles the rest.
            GL14.glBlendFuncSeparate(prevBlendSrcRgb, prevBlendDstRgb, prevBlendSrcAlpha, prevBlendDstAlpha);
            GL20.glBlendEquationSeparate(prevBlendEqRgb, prevBlendEqAlpha);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevArrayBuffer);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, prevPixelBuffer);
            glState.restore();
        }
    }

    private static void drawLights(ShaderProgram shader, float weight) {
        // Lights are stored in full-resolution pixels and rescaled here to halfTarget pixels; with
        // a 2560×1440 target halfTarget is 1011×568, so scaleX is about 0.395.
        float scaleX = (float) halfTarget.width / texWidth;
        float scaleY = (float) halfTarget.height / texHeight;
        int count = 0;
        for (Light light : lights) {
            // pulse brightens every light up to 2.5×; a 0.8 light with pulse 0.5 gets 48 × 1.75 =
            // 84.
            float energy = weight(light.strength) * (1.0F + pulse * 1.5F);
            // Lights are packed in submission order; count never exceeds MAX_LIGHTS, so offsets
            // stay within lightData.
            int offset = count * 8;
            lightData[offset] = light.left * scaleX;
            lightData[offset + 1] = light.top * scaleY;
            lightData[offset + 2] = light.right * scaleX;
            lightData[offset + 3] = light.bottom * scaleY;
            lightData[offset + 4] = light.red * energy;
            lightData[offset + 5] = light.green * energy;
            lightData[offset + 6] = light.blue * energy;
            lightData[offset + 7] = light.additive ? 1.0F : 0.0F;
            count++;
        }
        // The threshold pass renders into halfTarget, which is the input of the whole blur chain.
        IIl1I.do__18(shader, halfTarget, weight);
        int location = shader.location(constant$7());
        if (location >= 0) {
            // Uploads exactly count lights (two vec4 each); with no lights one entry is still
            // uploaded, since glUniform4fv needs a non-empty array.
            GL20.glUniform4fv(location, Arrays.copyOf(lightData, Math.max(count, 1) * 8));
        }
        // The light count is passed through IIl1I.setSampler.
        IIl1I.setSampler(shader, constant$8(), count);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    private static void drawBlurChain(ShaderProgram down, ShaderProgram up, ShaderProgram light,
                                     ShaderProgram expose, float weight) {
        // The first downsample reads halfTarget with threshold 1.0; the following levels read the
        // previous level with threshold 0.
        drawPass(down, downTargets[2], 1.0F, halfTarget.do_, weight);
        // Each level halves the previous size; for a 1920×1080 target the sizes run from 480×270
        // at level 2 down to 15×8 at level 7.
        for (int level = 3; level <= 7; level++) {
            drawPass(down, downTargets[level], 0.0F, downTargets[level - 1].do_, weight);
        }
        // Upsampling runs coarse to fine because level n reads upTargets[n + 1], which must
        // already be written.
        for (int level = 6; level >= 1; level--) {
            IIl1I.do__18(up, upTargets[level], weight);
            // Level 1 has no down target, so halfTarget supplies its detail input.
            int bright = level == 1 ? halfTarget.do_ : downTargets[level].do_;
            // The coarsest step starts from downTargets[7], since no upTargets[7] exists.
            int low = level == 6 ? downTargets[7].do_ : upTargets[level + 1].do_;
            IIl1I.bindTexture(up, constant$9(), 0, bright, linearSampler);
            IIl1I.bindTexture(up, constant$10(), 1, low, linearSampler);
            // Per-level tint from IIl1I.tintFor, scaled by that level's BLUR_WEIGHTS entry; for
            // level 1 the gain is 0.30, for level 6 it is 0.05.
            float[] b = IIl1I.tintFor(level, weight);
            IIl1I.setVec4(up, constant$11(), b[0] * BLUR_WEIGHTS[level], b[1] * BLUR_WEIGHTS[level],
                    b[2] * BLUR_WEIGHTS[level], 0.0F);
            // The coarsest step also weights the level 7 input; the others pass it through unscaled.
            if (level == 6) {
                float[] brightTail = IIl1I.tintFor(7, weight);
                IIl1I.setVec4(up, constant$12(), brightTail[0] * BLUR_WEIGHTS[7], brightTail[1] * BLUR_WEIGHTS[7],
                        brightTail[2] * BLUR_WEIGHTS[7], 0.0F);
            } else {
                IIl1I.setVec4(up, constant$13(), 1.0F, 1.0F, 1.0F, 0.0F);
            }
            // Writes upTargets[level]; after the loop upTargets[1] holds the combined bloom read
            // by the composite.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        }
        // Renders the 32×18 light target from downTargets[3]; the value 5 goes through
        // IIl1I.setSampler.
        IIl1I.do__18(light, lightTarget, weight);
        // Reads downTargets[3], which is also bound as a composite input.
        IIl1I.bindTexture(light, constant$14(), 0, downTargets[3].do_, linearSampler);
        IIl1I.setSampler(light, constant$15(), 5);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        // Reduces the light target into the 1×1 exposure target, read with nearest filtering; this
        // must follow the light pass it samples.
        IIl1I.do__18(expose, exposureTarget, weight);
        IIl1I.bindTexture(expose, constant$16(), 0, lightTarget.do_, nearestSampler);
        // The uniform dimensions match lightTarget's size as allocated in ensureTargets.
        GL20.glUniform2i(expose.location(constant$17()), MAX_LIGHTS, LIGHT_TEX_HEIGHT);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    private static void drawHalos(ShaderProgram composite, float weight) {
        // Strong lights (>= 0.75) feed up to three halos, medium ones (>= 0.4) up to eight spots.
        List<Light> pool = new ArrayList<>();
        // Strong lights are all collected and sorted; medium lights are taken in submission order,
        // stopping at eight, so later medium lights get no spot.
        List<Light> energy = new ArrayList<>();
        for (Light light : lights) {
            if (light.strength >= 0.75F) {
                pool.add(light);
            } else if (light.strength >= 0.4F && energy.size() < 8) {
                energy.add(light);
            }
        }
        // Descending by strength, so the first three are the halo candidates.
        pool.sort((first, second) -> Float.compare(second.strength, first.strength));
        // Strong lights ranked fourth or later get no halo and, being strong, no spot either.
        int haloCount = Math.min(3, pool.size());
        // floor is the strongest light left out of the halos, or 0 when three or fewer qualify.
        float floor = pool.size() > haloCount ? pool.get(haloCount).strength : 0.0F;
        for (int i = 0; i < haloCount; i++) {
            Light light = pool.get(i);
            haloData[i * 4] = (light.left + light.right) * 0.5F;
            haloData[i * 4 + 1] = (light.top + light.bottom) * 0.5F;
            // A halo fades as the next-strongest light nears it: with strengths 1.0, 0.9, 0.85 and
            // 0.8, floor is 0.8, the first halo gets 1.0 × min(1, 0.2 × 4) = 0.8 and the third
            // gets 0.85 × 0.235 ≈ 0.2.
            haloData[i * 4 + 2] = light.strength * Math.min(1.0F,
                    (light.strength - floor) / Math.max(light.strength, 0.001F) * 4.0F);
            haloData[i * 4 + 3] = 0.0F;
        }
        // Spot data is in full-resolution pixels, unlike lightData, which was rescaled to
        // halfTarget.
        for (int i = 0; i < energy.size(); i++) {
            Light light = energy.get(i);
            spotData[i * 4] = (light.left + light.right) * 0.5F;
            spotData[i * 4 + 1] = (light.top + light.bottom) * 0.5F;
            spotData[i * 4 + 2] = light.strength;
            spotData[i * 4 + 3] = 0.0F;
        }
        // The fbo still has the main color texture attached, so the composite writes straight into
        // the main framebuffer at full resolution.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        // The viewport must be reset here, because the earlier passes set smaller target sizes.
        GL11.glViewport(0, 0, texWidth, texHeight);
        GL20.glUseProgram(composite.id);
        int screenPxLocation = composite.location(constant$18());
        if (screenPxLocation >= 0) {
            // Uniforms whose lookup returns a negative location are skipped rather than uploaded.
            GL20.glUniform2f(screenPxLocation, texWidth, texHeight);
        }
        int blueNoiseLocation = composite.location(constant$19());
        if (blueNoiseLocation >= 0) {
            GL20.glUniform1f(blueNoiseLocation, weight);
        }
        // The scene is read from the copy, not the main texture, because the main texture is the
        // attachment being drawn to.
        IIl1I.bindTexture(composite, constant$20(), 0, sceneTarget.do_, linearSampler);
        IIl1I.bindTexture(composite, constant$21(), 1, halfTarget.do_, linearSampler);
        IIl1I.bindTexture(composite, constant$22(), 2, upTargets[1].do_, linearSampler);
        IIl1I.bindTexture(composite, constant$23(), 3, downTargets[3].do_, linearSampler);
        // Units 0..4 hold scene, threshold output, bloom, level-3 blur and exposure; the finally
        // block in renderPasses unbinds the samplers from units 0..7.
        IIl1I.bindTexture(composite, constant$24(), 4, exposureTarget.do_, nearestSampler);
        // All three halo slots and all eight spot slots are uploaded; the counts sent next give
        // how many were filled this frame.
        setVec4(composite, constant$25(), haloData, 3);
        IIl1I.setSampler(composite, constant$26(), haloCount);
        setVec4(composite, constant$27(), spotData, 8);
        IIl1I.setSampler(composite, constant$28(), energy.size());
        // GUI scale times 270 over the target height, clamped to 0.25..1: scale 3 at 1080 pixels
        // gives 0.75, scale 4 gives 1.
        float resClamp = Math.max(0.25F, Math.min(1.0F,
                Minecraft.getInstance().getWindow().getGuiScale() * 270.0F / texHeight));
        // The frame's pulse, flash and haze levels are still set here, because render resets them
        // only after the passes finish.
        IIl1I.setVec4(composite, constant$29(), pulse, flash, haze, resClamp);
        // Each parameter table is 24 floats, so exactly six vec4 are uploaded.
        setVec4(composite, constant$30(), PARAM_A, 6);
        setVec4(composite, constant$31(), PARAM_B, 6);
        IIl1I.setSampler(composite, constant$32(), 6);
        // Final full-screen draw; its output replaces the main color texture contents.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    private static void drawPass(ShaderProgram shader, IIl1I.FxTarget target, float threshold, int source,
                                 float weight) {
        // Shared by every downsample step: binds the target, samples the source on unit 0 with
        // linear filtering and sets the threshold uniform.
        IIl1I.do__18(shader, target, weight);
        // Linear filtering on a half-size target averages neighboring source pixels in each fetch.
        IIl1I.bindTexture(shader, constant$33(), 0, source, linearSampler);
        int location = shader.location(constant$34());
        if (location >= 0) {
            // A threshold of 1.0 is used only on the first step, from halfTarget; later steps use
            // 0.
            GL20.glUniform1f(location, threshold);
        }
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
    }

    /** Uploads a vec4 array, retrying with an alternate uniform name when the first lookup fails. */
    private static void setVec4(ShaderProgram shader, String name, float[] data, int count) {
        // A negative location means the name was not found; the second lookup appends a fixed
        // suffix to the name.
        int location = shader.location(name);
        if (location < 0) {
            location = shader.location(name + constant$35());
        }
        if (location >= 0) {
            // Only the first count vec4 are uploaded; copyOf would pad with zeros if data were
            // shorter than count * 4 floats.
            GL20.glUniform4fv(location, Arrays.copyOf(data, count * 4));
        }
    }

    private static void ensureTargets(int width, int height) {
        // A zero vao means this is the first call, so the fbo and both samplers are created
        // together with it.
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            fbo = GL30.glGenFramebuffers();
            linearSampler = IIl1I.createSampler(GL11.GL_LINEAR);
            nearestSampler = IIl1I.createSampler(GL11.GL_NEAREST);
        }
        // Reallocate when the size changed or any target is missing.
        boolean allocated = hasTargets();
        // Nothing is reallocated while the size matches and every target exists.
        if (width == texWidth && height == texHeight && halfTarget != null && allocated) {
            return;
        }
        if (!allocated) {
            // Start over with fresh arrays when the current ones are unusable.
            downTargets = new IIl1I.FxTarget[8];
            upTargets = new IIl1I.FxTarget[7];
        }
        // Old targets are released before any new one is created, so a resize does not keep two
        // sets alive.
        releaseTargets();
        texWidth = width;
        texHeight = height;
        // The scene copy stays at full resolution in 8-bit RGBA; the blur targets use 16-bit float
        // so values above 1 survive.
        sceneTarget = IIl1I.do__28(width, height, GL11.GL_RGBA8, GL11.GL_LINEAR);
        // For a 2560×1440 target, 2,300,000 / 3,686,400 ≈ 0.624 and its root ≈ 0.790, giving
        // halfWidth 2022 and halfHeight 1137; for 1920×1080 the ratio exceeds 1 and scale stays 1.
        double scale = Math.min(1.0,
                Math.sqrt(PIXEL_BUDGET / Math.max(1.0, (double) width * height)));
        // At least 2 pixels, so that halfTarget's shift by one stays non-zero.
        halfWidth = Math.max(2, (int) (width * scale));
        halfHeight = Math.max(2, (int) (height * scale));
        // Despite its name, halfTarget is half of the budget-scaled size, i.e. 1011×568 in the
        // 2560×1440 example.
        halfTarget = IIl1I.do__28(halfWidth >> 1, halfHeight >> 1, GL30.GL_RGBA16F, GL11.GL_LINEAR);
        // Down levels 0 and 1 are never allocated; level 2 is half of halfTarget, and each further
        // level halves again.
        for (int level = 2; level <= 7; level++) {
            downTargets[level] = IIl1I.do__28(halfWidth >> level, halfHeight >> level,
                    GL30.GL_RGBA16F, GL11.GL_LINEAR);
        }
        // Up level n has the size of down level n, so each upsample writes at the size of its
        // detail input.
        for (int level = 1; level <= 6; level++) {
            upTargets[level] = IIl1I.do__28(halfWidth >> level, halfHeight >> level,
                    GL30.GL_RGBA16F, GL11.GL_LINEAR);
        }
        // 32-bit float targets with nearest filtering for the light and exposure measurements.
        lightTarget = IIl1I.do__28(MAX_LIGHTS, LIGHT_TEX_HEIGHT, GL30.GL_RGBA32F, GL11.GL_NEAREST);
        exposureTarget = IIl1I.do__28(1, 1, GL30.GL_RGBA32F, GL11.GL_NEAREST);
    }

    /** Whether the target arrays are intact and, once allocated, fully populated. */
    private static boolean hasTargets() {
        // Copies the fields to locals and checks shape first, so a null or wrong-length array
        // reads as unusable.
        IIl1I.FxTarget[] downs = downTargets;
        IIl1I.FxTarget[] ups = upTargets;
        if (downs == null || ups == null || downs.length != 8 || ups.length != 7) {
            return false;
        }
        // Before the first allocation halfTarget is null, and correctly shaped empty arrays count
        // as usable.
        if (halfTarget == null) {
            return true;
        }
        // Once allocated, down slots 2..7 and up slots 1..6 must all be present.
        for (int level = 1; level <= 7; level++) {
            if ((level >= 2 && downs[level] == null) || (level <= 6 && ups[level] == null)) {
                return false;
            }
        }
        return true;
    }

    /** Whether post-processing has not failed and its targets are usable. */
    public static boolean canRender() {
        // Can be true before the first render, because hasTargets accepts empty but well-formed
        // arrays.
        return !failed && hasTargets();
    }

    /**
     * Increases once per frame in which the passes started after all shaders loaded.
     */
    public static int getFrameCount() {
        return frameCount;
    }

    /**
     * Every array slot is handed to IIl1I.do__27 and cleared, including the never-allocated down
     * slots 0..1 and up slot 0.
     */
    private static void releaseTargets() {
        IIl1I.do__27(sceneTarget);
        IIl1I.do__27(halfTarget);
        IIl1I.do__27(lightTarget);
        IIl1I.do__27(exposureTarget);
        for (int level = 0; level < downTargets.length; level++) {
            IIl1I.do__27(downTargets[level]);
            downTargets[level] = null;
        }
        for (int level = 0; level < upTargets.length; level++) {
            IIl1I.do__27(upTargets[level]);
            upTargets[level] = null;
        }
        // Clearing halfTarget makes hasTargets treat the state as unallocated until ensureTargets
        // fills it again.
        halfTarget = null;
    }
    /**
     * Coordinates are main-framebuffer pixels with a bottom-left origin, colors are linear,
     * strength is in (0, 1]; glow sets additive and glowRect clears it.
     */
    private record Light(float left, float top, float right, float bottom, float red, float green,
                         float blue, float strength, boolean additive) {
    }

    /** Bootstrap method that decodes the payload of a linked constant. */
    @SuppressWarnings("unused")
    private static Object t(MethodHandles.Lookup publicLookup, String name, Class<?> type, String payload) {
        // Java precedence makes this (classHash × 31 + nameHash) XOR the constant, so the seed
        // depends on the lookup class name and the requested name.
        int seed = publicLookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x7980DD9C;
        char[] chars = payload.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // One linear congruential step per character; the top 16 bits of the new seed are
            // XORed into that character.
            seed = seed * 0x41C64E6D + 12345;
            chars[i] ^= seed >>> 16;
        }
        // For long and int requests the first four or two decoded characters are packed
        // big-endian, 16 bits each; other types get the interned string.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | (long) chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Resolves cell 0 once and reuses the cached string, or rethrows the cached linkage error, on
     * every later call.
     */
    private static String constant$0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Calls the bootstrap handle from handle$0 with this class's lookup and casts the
                // result to String in Linkage.constant.
                linked = Linkage.keep(0,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so later calls rethrow it instead of
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        // Linkage.get throws the stored error when linking failed.
        return (String) linked.get();
    }

    /**
     * Caches in cell 1 the static method handle of II1II with type$0's signature that all
     * constant$ methods use as their bootstrap.
     */
    private static MethodHandle handle$0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup runs once; its result or failure stays in cell 1 for every later
                // caller.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(II1II.class, "", type$0()), null);
            } catch (ReflectiveOperationException exception) {
                // Reflective exceptions are turned into matching LinkageError subclasses before
                // being cached.
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, requested class and payload string, returning Object, which is the parameter
     * list of method t.
     */
    private static MethodType type$0() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class,
                String.class);
    }

    /**
     * Same pattern as constant$0; constant$n uses cell n + 1, because cell 1 holds the bootstrap
     * handle.
     */
    private static String constant$1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Its value is the message passed to the logger when a pass throws.
     */
    private static String constant$6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$14() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$15() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$16() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$17() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$18() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$19() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$20() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$21() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$22() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$23() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$24() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$25() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$26() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$27() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$28() {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$29() {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$30() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$31() {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$32() {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$33() {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$34() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Its value is the suffix setVec4 appends when its first uniform lookup fails.
     */
    private static String constant$35() {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        return (String) linked.get();
    }

    /** Caches each linked constant, or the error its linking raised, in its own cell. */
    private static final class Linkage {
        /**
         * 37 cells: constants 0..35 plus the bootstrap handle in cell 1.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored in a slot is kept; a caller that loses the race gets the
         * winner's value from the second read.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Either returns the cached value or throws the cached error, the same way on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap with args and accepts only a CallSite whose target type equals
         * args[2]; other errors are rethrown and other throwables wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object raw = bootstrap.invokeWithArguments(args);
                if (!(raw instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is expected to be the MethodType the call site must match.
                if (!((CallSite) raw).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return raw;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then invokes it with args.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of args[2]'s class casts it, so a value of
                // the wrong type fails with ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError; otherwise maps access,
         * method and field failures to the matching error types and uses
         * IncompatibleClassChangeError for the rest.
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
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
