/*
 * Copies the main render target's depth buffer into three slot textures at set points in a frame
 * and uses them in a full-screen, depth-only pass before the boss post effects run. captureSlot
 * stamps each copy with the current frame number, and render runs the overlay only when slot 0
 * carries this frame's stamp. The pass first backs up the real depth into slot 3, then overwrites
 * the main depth from the slot textures. PostFxRenderer then draws, and restoreFramebuffers copies
 * slot 3 back. All GL objects and flags are static and shared across these calls, so every method
 * must run on the render thread.
 */
package cyou.rimuru.mrityu.client.boss;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.mrityu.Il1lI.RenderContext;
import cyou.rimuru.mrityu.Il1lI.IIIlI;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.client.render.PostFxRenderer;
import cyou.rimuru.rimulib.client.render.ScreenFx;
import cyou.rimuru.rimulib.client.render.ShaderProgram;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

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
 * Static-only holder for the depth-capture state; the private constructor stops instances.
 */
public final class IIIl {
  /**
   * Receives the post-pass contexts collected from BossPulse each frame; constant$0 gives its
   * constructor argument.
   */
  private static final PostFxRenderer renderer = new PostFxRenderer(constant$0());
  private static final ScreenFx screenFx = new ScreenFx();
  /**
   * Names this listener's event phase so register can order it against Fabric's default phase.
   */
  private static final Identifier afterSolidId = Identifier.fromNamespaceAndPath(
      constant$1(), constant$2());
  /**
   * Slots 0 to 2 hold captured depth copies that the shader reads; slot 3 holds the backup of the
   * main depth while the overlay has replaced it.
   */
  private static final int SLOT_0 = 0;
  private static final int SLOT_1 = 1;
  private static final int SLOT_2 = 2;
  private static final int SLOT_3 = 3;
  /**
   * Parallel per-slot arrays: a framebuffer, the texture attached to it, and the frame number of
   * its last capture.
   */
  private static final int[] framebuffers = new int[SLOT_3 + 1];
  private static final int[] colorTextures = new int[SLOT_3 + 1];
  /**
   * A stamp of 0 never matches a frame because frameCounter starts at 1, so zeroed stamps mean
   * "not captured".
   */
  private static final long[] frameStamps = new long[SLOT_3 + 1];
  /**
   * Framebuffer owned by this class with the game's current depth texture attached, used as the
   * blit source and destination for the main depth.
   */
  private static int mainFramebuffer;
  /**
   * Empty vertex array bound for the attribute-less three-vertex draw.
   */
  private static int vertexArray;
  private static int width;
  private static int height;
  /**
   * Internal format read from the main depth texture; every slot texture is allocated in it so
   * depth blits match.
   */
  private static int textureFormat;
  private static boolean depthStencil;
  private static ShaderProgram program;
  /**
   * Once set by a failed compile or framebuffer check, captures and overlays stop; nothing in this
   * class clears it.
   */
  private static boolean failed;
  /**
   * Advanced once per render call; captures record its value before that call bumps it.
   */
  private static long frameCounter = 1L;
  /**
   * Set on the first render call, even when that call returns early.
   */
  private static boolean rendered;
  private static boolean slotsReady;

  private static boolean enabled = true;

  private IIIl() {
  }

  /**
   * Captures slot 0 at the after-solid-features event; the phase ordering makes this listener run
   * before listeners in the default phase.
   */
  public static void register() {
    LevelRenderEvents.AFTER_SOLID_FEATURES.register(afterSolidId,
        (LevelRenderEvents.AfterSolidFeatures) context -> captureSlot(SLOT_0));
    LevelRenderEvents.AFTER_SOLID_FEATURES.addPhaseOrdering(afterSolidId, Event.DEFAULT_PHASE);
  }

  /**
   * True only after render has been called at least once while enabled.
   */
  public static boolean isReady() {
    return enabled && rendered;
  }

