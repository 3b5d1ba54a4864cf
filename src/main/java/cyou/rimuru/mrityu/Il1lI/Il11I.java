/*
 * Draws an animated two-bar HUD effect from one texture atlas while DawnTracker reports a nearby
 * player and a non-negative progress value. register installs the HUD callback once; each frame
 * renderOverlay passes progress to renderBar for both bars, and each bar shows only inside its own
 * progress window (148–224 and 246–306, so at most one bar per frame). renderBar derives a growing
 * front edge and, near the window's end, a trailing edge that sweeps across the bar, then draws
 * gradient slices, a solid span, wisp and ember particles and a fading label strip. Every draw
 * ends in blit, which maps atlas texels to UVs and emits one textured quad. The atlas and HUD
 * identifiers come from constant$ methods that resolve each value once and cache it, or cache its
 * LinkageError, in shared Linkage cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import cyou.rimuru.rimulib.client.text.Overlay;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public final class Il11I {
    /**
     * Resolved during class initialization, so a failed constant lookup rethrows its cached
     * LinkageError out of the static initializer.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(constant$0(), constant$1());
    /**
     * Texel dimensions of the atlas; blit divides texel coordinates by these to get UVs, e.g.
     * column 1024 becomes u = 0.5.
     */
    private static final float ATLAS_WIDTH = 2048.0F;
    private static final float ATLAS_HEIGHT = 992.0F;
    /**
     * drawDot uses this as the top texel row of the dot sprite, so the sprite spans rows 960–992
     * (the last 32 rows of the 992-row atlas) and columns 0–32.
     */
    private static final int DOT_X = 960;
    private static final int DOT_SIZE = 32;
    private static final int GLOW_V = 64;
    /**
     * Progress window of the second bar; the first bar's window, 148 to 224, is written inline in
     * renderOverlay.
     */
    private static final float BAR_B_START_Y = 246.0F;
    private static final float BAR_B_END_Y = 306.0F;
    /**
     * First bar: atlas rows 0/256/512 for the bar, glow fill and label, 256 rows tall, texels
     * 880–1167 across; 152/256 gives a scale of 0.59375, centered at 60% of screen height, growing
     * over 18 units and clearing over the last 14.
     */
    private static final BarSpec BAR_A = new BarSpec(0, 256, 512, 256,
            880.0F, 1167.0F, 44.0F, 212.0F,
            152.0F, 0.60F, 18.0F, 14.0F,
            18, 36, 2);
    /**
     * Second bar: rows 576/736/896, 160 rows tall, texels 797–1251 across; scale 74/160 = 0.4625,
     * centered at 72% of screen height, growing over 14 units and clearing over the last 12.
     */
    private static final BarSpec BAR_B = new BarSpec(576, 736, 896, 160,
            797.0F, 1251.0F, 30.0F, 130.0F,
            74.0F, 0.72F, 14.0F, 12.0F,
            20, 36, 3);
    private static final float SPAN_A = 19.0F;
    private static final float SPAN_B = 14.0F;
    /**
     * Width in texels of the feathered leading and trailing edges; the solid span is kept this far
     * inside both edges.
     */
    private static final float EDGE_W = 46.0F;
    /**
     * Number of equal slices fillSegments splits a span into, each tinted by one sample of the
     * gradient.
     */
    private static final int STEPS = 8;
    /**
     * Colors are 24-bit RGB; withAlpha supplies the alpha byte at draw time.
     */
    private static final int GOLD = 0xffe3a0;
    private static final int ORANGE = 0xd1a548;
    private static final int LIGHT_GOLD = 0xfffbf0;
    private static final int DARK = 0x8a4a1c;
    private static final int GLOW = 0xf2f5f9;
    /**
     * Set before the callback is added so repeated register calls return early.
     */
    private static boolean registered;

    private Il11I() {
    }

    /**
     * Adds the overlay as the last HUD element; the callback forwards the frame's partial tick so
     * progress can be read between ticks.
     */
    public static void register() {
        if (registered) {
            return;
        }

        registered = true;
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(constant$2(), constant$3()), (guiGraphics, deltaTracker) ->
                renderOverlay(guiGraphics, deltaTracker.getGameTimeDeltaPartialTick(true)));
    }

    /**
     * A negative progress value from DawnTracker means nothing is drawn this frame.
     */
    private static void renderOverlay(GuiGraphicsExtractor extractor, float partialTick) {
        if (!DawnTracker.isPlayerNear()) {
            return;
        }

        float progress = DawnTracker.timeAt(partialTick);
        if (progress < 0.0F) {
            return;
        }

        // The finally block ensures Overlay.end runs even if a draw call throws, keeping begin and
        // end paired.
        Overlay.begin(extractor);
        try {
            float screenWidth = Overlay.width(extractor);
            float screenHeight = Overlay.height(extractor);

            // The two windows do not overlap (224 < 246), so renderBar returns early for at least
            // one of these calls.
            renderBar(extractor, BAR_A, progress, 148.0F, 224.0F, screenWidth, screenHeight);
            renderBar(extractor, BAR_B, progress, BAR_B_START_Y, BAR_B_END_Y, screenWidth, screenHeight);
        } finally {
            Overlay.end(extractor);
        }
    }

    private static void renderBar(GuiGraphicsExtractor extractor,
                                  BarSpec bar,
                                  float progress,
                                  float startProgress,
                                  float endProgress,
                                  float screenWidth,
                                  float screenHeight) {
        // Both bounds are inclusive, so the bar is still drawn at exactly endProgress.
        if (progress < startProgress || progress > endProgress) {
            return;
        }

        // Screen units per atlas texel: drawWidth divided by height, e.g. 152/256 = 0.59375 for
        // the first bar.
        float scale = bar.drawWidth() / bar.height();
        float baseX = screenWidth / 2.0F;
        float baseY = screenHeight * bar.yScale();
        // Places atlas column 1024 at the screen center and the strip's vertical middle at yScale
        // of the screen height, e.g. y 216 on a 360-unit-high screen for the first bar.
        float drawX = baseX - ATLAS_WIDTH / 2.0F * scale;
        float drawY = baseY - bar.height() / 2.0F * scale;

        // The trailing edge starts here, e.g. 224 - 14 = 210 for the first bar.
        float resolveAt = endProgress - bar.tailLen();
        float ghostFrom = bar.startX() - 4.0F;
        float ghostTo = bar.endX() + EDGE_W;
        // The front sweeps from 4 texels left of the bar to EDGE_W past its right end over
        // fadeLen; first bar at progress 157: growT = 9/18 = 0.5, frontX = 876 + 337 * 0.5 =
        // 1044.5.
        float growT = Mth.clamp((progress - startProgress) / bar.fadeLen(), 0.0F, 1.0F);
        float frontX = ghostFrom + (ghostTo - ghostFrom) * growT;

        float shrinkT = Mth.clamp((progress - resolveAt) / bar.tailLen(), 0.0F, 1.0F);
        float ghostStart = progress < resolveAt
                ? -47.0F
                : bar.startX() - EDGE_W + (bar.endX() + 4.0F - bar.startX() + EDGE_W) * shrinkT;

        // Alpha oscillates between 0.23 and 0.37, one cycle about every 20.3 progress units.
        float pulse = 0.30F + 0.07F * Mth.sin(progress * 0.31F);
        // Flat orange glow under everything from the trailing edge (clamped at texel 0) to the
        // front; start and end colors match, so all slices share one tint.
        fillSegments(extractor, bar.fillV(), bar.height(), Math.max(ghostStart, 0.0F), frontX,
                drawX, drawY, scale,
                withAlpha(pulse, ORANGE), withAlpha(pulse, ORANGE));

        // Before resolveAt solidFrom is 0, so the solid span starts at atlas column 0; at progress
        // 157 it covers columns 0 to 1044.5 - 46 = 998.5.
        float solidFrom = Math.max(ghostStart + EDGE_W, 0.0F);
        float solidTo = frontX - EDGE_W;
        if (solidTo > solidFrom) {
            blit(extractor, solidFrom, bar.emptyV(), solidTo, bar.emptyV() + bar.height(),
                    drawX + solidFrom * scale, drawY, scale, withAlpha(1.0F, GOLD));
        }

        // Fades from transparent to opaque over EDGE_W, capped at solidTo; if that leaves under
        // half a texel, fillSegments draws nothing.
        if (ghostStart > -EDGE_W) {
            fillSegments(extractor, bar.emptyV(), bar.height(), ghostStart, Math.min(ghostStart + EDGE_W, solidTo),
                    drawX, drawY, scale,
                    withAlpha(0.0F, GOLD), withAlpha(1.0F, GOLD));
        }

        // Only while growing: eraseFrom takes the larger of solidTo and solidFrom so that, early
        // on when solidTo is still below solidFrom, the leading edge starts at solidFrom. The edge
        // draws twice, glow row then bar row, brightening toward the front.
        if (growT < 1.0F) {
            float eraseFrom = Math.max(solidTo, solidFrom);
            fillSegments(extractor, bar.fillV(), bar.height(), eraseFrom, frontX,
                    drawX, drawY, scale,
                    withAlpha(pulse, GOLD), withAlpha(0.9F, LIGHT_GOLD));
            fillSegments(extractor, bar.emptyV(), bar.height(), eraseFrom, frontX,
                    drawX, drawY, scale,
                    withAlpha(1.0F, GOLD), withAlpha(1.0F, LIGHT_GOLD));
        }

        renderWisps(extractor, bar, progress, startProgress, drawX, drawY, scale);
        renderEmbers(extractor, bar, progress, resolveAt, drawX, drawY, scale);

        // Fades in over 10 units from 70% of the grow phase and out over 60% of the tail; first
        // bar: in over 160.6–170.6, out over 210–218.4.
        float labelAlpha = smoothWindow(progress,
                startProgress + bar.fadeLen() * 0.7F,
                startProgress + bar.fadeLen() * 0.7F + 10.0F,
                resolveAt, resolveAt + bar.tailLen() * 0.6F);
        float labelScreenX = screenWidth / 2.0F;
        // Puts the label 14 units below the strip's endY row, e.g. (212 - 128) * 0.59375 + 14 =
        // 63.875 below baseY for the first bar.
        float labelScreenY = baseY + (bar.endY() - bar.height() / 2.0F) * scale + 14.0F;
        // At 38/128 = 0.296875 the 64-row glow strip is 19 units tall, so subtracting 9.5 centers
        // it on labelScreenY and the 2048-texel width spans 608 units.
        float labelScale = 38.0F / 128.0F;
        float labelX = labelScreenX - ATLAS_WIDTH / 2.0F * labelScale;
        float labelY = labelScreenY - 9.5F;
        blit(extractor, 0.0F, bar.glowV(), ATLAS_WIDTH, bar.glowV() + 64,
                labelX, labelY, labelScale, withAlpha(0.8F * labelAlpha, GLOW));
    }

    /**
     * Wisps appear where the front has just passed: birthTime maps each wisp's x through the same
     * linear sweep as frontX.
     */
    private static void renderWisps(GuiGraphicsExtractor extractor,
                                    BarSpec bar,
                                    float progress,
                                    float startProgress,
                                    float drawX,
                                    float drawY,
                                    float scale) {
        float ghostFrom = bar.startX() - 4.0F;
        float ghostTo = bar.endX() + EDGE_W;
        float fadeLen = bar.fadeLen();

        for (int i = 0; i < bar.wispCount(); i++) {
            // Hash salts 0–5 give each wisp independent fractions that depend only on seed and
            // index, so a wisp's path is identical every frame.
            float atX = bar.startX() + (bar.endX() - bar.startX()) * hash(bar.seed(), i, 0);
            // e.g. a first-bar wisp at x 1023.5 sits (1023.5 - 876)/337 = 0.438 along the sweep,
            // so it is born at 148 + 18 * 0.438 ≈ 155.9.
            float birthTime = startProgress + fadeLen * (atX - ghostFrom) / (ghostTo - ghostFrom);
            float lifetime = 16.0F + 12.0F * hash(bar.seed(), i, 2);
            float age = progress - birthTime;
            if (age < 0.0F || age > lifetime) {
                continue;
            }

            float t = age / lifetime;
            float startSpreadY = bar.startY() + (bar.endY() - bar.startY()) * (0.15F + 0.7F * hash(bar.seed(), i, 1));

            // Drift and wobble are added after scaling, so they are in screen units: -0.10 to 0.15
            // units per progress unit sideways plus a 1.5-unit sine sway, while py rises 0.7 to
            // 1.4 units per progress unit.
            float px = drawX + atX * scale + age * (0.25F * hash(bar.seed(), i, 3) - 0.10F) + 1.5F * Mth.sin(age * 0.4F + i);
            float py = drawY + startSpreadY * scale - age * (0.70F + 0.70F * hash(bar.seed(), i, 4));

            float size = (2.0F + 2.4F * hash(bar.seed(), i, 5)) * (1.0F - t * 0.5F);
            // Light gold to gold over the first 30% of life, then gold to dark brown; alpha falls
            // as (1 - t)^1.4.
            int color = t < 0.30F
                    ? lerpColor(LIGHT_GOLD, GOLD, t / 0.30F)
                    : lerpColor(GOLD, DARK, (t - 0.30F) / 0.70F);
            float alpha = 0.95F * (float) Math.pow(1.0F - t, 1.4F);
            drawDot(extractor, px, py, size, withAlpha(alpha, color));
        }
    }

    /**
     * Embers exist only after resolveAt, each born as the trailing edge sweeps past it.
     */
    private static void renderEmbers(GuiGraphicsExtractor extractor,
                                     BarSpec bar,
                                     float progress,
                                     float resolveAt,
                                     float drawX,
                                     float drawY,
                                     float scale) {
        if (progress < resolveAt) {
            return;
        }

        float burnFrom = bar.startX() - EDGE_W;
        float burnTo = bar.endX() + 4.0F;
        for (int i = 0; i < bar.emberCount(); i++) {
            float atX = bar.startX() + (bar.endX() - bar.startX()) * hash(bar.seed(), i, 6);
            // Maps atX - 23 (half of EDGE_W) onto the trailing edge's sweep from startX - 46 to
            // endX + 4, so an ember is born when the feathered edge's midpoint reaches it; since
            // atX is at least startX, birthTime is never before resolveAt.
            float birthTime = resolveAt + bar.tailLen() * (atX - 23.0F - burnFrom) / (burnTo - burnFrom);
            float lifetime = 18.0F + 12.0F * hash(bar.seed(), i, 8);
            float age = progress - birthTime;
            if (age < 0.0F || age > lifetime) {
                continue;
            }

            float t = age / lifetime;
            float startSpreadY = bar.startY() + (bar.endY() - bar.startY()) * (0.10F + 0.8F * hash(bar.seed(), i, 7));
            float px = drawX + atX * scale + age * (0.50F + 0.8F * hash(bar.seed(), i, 9)) + Mth.sin(age * 0.3F + i * 1.7F);
            float py = drawY + startSpreadY * scale - age * (0.40F + 0.8F * hash(bar.seed(), i, 10));
            float size = (1.4F + 1.8F * hash(bar.seed(), i, 11)) * (1.0F - t * 0.4F);
            int color = lerpColor(GOLD, ORANGE, t);
            // Multiplying by (1 - t) again on the next line makes the effective alpha 0.9 * (1 -
            // t)^2.
            float alpha = 0.9F * (1.0F - t);
            drawDot(extractor, px, py, size, withAlpha(alpha * (1.0F - t), color));
        }
    }

    /**
     * Spans narrower than half a texel, or reversed, are skipped; otherwise each slice is tinted
     * at its center, (i + 0.5)/8, e.g. a 0-to-255 alpha ramp gives the first slice alpha 16.
     */
    private static void fillSegments(GuiGraphicsExtractor extractor,
                                     int v,
                                     int height,
                                     float fromTexX,
                                     float toTexX,
                                     float drawX,
                                     float drawY,
                                     float scale,
                                     int startArgb,
                                     int endArgb) {
        if (toTexX - fromTexX < 0.5F) {
            return;
        }

        float stepWidth = (toTexX - fromTexX) / STEPS;
        for (int i = 0; i < STEPS; i++) {
            float leftTexX = fromTexX + stepWidth * i;
            float rightTexX = leftTexX + stepWidth;
            blit(extractor, leftTexX, v, rightTexX, v + height,
                    drawX + leftTexX * scale, drawY, scale, lerpArgb(startArgb, endArgb, (i + 0.5F) / STEPS));
        }
    }

    /**
     * Scales the 32-texel dot sprite by size/32 so it covers size screen units centered on the
     * given point.
     */
    private static void drawDot(GuiGraphicsExtractor extractor, float centerX, float centerY, float size, int argb) {
        blit(extractor, 0.0F, (float) DOT_X, (float) DOT_SIZE, DOT_X + DOT_SIZE,
                centerX - size / 2.0F, centerY - size / 2.0F, size / DOT_SIZE, argb);
    }

    /**
     * Draws atlas rectangle (topLeftX, topLeftY)–(bottomRightX, bottomRightY) with its top-left at
     * (drawX, drawY), one texel equal to scale screen units.
     */
    private static void blit(GuiGraphicsExtractor extractor,
                             float topLeftX,
                             float topLeftY,
                             float bottomRightX,
                             float bottomRightY,
                             float drawX,
                             float drawY,
                             float scale,
                             int tintArgb) {
        // Skips near-invisible tints (alpha below 2) and empty or reversed widths.
        if (tintArgb >>> 24 < 2 || bottomRightX <= topLeftX) {
            return;
        }

        float quadWidth = bottomRightX - topLeftX;
        float quadHeight = bottomRightY - topLeftY;
        Matrix3x2fStack pose = extractor.pose();
        pose.pushMatrix();
        pose.translate(drawX, drawY);
        pose.scale(scale, scale);
        TextureSetup textureSetup = TextureSetup.singleTexture(
                Minecraft.getInstance().getTextureManager().getTexture(TEXTURE).getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)
        );
        // The quad size must be an integer, so it is built four times larger and scaled by 0.25,
        // keeping quarter-texel precision: width 998.5 becomes 3994, then 998.5 again.
        pose.scale(0.25F, 0.25F);
        // The pose is copied into a new Matrix3x2f before popMatrix restores it, so the quad keeps
        // this transform.
        extractor.guiRenderState.addBlitToCurrentLayer(new BlitRenderState(
                RenderPipelines.GUI_TEXTURED,
                textureSetup,
                new Matrix3x2f(pose),
                0,
                0,
                Math.round(quadWidth * 4.0F),
                Math.round(quadHeight * 4.0F),
                topLeftX / ATLAS_WIDTH,
                bottomRightX / ATLAS_WIDTH,
                topLeftY / ATLAS_HEIGHT,
                bottomRightY / ATLAS_HEIGHT,
                tintArgb,
                null
        ));
        pose.popMatrix();
    }

    /**
     * Takes the fractional part of a large-scaled sine, giving a value in [0, 1) that is fixed for
     * each seed, index and salt triple.
     */
    private static float hash(int seed, int index, int salt) {
        double value = Math.sin(index * 12.9898 + salt * 78.233 + seed * 37.719) * 43758.5453D;
        return (float) (value - Math.floor(value));
    }

    private static int withAlpha(float alpha, int rgb) {
        // Truncates, so 0.30 gives 76 (76.5 rounded down); out-of-range alphas clamp to 0 or 255.
        int alphaByte = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        return alphaByte << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Forces both inputs opaque and clamps t, then drops the alpha byte so the result can go
     * through withAlpha.
     */
    private static int lerpColor(int rgbA, int rgbB, float t) {
        return lerpArgb(0xFF000000 | rgbA, 0xFF000000 | rgbB, Mth.clamp(t, 0.0F, 1.0F)) & 0xFFFFFF;
    }

    /**
     * Interpolates each of the four bytes separately and rounds; t is not clamped here, so callers
     * keep it within 0 to 1.
     */
    private static int lerpArgb(int argbA, int argbB, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int valueA = argbA >>> shift & 0xFF;
            int valueB = argbB >>> shift & 0xFF;
            result |= Math.round(valueA + (valueB - valueA) * t) << shift;
        }
        return result;
    }

    /**
     * Maps clamped input x to 3x² - 2x³, e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smoothstep(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Product of a fade-in ramp and an inverted fade-out ramp; the 0.001 floor prevents division
     * by zero when a ramp's start and end coincide.
     */
    private static float smoothWindow(float value, float fadeInStart, float fadeInEnd, float fadeOutStart, float fadeOutEnd) {
        return smoothstep((value - fadeInStart) / Math.max(fadeInEnd - fadeInStart, 0.001F))
                * (1.0F - smoothstep((value - fadeOutStart) / Math.max(fadeOutEnd - fadeOutStart, 0.001F)));
    }

    // Decodes an encoded constant using a generator seeded from the calling class and the constant's name.
    private static Object U(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // Each character is XORed with the upper 16 bits of a linear congruential state stepped
        // once per character; a long needs at least four characters and an int at least two.
        int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x8e26cc14;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            state = state * 1103515245 + 12345;
            chars[i] ^= state >>> 16;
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
     * The first call resolves the value through Linkage.constant and caches it in cell 0, or
     * caches the LinkageError; later calls reuse the cell, and a cached error is rethrown on every
     * call.
     */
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

    /**
     * Caches in cell 1 a handle to a static method of this class with the type from type$0;
     * reflective failures are turned into matching LinkageErrors.
     */
    private static MethodHandle handle$0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Il11I.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter list (Lookup, String, Class, String) returning Object, the same signature U
     * declares.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same lazy resolve-and-cache pattern as constant$0, stored in cell 2.
     */
    private static String constant$1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same pattern, stored in cell 3.
     */
    private static String constant$2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same pattern, stored in cell 4, the last of the five cells.
     */
    private static String constant$3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * emptyV, fillV and glowV are atlas rows for the bar, its glow fill and its label; startX–endX
     * and startY–endY bound the bar in texels; fadeLen and tailLen are grow and clear durations in
     * progress units.
     */
    private record BarSpec(int emptyV,
                           int fillV,
                           int glowV,
                           int height,
                           float startX,
                           float endX,
                           float startY,
                           float endY,
                           float drawWidth,
                           float yScale,
                           float fadeLen,
                           float tailLen,
                           int wispCount,
                           int emberCount,
                           int seed) {
    }

    /**
     * Holds either a resolved value or the LinkageError its resolution raised, so a failure is
     * reproduced identically on later calls.
     */
    private static final class Linkage {
        /**
         * One cell per cached item, indices 0 to 4; cells stay null until first resolved.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored result for a cell is kept; a thread that loses the race gets the
         * winner's result, so all callers see the same outcome.
         */
        private static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        @SuppressWarnings("unused")
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a handle whose first parameter is not a Lookup; the identity handle on
         * arguments[2] casts the result to the requested type, and a mismatch surfaces as a
         * wrapped BootstrapMethodError.
         */
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned unchanged; otherwise the exception
         * maps to IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         * IncompatibleClassChangeError, with the original cause attached.
         */
        private static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError link) {
                return link;
            }

            LinkageError link = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                link = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(thrown.getMessage());
            }
            link.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return link;
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
