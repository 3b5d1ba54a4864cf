/*
 * Runs a custom client-side death screen as a static state machine. setDead(true) opens a session;
 * each tick then captures the local player, swaps any other screen for DeathChoiceScreen, and
 * sends RespawnPayload requests on fixed tick intervals. Mouse clicks and the nine bound keys read
 * in trackMouse feed updateMouse and handleSlot, which rebuild the button list through
 * DeathScreenHelper and dispatch the chosen action through activate and performAction. render
 * collects highlight quads and draws them into the main render target's color texture with a
 * lazily compiled shader, restoring blend and scissor state afterwards. Text for uniform names,
 * shader lookup and log messages comes from lazily resolved method handles cached in Linkage
 * cells.
 */
package cyou.rimuru.mrityu.client.boss;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.mrityu.Il1lI.RespawnPayload;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.boss.BossForce;
import cyou.rimuru.rimulib.client.net.RimuNetClient;
import cyou.rimuru.rimulib.client.render.PostFxRenderer;
import cyou.rimuru.rimulib.client.render.ShaderProgram;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Cannot be instantiated; every field is static, so at most one death session exists at a time and
 * tick, render and the input handlers all share the same state.
 */
public final class DeathScreenHandler {
   private static final int TICKS_PER_SECOND = 20;
   /**
    * Same value as the literal 40 used by tick for auto-respawn retries: 40 ticks at 20 ticks per
    * second is two seconds.
    */
   private static final int RESPAWN_DELAY_TICKS = 40;
   /**
    * Codes stored in Button.action and dispatched by performAction; 3 and any other unknown code
    * fall to its default branch.
    */
   static final int ACTION_RESPAWN = 0;
   static final int ACTION_CONFIRM = 1;
   static final int ACTION_OPTIONS = 2;
   static final int ACTION_QUIT = 3;
   static final int STATE_0 = 0;
   static final int STATE_1 = 1;
   static final int STATE_2 = 2;
   static final int STATE_3 = 3;
   /**
    * Indices of the nine keys polled in trackMouse: handleSlot reads 4 as quit, 1 to 3 as activate
    * selection, and 0 and 5 to 8 as selection movement.
    */
   static final int SLOT_0 = 0;
   static final int SLOT_1 = 1;
   static final int SLOT_2 = 2;
   static final int SLOT_3 = 3;
   static final int SLOT_4 = 4;
   static final int SLOT_5 = 5;
   static final int SLOT_6 = 6;
   static final int SLOT_7 = 7;
   static final int SLOT_8 = 8;
   private static final int SLOT_COUNT = 9;
   /**
    * Set only through setDead and reset; deadPlayer stays null until the first tick of a session
    * captures it.
    */
   private static boolean inDeath;
   private static LocalPlayer deadPlayer;
   static Component deathMessage;
   /**
    * Counts ticks while the death screen is shown; refreshButtons treats 20 or more (one second)
    * as the enable threshold.
    */
   private static int deathTicks;
   /**
    * Started by the confirm action outside hardcore; while it runs, countdownTicks replaces
    * deathTicks for the one-second threshold and also gates the slot 4 quit.
    */
   private static boolean countdownRunning;
   private static int countdownTicks;
   /**
    * Set by respawn so tick keeps resending the request every 40 ticks while the death screen is
    * still shown.
    */
   private static boolean autoRespawn;
   private static int autoRespawnTicks;
   /**
    * Drives a request on aliveTicks 0, 20, 40, ... while inDeath holds but the player no longer
    * shows the death screen.
    */
   private static int aliveTicks;
   private static boolean hasSelection;
   private static int selectedIndex = -1;
   /**
    * Starts true so a mouse button already held when a session begins is not a click; it must be
    * released first. slotPressed is filled with true for the same reason.
    */
   private static boolean wasClicking = true;
   private static final boolean[] slotPressed = new boolean[9];
   /**
    * Starts at -1 so nothing counts as hovered before the first mouse update.
    */
   private static double mouseX = -1.0;
   private static double mouseY = -1.0;
   private static boolean showDeathScreen = true;
   private static boolean trackingEnabled = true;
   /**
    * Latched by a shader or draw failure. Nothing here clears it, so render stays off from then
    * on.
    */
   private static boolean renderFailed;
   private static ShaderProgram shader;
   /**
    * GL object names created once in ensureShader, after the shader compiles.
    */
   private static int framebuffer;
   private static int vertexArray;
   private static int sampler;
   /**
    * Rebuilt by every refreshButtons call, so its indexes are only valid until the next rebuild.
    */
   private static final List<DeathScreenHandler.Button> buttons = new ArrayList<>();
   /**
    * Pool reused across frames; highlightCount is how many entries the current frame has filled.
    */
   private static final List<DeathScreenHandler.Highlight> highlights = new ArrayList<>();
   private static int highlightCount;