  /**
   * Forwards warm-up only for the two shader ids matched here; any other id is ignored, and a null
   * id throws on equals.
   */
  public static void warm(String shaderId) {
    if (shaderId.equals(constant$3())
        || shaderId.equals(constant$4())) {
      renderer.warm(shaderId);
    }
  }

  /**
   * Public entry points so other render hooks can capture slots 1 and 2 at their own points in the
   * frame.
   */
  public static void captureSlot1() {
    captureSlot(SLOT_1);
  }

  public static void captureSlot2() {
    captureSlot(SLOT_2);
  }

  /**
   * Collects post passes, runs the depth overlay if slot 0 is fresh, renders the effects, and then
   * restores the original depth if the overlay changed it.
   */
  public static void render(DeltaTracker deltaTracker) {
    rendered = true;
    // The stamp is taken before any early return, so the counter advances on every call. Example:
    // frameCounter is 5, captures this frame store 5, this call uses 5 and leaves 6, so slots not
    // captured this frame (stamp 4 or less) fail the match.
    long frameStamp = frameCounter++;
    if (!enabled || !BossPulse.hasTracked()) {
      return;
    }

    Minecraft client = Minecraft.getInstance();

    if (client.level == null) {
      return;
    }

    float frameTime = deltaTracker.getGameTimeDeltaPartialTick(true);

    List contexts = new ArrayList<>();

    BossPulse.addPostPasses(
        new RenderContext(client, frameTime, client.gameRenderer.mainCamera().position()),
        contexts
    );

    // Without contexts the overlay is skipped too, so the main depth is left untouched.
    if (contexts.isEmpty()) {
      return;
    }

    // The overlay only runs when slot 0 was captured this frame; it is told whether slots 1 and 2 were too
    slotsReady = frameStamps[SLOT_1] == frameStamp && frameStamps[SLOT_2] == frameStamp;
    boolean outsideRender = frameStamps[SLOT_0] == frameStamp && renderOverlay(slotsReady);

    try {
      screenFx.reset();

      // Converts ticks to seconds with the partial tick added, wrapping the tick count at
      // constant$5. Example: if the wrapped count is 40 and frameTime is 0.5, the value is 40.5 /
      // 20 = 2.025.
      float gameTime = (client.level.getGameTime() % constant$5() + frameTime) / 20.0F;

      renderer.render(contexts, screenFx, IIIlI.getProjection(), IIIlI.getViewMatrix(), gameTime);
    } finally {
      // Only restore when renderOverlay returned true, because only then was slot 3 filled with
      // the real depth and the main depth overwritten.
      if (outsideRender) {
        restoreFramebuffers();
      }
    }
  }

  /**
   * Copies the main depth into the given slot and records the frame number, restoring the bindings
   * and flags it touched; it does nothing when disabled, failed, with no tracked boss, or when the
   * depth texture is not a GlTexture.
   */
  private static void captureSlot(int index) {
    if (!enabled || failed || !BossPulse.hasTracked()) {
      return;
    }

    RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();

    if (!(target.getDepthTexture() instanceof GlTexture depthTexture)) {
      return;
    }

    // Saved before ensureBuffers and the blit rebind framebuffers and textures, and put back in
    // the finally block even if a GL call throws.
    int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    boolean wasScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    boolean wasDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);

