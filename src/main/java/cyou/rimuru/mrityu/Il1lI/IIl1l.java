/*
 * Draws instanced quads for each shown StreakBuffer with one OpenGL shader program, reading each
 * buffer's per-entry floats from an RGBA32F texture. initShader compiles and links the program on
 * first use and caches every uniform location in static fields; after one failure it never
 * retries. drawBatch sets the per-frame uniforms, binds the sprite texture to unit 1 and then, per
 * buffer, re-uploads the data texture on unit 0 when needed and issues one instanced draw. Uniform
 * names, resource paths and log texts come from resolveConstant, which computes each value once
 * and caches it in a shared atomic cell array. All state is static, and every GL call needs a
 * current OpenGL context.
 */
package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.mrityu.MrityuDemo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;

final class IIl1l {
    /**
     * Resolved from cell 0 during class initialization, so an error resolving that cell makes
     * loading this class fail.
     */
    static final String key = constant$0();
    /**
     * Texels per data-texture row. Each entry takes 3 RGBA texels (12 floats), packed linearly
     * across rows, so an entry may straddle two rows.
     */
    private static final int TEX_WIDTH = 1024;
    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final int SIX = 6;
    /**
     * Reused for every matrix upload. It holds exactly one 4x4 float matrix.
     */
    private static final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    /**
     * Staging buffer shared by all StreakBuffers. It starts at one row (4096 floats) and is
     * replaced by a larger one when needed, never shrunk.
     */
    private static FloatBuffer pixelBuffer = BufferUtils.createFloatBuffer(TEX_WIDTH * 4);
    /**
     * Stays 0 until linking and every uniform lookup succeed, so a nonzero value means the
     * locations below are valid.
     */
    private static int program;
    /**
     * Uniform locations from glGetUniformLocation. A uniform the shader does not use gets -1, and
     * GL ignores glUniform calls at -1.
     */
    private static int texLoc0;
    private static int texLoc1;
    private static int projLoc;
    private static int viewLoc;
    private static int zeroToOneLoc;
    private static int halfHeightLoc;
    private static int originLoc;
    private static int screenSizeLoc;
    private static int lineWidthLoc;
    private static int modeLoc;
    private static int quadLoc;
    private static int colorLoc;
    private static int fadeLoc;
    private static int offsetLoc;
    private static int flagLoc;
    private static int intensityLoc;
    private static int scaleLoc;
    /**
     * Set once on any init failure and never cleared, so a broken shader is not rebuilt every
     * frame.
     */
    private static boolean shaderFailed;

    private IIl1l() {
    }

    /**
     * Triggers lazy initialization and reports whether the program is usable.
     */
    static boolean ready() {
        return initShader();
    }

    /**
     * Behaves exactly like ready.
     */
    static boolean ready2() {
        return initShader();
    }

    /**
     * Mode 0 goes to the shader's mode uniform. Otherwise it draws exactly like drawSecondary.
     */
    static void drawPrimary(int spriteTexture, int spriteSampler, Matrix4f viewMatrix, Matrix4f projectionMatrix, float viewDistance, Vec3 cameraPos, int screenWidth, int screenHeight, float pointSize) {
        drawBatch(ZERO, spriteTexture, spriteSampler, viewMatrix, projectionMatrix, viewDistance, cameraPos, screenWidth, screenHeight, pointSize);
    }

    /**
     * Same draw as drawPrimary, with mode uniform 1.
     */
    static void drawSecondary(int spriteTexture, int spriteSampler, Matrix4f viewMatrix, Matrix4f projectionMatrix, float viewDistance, Vec3 cameraPos, int screenWidth, int screenHeight, float pointSize) {
        drawBatch(ONE, spriteTexture, spriteSampler, viewMatrix, projectionMatrix, viewDistance, cameraPos, screenWidth, screenHeight, pointSize);
    }