   private DeathScreenHandler() {
   }

   /**
    * Routes kill packets received by BossForce.clientDeath into onDeathPacket.
    */
   public static void register() {
      BossForce.clientDeath = DeathScreenHandler::onDeathPacket;
   }

   /**
    * Minecraft.execute moves the work onto the client thread before player and deathMessage are
    * touched. The message is kept only when the killed entity id is the local player's.
    */
   private static void onDeathPacket(Object packetObject) {
      if (packetObject instanceof ClientboundPlayerCombatKillPacket p) {
         Minecraft c = Minecraft.getInstance();
         c.execute(() -> {
            if (c.player != null && c.player.getId() == p.playerId()) {
               deathMessage = p.message();
            }
         });
      }
   }

   /**
    * State is cleared only on the false-to-true transition, so repeated setDead(true) calls keep
    * the counters and the message captured so far.
    */
   static void setDead(boolean dead) {
      if (dead && !inDeath) {
         deathMessage = null;
         resetState();
      }

      inDeath = dead;
   }

   /**
    * Leaves inDeath and deathMessage alone; reset and setDead decide those separately.
    */
   private static void resetState() {
      deadPlayer = null;
      deathTicks = 0;
      countdownRunning = false;
      countdownTicks = 0;
      autoRespawn = false;
      autoRespawnTicks = 0;
      aliveTicks = 0;
      hasSelection = false;
      selectedIndex = -1;
      wasClicking = true;
      Arrays.fill(slotPressed, true);
   }

   public static void reset() {
      inDeath = false;
      deathMessage = null;
      resetState();
   }

   /**
    * True only when the captured player is still the same object as the client's player, a level
    * exists, and that player asks for the death screen.
    */
   public static boolean isDeathScreenActive() {
      Minecraft c = Minecraft.getInstance();
      return inDeath && deadPlayer != null && deadPlayer == c.player && c.level != null && deadPlayer.shouldShowDeathScreen();
   }

   public static void tick(Minecraft c) {
      if (!inDeath || c.player == null || c.level == null) {
         endDeath(c);
      } else {
         // Binds the session to whichever player object is present on its first active tick.
         if (deadPlayer == null) {
            deadPlayer = c.player;
         }

         // A different player object means the client replaced the player, so the session ends
         // instead of following the new object.
         if (deadPlayer != c.player) {
            inDeath = false;
            endDeath(c);
         } else if (!deadPlayer.shouldShowDeathScreen()) {
            if (aliveTicks++ % 20 == 0) {
               sendRespawnRequest();
            }
         } else {
            deathTicks++;
            if (countdownRunning) {
               countdownTicks++;
            }

            // Pre-increment means the first retry goes out 40 ticks after respawn set
            // autoRespawnTicks to 0; the counter then restarts.
            if (autoRespawn && ++autoRespawnTicks >= 40) {
               autoRespawnTicks = 0;
               sendRespawnRequest();
            }

            if (showDeathScreen) {
               // Any other screen, including the vanilla DeathScreen, is replaced. Its cause of
               // death is borrowed first if no kill packet has supplied a message.
               if (!(c.gui.screen() instanceof DeathChoiceScreen)) {
                  if (deathMessage == null && c.gui.screen() instanceof DeathScreen d) {
                     deathMessage = d.causeOfDeath;
                  }

                  c.gui.setScreen(new DeathChoiceScreen(c.level.getLevelData().isHardcore(), deadPlayer));
               }

               // Releasing the grab makes the cursor usable on the replacement screen.
               if (c.mouseHandler.isMouseGrabbed()) {
                  c.mouseHandler.releaseMouse();
               }

            }
         }
      }
   }

