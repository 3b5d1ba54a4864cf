/*
 * Drives a screen-space light effect for an arena in the overworld. tick steps per-slot and
 * per-layer fade states from the arena mask, phase and charge, keeping the previous values beside
 * them. prepare blends those values with partialTicks, projects slot centres and layer sample
 * endpoints through the view-projection matrix into [0,1] screen rectangles, and merges them into
 * one dirty rectangle. addPostPass copies that frame's data into the uniforms of a post pass. All
 * state is static and shared: prepare does nothing until a tick after reset has set initialized,
 * and addPostPass only adds a pass when the last prepare set active.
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
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Tracks fading light slots and layer samples and hands their screen-space data to a post pass.
 */
public final class Il1ll {
    /**
     * The camera must be within this radius of the arena, as tested by ArenaLayout.insideRadius,
     * or prepare stops early.
     */
    private static final double MAX_DISTANCE = 600.0;
    /**
     * Slot i follows bit 16 + i of the arena mask, so the eight slots use bits 16 to 23.
     */
    private static final int SLOT_COUNT = 8;
    private static final int CHUNK_SIZE = 16;
    /**
     * Layer n follows bit n of the mask. Each layer owns two samples, and a sample's layer is its
     * index shifted right by one.
     */
    private static final int LAYER_COUNT = 12;
    private static final int SAMPLE_COUNT = LAYER_COUNT * 2;
    /**
     * Four floats per region: first slot, slot count, size factor, and a fourth value that only
     * goes to the shader. Region 0 covers slots 0 to 3 and region 1 covers slots 4 to 7, both at
     * size 1.
     */
    private static final float[] REGIONS = {0.0f, 4.0f, 1.0f, 1.0f, 4.0f, 4.0f, 1.0f, 1.0f};
    private static final int REGION_COUNT = REGIONS.length / 4;
    private static final float SKY_LIGHT_SCALE = 6.0f;
    /**
     * Time constant, in ticks, of the flash after a bit turns on: the boost 1 + 0.8 * exp(-idle /
     * 4) is 1.8 at idle 0 and about 1.29 at idle 4.
     */
    private static final float FADE_RATE = 4.0f;
    /**
     * A sky factor at or below this gives exposure 0. For example 0.62 maps to (0.62 - 0.24) /
     * 0.76 = 0.5.
     */
    private static final float SKY_FACTOR_MIN = 0.24f;
    private static final float SPRITE_SIZE = 5.5f;
    private static final float MIN_SCREEN_SIZE = 0.1f;
    private static final float SHADOW_SCALE = 2.0f;
    private static final float PIXEL_SCALE = 8.0f;
    /**
     * In shaft mode, the fraction of the gap between charge and smoothed that is closed each tick.
     */
    private static final float SMOOTHING = 0.35f;

    /**
     * Each Prev array holds the value from before the last tick, so render code can lerp with
     * partialTicks. The Idle arrays count ticks since the bit turned on, capped at 99.
     */
    private static final float[] slotFade = new float[SLOT_COUNT];
    private static final float[] slotFadePrev = new float[SLOT_COUNT];
    private static final float[] slotIdle = new float[SLOT_COUNT];
    private static final Vec3[] slotCenters = new Vec3[SLOT_COUNT];
    private static final boolean[] slotLoaded = new boolean[SLOT_COUNT];
    private static final float[] layerFade = new float[LAYER_COUNT];
    private static final float[] layerFadePrev = new float[LAYER_COUNT];
    private static final float[] layerBlend = new float[LAYER_COUNT];
    private static final float[] layerBlendPrev = new float[LAYER_COUNT];
    private static final float[] layerIdle = new float[LAYER_COUNT];
    /**
     * Two endpoints per sample, rebuilt only when the arena base Y changes.
     */
    private static final Vec3[][] sampleBounds = new Vec3[SAMPLE_COUNT][2];

    /**
     * Scratch matrix and vector, refilled by prepare on every frame.
     */
    private static final Matrix4f viewProj = new Matrix4f();
    private static final Vector4f tmpVec = new Vector4f();