    private static void drawBatch(int mode, int spriteTexture, int spriteSampler, Matrix4f viewMatrix, Matrix4f projectionMatrix, float viewDistance, Vec3 cameraPos, int screenWidth, int screenHeight, float pointSize) {
        List<StreakBuffer> clouds = StreakBuffer.shownBuffers();
        // The || short-circuits, so the shader is not even built while no buffers are shown.
        if (clouds.isEmpty() || !initShader()) {
            return;
        }

        GL20.glUseProgram(program);
        setMatrixUniform(viewLoc, viewMatrix);
        setMatrixUniform(projLoc, projectionMatrix);
        // Tells the shader whether the device's clip-space depth runs 0..1 rather than -1..1.
        GL20.glUniform1f(zeroToOneLoc, RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1.0f : 0.0f);
        // For example, viewDistance 2.0 at a screen height of 1080 gives 2.0 * 1080 * 0.5 = 1080.
        GL20.glUniform1f(halfHeightLoc, viewDistance * screenHeight * 0.5f);
        GL20.glUniform2f(screenSizeLoc, screenWidth, screenHeight);
        GL20.glUniform1f(lineWidthLoc, pointSize);
        GL20.glUniform1i(modeLoc, mode);
        // Sampler 0 reads the per-buffer data texture and sampler 1 reads the sprite. The texture
        // units bound below must match.
        GL20.glUniform1i(texLoc0, 0);
        GL20.glUniform1i(texLoc1, 1);

        // The sprite is bound once, on unit 1, because uploadTexture and the loop only touch unit
        // 0 and would replace anything bound there.
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, spriteTexture);
        GL33.glBindSampler(1, spriteSampler);

        for (StreakBuffer entry : clouds) {
            // Skipped buffers are not uploaded, so a dirty buffer stays dirty until it is actually
            // drawn.
            if (entry.count <= 0 || entry.intensity <= 0.0f) {
                continue;
            }

            // Must run before the bind below. It may create the texture and leaves unit 0 active.
            uploadTexture(entry);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, entry.texture);
            // Unbinds any sampler object from unit 0, so the data texture's own nearest/clamp
            // parameters apply.
            GL33.glBindSampler(0, 0);