   /**
    * Does nothing unless a session captured a player, so idle ticks that call it cost nothing.
    * Only a DeathChoiceScreen is closed; other screens stay open.
    */
   private static void endDeath(Minecraft c) {
      if (deadPlayer != null) {
         resetState();
         if (c.gui.screen() instanceof DeathChoiceScreen) {
            c.gui.setScreen(null);
         }
      }
   }

   private static void sendRespawnRequest() {
      RimuNetClient.sendToServer(new RespawnPayload());
   }

   /**
    * The flag is true once the relevant counter reaches 20. For example, deathTicks 19 gives false
    * and 20 gives true, and once the countdown starts, countdownTicks restarts that wait from 0.
    */
   private static void refreshButtons(Minecraft c) {
      buttons.clear();
      DeathScreenHelper.addButtons(
         c,
         buttons,
         countdownRunning,
         (countdownRunning ? countdownTicks : deathTicks) >= 20,
         autoRespawn
      );
   }

   /**
    * Skipped entirely without keyboard focus, so the key edge state freezes until focus returns.
    */
   private static void trackMouse(Minecraft c) {
      if (!trackingEnabled || !DeathScreenHelper.hasKeyboardFocus(c)) {
         return;
      }

      // Out-parameter that DeathScreenHelper.isLeftMouseDown fills with the cursor position.
      double[] pos = new double[2];
      boolean down = DeathScreenHelper.isLeftMouseDown(c, pos);
      updateMouse(pos[0], pos[1], down);

      for (int i = 0; i < 9; i++) {
         boolean pressed = DeathScreenHelper.isBoundKeyDown(c, i);
         // Fires only on the released-to-pressed edge, so holding a key triggers it once.
         if (pressed && !slotPressed[i]) {
            handleSlot(i, DeathScreenHelper.isShiftHeld(c));
         }

         slotPressed[i] = pressed;
      }
   }

   /**
    * Public so callers outside trackMouse can feed positions as well. A click is the rising edge
    * of down; the button list is rebuilt first so the hit test uses the current layout, and only
    * the first enabled button under the point is activated.
    */
   public static void updateMouse(double x, double y, boolean down) {
      mouseX = x;
      mouseY = y;
      boolean click = down && !wasClicking;
      wasClicking = down;
      if (click) {
         Minecraft c = Minecraft.getInstance();
         refreshButtons(c);

         for (DeathScreenHandler.Button b : buttons) {
            if (b.do__4() && b.contains((int)x, (int)y)) {
               activate(b);
               return;
            }
         }

      }
   }

   /**
    * Rebuilds buttons first so selectedIndex is compared against the current list.
    */
   private static void handleSlot(int slot, boolean alternate) {
      Minecraft c = Minecraft.getInstance();
      refreshButtons(c);
      if (slot == 4) {
         // Quit is ignored until the countdown has run for at least one second (20 ticks).
         if (countdownRunning && countdownTicks >= TICKS_PER_SECOND) {
            performAction(ACTION_QUIT);
         }

      } else if (slot != 1 && slot != 2 && slot != 3) {
         // Cycle the keyboard selection to the next enabled button, backwards for the "previous" slots
         boolean previous = slot == 5 || slot == 7 || slot == 0 && alternate;
         // With an empty list the loop below never runs and the selection is left unchanged.
         int count = buttons.size();

         // Tries each offset once. With no selection it starts at index 0 going forward or at
         // count-1 going back. With 4 buttons and selectedIndex 2, forward tries 3, 0, 1, 2 and
         // backward tries 1, 0, 3, 2, since floorMod wraps -1 to 3. If no button is enabled,
         // nothing changes.
         for (int i = 1; i <= count; i++) {
            int idx = selectedIndex < 0
               ? (previous ? count - i : i - 1)
               : Math.floorMod(selectedIndex + (previous ? -i : i), count);
            if (buttons.get(idx).do__4()) {
               selectedIndex = idx;
               hasSelection = true;
               return;
            }
         }

      } else {
         // The bounds check is needed because the rebuilt list may be shorter than when the
         // selection was made.
         if (selectedIndex >= 0 && selectedIndex < buttons.size() && buttons.get(selectedIndex).do__4()) {
            activate(buttons.get(selectedIndex));
         }

      }
   }

