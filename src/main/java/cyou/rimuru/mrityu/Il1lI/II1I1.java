/*
 * Queues spark effect requests, turns each pending batch into timed effects on flush, and draws
 * those effects every frame until their lifetime runs out. Callers add requests with do_. Flush
 * (flush) moves the whole pending list into effects that share one new snapshot of the screen and
 * runs each request's callback. Render (render) flushes, then draws and expires effects, and clear
 * releases everything.
 * Because effects share targets by reference, a target is closed only when no remaining effect
 * points at it, while Burst builds a seeded branching line pattern that reveals itself as a
 * progress value grows.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.text.HudType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

// The binary names of this class and its nested IIII class seed the constant decoding, so they must not change.
public final class II1I1 {

    /**
     * Per-spark input that flush hands to Shards.cut together with the owning request's x and y.
     */
    public record SparkSpec(float x, float y, float delay, float length, int colorA, int colorB) {
    }

    /**
     * Replaced in flush while resetPending is set, and closed and nulled by clear.
     */
    private static RenderSnapshot scratchTarget;

    /**
     * One active effect: the target it shares with its batch, its sparks, its start time and tint,
     * and a lifetime and fade start read once when the instance is built.
     */
    private static final class IIII {
        RenderSnapshot target;
        final List<Shards> sparks = new ArrayList<>();
        long startMillis;
        int color;
        /**
         * Render drops the effect once elapsed time exceeds this.
         */
        long durationMillis = durationConstant();
        /**
         * The fade runs linearly from here to durationMillis, and render divides by their
         * difference.
         */
        long fadeStartMillis = fadeStartConstant();

        // Decodes a packed constant, keyed by the calling class name and the constant name.
        private static Object decode(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
            int classHash = lookup.lookupClass().getName().hashCode();
            int nameHash = name.hashCode();
            // Seeds the state from both hashes, so changing either the looked-up class name or the
            // constant name changes every decoded char.
            int state = classHash * 31 + nameHash;
            state = state ^ 0x5bfaf90b;
            char[] chars = encoded.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // The state advances once per char and its upper 16 bits are XORed in, so each
                // char's mask depends on its position and the same input always decodes the same
                // way.
                state = state * 1103515245 + 12345;
                chars[index] = (char) (chars[index] ^ (state >>> 16));
            }
            // Four decoded chars are packed high to low at 16 bits each, so a long needs at least
            // four chars; chars 0,0,0,1 give 1.
            if (type == long.class) {
                return ((long) chars[0] << 48) | ((long) chars[1] << 32)
                        | ((long) chars[2] << 16) | (long) chars[3];
            }
            // An int takes two chars, the first as the high half.
            if (type == int.class) {
                return (chars[0] << 16) | chars[1];
            }
            // Any other requested type yields the decoded chars as an interned String.
            return new String(chars).intern();
        }

        /**
         * Cell 0 caches the outcome: the first call decodes and stores either the value or the
         * LinkageError, and later calls return that value or rethrow that same error.
         */
        private static long durationConstant() {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    Object value = Linkage.constant(decoderHandle(), MethodHandles.lookup(), "VLfd", long.class, "\u8f84\u63bb\u894f\u3e45");
                    linked = Linkage.keep(0, value, null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            return (long) linked.get();
        }

        /**
         * Cell 1 caches the handle to decode, and a reflective failure is turned into a
         * LinkageError by failure and stored, so every later call throws it again.
         */
        private static MethodHandle decoderHandle() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    MethodHandle handle = MethodHandles.lookup().findStatic(IIII.class, "decode", decoderType());
                    linked = Linkage.keep(1, handle, null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Must match decode's signature exactly or findStatic fails.
         */
        private static MethodType decoderType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }

        /**
         * Same caching as durationConstant, but in cell 2.
         */
        private static long fadeStartConstant() {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    Object value = Linkage.constant(decoderHandle(), MethodHandles.lookup(), "RkEU", long.class, "\ue860\ud719\u4afc\u11ab");
                    linked = Linkage.keep(2, value, null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            return (long) linked.get();
        }
    }

    /**
     * Holds precomputed segments, each a float[] of x1, y1, x2, y2, start progress and weight.
     */
    public static final class Burst {

        private final List<float[]> segments = new ArrayList<>();

        private Burst() {
        }

        /**
         * Walks 9 spokes of 7 chained steps out from (x, y) with seeded jitter, then links
         * neighbouring spokes; hash is deterministic, so the same arguments always rebuild the
         * same burst.
         */
        public static Burst do_(float x, float y, float screenWidth, float screenHeight,
                                   float width, float height, int seed) {
            Burst burst = new Burst();

            final int SPOKES = 9;
            final int RAYS = 7;
            // Width 100 and height 40 give 75, so each spoke reaches between 41.25 and 75.
            float baseRadius = Math.max(width, height) * 0.75F;

            float[][] spokeTips = new float[SPOKES][];
            for (int i = 0; i < SPOKES; i++) {
                // Spokes sit 40 degrees apart, each shifted by up to 0.25 radians either way.
                float angle = (float) (i * Math.PI * 2.0 / SPOKES + (hash(seed, i, 1) - 0.5) * 0.5);
                float segmentStartX = x;
                float segmentStartY = y;
                float rayReach = baseRadius * (0.55F + 0.45F * hash(seed, i, 2));
                float angleDrift = angle;
                spokeTips[i] = new float[4];
                for (int j = 0; j < RAYS; j++) {
                    float rayStep = rayReach / RAYS;
                    // Direction wanders by up to 0.275 radians per step, and the drift accumulates
                    // along the spoke.
                    angleDrift += (hash(seed, i * 31 + j, 3) - 0.5F) * 0.55F;
                    float rayEndX = segmentStartX + Mth.cos(angleDrift) * rayStep;
                    float rayEndY = segmentStartY + Mth.sin(angleDrift) * rayStep;
                    // Start progress grows with the step index, so outer steps appear later;
                    // weight falls from 1 at step 0 to about 0.486 at step 6.
                    float stepTime = (float) j / RAYS;
                    burst.segments.add(new float[]{
                            segmentStartX, segmentStartY, rayEndX, rayEndY,
                            stepTime * 0.75F, 1.0F - 0.6F * stepTime
                    });

                    // Ends of the third and fifth steps are saved as the inner and outer points
                    // that the linking loop joins to the next spoke.
                    if (j == 2) {
                        spokeTips[i][0] = rayEndX;
                        spokeTips[i][1] = rayEndY;
                    }
                    if (j == 4) {
                        spokeTips[i][2] = rayEndX;
                        spokeTips[i][3] = rayEndY;
                    }

                    // About 60% of spokes fork after the fourth step, 0.7 radians left or right
                    // and 1.6 steps long.
                    if (j == 3 && hash(seed, i, 9) < 0.6F) {
                        float forkDirection = angleDrift + (hash(seed, i, 10) < 0.5F ? 0.7F : -0.7F);
                        burst.segments.add(new float[]{
                                rayEndX, rayEndY,
                                rayEndX + Mth.cos(forkDirection) * rayStep * 1.6F,
                                rayEndY + Mth.sin(forkDirection) * rayStep * 1.6F,
                                0.5F, 0.6F
                        });
                    }
                    // Each step starts where the last ended, so a spoke is one continuous chain.
                    segmentStartX = rayEndX;
                    segmentStartY = rayEndY;
                }
            }

            // Index 8 wraps to 0 to close the ring; inner links are always added, outer links for
            // about 70% of pairs.
            for (int i = 0; i < SPOKES; i++) {
                float[] tipA = spokeTips[i];
                float[] tipB = spokeTips[(i + 1) % SPOKES];
                burst.segments.add(new float[]{tipA[0], tipA[1], tipB[0], tipB[1], 0.55F, 0.7F});
                if (hash(seed, i, 12) < 0.7F) {
                    burst.segments.add(new float[]{tipA[2], tipA[3], tipB[2], tipB[3], 0.8F, 0.5F});
                }
            }
            return burst;
        }

        /**
         * Each segment grows over 0.2 progress units after its start; a segment starting at 0.5 is
         * half drawn at 0.6. It is drawn as a dark, wider underlay first and then a bright core on
         * top.
         */
        public void render(GuiGraphicsExtractor gui, float tentativePostprocess, float lineWidth) {
            for (float[] segment : segments) {
                float progress = Mth.clamp((tentativePostprocess - segment[4]) / 0.2F, 0.0F, 1.0F);
                if (progress <= 0.0F) {
                    continue;
                }
                float endX = segment[0] + (segment[2] - segment[0]) * progress;
                float endY = segment[1] + (segment[3] - segment[1]) * progress;
                // Thickness ranges from 0.8 to 2.0 times lineWidth, and the underlay adds another
                // 1.6 times lineWidth.
                float thickness = lineWidth * (0.8F + 1.2F * segment[5]);
                line(gui, segment[0], segment[1], endX, endY, thickness + lineWidth * 1.6F, 0xB00B0C10);
                line(gui, segment[0], segment[1], endX, endY, thickness, 0xF0FFFAF0);
            }
        }

        /**
         * Draws the segment as a quad whose edges are offset half the width perpendicular to it.
         */
        private static void line(GuiGraphicsExtractor gui, float x1, float y1, float x2, float y2, float width, int color) {
            float dx = x2 - x1;
            float dy = y2 - y1;
            float len = Mth.sqrt(dx * dx + dy * dy);
            // Near-zero lengths are skipped because the offset divides by len.
            if (len < 0.001F) {
                return;
            }
            float offX = -dy / len * width * 0.5F;
            float offY = dx / len * width * 0.5F;
            HudType.quad(gui, x1 + offX, y1 + offY, x2 + offX, y2 + offY, x2 - offX, y2 - offY, x1 - offX, y1 - offY, color);
        }

        /**
         * Mixes seed, value and salt with wrapping int arithmetic and keeps the low 24 bits,
         * giving a float in [0, 1).
         */
        private static float hash(int seed, int value, int salt) {
            int hash = seed * 374761393 + value * 668265263 + salt * 1274126177;
            hash = (hash ^ (hash >>> 13)) * 1274126177;
            return ((hash ^ (hash >>> 16)) & 0xFFFFFF) / 16777216.0F;
        }
    }

    /**
     * Filled by do_ and drained all at once by flush.
     */
    private static final List<Request> pendingRequests = new ArrayList<>();
    private static final List<IIII> activeEffects = new ArrayList<>();
    /**
     * Incremented before each spark is created, so ids start at 1 and never repeat across flushes.
     */
    private static int idCounter;
    private static boolean resetPending;

    private II1I1() {
    }

    public static void do_(List<SparkSpec> sparkSpecs, float x, float y, int color, Runnable postprocess) {
        // List.copyOf snapshots the specs, so later changes to the caller's list have no effect;
        // it throws on a null list or null elements.
        pendingRequests.add(new Request(List.copyOf(sparkSpecs), x, y, color, postprocess));
    }

    public static void flush() {
        if (resetPending) {
            resetPending = false;
            if (scratchTarget != null) {
                scratchTarget.close();
            }
            scratchTarget = RenderSnapshot.capture();
        }
        if (pendingRequests.isEmpty()) {
            return;
        }
        // Copying and then clearing means a callback that queues again lands in the next flush
        // rather than in this loop.
        List<Request> batch = new ArrayList<>(pendingRequests);
        pendingRequests.clear();
        // One snapshot serves the whole batch; if capture returns null, no effects are made but
        // callbacks still run.
        RenderSnapshot target = RenderSnapshot.capture();
        float screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        for (Request request : batch) {
            if (target != null) {
                IIII effect = new IIII();
                effect.target = target;
                effect.startMillis = Util.getMillis();
                effect.color = request.color;
                for (SparkSpec spark : request.segments) {
                    effect.sparks.add(Shards.cut(spark.x, spark.y, spark.delay, spark.length, spark.colorA, spark.colorB, request.x, request.y, screenHeight, ++idCounter));
                }
                activeEffects.add(effect);
            }
            if (request.callback != null) {
                request.callback.run();
            }
        }
        if (target != null && activeEffects.stream().noneMatch(effect -> effect.target == target)) {
            target.close();
        }
    }

    public static void render(GuiGraphicsExtractor gui) {
        flush();
        if (activeEffects.isEmpty()) {
            return;
        }
        long now = Util.getMillis();
        // Called once before any effect is drawn this frame.
        gui.nextStratum();
        for (int i = 0; i < activeEffects.size(); i++) {
            IIII effect = activeEffects.get(i);
            long elapsed = now - effect.startMillis;
            if (elapsed > effect.durationMillis) {
                // Decrementing i keeps the element that slides into this index from being skipped.
                activeEffects.remove(i--);
                // Effects from one flush share a target, so it is closed only when the last of
                // them goes.
                if (activeEffects.stream().noneMatch(e -> e.target == effect.target)) {
                    effect.target.close();
                }
                continue;
            }
            // Elapsed time in 50 ms units, so 1000 ms gives 20.
            float postprocess = elapsed / 50.0F;
            // Fade stays 1 until fadeStartMillis and then drops linearly to 0 at durationMillis;
            // halfway between them it is 0.5.
            float fade = 1.0F - Mth.clamp((elapsed - effect.fadeStartMillis) / (float) (effect.durationMillis - effect.fadeStartMillis), 0.0F, 1.0F);
            for (Shards spark : effect.sparks) {
                spark.render(gui, effect.target, postprocess, fade, effect.color);
            }
        }
    }

    /**
     * Drops pending requests without running their callbacks, then releases every target.
     */
    public static void clear() {
        pendingRequests.clear();
        resetPending = false;
        if (scratchTarget != null) {
            scratchTarget.close();
            scratchTarget = null;
        }
        // An identity set means a target shared by several effects is closed exactly once.
        Set<RenderSnapshot> releasedTargets = Collections.newSetFromMap(new IdentityHashMap<>());
        for (IIII effect : activeEffects) {
            releasedTargets.add(effect.target);
        }
        releasedTargets.forEach(RenderSnapshot::close);
        activeEffects.clear();
    }

    private record Request(List<SparkSpec> segments, float x, float y, int color, Runnable callback) {
    }

    /**
     * Each cell keeps one resolved outcome: cell 0 the duration, cell 1 the decoder handle, cell 2
     * the fade start.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win if threads race, and re-reading the
            // cell gives losers the winner's result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle linkageFactory, Object... callSiteArgs) {
            try {
                Object made = linkageFactory.invokeWithArguments(callSiteArgs);
                if (made instanceof CallSite) {
                    if (((CallSite) made).getTarget().type().equals(callSiteArgs[2])) {
                        return made;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error trouble) {
                throw trouble;
            } catch (Throwable trouble) {
                throw new BootstrapMethodError(trouble);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and which takes at least two,
         * invokes it, and passes the result through identity for the type in bootstrapArgs[2], so
         * a result of the wrong type fails there. Errors propagate unchanged, and any other
         * throwable is wrapped in a BootstrapMethodError.
         */
        static Object constant(MethodHandle linkageFactory, Object... bootstrapArgs) {
            try {
                if (linkageFactory.type().parameterCount() < 2
                        || linkageFactory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(linkageFactory.invokeWithArguments(bootstrapArgs));
            } catch (Error trouble) {
                throw trouble;
            } catch (Throwable trouble) {
                throw new BootstrapMethodError(trouble);
            }
        }

        /**
         * Returns the cause when it is already a LinkageError; otherwise it maps the exception
         * kind to the matching error and keeps the original as its cause.
         */
        static LinkageError failure(ReflectiveOperationException reflection) {
            if (reflection.getCause() instanceof LinkageError) {
                return (LinkageError) reflection.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) error = new IllegalAccessError(reflection.getMessage());
            if (reflection instanceof NoSuchMethodException) error = new NoSuchMethodError(reflection.getMessage());
            if (reflection instanceof NoSuchFieldException) error = new NoSuchFieldError(reflection.getMessage());
            error.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