    try {
      if (!ensureBuffers(target.width, target.height, depthTexture.glId())) {
        return;
      }

      // The scissor test would clip the blit, so it is off and depth writes are on only for the
      // copy.
      GL11.glDisable(GL11.GL_SCISSOR_TEST);
      GL11.glDepthMask(true);
      blitFramebuffers(mainFramebuffer, framebuffers[index]);

      // Stamped only after a successful blit; an early return from ensureBuffers leaves the old
      // stamp.
      frameStamps[index] = frameCounter;
    } finally {
      GL11.glDepthMask(wasDepthMask);

      if (wasScissor) {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
      }

      GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
    }
  }

  /**
   * Backs up the main depth into slot 3, then draws a full-screen triangle that writes depth from
   * slots 0 to 2 into the main depth. Returns true only when that draw was issued, which tells
   * render to restore the backup later.
   */
  private static boolean renderOverlay(boolean hasPreviousFrames) {
    RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();

    if (failed || !(target.getDepthTexture() instanceof GlTexture depthTexture)) {
      return false;
    }

    // PostFxRenderer's captured state is restored last in the finally block, after the depth
    // function and stencil flag saved here.
    PostFxRenderer.GlState state = PostFxRenderer.GlState.capture();
    int previousDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    boolean wasStencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);

    try {
      if (!ensureBuffers(target.width, target.height, depthTexture.glId()) || !ensureProgram()) {
        return false;
      }

      GL11.glDisable(GL11.GL_SCISSOR_TEST);
      GL11.glDepthMask(true);
      // The backup must be taken before the draw below overwrites the main depth.
      blitFramebuffers(mainFramebuffer, framebuffers[SLOT_3]);

      // Drawing into mainFramebuffer writes straight into the game's depth texture attached to it.
      GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFramebuffer);
      GL11.glViewport(0, 0, width, height);

      // Depth-only full-screen pass
      GL11.glColorMask(false, false, false, false);
      GL11.glEnable(GL11.GL_DEPTH_TEST);
      // Color writes are off and every fragment passes the depth test, so the shader's output
      // depth replaces the stored depth whatever it was.
      GL11.glDepthFunc(GL11.GL_ALWAYS);
      GL11.glDisable(GL11.GL_BLEND);
      GL11.glDisable(GL11.GL_CULL_FACE);
      GL11.glDisable(GL11.GL_STENCIL_TEST);
      GL20.glUseProgram(program.id);
      GL30.glBindVertexArray(vertexArray);

      // Slot indices double as texture units, so slot 0 binds to unit 0, and so on.
      bindTexture(SLOT_0, colorTextures[SLOT_0], constant$6());
      bindTexture(SLOT_1, colorTextures[SLOT_1], constant$7());
      bindTexture(SLOT_2, colorTextures[SLOT_2], constant$8());
      // The uniform receives 1 only when slots 1 and 2 were both captured this frame, letting the
      // shader ignore stale copies.
      GL20.glUniform1f(program.location(constant$9()), hasPreviousFrames ? 1.0F : 0.0F);
      // Three vertices with no attributes; the shader is expected to derive a screen-covering
      // triangle from the vertex index.
      GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

      return true;
    } finally {
      GL11.glDepthFunc(previousDepthFunc);

      if (wasStencil) {
        GL11.glEnable(GL11.GL_STENCIL_TEST);
      }

      state.restore();
    }
  }

  /**
   * Copies the slot 3 backup back into the main depth after the post effects, putting back the
   * read and draw bindings, scissor and depth mask it changed.
   */
  private static void restoreFramebuffers() {
    int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    boolean wasScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    boolean wasDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);

    try {
      GL11.glDisable(GL11.GL_SCISSOR_TEST);
      GL11.glDepthMask(true);
      blitFramebuffers(framebuffers[SLOT_3], mainFramebuffer);
    } finally {
      GL11.glDepthMask(wasDepthMask);

      if (wasScissor) {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
      }

      GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
      GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
    }
  }

  /**
   * Copies only the depth buffer at full size; both framebuffers share the width and height set in
   * ensureBuffers.
   */
  private static void blitFramebuffers(int source, int destination) {
    GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source);
    GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination);
    // Depth blits require NEAREST filtering; the stencil bit is not copied.
    GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
        GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
  }

  /**
   * Binds a slot texture to the given unit and points the named sampler uniform at it; the program
   * must already be in use.
   */
  private static void bindTexture(int unit, int texture, String uniform) {
    GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    // Unbinding any sampler object makes the texture's own NEAREST, clamp and no-compare settings
    // apply, so the shader reads raw depth values.
    GL33.glBindSampler(unit, 0);
    GL20.glUniform1i(program.location(uniform), unit);
  }

  /**
   * Compiles the program once on first need; a RuntimeException marks the whole class failed and
   * logs the message, so compilation is not retried.
   */
  private static boolean ensureProgram() {
    if (program == null) {
      try {
        program = ShaderProgram.compile(
            constant$10(),
            constant$11()
        );
      } catch (RuntimeException exception) {
        failed = true;
        MrityuDemo.LOGGER.error(constant$12(), exception.getMessage());

        return false;
      }
    }

    return true;
  }

  /**
   * Creates the GL objects lazily, reallocates slot textures when the main depth texture's size or
   * format changes, and reattaches the current depth texture to mainFramebuffer. Returns false,
   * with failed set, if any framebuffer is incomplete.
   */
  private static boolean ensureBuffers(int nextWidth, int nextHeight, int depthTexture) {
    // mainFramebuffer being 0 marks the first call; all framebuffers, textures and the vertex
    // array are generated together then.
    if (mainFramebuffer == 0) {
      mainFramebuffer = GL30.glGenFramebuffers();
      vertexArray = GL30.glGenVertexArrays();

      for (int index = 0; index < framebuffers.length; index++) {
        framebuffers[index] = GL30.glGenFramebuffers();
        colorTextures[index] = GL11.glGenTextures();
      }
    }

    // Binding the game's depth texture is needed to query its internal format; this leaves it
    // bound, so callers restore the texture binding.
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);

    int nextFormat = GL11.glGetTexLevelParameteri(
        GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);

    // Slot textures are recreated whenever the main depth texture changes size or format
    if (nextWidth != width || nextHeight != height || nextFormat != textureFormat) {
      width = nextWidth;
      height = nextHeight;
      textureFormat = nextFormat;
      depthStencil = nextFormat == GL30.GL_DEPTH24_STENCIL8 || nextFormat == GL30.GL_DEPTH32F_STENCIL8;

      // With an unpack buffer bound, the 0L data argument to glTexImage2D would be read as an
      // offset into that buffer, so it is unbound to allocate empty storage.
      int previousPixelBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);

      try {
        for (int index = 0; index < framebuffers.length; index++) {
          configureTexture(colorTextures[index]);
          GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffers[index]);
          attachTexture(colorTextures[index]);

          // The check runs with each slot framebuffer bound; the name passed is constant$13
          // followed by the slot index, for the log.
          if (!checkFramebuffer(constant$13() + index)) {
            return false;
          }
        }
      } finally {
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousPixelBuffer);
      }

      // New storage has no valid contents, so every stamp is cleared and no slot counts as
      // captured until copied again.
      for (int index = 0; index < frameStamps.length; index++) {
        frameStamps[index] = 0L;
      }
    }

    // Attached on every call, so a new depth texture id of the same size and format is still
    // picked up.
    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFramebuffer);
    attachTexture(depthTexture);

    return checkFramebuffer(constant$14());
  }

  /**
   * Allocates a slot texture in the main depth format with nearest filtering, edge clamping and
   * comparison off, so it can be sampled as plain depth.
   */
  private static void configureTexture(int texture) {
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);

    // Packed depth-stencil formats need the DEPTH_STENCIL layout with a matching packed type:
    // DEPTH32F_STENCIL8 uses the float-plus-8-bit type, DEPTH24_STENCIL8 the 24-8 integer type.
    if (depthStencil) {
      GL11.glTexImage2D(
          GL11.GL_TEXTURE_2D,
          0,
          textureFormat,
          width,
          height,
          0,
          GL30.GL_DEPTH_STENCIL,
          textureFormat == GL30.GL_DEPTH32F_STENCIL8
              ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
              : GL30.GL_UNSIGNED_INT_24_8,
          0L
      );

      return;
    }

    GL11.glTexImage2D(
        GL11.GL_TEXTURE_2D,
        0,
        textureFormat,
        width,
        height,
        0,
        GL11.GL_DEPTH_COMPONENT,
        GL11.GL_FLOAT,
        0L
    );
  }

  /**
   * Attaches a texture to the bound framebuffer at the depth-stencil or depth point, first
   * detaching the other point so a format switch leaves no stale attachment.
   */
  private static void attachTexture(int texture) {
    if (depthStencil) {
      GL30.glFramebufferTexture2D(
          GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
      GL30.glFramebufferTexture2D(
          GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, texture, 0);
    } else {
      GL30.glFramebufferTexture2D(
          GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
      GL30.glFramebufferTexture2D(
          GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, texture, 0);
    }

    // These framebuffers have no color attachment, so draw and read buffers are set to none for
    // completeness.
    GL11.glDrawBuffer(GL11.GL_NONE);
    GL11.glReadBuffer(GL11.GL_NONE);
  }

  /**
   * Checks the bound framebuffer; if incomplete, it sets failed and logs the name with the status
   * and format in hex.
   */
  private static boolean checkFramebuffer(String name) {
    int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);

    if (status == GL30.GL_FRAMEBUFFER_COMPLETE) {
      return true;
    }

    failed = true;
    MrityuDemo.LOGGER.error(
        constant$15(),
        name,
        Integer.toHexString(status),
        Integer.toHexString(textureFormat)
    );

    return false;
  }

  // Decodes an obfuscated constant; the key stream is seeded from the calling class and the constant's name
  private static Object DM(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
    // Operator precedence makes the XOR apply to the whole sum; the seed then steps as a linear
    // congruential generator, and each char is XORed with the generator's upper bits.
    int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x474b8078;
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      seed = seed * 1103515245 + 12345;
      chars[index] ^= seed >>> 16;
    }
    // A long is rebuilt from the first four decoded chars, 16 bits each, high first; an int from
    // the first two.
    if (type == long.class) {
      return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
    }
    if (type == int.class) {
      return chars[0] << 16 | chars[1];
    }
    // Any other type is returned as an interned string of all decoded chars.
    return new String(chars).intern();
  }

  /**
   * Each constant accessor resolves its value once through handle$0 and caches it, or the
   * LinkageError it threw, in its own Linkage cell; a cached error is rethrown on every later
   * call.
   */
  private static String constant$0() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * Looks up a static method of this class with the signature from type$0, caches the handle in
   * cell 1, and converts reflective failures into LinkageErrors.
   */
  private static MethodHandle handle$0() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIIl.class, "", type$0()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Builds the (Lookup, String, Class, String) -> Object type that the handle lookup requires.
   */
  private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
    return MethodType.methodType(Object.class, parameters);
  }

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

  /**
   * The same pattern as the string accessors, but with long.class as the requested type, so the
   * result is unboxed to a long.
   */
  private static long constant$5() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (long) linked.get();
  }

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

  // Caches each resolved constant, or the error its resolution threw
  private static final class Linkage {
    /**
     * One cell per cached entry: indices 0 and 2 to 16 hold constants, index 1 the method handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps whichever result was stored first, so racing threads all return the same
     * cached value or error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows a cached failure rather than returning null.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes a bootstrap and accepts the result only if it is a CallSite whose target type equals
     * the third argument; Errors pass through, and any other throwable is wrapped in
     * BootstrapMethodError.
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
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires the bootstrap to take a Lookup first and at least two parameters, then invokes it
     * with all arguments.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the result through an identity handle for the requested class converts it to
        // that type, so a wrong type fails here as a wrapped error.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError subtype, returning the exception's
     * cause directly when that cause is already a LinkageError.
     */
    static LinkageError failure(ReflectiveOperationException reflective) {
      if (reflective.getCause() instanceof LinkageError cause) {
        return cause;
      }
      LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
      if (reflective instanceof IllegalAccessException) {
        error = new IllegalAccessError(reflective.getMessage());
      }
      if (reflective instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(reflective.getMessage());
      }
      if (reflective instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(reflective.getMessage());
      }
      // The cause keeps the original failure, or the reflective exception itself when it has none.
      error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }

}