   /**
    * Plays the standard UI click sound before dispatching, for both mouse and keyboard activation.
    */
   private static void activate(DeathScreenHandler.Button b) {
      Minecraft c = Minecraft.getInstance();
      c.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
      performAction(b.action());
   }

   private static void performAction(int action) {
      Minecraft c = Minecraft.getInstance();
      switch (action) {
         case 0:
            respawn();
            break;
         // In hardcore, confirm opens the menu instead. Otherwise it restarts the countdown from
         // zero and drops the keyboard selection, because later rebuilds pass countdownRunning and
         // may produce a different button list.
         case 1:
            if (c.level != null && c.level.getLevelData().isHardcore()) {
               openMenu(c);
            } else {
               countdownRunning = true;
               countdownTicks = 0;
               selectedIndex = -1;
            }
            break;
         case 2:
            openMenu(c);
            break;
         // Reached by ACTION_QUIT and any unrecognised code: requests a respawn, then clears the
         // countdown, the death timer, auto-retry and the selection.
         default:
            respawn();
            countdownRunning = false;
            deathTicks = 0;
            autoRespawn = false;
            selectedIndex = -1;
      }
   }

   /**
    * Enables tick's 40-tick retry loop, then sends the first request straight away.
    */
   private static void respawn() {
      autoRespawn = true;
      autoRespawnTicks = 0;
      KeyMapping.resetToggleKeys();
      sendRespawnRequest();
   }

   /**
    * Reuses the open DeathChoiceScreen if there is one. Otherwise it builds a new one only when a
    * level and a captured player exist; if not, nothing happens.
    */
   private static void openMenu(Minecraft c) {
      if (c.gui.screen() instanceof DeathChoiceScreen d) {
         d.show();
      } else if (c.level != null && deadPlayer != null) {
         new DeathChoiceScreen(c.level.getLevelData().isHardcore(), deadPlayer).show();
      }
   }

   /**
    * Grows the pool by one only when every entry is in use. For example, with size 3 and count 3
    * it adds one, returns index 3 and leaves count at 4. Entries are reused, so callers must set
    * each field the draw reads.
    */
   static DeathScreenHandler.Highlight nextHighlight() {
      if (highlightCount == highlights.size()) {
         highlights.add(new DeathScreenHandler.Highlight());
      }

      return highlights.get(highlightCount++);
   }

   /**
    * Zeroing highlightCount discards the previous frame's highlights before renderScreen runs.
    */
   private static void updateButtons(Minecraft c) {
      highlightCount = 0;
      refreshButtons(c);
      DeathScreenHandler.Button hovered = null;
      int selected = -1;

      for (int i = 0; i < buttons.size(); i++) {
         DeathScreenHandler.Button b = buttons.get(i);
         boolean hover = b.contains((int)mouseX, (int)mouseY);
         if (hover) {
            hovered = b;
         }

         // Later indexes overwrite earlier ones, so the last button that is hovered or
         // keyboard-selected becomes the one passed as selected.
         if (hover || hasSelection && selectedIndex == i) {
            selected = i;
         }
      }

      DeathScreenHelper.renderScreen(c, buttons, selected, countdownRunning, deathMessage, deadPlayer);
      // Cursor code 0 means nothing is hovered, 1 an enabled button and 2 a disabled one.
      DeathScreenHelper.setCursor(c, hovered == null ? 0 : (hovered.do__4() ? 1 : 2));
   }