            // Subtracting in double before the float cast keeps precision near the camera at large
            // world coordinates.
            GL20.glUniform3f(originLoc,
                    (float) (entry.originX - cameraPos.x),
                    (float) (entry.originY - cameraPos.y),
                    (float) (entry.originZ - cameraPos.z)
            );
            GL20.glUniform1f(scaleLoc, entry.shownScale);
            GL20.glUniform1f(intensityLoc, entry.intensity);
            GL20.glUniform2f(quadLoc, entry.quadWidth, entry.quadHeight);
            GL20.glUniform3f(colorLoc, entry.colorRed, entry.colorGreen, entry.colorBlue);
            GL20.glUniform1f(fadeLoc, entry.shownTime);
            GL20.glUniform3f(offsetLoc, entry.offsetX, entry.offsetY, entry.offsetZ);
            GL20.glUniform1f(flagLoc, entry.facingCamera ? 1.0f : 0.0f);
            // Six vertices (two triangles) per instance, one instance per entry.
            GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, ZERO, SIX, entry.count);
        }

        // Leaves unit 0 active. The program and the bindings stay as set here.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /**
     * Copies the buffer's floats into its data texture, creating or growing the texture first when
     * needed.
     */
    private static void uploadTexture(StreakBuffer target) {
        // A buffer with no texture yet is always uploaded, even when it is not marked dirty.
        if (!target.dirty && target.texture != 0) {
            return;
        }

        // Ceiling division of texels by row width, with at least one row. For example, count 500
        // gives 1500 texels and (1500 + 1023) / 1024 = 2 rows. Count 0 still gives 1 row.
        int rows = Math.max(ONE, (target.count * 3 + TEX_WIDTH - ONE) / TEX_WIDTH);
        // Four floats per texel: 2 rows give 8192 floats.
        int neededCapacity = rows * TEX_WIDTH * 4;
        if (pixelBuffer.capacity() < neededCapacity) {
            pixelBuffer = BufferUtils.createFloatBuffer(neededCapacity);
        }

        pixelBuffer.clear();
        // Reads count * 12 floats from data, so data must hold at least that many.
        pixelBuffer.put(target.data, ZERO, target.count * 12);
        // Zero-fills the rest of the last row so GL reads a full rows x 1024 rectangle of defined
        // values.
        while (pixelBuffer.position() < neededCapacity) {
            pixelBuffer.put(0.0f);
        }
        pixelBuffer.flip();

        // Saves the pixel-unpack state so the tightly packed settings below do not leak into other
        // rendering.
        int previousAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int previousRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int previousSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int previousSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        try {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, ZERO);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, ZERO);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, ZERO);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // The texture is reallocated only when it is new or needs more rows. A shrinking
            // buffer reuses the larger texture, and glTexSubImage2D rewrites only the first rows,
            // so later rows keep their earlier contents.
            if (target.texture == 0 || rows > target.textureRows) {
                if (target.texture == 0) {
                    target.texture = GL11.glGenTextures();
                }
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, target.texture);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // RGBA32F keeps full float precision for the data the shader reads back.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, ZERO, GL30.GL_RGBA32F, TEX_WIDTH, rows, ZERO, GL11.GL_RGBA, GL11.GL_FLOAT, pixelBuffer);
                target.textureRows = rows;
            } else {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, target.texture);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, ZERO, ZERO, ZERO, TEX_WIDTH, rows, GL11.GL_RGBA, GL11.GL_FLOAT, pixelBuffer);
            }
            // Reached only when every GL call above succeeds. If one throws, the buffer stays
            // dirty and is retried on the next draw.
            target.dirty = false;
        } finally {
            // Runs on both success and exception, restoring the four unpack values saved above.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previousAlignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, previousRowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, previousSkipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, previousSkipPixels);
        }
    }

    /**
     * Deletes the buffer's data texture and resets its fields, so the next uploadTexture creates
     * and fills a fresh one. Does nothing when no texture exists.
     */
    static void releaseTexture(StreakBuffer target) {
        if (target.texture != 0) {
            GL11.glDeleteTextures(target.texture);
            target.texture = 0;
            target.textureRows = 0;
            target.dirty = true;
        }
    }

    /**
     * Skips locations of -1. clear() resets the position to 0, and JOML's get writes the 16
     * column-major floats from there without moving the position, so the buffer is ready to pass
     * as is.
     */
    private static void setMatrixUniform(int location, Matrix4f matrix) {
        if (location >= 0) {
            matrixBuffer.clear();
            matrix.get(matrixBuffer);
            GL20.glUniformMatrix4fv(location, false, matrixBuffer);
        }
    }

    /**
     * Returns the cached result on later calls: true once linked, false forever after a failure.
     */
    private static boolean initShader() {
        if (program != 0) {
            return true;
        }
        if (shaderFailed) {
            return false;
        }

        // Taken only to log how long compiling and linking took.
        long start = System.nanoTime();
        try {
            int p = createProgram();
            texLoc0 = GL20.glGetUniformLocation(p, constant$1());
            texLoc1 = GL20.glGetUniformLocation(p, constant$2());
            viewLoc = GL20.glGetUniformLocation(p, constant$3());
            projLoc = GL20.glGetUniformLocation(p, constant$4());
            zeroToOneLoc = GL20.glGetUniformLocation(p, constant$5());
            originLoc = GL20.glGetUniformLocation(p, constant$6());
            scaleLoc = GL20.glGetUniformLocation(p, constant$7());
            halfHeightLoc = GL20.glGetUniformLocation(p, constant$8());
            screenSizeLoc = GL20.glGetUniformLocation(p, constant$9());
            intensityLoc = GL20.glGetUniformLocation(p, constant$10());
            lineWidthLoc = GL20.glGetUniformLocation(p, constant$11());
            modeLoc = GL20.glGetUniformLocation(p, constant$12());
            quadLoc = GL20.glGetUniformLocation(p, constant$13());
            colorLoc = GL20.glGetUniformLocation(p, constant$14());
            fadeLoc = GL20.glGetUniformLocation(p, constant$15());
            offsetLoc = GL20.glGetUniformLocation(p, constant$16());
            flagLoc = GL20.glGetUniformLocation(p, constant$17());
            // Assigned last, so a failure partway through leaves program at 0.
            program = p;
            // The elapsed nanoseconds are divided by a resolved long constant before logging.
            MrityuDemo.LOGGER.info(constant$18(), constant$19(), (System.nanoTime() - start) / constant$20());
            return true;
        } catch (Exception e) {
            shaderFailed = true;
            MrityuDemo.LOGGER.error(constant$21(), constant$22(), e.getMessage());
            return false;
        }
    }

    /**
     * Every shader and program object created here is deleted in finally unless it is handed back.
     * On success only the linked program survives.
     */
    private static int createProgram() throws IOException {
        // Zero means nothing created yet, so finally skips deleting that object.
        int vertex = 0;
        int fragment = 0;
        int result = 0;
        try {
            vertex = compileShader(GL20.GL_VERTEX_SHADER, readShaderSource(constant$23()), constant$24());
            fragment = compileShader(GL20.GL_FRAGMENT_SHADER, readShaderSource(constant$25()), constant$26());
            result = GL20.glCreateProgram();
            GL20.glAttachShader(result, vertex);
            GL20.glAttachShader(result, fragment);
            // Binds fragment output 0 by name. This must come before glLinkProgram to take effect.
            GL30.glBindFragDataLocation(result, ZERO, constant$27());
            GL20.glLinkProgram(result);
            boolean linked = GL20.glGetProgrami(result, GL20.GL_LINK_STATUS) != 0;
            // The log is read before detaching so the link error text is kept for the exception.
            String log = GL20.glGetProgramInfoLog(result, 32768);
            // The shaders are no longer needed once linked, so they are detached here and deleted
            // in finally.
            GL20.glDetachShader(result, vertex);
            GL20.glDetachShader(result, fragment);
            if (!linked) {
                throw new IllegalStateException(constant$28() + log);
            }
            int linkedProgram = result;
            // Cleared so finally does not delete the program being returned.
            result = 0;
            return linkedProgram;
        } finally {
            if (vertex != 0) {
                GL20.glDeleteShader(vertex);
            }
            if (fragment != 0) {
                GL20.glDeleteShader(fragment);
            }
            if (result != 0) {
                GL20.glDeleteProgram(result);
            }
        }
    }

    /**
     * Loads a shader source from the game's resource manager under a fixed namespace and path
     * prefix. A missing resource raises IOException naming the identifier, and try-with-resources
     * closes the stream.
     */
    private static String readShaderSource(String path) throws IOException {
        Identifier id = Identifier.fromNamespaceAndPath(constant$29(), constant$30() + path);
        try (InputStream stream = Minecraft.getInstance().getResourceManager()
                .getResource(id)
                .orElseThrow(() -> new IOException(constant$31() + id))
                .open()) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Compiles one shader stage. On failure it deletes the shader itself and throws with the stage
     * name and the compile log, so the caller gets no handle to clean up.
     */
    private static int compileShader(int type, String source, String name) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader, 32768);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(name + constant$32() + log);
        }
        return shader;
    }

    // Decodes an encoded constant; the key is derived from this class's name and the constant's name.
    private static Object X(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // Seeds the generator from the class name's hash and the constant's name. Since ^ binds
        // looser than + and *, the XOR applies to the whole sum.
        int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xe92ffad7;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // One step of a linear congruential generator per char. Its upper 16 bits are XORed
            // into the char, and the compound assignment truncates the result back to 16 bits.
            state = state * 1103515245 + 12345;
            chars[index] ^= state >>> 16;
        }
        if (type == long.class) {
            // Four 16-bit chars form a long, most significant first. For example, chars 0,0,0,5
            // give 5.
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            // Two 16-bit chars form an int, the first as the high half.
            return chars[0] << 16 | chars[1];
        }
        // Any other type is returned as an interned String of the decoded chars.
        return new String(chars).intern();
    }

    // Resolves the constant stored in the given cell once, caching either its value or the linkage error.
    private static Object resolveConstant(int cell, String name, Class<?> type, String encoded) {
        // Fast path: a cell already holds a value or a cached error.
        Linkage$ linked = Linkage$.cells.get(cell);
        if (linked == null) {
            try {
                // Calls X through the handle from handle$0, passing this class's lookup so the
                // seed uses this class's name.
                linked = Linkage$.keep(cell, Linkage$.constant(handle$0(), MethodHandles.lookup(), name, type, encoded), null);
            } catch (LinkageError error) {
                // The error is cached, so every later call for this cell rethrows the same
                // LinkageError.
                linked = Linkage$.keep(cell, null, error);
            }
        }
        return linked.get();
    }

    /**
     * Finds the decoding method once and caches it in cell 1, which no constant uses.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(IIl1l.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into matching LinkageErrors and cached
                // like other errors.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches X's parameter list and return type exactly, as findStatic requires.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each constant$N reads its own cell: 0 and 2 through 33, since cell 1 holds the handle. The
     * name argument feeds the seed, as "SMS" does in constant$19.
     */
    private static String constant$0() {
        return (String) resolveConstant(0, "", String.class, "");
    }

    private static String constant$1() {
        return (String) resolveConstant(2, "", String.class, "");
    }

    private static String constant$2() {
        return (String) resolveConstant(3, "", String.class, "");
    }

    private static String constant$3() {
        return (String) resolveConstant(4, "", String.class, "");
    }

    private static String constant$4() {
        return (String) resolveConstant(5, "", String.class, "");
    }

    private static String constant$5() {
        return (String) resolveConstant(6, "", String.class, "");
    }

    private static String constant$6() {
        return (String) resolveConstant(7, "", String.class, "");
    }

    private static String constant$7() {
        return (String) resolveConstant(8, "", String.class, "");
    }

    private static String constant$8() {
        return (String) resolveConstant(9, "", String.class, "");
    }

    private static String constant$9() {
        return (String) resolveConstant(10, "", String.class, "");
    }

    private static String constant$10() {
        return (String) resolveConstant(11, "", String.class, "");
    }

    private static String constant$11() {
        return (String) resolveConstant(12, "", String.class, "");
    }

    private static String constant$12() {
        return (String) resolveConstant(13, "", String.class, "");
    }

    private static String constant$13() {
        return (String) resolveConstant(14, "", String.class, "");
    }

    private static String constant$14() {
        return (String) resolveConstant(15, "", String.class, "");
    }

    private static String constant$15() {
        return (String) resolveConstant(16, "", String.class, "");
    }

    private static String constant$16() {
        return (String) resolveConstant(17, "", String.class, "");
    }

    private static String constant$17() {
        return (String) resolveConstant(18, "", String.class, "");
    }

    private static String constant$18() {
        return (String) resolveConstant(19, "", String.class, "");
    }

    private static String constant$19() {
        return (String) resolveConstant(20, "SMS", String.class, "");
    }

    /**
     * The long type makes X build the result from the first four decoded chars.
     */
    private static long constant$20() {
        return (long) resolveConstant(21, "", long.class, "");
    }

    private static String constant$21() {
        return (String) resolveConstant(22, "", String.class, "");
    }

    private static String constant$22() {
        return (String) resolveConstant(23, "", String.class, "");
    }

    private static String constant$23() {
        return (String) resolveConstant(24, "", String.class, "");
    }

    private static String constant$24() {
        return (String) resolveConstant(25, "", String.class, "");
    }

    private static String constant$25() {
        return (String) resolveConstant(26, "", String.class, "");
    }

    private static String constant$26() {
        return (String) resolveConstant(27, "", String.class, "");
    }

    private static String constant$27() {
        return (String) resolveConstant(28, "", String.class, "");
    }

    private static String constant$28() {
        return (String) resolveConstant(29, "", String.class, "");
    }

    private static String constant$29() {
        return (String) resolveConstant(30, "", String.class, "");
    }

    private static String constant$30() {
        return (String) resolveConstant(31, "", String.class, "");
    }

    private static String constant$31() {
        return (String) resolveConstant(32, "", String.class, "");
    }

    private static String constant$32() {
        return (String) resolveConstant(33, "", String.class, "");
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it, one per cell.
     */
    private static final class Linkage$ {
        /**
         * 34 cells: 0 and 2 through 33 for constants, 1 for the decoding handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(34);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first store wins. A thread that loses the race gets back whatever the winner stored,
         * so all threads see one result per cell.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error, otherwise returns the value, possibly null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Rejects a bootstrap that does not take a Lookup first with at least two parameters. It
         * then passes the result through identity(type), which casts or unboxes it to the
         * requested type. Errors pass through and other throwables become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, or
         * IncompatibleClassChangeError by default, and reuses an existing LinkageError cause
         * directly.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