    /**
     * Per slot: screen x, screen y, clip w and strength. A strength of 0 keeps the slot out of the
     * shader.
     */
    private static final float[] shadowScreen = new float[SLOT_COUNT * 4];
    /**
     * Union of the drawn slot rectangles for each region. It is empty whenever left is greater
     * than right.
     */
    private static final float[] regionRects = new float[REGION_COUNT * 4];
    /**
     * Union of every drawn rectangle. It is reset to the inverted (1, 1, 0, 0) so that the first
     * expand defines it.
     */
    private static final float[] dirtyRect = new float[4];
    /**
     * Output of projectRect and projectSlot, read by the caller straight after a true return.
     */
    private static final float[] rect = new float[4];
    /**
     * The three packed sample arrays hold four floats per drawn sample. Only the first sampleCount
     * entries are written this frame.
     */
    private static final float[] sampleDeltas = new float[SAMPLE_COUNT * 4];
    private static final float[] sampleParams = new float[SAMPLE_COUNT * 4];
    private static final float[] sampleRects = new float[SAMPLE_COUNT * 4];
    private static int sampleCount;

    /**
     * Base Y for which slotCenters and sampleBounds were built. MIN_VALUE forces a rebuild.
     */
    private static int lastKey = Integer.MIN_VALUE;
    /**
     * Mask and phase of the previous tick, used to detect rising edges and the switch into phase
     * 2.
     */
    private static int lastFlags;
    private static int lastMode;
    private static boolean initialized;
    private static boolean active;

    private static float lightStrength;
    private static float smoothed;
    /**
     * Exposure smoothed across ticks.
     */
    private static float brightness = 1.0f;
    private static float nightFactor;
    private static float time;
    private static float halfProjY;
    /**
     * Tick counter, wrapped by period() to drive the animation time.
     */
    private static long frame;

    private Il1ll() {
    }