   public static void render() {
      Minecraft c = Minecraft.getInstance();
      if (!showDeathScreen || renderFailed || !DeathScreenHelper.hasNoOverlay(c) || !isDeathScreenActive()) {
         return;
      }

      RenderTarget target = c.gameRenderer.mainRenderTarget();
      // The color texture must be a GlTexture, because its GL id is attached to the private
      // framebuffer below.
      if (!(target.getColorTexture() instanceof GlTexture color)) {
         return;
      }

      // Input or layout errors are logged and do not stop the draw; whatever highlights were
      // already collected are still drawn.
      try {
         trackMouse(c);
         // Input handling can change session state, so the active check is repeated before layout.
         if (!isDeathScreenActive()) {
            return;
         }

         updateButtons(c);
      } catch (RuntimeException e) {
         MrityuDemo.LOGGER.warn(text0(), new Object[]{e});
      }

      if (highlightCount == 0) {
         return;
      }

      // A texture id of 0 means there is no scene texture, and sceneAmount below then stays 0.
      int scene = DeathScreenHelper.defaultSelection(c);
      // Save the blend and scissor state so it can be restored after drawing
      PostFxRenderer.GlState glState = PostFxRenderer.GlState.capture();
      int blendSourceRgb = GL11.glGetInteger(32969);
      int blendDestinationRgb = GL11.glGetInteger(32968);
      int blendSourceAlpha = GL11.glGetInteger(32971);
      int blendDestinationAlpha = GL11.glGetInteger(32970);
      int blendEquationRgb = GL11.glGetInteger(32777);
      int blendEquationAlpha = GL11.glGetInteger(34877);
      // The scissor box is captured here and restored in the finally block.
      int[] scissor = new int[4];
      GL11.glGetIntegerv(3088, scissor);

      try {
         // Returning here still runs the finally block, so saved state is restored even when the
         // shader is unavailable.
         if (!ensureShader()) {
            return;
         }

         // Draws straight into the main target's color texture through a private framebuffer, with
         // depth and culling off, blending on and scissoring on so each highlight touches only its
         // own box.
         GL30.glBindFramebuffer(36160, framebuffer);
         GL30.glFramebufferTexture2D(36160, 36064, 3553, color.glId(), 0);
         GL11.glViewport(0, 0, target.width, target.height);
         GL11.glDisable(2929);
         GL11.glDepthMask(false);
         GL11.glDisable(2884);
         GL11.glColorMask(true, true, true, true);
         GL11.glEnable(3042);
         GL20.glBlendEquationSeparate(32774, 32774);
         GL14.glBlendFuncSeparate(770, 771, 1, 771);
         GL11.glEnable(3089);
         GL20.glUseProgram(shader.id);
         GL30.glBindVertexArray(vertexArray);
         GL20.glUniform1i(shader.location(text1()), 0);
         GL20.glUniform2f(shader.location(text2()), target.width, target.height);
         // Set to 1 only when a scene texture is bound on unit 1, and passed to the shader through
         // the metrics uniform.
         float sceneAmount = 0.0F;
         if (scene != 0) {
            GL13.glActiveTexture(33985);
            GL11.glBindTexture(3553, scene);
            GL33.glBindSampler(1, sampler);
            GL20.glUniform1i(shader.location(text3()), 1);
            sceneAmount = 1.0F;
         }

         // Unit 0 is made active again so the per-highlight texture binds in the loop land on it.
         GL13.glActiveTexture(33984);
         GL33.glBindSampler(0, sampler);
         // Uniform locations are looked up once per frame, outside the loop.
         int boundsLocation = shader.location(text4());
         int metricsLocation = shader.location(text5());
         int firstColorLocation = shader.location(text6());
         int secondColorLocation = shader.location(text7());

         // Traced example: do_=10, if_=30, new_=4 gives minX 10 and maxX 34, so left 10 and right
         // 34, clamped to the target. With height 480, top 100 and bottom 120, the scissor y is
         // 480-120=360 with height 20, because GL scissor origins are bottom-left. Empty boxes are
         // skipped.
         for (int i = 0; i < highlightCount; i++) {
            DeathScreenHandler.Highlight h = highlights.get(i);
            float minX = Math.min(h.do_, h.if_);
            float maxX = Math.max(h.do_, h.if_) + h.new_;
            int left = Math.max(0, Mth.floor(minX));
            int right = Math.min(target.width, Mth.ceil(maxX));
            int top = Math.max(0, Mth.floor(h.for_));
            int bottom = Math.min(target.height, Mth.ceil(h.int_));
            if (right > left && bottom > top) {
               GL11.glScissor(left, target.height - bottom, right - left, bottom - top);
               GL20.glUniform4f(boundsLocation, h.do_, h.if_, h.for_, h.int_);
               GL20.glUniform4f(metricsLocation, h.new_, h.do__2, sceneAmount, 0.0F);
               // A do__2 of 0 sends two packed colors. Any other value binds texture int__2 on
               // unit 0 and sends four float components plus one packed color.
               if (h.do__2 == 0) {
                  setColorUniform(firstColorLocation, h.if__2);
                  setColorUniform(secondColorLocation, h.for__2);
               } else {
                  GL11.glBindTexture(3553, h.int__2);
                  GL20.glUniform4f(firstColorLocation, h.try_, h.byte_, h.case_, h.char_);
                  setColorUniform(secondColorLocation, h.if__2);
               }

               // No vertex attributes are set up, so the three vertices depend on the shader
               // alone.
               GL11.glDrawArrays(4, 0, 3);
            }
         }
      } catch (RuntimeException e) {
         // Latching the flag stops every later frame at the first check in render.
         renderFailed = true;
         MrityuDemo.LOGGER.error(text8(), e.getMessage());
      } finally {
         // Runs on every exit, including the early return, and restores the scissor and blend
         // values read before drawing.
         GL11.glScissor(
            scissor[0], scissor[1], scissor[2], scissor[3]
         );
         GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
         GL14.glBlendFuncSeparate(blendSourceRgb, blendDestinationRgb, blendSourceAlpha, blendDestinationAlpha);
         glState.restore();
      }
   }

