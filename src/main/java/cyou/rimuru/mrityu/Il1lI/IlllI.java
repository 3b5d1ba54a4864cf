/*
 * Renders a captured world mesh from an `Ill1I` session into an offscreen mesh target with a
 * custom GL program, then registers a post pass that samples that target's colour and distance
 * textures. The `partialTick` argument is compared against fixed tick thresholds, so it acts as
 * the effect's timeline. `init` starts a session. Each `render` call drives loading and the banded
 * texture uploads until `built`, then watches for the point at which the effect can end.
 * `addPostPasses` runs a one-time prepass inside the fog window and draws the mesh from tick 261
 * on. All state is static and shared by these calls; `reset` and `disable` drop it and delete GL
 * objects on the render thread, and string and long constants are decoded lazily into cached
 * cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.client.render.EffectProblems;
import cyou.rimuru.rimulib.client.render.MeshTarget;
import cyou.rimuru.rimulib.client.render.PostPass;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Draws a captured world mesh into a mesh target and feeds it to a post pass. The captured data is
 * uploaded to GL textures in row bands, and all GL objects are released when the effect ends.
 */
public final class IlllI {
    private IlllI() {}

    /**
     * Decoded once during class initialisation through cell 0.
     */
    static final String KEY = constant0();
    /**
     * Drawing and `isActive` begin at `REVEAL_TICK + FADE_OFFSET`, that is tick 261.
     */
    private static final float FADE_OFFSET = 3f;
    /**
     * From this tick `render` forces the session to load fully, and `uploadChunks` sends every
     * remaining row in one call instead of one band per frame.
     */
    private static final float REVEAL_TICK = 258f;
    /**
     * The prepass runs at most once, on the first `addPostPasses` call whose tick lies in [140,
     * 244).
     */
    private static final float FOG_START = 140f;
    private static final float FOG_END = 244f;
    private static final float MARGIN = 80f;
    /**
     * `checkReady` starts its end countdown only once the session's light ratio reaches this
     * value.
     */
    private static final float READY_LEVEL = 0.9f;
    /**
     * `ensureTarget` scales the target so width times height stays near this count. For example,
     * 3840x2160 gives a scale of sqrt(2300000/8294400) ≈ 0.5266 and a 2022x1137 target, while
     * 1920x1080 is already below the limit and keeps scale 1.
     */
    private static final double MAX_PIXELS = 2_300_000;
    /** Width of the index texture; each quad takes three texels. */
    private static final int TEX_WIDTH = 2048;
    /**
     * Each sample takes four float texels, so one row holds 256 samples.
     */
    private static final int VERTEX_TEX_WIDTH = 1024;
    /**
     * Each palette entry takes one RGBA float texel.
     */
    private static final int PALETTE_TEX_WIDTH = 256;
    private static final int QUAD_TEXELS = 3;
    private static final int VERTEX_TEXELS = 4;
    /**
     * Rows uploaded per frame before the reveal tick; it also sizes `uploadBuffer` to 2048*64*4 =
     * 524,288 ints.
     */
    private static final int CHUNK_ROWS = 64;
    private static final int CHANNELS = 4;            // RGBA components per texel
    /**
     * Sent as the third component of the first four-float post-pass uniform.
     */
    private static final float SHADE = 0.55f;
    /**
     * Reused by every `setUniforms` call, which always runs with the GL context current.
     */
    private static final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);

    // -------- state --------
    private static Ill1I session;
    /**
     * `built` means every index row is on the GPU, and `prepared` means the prepass was attempted.
     * `aborted` is set by `disable`. `failed` is set by `fail` and is cleared by neither `init`
     * nor `reset`, so after one failure the effect stays off for the life of the class.
     * `requested` guards the single `awaitWorker` call.
     */
    private static boolean built, prepared, aborted, failed, requested;
    /**
     * NaN until `checkReady` sees the light ratio reach `READY_LEVEL`; it is then set to that
     * tick.
     */
    private static float startTick = Float.NaN;
    /**
     * The origin is the session grid's minimum corner. `totalRows` and `uploadedRows` track the
     * banded upload of the index texture, and `bottomY` and `topY` bound the post pass vertically.
     */
    private static int stableFrames, originX, originY, originZ, quadCount, totalRows, uploadedRows,
            bottomY, topY;
    /**
     * `intensity` is set from the session's `maxRadius` in `allocate`. `lastPartialTick` starts
     * far below every threshold, so `isActive` stays false until `render` records a real tick.
     */
    private static float intensity, lastPartialTick = -1e9f;
    private static Vec3 anchor = Vec3.ZERO;
    /**
     * Non-null only between `allocate` and the end of the upload; it holds one band of index ints.
     */
    private static IntBuffer uploadBuffer;

    // -------- gl --------
    private static int programId, matrixLoc, originLoc, intensityLoc, sizeLoc, vaoId,
            indexTexId, vertexTexId, paletteTexId, colorSampler, distSampler;
    private static MeshTarget meshTarget;

    // ================= lifecycle (calling thread: the client thread) =================

    public static void init(ClientLevel level, int perpetratorId) {
        // Cancels any previous session and deletes all GL objects, including the program, before
        // the new session is stored.
        reset();                                      // drop any previous session first
        session = new Ill1I(level, perpetratorId);
        // The arena centre becomes the post pass's origin, sent relative to the camera each frame.
        anchor = ArenaLayout.centerPos(perpetratorId);
        lastPartialTick = -1e9f;
        built = prepared = aborted = requested = false;
        startTick = Float.NaN;
        stableFrames = 0;
    }

    /**
     * True over exactly the tick range in which `addPostPasses` can draw the mesh, provided the
     * upload finished with at least one quad.
     */
    public static boolean isActive() {
        return session != null && built && !aborted && quadCount > 0 && lastPartialTick >= REVEAL_TICK + FADE_OFFSET;
    }

    /**
     * Advances the session each frame: it loads data, uploads it to the GPU in bands, and decides
     * when the effect may end.
     */
    public static void render(ClientLevel level, float partialTick) {
        Ill1I s = session;
        // A session is still required here, so a failure recorded earlier turns every later frame
        // into a no-op.
        if (s == null || failed) return;
        lastPartialTick = partialTick;
        // The session belongs to the world it was created for; a different `level` drops
        // everything, including the program.
        if (level != s.level) { reset(); return; }    // different world: this session is stale
        if (aborted) return;

        // From tick 536 on, each call goes through `disable`, which keeps the program but frees
        // every per-session object.
        if (partialTick >= 536f) {                    // past the end of the effect: release the GPU state
            disable();
            return;
        }

        if (!s.isReady()) {
            if (s.isFailed()) { reset(); return; }         // session abandoned: tear down
            if (partialTick >= REVEAL_TICK) {
                // Past the reveal tick the data must exist now, so loading is finished
                // synchronously and the worker is awaited only on the first such frame.
                s.loadFully();
                if (!requested) {
                    requested = true;
                    s.awaitWorker(constant1());
                }
            } else {
                // Before the reveal tick the session advances step by step, which spreads its
                // loading over frames.
                s.tick();
            }
            // Still not ready: try again next frame; nothing is uploaded from a partial session.
            if (!s.isReady()) return;
        }

        if (!built) {                                 // past the reveal tick every remaining row is uploaded at once
            // GL calls are made only on the render thread; on other threads the upload waits for a
            // later frame. The flag passed is true from tick 258 on, which makes `uploadChunks`
            // send all remaining rows.
            if (RenderSystem.isOnRenderThread()) uploadChunks(s, partialTick >= REVEAL_TICK);
            return;                                   // drawing starts once the upload has finished
        }
        if (partialTick >= 456f) {                    // end once vanilla has caught up with every section
            checkReady(level, partialTick);
        }
    }

    /**
     * Adds at most one post pass per frame, and only after the mesh has been drawn into the target
     * on this same call.
     */
    public static void addPostPasses(RenderContext ctx, float partialTick, List<PostPass> out) {
        if (session == null || failed || aborted) return;
        Minecraft mc = ctx.minecraft();

        // Runs at most once per session, because `prepass` sets `prepared` before doing anything
        // else.
        if (!prepared && partialTick >= FOG_START && partialTick < FOG_END) prepass(mc);

        if (!built || quadCount <= 0 || partialTick < REVEAL_TICK + FADE_OFFSET) return;
        Vec3 cam = ctx.camera();
        // If the program, target or block textures are unavailable, no post pass is added, so the
        // pass never samples stale target contents.
        if (!drawPass(mc, cam, partialTick)) return;

        // The texture IDs and every uniform value are copied into finals, so the lambda uses this
        // frame's numbers rather than reading the mutable statics later.
        final int colorId = meshTarget.colorId();
        final int distId = meshTarget.distId();
        // fade decays over 54 ticks from tick 401; the wave rises over 5 ticks and falls from tick 456
        final float fade = intensity * Math.max(1f - (partialTick - 401f) / 54f, 0f);
        // The wave rises between ticks 398 and 403 and falls between ticks 456 and 464. For
        // example, at tick 400 the input is 2/5 = 0.4, giving 0.16*(3-0.8) = 0.352, and the
        // falling factor is still 1.
        final float wave = smoothstep((partialTick - 401f + 3f) / 5f) * (1f - smoothstep((partialTick - 456f) / 8f));
        final float gx = (float) (anchor.x - cam.x);
        final float gy = (float) (anchor.y - cam.y);
        final float gz = (float) (anchor.z - cam.z);
        // The array is read as min X, min Z, max X, max Z. Adding 1 to the maxima moves them to
        // the far face of the last block, and every bound is made relative to the camera.
        int[] b = ArenaLayout.noCells();
        final float fminX = (float) (b[0] - cam.x);
        final float fminZ = (float) (b[1] - cam.z);
        final float fmaxX = (float) (b[2] + 1 - cam.x);
        final float fmaxZ = (float) (b[3] + 1 - cam.z);
        final float fminY = (float) (bottomY - cam.y);
        final float fmaxY = (float) (topY - cam.y);
        final float level = intensity;
        // Four texture and four-float uniforms are bound by decoded names each time the pass runs:
        // the target's colour and distance textures, then fade, wave, shade and level, the anchor
        // offset, the horizontal box, and the vertical range.
        out.add(new PostPass(constant2(), p -> {
            p.glTexture(constant3(), colorId);
            p.glTexture(constant4(), distId);
            p.f4(constant5(), fade, wave, SHADE, level);
            p.f4(constant6(), gx, gy, gz, 0f);
            p.f4(constant7(), fminX, fminZ, fmaxX, fmaxZ);
            p.f4(constant8(), fminY, fmaxY, 0f, 0f);
        }));
    }

    /**
     * Full teardown: unlike `disable`, it also clears `aborted` and deletes the shader program, so
     * the next `init` starts from nothing.
     */
    public static void reset() {
        Ill1I s = session;
        // The field is cleared before `cancel`, so any call made during cancellation already sees
        // no session.
        session = null;
        if (s != null) s.cancel();
        built = false;
        aborted = false;
        quadCount = 0;
        uploadBuffer = null;
        release(true);                                // also frees the shader program
    }

    /** Ends the effect for this session and frees its GPU resources; the shader program is kept. */
    private static void disable() {
        if (session != null) session.cancel();
        // `render` and `addPostPasses` both return early on `aborted`, so the effect stays off
        // until `init` or `reset` clears the flag.
        aborted = true;
        built = false;
        quadCount = 0;
        uploadBuffer = null;
        release(false);
    }

    /**
     * Works in two phases. It first waits for the light ratio to reach 0.9 and records that tick,
     * then, from one tick later, ends the effect once the level renderer reports every section
     * rendered on two consecutive calls.
     */
    private static void checkReady(ClientLevel level, float partialTick) {
        if (Float.isNaN(startTick)) {
            if (session.lightRatio(level) >= READY_LEVEL) startTick = partialTick;
            return;
        }
        if (partialTick < startTick + 1f) return;     // wait at least one tick after readiness
        if (Minecraft.getInstance().levelRenderer.hasRenderedAllSections()) {
            // Any call without all sections rendered sets the counter back to 0, so the two calls
            // must be back to back.
            if (++stableFrames >= 2) disable();
        } else {
            stableFrames = 0;
        }
    }

    // ================= draw =================

    private static boolean drawPass(Minecraft mc, Vec3 cam, float partialTick) {
        // Creates the program and sizes the target on first use; either failing has already gone
        // through `fail`.
        if (!ensureProgram() || !ensureTarget(mc)) return false;
        int colorTexId = atlasGlId(mc);
        int lightDataId = lightmapGlId(mc);
        // A missing block atlas or lightmap GL name skips this frame without recording a failure.
        if (colorTexId == 0 || lightDataId == 0) return false;
        // Projection times view, so the shader receives a single combined matrix.
        final Matrix4f mat = new Matrix4f(IIIlI.getProjection()).mul(IIIlI.getViewMatrix());
        // The guard returned by `bind` is closed on every exit from the block, including
        // exceptions.
        try (MeshTarget.Guard ignored = meshTarget.bind(0, 0, 0, 0)) {
            // depth is cleared to 0 and tested with GEQUAL
            GL30.glClearBufferfv(GL11.GL_DEPTH, 0, new float[]{0});
            GL11.glDepthFunc(GL11.GL_GEQUAL);

            setUniforms(mat, cam, partialTick, colorTexId, lightDataId);
            // No vertex attributes are bound, so the shader must build each of the `quadCount*6`
            // vertices from its index and the data textures.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, quadCount * 6);  // two triangles per quad

            return true;
        } catch (RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /**
     * Draws six vertices, one quad's worth, into the target using the current camera and a time
     * uniform of -1e6, far below every tick threshold. Failures go through `fail` like a normal
     * draw.
     */
    private static void prepass(Minecraft mc) {
        prepared = true;                              // one-shot per session, success or not
        if (!ensureProgram() || !ensureTarget(mc)) return;
        final Matrix4f mat = new Matrix4f(IIIlI.getProjection())
                .mul(IIIlI.getViewMatrix());
        try (MeshTarget.Guard ignored = meshTarget.bind(0, 0, 0, 0)) {
            GL30.glClearBufferfv(GL11.GL_DEPTH, 0, new float[]{0});
            GL11.glDepthFunc(GL11.GL_GEQUAL);
            setUniforms(mat, IIIlI.getCameraPos(), -1e6f, atlasGlId(mc), lightmapGlId(mc));
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Texture units 0 to 4 must match the sampler uniforms that `ensureProgram` sets to 0 to 4.
     * The index, vertex and palette textures use sampler 0, so their own NEAREST parameters apply.
     */
    private static void setUniforms(Matrix4f mat, Vec3 cam, float partialTick,
                                    int colorTexId, int lightDataId) {
        GL20.glUseProgram(programId);
        GL30.glBindVertexArray(vaoId);
        bindTexture(0, indexTexId, 0);
        bindTexture(1, vertexTexId, 0);
        bindTexture(2, paletteTexId, 0);
        bindTexture(3, colorTexId, colorSampler);
        bindTexture(4, lightDataId, distSampler);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);       // leave unit 0 active
        // `Matrix4f.get` writes at the buffer's current position without moving it, so `clear`
        // ensures the 16 floats always land at index 0.
        matrixBuffer.clear();
        mat.get(matrixBuffer);
        GL20.glUniformMatrix4fv(matrixLoc, false, matrixBuffer);
        GL20.glUniform3f(originLoc,                   // origin relative to the camera
                (float) (originX - cam.x), (float) (originY - cam.y), (float) (originZ - cam.z));
        // The uniform located by `intensityLoc` receives the tick itself, not the `intensity`
        // field.
        GL20.glUniform1f(intensityLoc, partialTick);
        GL20.glUniform2f(sizeLoc, 30f, 40f);
    }


    /**
     * In OpenGL, binding sampler 0 to a unit makes that unit use the bound texture's own
     * parameters.
     */
    private static void bindTexture(int unit, int textureId, int samplerId) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL33.glBindSampler(unit, samplerId);
    }

    private static boolean ensureTarget(Minecraft mc) {
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        double scale = Math.min(1.0, Math.sqrt(MAX_PIXELS / Math.max(1.0, (double) main.width * main.height)));
        int tw = Math.max(1, (int) Math.round(main.width * scale));
        int th = Math.max(1, (int) Math.round(main.height * scale));
        // The guard's captured state is restored in `finally`, whether `fit` succeeds or throws.
        MeshTarget.Guard guard = MeshTarget.Guard.capture();
        try {
            // Created lazily. `release` sets it to null, so the first call after a `reset` or
            // `disable` makes a new one.
            if (meshTarget == null) meshTarget = MeshTarget.world(constant9());
            meshTarget.fit(tw, th);
            return true;
        } catch (RuntimeException e) {
            fail(e);
            return false;
        } finally {
            guard.restore();
        }
    }

    /**
     * Returns 0 when the atlas is not GL-backed or the lookup throws; callers treat 0 as
     * unavailable.
     */
    private static int atlasGlId(Minecraft mc) {
        try {
            var tex = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTexture();
            return tex instanceof GlTexture g ? g.glId() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int lightmapGlId(Minecraft mc) {
        try {
            var tex = mc.gameRenderer.levelLightmap().texture();
            return tex instanceof GlTexture g ? g.glId() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ================= gpu resources =================

    private static void uploadChunks(Ill1I s, boolean finishAll) {
        MeshTarget.Guard guard = MeshTarget.Guard.capture();
        int unpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int unpackRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int unpackSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int unpackSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int pixelUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            // With no pixel-unpack buffer bound, the buffers passed to the texture-upload calls
            // are read from client memory rather than treated as offsets into a GL buffer, and
            // `allocate`'s null data only reserves storage.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);  // default unpack state for the uploads
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // The first call for a session creates all three textures; `indexTexId` stays nonzero
            // until `release`.
            if (indexTexId == 0) allocate(s);
            // Example: with 150 rows, the first three pre-reveal calls send 64, 64 and 22 rows.
            // With `finishAll`, everything left goes in one call, still split into pieces of at
            // most 64 rows so each fits `uploadBuffer`.
            int chunks = finishAll ? (totalRows - uploadedRows) : Math.min(CHUNK_ROWS, totalRows - uploadedRows);
            while (chunks > 0) {
                int rows = Math.min(chunks, CHUNK_ROWS);
                uploadIndexChunk(s, uploadedRows, rows);
                uploadedRows += rows;
                chunks -= rows;
            }
            // Once every row is on the GPU, drawing is allowed, the band buffer is dropped, and
            // the session's `release` is called.
            if (uploadedRows >= totalRows) {
                built = true;
                uploadBuffer = null;
                s.release();
            }
        } catch (RuntimeException e) {
            // An exception here, including the size check in `allocate`, sets `failed`, which
            // stops every later `render` call.
            fail(e);
        } finally {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, unpackAlignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, unpackRowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, unpackSkipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, unpackSkipPixels);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pixelUnpackBuffer);
            guard.restore();
        }
    }

    /** First upload: allocates all three textures and uploads vertex and palette data; index rows follow in bands. */
    private static void allocate(Ill1I s) {
        int maxSize = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        // One quad is drawn per counted vertex item, and each quad occupies three RGBA integer
        // texels.
        quadCount = s.vertexCount;
        // Example: 10,000 quads need 30,000 texels, and ceilDiv(30000, 2048) = 15 rows. The
        // minimum of one row keeps each texture height nonzero when a count is 0.
        totalRows = Math.max(1, ceilDiv(quadCount * QUAD_TEXELS, TEX_WIDTH));
        int vertexRows = Math.max(1, ceilDiv(s.sampleCount * VERTEX_TEXELS, VERTEX_TEX_WIDTH));
        int paletteRows = Math.max(1, ceilDiv(s.extraCount, PALETTE_TEX_WIDTH));
        // A texture taller than the GL limit cannot be created; the exception reaches
        // `uploadChunks`, which records it as a failure.
        if (totalRows > maxSize || vertexRows > maxSize || paletteRows > maxSize) {
            throw new IllegalStateException(constant11() + quadCount + constant10());
        }
        originX = s.grid.minX;
        originY = s.grid.minY;
        originZ = s.grid.minZ;
        intensity = (float) s.maxRadius;
        bottomY = s.minHeight;
        topY = s.maxHeight;
        uploadedRows = 0;
        indexTexId = createTexture(GL30.GL_RGBA32UI, GL30.GL_RGBA_INTEGER, GL11.GL_UNSIGNED_INT, TEX_WIDTH, totalRows);
        vertexTexId = createTexture(GL30.GL_RGBA32F, GL11.GL_RGBA, GL11.GL_FLOAT, VERTEX_TEX_WIDTH, vertexRows);
        paletteTexId = createTexture(GL30.GL_RGBA32F, GL11.GL_RGBA, GL11.GL_FLOAT, PALETTE_TEX_WIDTH, paletteRows);
        // Four texels of four floats make 16 floats per sample.
        uploadFloats(vertexTexId, s.vertexData, s.sampleCount * 4 * 4, VERTEX_TEX_WIDTH, vertexRows);
        uploadFloats(paletteTexId, s.extraData, s.extraCount * 4, PALETTE_TEX_WIDTH, paletteRows);
        // Sized for one full band and reused by each `uploadIndexChunk` call until the upload
        // completes.
        uploadBuffer = BufferUtils.createIntBuffer(TEX_WIDTH * CHUNK_ROWS * CHANNELS);
    }

    /**
     * Creates a single-level texture with storage but no contents. NEAREST filtering and a maximum
     * level of 0 make the texture complete without mipmaps, as an integer texture must be to be
     * sampled.
     */
    private static int createTexture(int internalFormat, int format, int type, int width, int height) {
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);  // exact texel fetches
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, 0L);
        return tex;
    }

    private static void uploadFloats(int texId, float[] values, int floatCount, int width, int rows) {
        // The buffer covers the whole rectangle. Newly allocated direct buffers are zero-filled,
        // so any texels past the copied values upload as zeros.
        FloatBuffer floats = BufferUtils.createFloatBuffer(width * rows * CHANNELS);
        floats.put(values, 0, Math.min(floatCount, values.length));
        // The position is reset rather than flipped, so the limit stays at capacity and all
        // `width*rows*4` floats are read.
        floats.position(0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texId);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, rows, GL11.GL_RGBA, GL11.GL_FLOAT, floats);
    }

    /** Uploads one band of index rows, zero-padded past the last quad. */
    private static void uploadIndexChunk(Ill1I s, int startRow, int rows) {
        // One row holds 2048 texels of four ints, which is 8192 ints.
        int indexStride = TEX_WIDTH * CHANNELS;
        int startIndex = startRow * indexStride;
        // Example: 200,000 quads give 2,400,000 ints in 293 rows. The final band starts at row
        // 256, index 2,097,152, and copies min(37*8192, 302,848) = 302,848 ints; the last 256
        // ints, or 64 texels, are zero padding.
        int count = Math.max(0, Math.min(rows * indexStride, quadCount * QUAD_TEXELS * CHANNELS - startIndex));
        IntBuffer buf = uploadBuffer;
        buf.clear();
        if (count > 0) buf.put(s.indices, startIndex, count);
        while (buf.position() < rows * indexStride) buf.put(0);
        buf.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, indexTexId);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, startRow, TEX_WIDTH, rows,
                GL30.GL_RGBA_INTEGER, GL11.GL_UNSIGNED_INT, buf);
    }

    /**
     * Deletes the three data textures, both samplers, the VAO and the mesh target. The program is
     * deleted only when the argument is true: `reset` passes true, `disable` passes false.
     */
    private static void release(boolean captured) {
        // forget the names now; the GL deletes run on the render thread
        final int[] owned = {indexTexId, vertexTexId, paletteTexId};
        final int[] samplers = {colorSampler, distSampler};
        final int vao = vaoId;
        final int program = captured ? programId : 0;
        final MeshTarget target = meshTarget;
        // The names are zeroed at once so later calls see missing objects and create new ones,
        // while the lambda keeps the old names for deletion.
        indexTexId = vertexTexId = paletteTexId = colorSampler = distSampler = vaoId = 0;
        meshTarget = null;
        if (captured) programId = 0;
        Runnable doRelease = () -> {
            for (int texture : owned) if (texture != 0) GL11.glDeleteTextures(texture);
            for (int sampler : samplers) if (sampler != 0) GL33.glDeleteSamplers(sampler);
            if (vao != 0) GL30.glDeleteVertexArrays(vao);
            if (program != 0) GL20.glDeleteProgram(program);
            if (target != null) target.close();
        };
        // The deletes need the GL context, so off the render thread they are queued on the client
        // executor.
        if (RenderSystem.isOnRenderThread()) doRelease.run();
        else Minecraft.getInstance().execute(doRelease);
    }

    private static boolean ensureProgram() {
        if (failed) return false;
        // After `disable` the program still exists but the VAO is 0, so only the VAO and samplers
        // are made again and the uniform setup is skipped.
        if (programId != 0 && vaoId != 0) return true;
        long t0 = System.nanoTime();
        MeshTarget.Guard guard = MeshTarget.Guard.capture();
        try {
            if (programId == 0) {
                programId = linkProgram();
                matrixLoc = GL20.glGetUniformLocation(programId, constant12());
                originLoc = GL20.glGetUniformLocation(programId, constant13());
                intensityLoc = GL20.glGetUniformLocation(programId, constant14());
                sizeLoc = GL20.glGetUniformLocation(programId, constant15());
                GL20.glUseProgram(programId);
                // Binds the five sampler uniforms to units 0 through 4 once; they stay with the
                // program across draws.
                GL20.glUniform1i(GL20.glGetUniformLocation(programId, constant16()), 0);
                GL20.glUniform1i(GL20.glGetUniformLocation(programId, constant17()), 1);
                GL20.glUniform1i(GL20.glGetUniformLocation(programId, constant18()), 2);
                GL20.glUniform1i(GL20.glGetUniformLocation(programId, constant19()), 3);
                GL20.glUniform1i(GL20.glGetUniformLocation(programId, constant20()), 4);
                // Logs two decoded arguments: a decoded string and the time since `t0` divided by
                // a decoded long.
                MrityuDemo.LOGGER.info(constant21(), constant22(), (System.nanoTime() - t0) / constant23());
            }
            vaoId = GL30.glGenVertexArrays();         // no vertex attributes are bound
            colorSampler = createSampler(GL11.GL_LINEAR_MIPMAP_LINEAR, GL11.GL_LINEAR);
            distSampler = createSampler(GL11.GL_LINEAR, GL11.GL_LINEAR);
            return true;
        } catch (Exception e) {
            // Checked exceptions such as the `IOException` from `readShader` are wrapped so `fail`
            // always receives a `RuntimeException`.
            fail(e instanceof RuntimeException re ? re : new IllegalStateException(e.getMessage(), e));
            return false;
        } finally {
            guard.restore();
        }
    }

    private static int createSampler(int minFilter, int magFilter) {
        int sampler = GL33.glGenSamplers();
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MIN_FILTER, minFilter);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_MAG_FILTER, magFilter);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL33.glSamplerParameteri(sampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return sampler;
    }

    /**
     * Compiles both stages, links them, and returns the program. The shader objects are always
     * deleted, and the program is deleted too unless it is returned.
     */
    private static int linkProgram() throws IOException {
        int vs = 0;
        int fs = 0;
        int program = 0;
        try {
            vs = compileShader(GL20.GL_VERTEX_SHADER, readShader(constant24()), constant25());
            fs = compileShader(GL20.GL_FRAGMENT_SHADER, readShader(constant26()), constant27());
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vs);
            GL20.glAttachShader(program, fs);
            // Output locations 0 and 1 must be bound before linking, since GL applies these
            // bindings only at link time.
            GL30.glBindFragDataLocation(program, 0, constant28());
            GL30.glBindFragDataLocation(program, 1, constant29());
            GL20.glLinkProgram(program);
            boolean linked = GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) != 0;
            // The log is read before the status check so a link error message can include it.
            String log = GL20.glGetProgramInfoLog(program, 32768);
            GL20.glDetachShader(program, vs);
            GL20.glDetachShader(program, fs);
            if (!linked) {
                throw new IllegalStateException(constant30() + log);
            }
            int linkedProgram = program;
            // Zeroing the local hands ownership to the caller, so `finally` does not delete the
            // program being returned.
            program = 0;
            return linkedProgram;
        } finally {
            if (vs != 0) GL20.glDeleteShader(vs);
            if (fs != 0) GL20.glDeleteShader(fs);
            if (program != 0) GL20.glDeleteProgram(program);
        }
    }

    private static String readShader(String fileName) throws IOException {
        // Both the namespace and the path prefix come from decoded strings; a missing resource
        // raises an `IOException` naming the identifier.
        Identifier id = Identifier.fromNamespaceAndPath(constant31(), constant32() + fileName);
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(id)
                .orElseThrow(() -> new IOException(constant33() + id));
        try (InputStream in = resource.open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int compileShader(int type, String source, String name) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // On a compile error the shader is deleted before throwing, so only successful compiles
        // return a name the caller must delete.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader, 32768);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(name + constant34() + log);
        }
        return shader;
    }

    /**
     * Only the first failure is logged and reported. The flag it sets stops `render`,
     * `addPostPasses` and `ensureProgram` from then on.
     */
    private static void fail(RuntimeException e) {
        if (failed) return;
        failed = true;
        MrityuDemo.LOGGER.error(constant35(), String.valueOf(e));
        EffectProblems.report(constant36(), constant37(), String.valueOf(e.getMessage()));
    }

    /**
     * Rounds up for a ≥ 0 and b > 0; for example, ceilDiv(30000, 2048) = 15 and ceilDiv(4096,
     * 2048) = 2.
     */
    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    /**
     * Clamps to [0, 1] and applies 3x²-2x³. For example, 0.5 gives 0.25*(3-1) = 0.5, and any input
     * at or below 0 gives 0.
     */
    private static float smoothstep(float t) {
        float x = Mth.clamp(t, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    // ================= encoded constants =================

    /** Decodes an encoded constant; the seed mixes this class's name with the constant's name. */
    private static Object u(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // `+` binds tighter than `^`, so the XOR applies to the sum of the two hash terms. Each
        // character then takes one linear-congruential step and is XORed with the seed's upper 16
        // bits.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x45d72297;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            seed = seed * 1103515245 + 12345;
            chars[i] ^= seed >>> 16;
        }
        // For `long` the first four characters are packed high to low into 64 bits, and for `int`
        // the first two; any other type yields the interned string.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /** Decodes a constant once through {@link #u} and caches the result (or the linkage error) in its cell. */
    private static Object decode(int cell, String name, Class<?> type, String encoded) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                // `keep` stores with compare-and-set, so if two threads race the first stored
                // result wins, and both return that same cached value or error.
                linked = Linkage.keep(cell,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), name, type, encoded), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        // A cached `LinkageError` is thrown again on every later read of the same cell.
        return linked.get();
    }

    private static MethodHandle decoderHandle() {
        // Cell 1 holds the decoder handle; the constants use cell 0 and cells 2 to 38, for 39
        // cells in all.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IlllI.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection exceptions are turned into the matching `LinkageError` before being
                // cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        // The same shape as `u`: (Lookup, String, Class, String) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each constant accessor reads one fixed cell and casts the cached value; the long accessors
     * unbox a `Long`.
     */
    private static String constant0() {
        return (String) decode(0, "", String.class, "");
    }

    private static long constant1() {
        return (long) decode(2, "", long.class, "");
    }

    private static String constant2() {
        return (String) decode(3, "", String.class, "");
    }

    private static String constant3() {
        return (String) decode(4, "", String.class, "");
    }

    private static String constant4() {
        return (String) decode(5, "", String.class, "");
    }

    private static String constant5() {
        return (String) decode(6, "", String.class, "");
    }

    private static String constant6() {
        return (String) decode(7, "", String.class, "");
    }

    private static String constant7() {
        return (String) decode(8, "", String.class, "");
    }

    private static String constant8() {
        return (String) decode(9, "", String.class, "");
    }

    private static String constant9() {
        return (String) decode(10, "", String.class, "");
    }

    private static String constant10() {
        return (String) decode(11, "", String.class, "");
    }

    private static String constant11() {
        return (String) decode(12, "", String.class, "");
    }

    private static String constant12() {
        return (String) decode(13, "", String.class, "");
    }

    private static String constant13() {
        return (String) decode(14, "", String.class, "");
    }

    private static String constant14() {
        return (String) decode(15, "", String.class, "");
    }

    private static String constant15() {
        return (String) decode(16, "", String.class, "");
    }

    private static String constant16() {
        return (String) decode(17, "", String.class, "");
    }

    private static String constant17() {
        return (String) decode(18, "", String.class, "");
    }

    private static String constant18() {
        return (String) decode(19, "", String.class, "");
    }

    private static String constant19() {
        return (String) decode(20, "", String.class, "");
    }

    private static String constant20() {
        return (String) decode(21, "", String.class, "");
    }

    private static String constant21() {
        return (String) decode(22, "", String.class, "");
    }

    private static String constant22() {
        return (String) decode(23, "", String.class, "");
    }

    private static long constant23() {
        return (long) decode(24, "", long.class, "");
    }

    private static String constant24() {
        return (String) decode(25, "", String.class, "");
    }

    private static String constant25() {
        return (String) decode(26, "", String.class, "");
    }

    private static String constant26() {
        return (String) decode(27, "", String.class, "");
    }

    private static String constant27() {
        return (String) decode(28, "", String.class, "");
    }

    private static String constant28() {
        return (String) decode(29, "", String.class, "");
    }

    private static String constant29() {
        return (String) decode(30, "", String.class, "");
    }

    private static String constant30() {
        return (String) decode(31, "", String.class, "");
    }

    private static String constant31() {
        return (String) decode(32, "", String.class, "");
    }

    private static String constant32() {
        return (String) decode(33, "", String.class, "");
    }

    private static String constant33() {
        return (String) decode(34, "", String.class, "");
    }

    private static String constant34() {
        return (String) decode(35, "", String.class, "");
    }

    private static String constant35() {
        return (String) decode(36, "", String.class, "");
    }

    private static String constant36() {
        return (String) decode(37, "", String.class, "");
    }

    private static String constant37() {
        return (String) decode(38, "", String.class, "");
    }

    /** One cached linkage result: a value or the error raised while producing it. */
    private static final class Linkage {
        /**
         * One slot per cell number, 0 through 38.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(39);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value written to a cell is kept, and the cell's stored entry is returned
         * rather than the one just built.
         */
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

        /**
         * Invokes the bootstrap handle and accepts the result only if it is a `CallSite` whose
         * target type equals the third argument. Any non-Error throwable is wrapped in a
         * `BootstrapMethodError`.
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
                // The bootstrap must take at least two parameters, the first being a `Lookup`.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap's result passes through an identity handle of the requested type,
                // so it is converted to that type. A result of the wrong kind throws, and the
                // exception is wrapped in a `BootstrapMethodError`.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a `LinkageError` is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from a general incompatible-change error, then picks the matching error for
            // access, missing-method or missing-field exceptions.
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
            // The cause is the reflection exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