    /**
     * Advances every fade state by one tick, saving the old values into the Prev arrays first.
     */
    public static void tick(Minecraft client) {
        frame++;
        Il111.update(client);
        // A base Y of -1, a missing level or another dimension clears everything, so the next
        // valid tick snaps straight to the current targets.
        int level = ClientArenaState.getBaseY();
        if (client.level == null || level == -1 || client.level.dimension() != Level.OVERWORLD) {
            reset();
            return;
        }
        if (lastKey != level) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                slotCenters[i] = ArenaLayout.orbCenter(i, level);
            }
            for (int i = 0; i < SAMPLE_COUNT; i++) {
                sampleBounds[i][0] = ArenaLayout.cellCenter(i, 0, level);
                sampleBounds[i][1] = ArenaLayout.cellCenter(i, 1, level);
            }
            lastKey = level;
        }
        for (int i = 0; i < SLOT_COUNT; i++) {
            // A slot only counts when the chunk holding its centre is loaded. A null centre counts
            // as not loaded.
            slotLoaded[i] = slotCenters[i] != null && client.level.hasChunkAt(BlockPos.containing(slotCenters[i]));
        }
        int layerFlags = ClientArenaState.getMask();
        int order = ClientArenaState.getPhase();
        // True only on the tick the phase first becomes 2, so inactive slots drop to zero once
        // instead of fading.
        boolean orderChanged = order == 2 && lastMode != 2;
        for (int i = 0; i < SLOT_COUNT; i++) {
            boolean active = (layerFlags >>> (16 + i) & 1) != 0;
            boolean wasActive = (lastFlags >>> (16 + i) & 1) != 0;
            // On the first tick after a reset, the fade snaps to its target and idle is set to 99
            // so no flash plays.
            if (!initialized) {
                slotFade[i] = active ? 1.0f : 0.0f;
                slotFadePrev[i] = slotFade[i];
                slotIdle[i] = 99.0f;
                continue;
            }
            slotFadePrev[i] = slotFade[i];
            // Idle is 0 on the tick the bit turns on, then counts 1, 2 and so on up to 99.
            slotIdle[i] = active && !wasActive ? 0.0f : Math.min(slotIdle[i] + 1.0f, 99.0f);
            if (active) {
                // An active slot reaches full in two ticks (0, 0.5, 1). An inactive one fades out
                // over six ticks, losing 1/6 each tick.
                slotFade[i] = Math.min(1.0f, slotFade[i] + 0.5f);
            } else if (orderChanged) {
                slotFade[i] = 0.0f;
                slotFadePrev[i] = 0.0f;
            } else {
                slotFade[i] = Math.max(0.0f, slotFade[i] - 1.0f / 6.0f);
            }
        }
        updateLayers(layerFlags, order, orderChanged);
        Vec3 camera = client.gameRenderer.mainCamera().position();
        Float skyLight = client.level.environmentAttributes().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, camera);
        // A missing attribute leaves exposure at 1. Otherwise the sky factor is remapped and
        // clamped to 0 to 1.
        float exposure = skyLight == null ? 1.0f : Mth.clamp((skyLight - SKY_FACTOR_MIN) / (1.0f - SKY_FACTOR_MIN), 0.0f, 1.0f);
        // Scaled by the camera block's sky light level, from 15 (x1) down to 0 (x0).
        exposure *= client.level.getBrightness(LightLayer.SKY, BlockPos.containing(camera)) / 15.0f;
        // Moves 15% of the way each tick. For example, brightness 1 with exposure 0 gives 0.85,
        // then 0.7225.
        brightness = initialized ? brightness + (exposure - brightness) * 0.15f : exposure;
        // These are stored last, so the edge tests above compared against the previous tick.
        lastFlags = layerFlags;
        lastMode = order;
        initialized = true;
    }

    private static void updateLayers(int layerFlags, int order, boolean orderChanged) {
        // This local holds the arena charge, not the time field.
        int time = ClientArenaState.getCharge();
        boolean shaftMode = order == 1;
        // Outside shaft mode, or on the first tick, smoothed jumps straight to the charge. In
        // shaft mode it moves 35%: smoothed 10 with charge 20 gives 13.5.
        smoothed = initialized && shaftMode ? smoothed + (time - smoothed) * SMOOTHING : time;
        for (int layer = 0; layer < LAYER_COUNT; layer++) {
            boolean active = (layerFlags >>> layer & 1) != 0;
            boolean wasActive = (lastFlags >>> layer & 1) != 0;
            int start = ArenaLayout.segmentStart(layer);
            int end = ArenaLayout.segmentEnd(layer);
            // The fraction of the layer's segment covered by the smoothed charge. For example,
            // start 100, end 200 and smoothed 150 give 0.5.
            float shaft = shaftMode ? Mth.clamp((smoothed - start) / (float) (end - start), 0.0f, 1.0f) : 0.0f;
            if (!initialized) {
                layerFade[layer] = active ? 1.0f : shaft;
                layerBlend[layer] = active || shaft > 0.0f ? 1.0f : 0.0f;
                layerFadePrev[layer] = layerFade[layer];
                layerBlendPrev[layer] = layerBlend[layer];
                layerIdle[layer] = 99.0f;
                continue;
            }
            layerFadePrev[layer] = layerFade[layer];
            layerBlendPrev[layer] = layerBlend[layer];
            layerIdle[layer] = active && !wasActive ? 0.0f : Math.min(layerIdle[layer] + 1.0f, 99.0f);
            // For layers the phase-2 reset takes priority over an active bit, while for slots the
            // active bit takes priority.
            if (orderChanged) {
                layerFade[layer] = 0.0f;
                layerBlend[layer] = 0.0f;
                layerFadePrev[layer] = 0.0f;
                layerBlendPrev[layer] = 0.0f;
            } else if (active) {
                layerFade[layer] = 1.0f;
                layerBlend[layer] = Math.min(1.0f, layerBlend[layer] + 0.5f);
            } else if (shaft > 0.0f) {
                layerFade[layer] = shaft;
                layerBlend[layer] = Math.min(1.0f, layerBlend[layer] + 0.25f);
            } else {
                // Blend decays over six ticks while fade is held until blend reaches zero, so the
                // sample keeps its length as it dims.
                layerBlend[layer] = Math.max(0.0f, layerBlend[layer] - 1.0f / 6.0f);
                if (layerBlend[layer] <= 0.0f) {
                    layerFade[layer] = 0.0f;
                }
            }
        }
    }

    /**
     * Idle counters and cached positions are not cleared here. They are rebuilt on the next valid
     * tick, because initialized is false and lastKey forces a rebuild.
     */
    public static void reset() {
        initialized = false;
        active = false;
        lastKey = Integer.MIN_VALUE;
        lastFlags = 0;
        lastMode = 0;
        sampleCount = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            slotFade[i] = 0.0f;
            slotFadePrev[i] = 0.0f;
            slotLoaded[i] = false;
        }
        for (int i = 0; i < LAYER_COUNT; i++) {
            layerFade[i] = 0.0f;
            layerFadePrev[i] = 0.0f;
            layerBlend[i] = 0.0f;
            layerBlendPrev[i] = 0.0f;
        }
    }

    /**
     * Returns true when this effect or DawnLightPass needs the post pass. active is only set when
     * something lands on screen.
     */
    public static boolean prepare(float partialTicks) {
        // Cleared first so that addPostPass adds nothing after any early return.
        active = false;
        boolean handled = DawnLightPass.isNeeded(partialTicks);
        Minecraft client = Minecraft.getInstance();
        Vec3 camera = IIIlI.getCameraPos();
        lightStrength = DawnTracker.arenaLightStrength(partialTicks);
        if (lightStrength <= 0.0f || !initialized || client.level == null || !ArenaLayout.insideRadius(camera, MAX_DISTANCE)) {
            return handled;
        }
        Matrix4f projection = IIIlI.getProjection();
        viewProj.set(projection).mul(IIIlI.getViewMatrix());
        // aspect holds m00 and focal holds m11. The ratio m00 / m11 turns a half height into a
        // half width.
        float aspect = projection.m00();
        float focal = projection.m11();
        // Render distance in blocks. For example 12 chunks gives 192, so slots fade between 144
        // and 182.4 blocks.
        float maxDistance = client.options.getEffectiveRenderDistance() * CHUNK_SIZE;
        // Time in seconds at 20 ticks per second, wrapped by period() so the float keeps its
        // precision.
        time = (frame % period() + partialTicks) / 20.0f;
        resetRect(dirtyRect);
        boolean dirty = projectSlots(camera, aspect, focal, maxDistance, partialTicks);
        // Both steps must run even if the first already found something, because collectSamples
        // fills the sample arrays.
        dirty |= collectSamples(client, camera, aspect, focal, partialTicks);
        if (!dirty) {
            return handled;
        }
        halfProjY = focal * 0.5f;
        // Takes the larger of the darkness (1 - brightness) and the dawn night strength.
        nightFactor = Math.max(1.0f - brightness, nightStrength(partialTicks));
        active = true;
        return true;
    }

    /**
     * Each region's rectangle starts inverted at (2, 2, -1, -1), so the first projected slot sets
     * it. A region stays undrawn if left is still greater than right.
     */
    private static boolean projectSlots(Vec3 camera, float aspect, float focal, float maxDistance, float partialTicks) {
        boolean dirty = false;
        for (int region = 0; region < REGION_COUNT; region++) {
            int first = (int) REGIONS[region * 4];
            int span = (int) REGIONS[region * 4 + 1];
            float sizeFactor = REGIONS[region * 4 + 2];
            int base = region * 4;
            regionRects[base] = 2.0f;
            regionRects[base + 1] = 2.0f;
            regionRects[base + 2] = -1.0f;
            regionRects[base + 3] = -1.0f;
            for (int i = first; i < first + span; i++) {
                // Cleared up front so that slots skipped below carry zero strength into the
                // shader.
                shadowScreen[i * 4 + 3] = 0.0f;
                float strength = slotStrength(i, partialTicks);
                if (strength <= 0.0f) {
                    continue;
                }
                if (projectSlot(i, camera, aspect, focal, sizeFactor, maxDistance, strength)) {
                    regionRects[base] = Math.min(regionRects[base], rect[0]);
                    regionRects[base + 1] = Math.min(regionRects[base + 1], rect[1]);
                    regionRects[base + 2] = Math.max(regionRects[base + 2], rect[2]);
                    regionRects[base + 3] = Math.max(regionRects[base + 3], rect[3]);
                }
            }
            if (regionRects[base] <= regionRects[base + 2]) {
                expandDirtyRect(regionRects[base], regionRects[base + 1], regionRects[base + 2], regionRects[base + 3]);
                dirty = true;
            }
        }
        return dirty;
    }

    private static boolean collectSamples(Minecraft client, Vec3 camera, float aspect, float focal, float partialTicks) {
        sampleCount = 0;
        // Samples are only drawn while the camera is inside the arena at the current base Y.
        if (!ArenaLayout.inArena(camera, lastKey)) {
            return false;
        }
        // Minimum half size of 8 pixels in screen units. A 1080-pixel window gives about 0.0074,
        // and Math.max guards a zero height.
        float pixel = PIXEL_SCALE / Math.max(1, client.getWindow().getHeight());
        for (int sample = 0; sample < SAMPLE_COUNT; sample++) {
            int layer = sample >> 1;
            float blend = Mth.lerp(partialTicks, layerBlendPrev[layer], layerBlend[layer]);
            // Sample length of up to 45 blocks, scaled by the layer's fade.
            float fadedHalf = Mth.lerp(partialTicks, layerFadePrev[layer], layerFade[layer]) * 45.0f;
            if (blend <= 0.001f || fadedHalf <= 0.05f) {
                continue;
            }
            // Picks the endpoint on the camera's side along z: 0 when the camera is before the
            // first endpoint, 1 when past the second. Between the two, the sample is skipped.
            int end = camera.z < sampleBounds[sample][0].z ? 0 : camera.z > sampleBounds[sample][1].z ? 1 : -1;
            if (end < 0) {
                continue;
            }
            Vec3 end0 = sampleBounds[sample][end];
            float dx = (float) (end0.x - camera.x);
            float dy = (float) (end0.y - camera.y);
            float dz = (float) (end0.z - camera.z);
            if (!projectRect(dx, dy, dz, fadedHalf, aspect, focal, pixel)) {
                continue;
            }
            int base = sampleCount * 4;
            sampleDeltas[base] = dx;
            sampleDeltas[base + 1] = dy;
            sampleDeltas[base + 2] = dz;
            sampleDeltas[base + 3] = fadedHalf;
            // Marks a layer that is not fully faded in and whose mask bit is currently clear.
            boolean fading = layerFade[layer] < 1.0f && (ClientArenaState.getMask() >>> layer & 1) == 0;
            // Uses the same flash boost as slotStrength, scaled by the layer blend.
            sampleParams[base] = blend * (1.0f + 0.8f * (float) Math.exp(-(layerIdle[layer] + partialTicks) / FADE_RATE)) * lightStrength;
            sampleParams[base + 1] = fading ? 1.0f : 0.0f;
            // The sample index, stored as a float so the shader can tell the samples apart.
            sampleParams[base + 2] = sample;
            sampleParams[base + 3] = 0.0f;
            System.arraycopy(rect, 0, sampleRects, sampleCount * 4, 4);
            expandDirtyRect(rect[0], rect[1], rect[2], rect[3]);
            sampleCount++;
        }
        return sampleCount > 0;
    }

    /**
     * Projects the point and the point raised by halfLength in y, then unions their screen boxes.
     * Each box's half height is focal / w, but no less than minScreen.
     */
    private static boolean projectRect(float x, float y, float z, float halfLength, float aspect, float focal, float minScreen) {
        float left = 1.0f;
        float bottom = 1.0f;
        float right = 0.0f;
        float top = 0.0f;
        for (int endpoint = 0; endpoint < 2; endpoint++) {
            viewProj.transform(tmpVec.set(x, y + (endpoint == 0 ? 0.0f : halfLength), z, 1.0f));
            float w = tmpVec.w;
            // A point at or behind the near limit makes the rectangle cover the whole screen,
            // because its projection is unusable.
            if (w <= 0.05f) {
                left = bottom = 0.0f;
                right = top = 1.0f;
                break;
            }
            float sx = tmpVec.x / w * 0.5f + 0.5f;
            float sy = tmpVec.y / w * 0.5f + 0.5f;
            float hh = Math.max(focal / w, minScreen);
            float hw = hh * aspect / focal;
            left = Math.min(left, sx - hw);
            bottom = Math.min(bottom, sy - hh);
            right = Math.max(right, sx + hw);
            top = Math.max(top, sy + hh);
        }
        // Rejects rectangles entirely off screen, then clamps the rest to [0,1].
        if (right < 0.0f || left > 1.0f || top < 0.0f || bottom > 1.0f) {
            return false;
        }
        rect[0] = Math.max(0.0f, left);
        rect[1] = Math.max(0.0f, bottom);
        rect[2] = Math.min(1.0f, right);
        rect[3] = Math.min(1.0f, top);
        return true;
    }

    private static void expandDirtyRect(float left, float bottom, float right, float top) {
        dirtyRect[0] = Math.min(dirtyRect[0], left);
        dirtyRect[1] = Math.min(dirtyRect[1], bottom);
        dirtyRect[2] = Math.max(dirtyRect[2], right);
        dirtyRect[3] = Math.max(dirtyRect[3], top);
    }

    private static void resetRect(float[] values) {
        values[0] = 1.0f;
        values[1] = 1.0f;
        values[2] = 0.0f;
        values[3] = 0.0f;
    }

    /**
     * The centre is taken relative to the camera before the transform, as in collectSamples.
     */
    private static boolean projectSlot(int slot, Vec3 camera, float aspect, float focal, float sizeFactor, float maxDistance, float strength) {
        Vec3 center = slotCenters[slot];
        float dx = (float) (center.x - camera.x);
        float dy = (float) (center.y - camera.y);
        float dz = (float) (center.z - camera.z);
        viewProj.transform(tmpVec.set(dx, dy, dz, 1.0f));
        float w = tmpVec.w;
        // Points at or behind the near limit are not drawn.
        if (w <= 0.05f) {
            return false;
        }
        float screenX = tmpVec.x / w * 0.5f + 0.5f;
        float screenY = tmpVec.y / w * 0.5f + 0.5f;
        // Half height shrinks with w. For example, size 1, focal 1.73 and w 10 give 5.5 * 0.5 *
        // 1.73 / 10, about 0.48.
        float halfY = Math.max(SPRITE_SIZE * sizeFactor * 0.5f * focal / w, MIN_SCREEN_SIZE);
        float halfX = halfY * aspect / focal;
        if (screenX + halfX < 0.0f || screenX - halfX > 1.0f || screenY + halfY < 0.0f || screenY - halfY > 1.0f) {
            return false;
        }
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Full strength up to 75% of maxDistance and zero from 95%, with a smooth curve between.
        float fade = 1.0f - smoothstep(distance, maxDistance * 0.75f, maxDistance * 0.95f);
        if (fade <= 0.0f) {
            return false;
        }
        // A flicker between 0.86 and 1.0, with each slot offset by 2.39 radians.
        float flicker = 0.93f + 0.07f * (float) Math.sin(time * 1.3f + slot * 2.39f);
        shadowScreen[slot * 4] = screenX;
        shadowScreen[slot * 4 + 1] = screenY;
        shadowScreen[slot * 4 + 2] = w;
        shadowScreen[slot * 4 + 3] = strength * fade * flicker;
        rect[0] = Math.max(0.0f, screenX - halfX);
        rect[1] = Math.max(0.0f, screenY - halfY);
        rect[2] = Math.min(1.0f, screenX + halfX);
        rect[3] = Math.min(1.0f, screenY + halfY);
        return true;
    }

    /**
     * Adds a pass only when the last prepare set active.
     */
    public static void addPostPass(List<PostPass> passes) {
        if (!active) {
            return;
        }
        // Arrays are cloned and scalars copied, so the uniform callback uses this frame's values
        // even if prepare runs again before it fires.
        final float[] shadowScreenFrame = shadowScreen.clone();
        final float[] regionRectFrame = regionRects.clone();
        final float[] sampleDeltaFrame = sampleDeltas.clone();
        final float[] sampleParamFrame = sampleParams.clone();
        final float[] sampleRectFrame = sampleRects.clone();
        final float sampleCountValue = sampleCount;
        final float minDx = dirtyRect[0];
        final float minDy = dirtyRect[1];
        final float maxDx = dirtyRect[2];
        final float maxDy = dirtyRect[3];
        final float shaderTime = time;
        final float shaderNight = nightFactor;
        final float shaderHalfProjY = halfProjY;
        passes.add(new PostPass(passName(), u -> {
            u.vec4s(uniformShadowScreen(), shadowScreenFrame);
            u.vec4s(uniformRegionRects(), regionRectFrame);
            // REGIONS is passed as is, since nothing writes it.
            u.vec4s(uniformRegions(), REGIONS);
            u.vec4s(uniformSampleDeltas(), sampleDeltaFrame);
            u.vec4s(uniformSampleParams(), sampleParamFrame);
            u.vec4s(uniformSampleRects(), sampleRectFrame);
            u.f4(uniformTimeFactors(), shaderTime, shaderNight, shaderHalfProjY, 0.0f);
            u.f4(uniformSampleCount(), sampleCountValue, 0.0f, 0.0f, 0.0f);
            u.f4(uniformDirtyRect(), minDx, minDy, maxDx, maxDy);
        }));
    }

    /**
     * Returns 0 for unloaded slots. For example fade 1, idle 0 and partialTicks 0 give 1.8 *
     * lightStrength.
     */
    private static float slotStrength(int slot, float partialTicks) {
        if (!slotLoaded[slot]) {
            return 0.0f;
        }
        float fade = Mth.lerp(partialTicks, slotFadePrev[slot], slotFade[slot]);
        return fade <= 0.0f ? 0.0f : fade * (1.0f + 0.8f * (float) Math.exp(-(slotIdle[slot] + partialTicks) / FADE_RATE)) * lightStrength;
    }

    /**
     * Zero unless DawnTracker is running. Otherwise it rises over angle 0 to 16, stays at 1 until
     * 176, and falls to 0 by 208.
     */
    private static float nightStrength(float partialTicks) {
        if (!DawnTracker.isRunning()) {
            return 0.0f;
        }
        float angle = DawnTracker.timeAt(partialTicks);
        return smoothstep(angle, 0.0f, 16.0f) * (1.0f - smoothstep(angle, 176.0f, 208.0f));
    }

    /**
     * Hermite smoothstep: t 0.5 gives 0.5 and t 0.25 gives 0.15625.
     */
    private static float smoothstep(float value, float edge0, float edge1) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    // Decodes an encoded constant into a long, an int or an interned string.
    private static Object resolve(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // The seed mixes the lookup class name and the requested name.
        int hash = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xf99a61b7;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Linear congruential steps. Each char is XORed with the high 16 bits of the next
            // state.
            hash = hash * 1103515245 + 12345;
            chars[i] ^= hash >>> 16;
        }
        if (type == long.class) {
            // A long is built from the first four chars, 16 bits each, and an int from the first
            // two. Any other type becomes an interned string.
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Tick period that wraps the animation time, read from constant cell 0.
     */
    private static long period() {
        return (long) linked(0, long.class);
    }

    /**
     * Cells 2 to 11 hold the pass name and the uniform names.
     */
    private static String passName() {
        return (String) linked(2, String.class);
    }

    private static String uniformShadowScreen() {
        return (String) linked(3, String.class);
    }

    private static String uniformRegionRects() {
        return (String) linked(4, String.class);
    }

    private static String uniformRegions() {
        return (String) linked(5, String.class);
    }

    private static String uniformSampleDeltas() {
        return (String) linked(6, String.class);
    }

    private static String uniformSampleParams() {
        return (String) linked(7, String.class);
    }

    private static String uniformSampleRects() {
        return (String) linked(8, String.class);
    }

    private static String uniformTimeFactors() {
        return (String) linked(9, String.class);
    }

    private static String uniformSampleCount() {
        return (String) linked(10, String.class);
    }

    private static String uniformDirtyRect() {
        return (String) linked(11, String.class);
    }

    /**
     * Resolves the handle once into cell 1. A lookup failure is stored as a LinkageError, so every
     * later call throws it again.
     */
    private static MethodHandle handle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Il1ll.class, "", type());
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Resolves the constant of the given cell once and caches the value or the linkage error.
    private static Object linked(int cell, Class<?> type) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                // The value comes from calling the cell-1 handle through Linkage.constant with a
                // lookup, an empty name, the requested type and an empty string.
                Object value = Linkage.constant(handle(), MethodHandles.lookup(), "", type, "");
                // keep only stores into an empty cell, so if threads race, the first stored result
                // is the one every caller gets.
                linked = Linkage.keep(cell, value, null);
            } catch (LinkageError e) {
                linked = Linkage.keep(cell, null, e);
            }
        }
        return linked.get();
    }

    /**
     * Matches resolve's parameters: Lookup, String, Class and String, returning Object.
     */
    private static MethodType type() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * Cache cell holding either a resolved value or the error that replaced it. The twelve cells
     * are indexed 0 to 11.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell. The read after it returns whatever won.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Keeps an existing LinkageError cause. Otherwise it maps the reflective exception to a
         * matching LinkageError subclass, where later checks win, and keeps the original as the
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals args[2]. Errors pass
         * through, and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite linked)) {
                    throw new ClassCastException();
                }
                if (!linked.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                // Converting through an identity handle of the requested type makes a mismatched
                // value throw. That exception is wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Throws a stored error on every call, so a failed cell stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    }
}