   /**
    * Unpacks ARGB into RGBA floats; >>> keeps alpha unsigned. For example, 0x80FF0000 gives r=1.0,
    * g=0, b=0 and a=128/255, about 0.502.
    */
   private static void setColorUniform(int uniform, int color) {
      GL20.glUniform4f(
         uniform,
         (float)(color >> 16 & 0xFF) / 255.0F,
         (float)(color >> 8 & 0xFF) / 255.0F,
         (float)(color & 0xFF) / 255.0F,
         (float)(color >>> 24) / 255.0F
      );
   }

   /**
    * Compiles once and caches the result. On failure it latches renderFailed and returns false
    * before any GL objects are created; the one sampler created after success serves both units 0
    * and 1.
    */
   private static boolean ensureShader() {
      if (shader == null) {
         try {
            shader = ShaderProgram.compile(text9(), ShaderProgram.readSource(text10()));
         } catch (IOException | RuntimeException e) {
            renderFailed = true;
            MrityuDemo.LOGGER.error(text11(), e.getMessage());
            return false;
         }

         framebuffer = GL30.glGenFramebuffers();
         vertexArray = GL30.glGenVertexArrays();
         sampler = GL33.glGenSamplers();
         GL33.glSamplerParameteri(sampler, 10241, 9728);
         GL33.glSamplerParameteri(sampler, 10240, 9728);
         GL33.glSamplerParameteri(sampler, 10242, 33071);
         GL33.glSamplerParameteri(sampler, 10243, 33071);
      }

      return true;
   }

   // Bootstrap that decodes the encoded constants, resolved reflectively by name
   private static Object wTM(MethodHandles.Lookup lookup, String constantName, Class<?> constantType, String value) {
      // The seed mixes the hashes of the lookup class name and the constant name, so the same text
      // turns out differently per class and per name. Each char is XORed with the upper 16 bits of
      // a linear congruential state that advances once per char.
      int state = lookup.lookupClass().getName().hashCode() * 31 + constantName.hashCode();
      state ^= 0x7b4a1fe0;
      char[] chars = value.toCharArray();

      for (int i = 0; i < chars.length; i++) {
         state = state * 1103515245 + 12345;
         chars[i] = (char)(chars[i] ^ state >>> 16);
      }

      if (constantType == long.class) {
         // A long packs four chars and an int packs two, high char first, so chars a and b give (a
         // << 16) | b.
         return (long)chars[0] << 48 | (long)chars[1] << 32 | (long)chars[2] << 16 | chars[3];
      } else if (constantType == int.class) {
         return chars[0] << 16 | chars[1];
      } else {
         return new String(chars).intern();
      }
   }

   /**
    * Resolves cell 0 lazily and caches it. A LinkageError is cached too, so each later call
    * rethrows the same error instead of retrying. The result is the warning text used in render.
    */
   private static String text0() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(0);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               0, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(0, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 1 holds the handle that every textN method resolves through. Reflective failures are
    * turned into LinkageErrors so they can be cached and rethrown the same way.
    */
   private static MethodHandle bootstrapHandle() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(1);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               1, MethodHandles.lookup().findStatic(DeathScreenHandler.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException exception) {
            entry = DeathScreenHandler.Linkage.keep(1, null, DeathScreenHandler.Linkage.failure(exception));
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)entry.get();
   }

   /**
    * Object(Lookup, String, Class, String), the same shape as wTM.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 2, same pattern as text0; names the uniform set to texture unit 0 in render.
    */
   private static String text1() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(2);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               2, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(2, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 3; names the uniform that receives the target width and height.
    */
   private static String text2() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(3);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               3, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(3, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 4; names the uniform pointed at texture unit 1 when a scene texture exists.
    */
   private static String text3() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(4);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               4, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(4, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 5; names the bounds uniform read in the highlight loop.
    */
   private static String text4() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(5);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               5, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(5, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 6; names the metrics uniform.
    */
   private static String text5() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(6);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               6, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(6, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 7; names the first color uniform.
    */
   private static String text6() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(7);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               7, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(7, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 8; names the second color uniform.
    */
   private static String text7() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(8);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               8, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(8, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 9; the error text logged when a draw throws.
    */
   private static String text8() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(9);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               9, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(9, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 10; the name passed to ShaderProgram.compile.
    */
   private static String text9() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(10);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               10, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(10, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 11; the argument given to ShaderProgram.readSource.
    */
   private static String text10() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(11);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               11, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(11, null, error);
         }
      }

      return (String)entry.get();
   }

   /**
    * Cell 12; the error text logged when the shader cannot be built.
    */
   private static String text11() {
      DeathScreenHandler.Linkage entry = DeathScreenHandler.Linkage.cells.get(12);
      if (entry == null) {
         try {
            entry = DeathScreenHandler.Linkage.keep(
               12, DeathScreenHandler.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            entry = DeathScreenHandler.Linkage.keep(12, null, error);
         }
      }

      return (String)entry.get();
   }

   // Caches each lazily resolved constant, or the error raised while resolving it, in its own cell
   private static final class Linkage {
      /**
       * 13 cells: index 1 holds the bootstrap handle, and 0 and 2 to 12 hold text0 to text11 in
       * order.
       */
      static final AtomicReferenceArray<DeathScreenHandler.Linkage> cells = new AtomicReferenceArray<>(13);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first writer fill a cell. A thread that loses the race
       * discards its own entry and returns the winner's, so every caller sees one value.
       */
      static DeathScreenHandler.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new DeathScreenHandler.Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the cached error on every call, so a failed resolution fails the same way each
       * time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Accepts the result only when it is a CallSite whose target type equals arguments[2].
       * Errors pass through unchanged and other throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a handle with at least two parameters whose first is a Lookup. Its result is
       * passed through an identity handle for the type in arguments[2], which checks it against
       * that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps reflective exceptions to their linkage-error counterparts, defaulting to
       * IncompatibleClassChangeError. An existing LinkageError cause is returned as it is;
       * otherwise the cause is attached.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               result = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(exception.getMessage());
            }

            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
         }
      }

      /**
       * The unchecked generic cast lets any Throwable be thrown without being declared.
       */
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         throw (T)exception;
      }
   }

   /**
    * As contains uses them, do__2 and if_ are the origin and for_ and int_ the extents; do__4
    * gates clicking and keyboard selection. The test is half-open: with do__2=10 and for_=20, x 10
    * to 29 is inside and 30 is not.
    */
   record Button(int do__2, int if_, int for_, int int_, Component do__3, boolean do__4, int action) {
      boolean contains(double px, double py) {
         return px >= this.do__2 && py >= this.if_ && px < this.do__2 + this.for_ && py < this.if_ + this.int_;
      }
   }

   /**
    * Mutable pooled entry. render treats do_ and if_ as horizontal edges widened by new_, for_ and
    * int_ as top and bottom, and do__2 as the mode choosing colors or the texture in int__2.
    */
   static final class Highlight {
      float do_;
      float if_;
      float for_;
      float int_;
      float new_;
      int do__2;
      float try_;
      float byte_;
      float case_;
      float char_;
      int if__2;
      int for__2;
      int int__2;
   }
}
