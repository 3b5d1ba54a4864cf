/*
 * Drives one client-side boss attack effect. Each frame, do__9 turns the cast's slot data and
 * timing into camera-relative float arrays, requests attack stages and registers post passes whose
 * lambdas upload those same arrays as uniforms, so a pass reads whatever the latest frame stored.
 * Tick callbacks play one-shot sounds on fixed ticks and start four looping sounds whose volume
 * follows the player's zone. onClockTickEnd keeps per-slot markers so each warning and strike
 * sound for a given start tick plays once. Text constants come from lazily linked cells held in
 * Linkage.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.api.SoundApi;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.Uniforms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * Extends FightClockEffect and uses its extras, casterId, casterTier, clock(), finished(),
 * casterPosition and playerPosition; the shared arrays below are written per frame and read by
 * uniform callbacks and loop sounds.
 */
public final class IIlIl extends FightClockEffect {
   static final int CHUNK_SIZE = 16;
   static final int HASH_B = 5;
   static final int SLOT_COUNT = 8;
   /**
    * Timing row passed with every AttackStages request from this effect, so all its markers and
    * strength share one stage.
    */
   private static final cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow ATTACK_KIND = cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow.for_;
   /**
    * Converted from ticks to seconds by dividing by 20, the same scale heightFactor uses for
    * collapse, so the two can be compared directly.
    */
   private static final float WARN_START = (float)cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[2] / 20.0F;
   private static final float WARN_RANGE = (float)cyou.rimuru.mrityu.boss.attack.AttackMath.LINGER_TICKS[2] / 20.0F;
   private static final float THRESHOLD_A = 0.8F;
   private static final float THRESHOLD_B = 0.9F;
   private static final float FADE_RATE = 0.15F;
   private static final float MAX_SPAN = 0.6F;
   private static final double HEIGHT_OFFSET = 1.5D;
   private static final double SOUND_RANGE = 24.0D;
   private static final float MIN_DIST = 4.0F;
   /**
    * Cache of fixed-range sound events keyed by name, a separator and the integer range, so one
    * name used at two ranges yields two separate events.
    */
   private static final Map<String, SoundEvent> SOUND_EVENTS = new HashMap<>();
   /**
    * Base corner of the arena in whole blocks, read from config extras at indices 2 and 3.
    */
   private final int baseX;
   private final int baseZ;
   /**
    * Stored config value is in eighths of a block, so it is divided by 8 here.
    */
   private final double baseY;
   /**
    * Salt for cellHash and the second component of the first shader vector.
    */
   private final int seed;
   /**
    * Per point slot: -1 means nothing seen, startTick means its warning sound played, and -2 -
    * startTick means its strike sound played; for start tick 40 the struck value is -42, which no
    * valid start tick can equal.
    */
   private final int[] slotLastTick = new int[8];
   /**
    * Same three-state encoding as slotLastTick, for the two line slots.
    */
   private final int[] altLastTick = new int[]{-1, -1};
   /**
    * One looping sound per zone 0 to 3; entries stay null until startLoops fills them.
    */
   private final IIlIl.LoopSound[] loopSounds = new IIlIl.LoopSound[4];
   /**
    * Eight vec4s: camera-relative x, y, z of each point slot and its age in seconds, or -1 when
    * the slot has no start tick.
    */
   private final float[] slotData = new float[32];
   /**
    * Two vec4s per line slot: axis, line offset relative to the camera, age in seconds or -1, and
    * the other offset relative to the camera.
    */
   private final float[] altData = new float[8];
   private final float[] paramsA = new float[4];
   private final float[] paramsB = new float[4];
   private final float[] paramsC = new float[4];
   private final float[] paramsD = new float[4];
   /**
    * Intensity requested from AttackStages this frame, combining intro, ending rise, collapse fade
    * and fade-out.
    */
   private float strength;
   /**
    * Result of AttackStages.strength for this frame, uploaded as the single float uniform.
    */
   private float mainWeight;

   /**
    * Config indices 2 to 5 give base x, base z, base y in eighths and the seed; an extras array
    * that is too short leaves the missing values at 0. For example, extras[4] = 520 gives baseY
    * 65.0.
    */
   IIlIl(I11lI owner) {
      super(owner);
      int index = 2;
      this.baseX = this.configAt(index++);
      this.baseZ = this.configAt(index++);
      this.baseY = (double)this.configAt(index++) / 8.0D;
      this.seed = this.configAt(index);
      // Starting at -1 lets the first non-negative start tick count as new in onClockTickEnd.
      Arrays.fill(this.slotLastTick, -1);
   }

   private int configAt(int index) {
      // Out-of-range indices fall back to 0 instead of throwing.
      return index < this.extras.length ? this.extras[index] : 0;
   }

   Vec3 center() {
      // Fixed point 40 blocks in x and z from the base corner at base height; emitMarkers uses it
      // for the collapse warning.
      return new Vec3((double)this.baseX + 40.0D, this.baseY, (double)this.baseZ + 40.0D);
   }

   /**
    * floorMod keeps the result in 0..10 even for negative cells: cellX -2, cellZ 0, salt 0 gives
    * -6, which maps to 5 rather than -6.
    */
   static int cellHash(int cellX, int cellZ, int salt) {
      return Math.floorMod(3 * cellX + 5 * cellZ + salt, 11);
   }

   /**
    * Calls the parent setup, then stops any loop sound already created. Entries stay in the array,
    * and startLoops only fills null entries.
    */
   protected void setup() {
      super.setup();
      IIlIl.LoopSound[] sounds = this.loopSounds;
      int count = sounds.length;
      for(int index = 0; index < count; ++index) {
         IIlIl.LoopSound sound = sounds[index];
         if (sound != null) {
            Minecraft.getInstance().getSoundManager().stop(sound);
         }
      }

   }

   private static float progress(float start, float end, float value) {
      // Turns value into its fraction of the way from start to end and shapes it with smoothStep;
      // progress(20, 60, 40) passes 0.5.
      return smoothStep((value - start) / (end - start));
   }

   private float heightFactor(float ending) {
      // A NaN or negative ending gives the sentinel -100, read by callers as no collapse.
      // Otherwise the result is the ticks past 76 after the strike, scaled by the caster tier's
      // multiplier and given in seconds. With a positive multiplier, ending 56 gives a negative
      // value, so collapse stays below zero until tick 76.
      return !Float.isNaN(ending) && !(ending < 0.0F) ? (ending - 76.0F) * cyou.rimuru.mrityu.boss.ll1I.multiplier(this.casterTier) / 20.0F : -100.0F;
   }

   /**
    * Per-frame step. It does nothing without a cast or from 150 ticks after the strike.
    * updateSlots must run before emitMarkers, which reads slotData and altData, and the params
    * arrays must be filled before the passes are registered, because their lambdas read these
    * fields.
    */
   public void do__9(RenderContext frame, List<PostPass> passes) {
      cyou.rimuru.mrityu.client.boss.BossCasts.Cast state = this.clock();
      if (state != null) {
         float partialTick = frame.partialTick();
         float elapsed = state.ticksSinceStart(partialTick);
         float ending = state.ticksSinceStrike(partialTick);
         boolean isEnding = !Float.isNaN(ending) && ending >= 0.0F;
         // By tick 148 after the strike fadeOut has reached zero, so nothing is computed past 150.
         if (!isEnding || !(ending >= 150.0F)) {
            Vec3 camera = frame.camera();
            // Passing NaN before the strike makes heightFactor return its -100 sentinel.
            float collapse = this.heightFactor(isEnding ? ending : Float.NaN);
            this.updateSlots(state, elapsed, camera);
            // fadeOut stays at 1 until 132 ticks after the strike and falls to 0 by 148.
            float fadeOut = isEnding ? 1.0F - progress(132.0F, 148.0F, ending) : 1.0F;
            float endingRise = isEnding ? progress(56.0F, 76.0F, ending) : 0.0F;
            // Once the strike has begun, lateRise is pinned at 1; before that it ramps between
            // ticks 260 and 300 of the cast.
            float lateRise = isEnding ? 1.0F : progress(260.0F, 300.0F, elapsed);
            float intro = Mth.clamp(elapsed / 20.0F, 0.0F, 1.0F);
            // intro reaches 1 after 20 ticks, and reach grows steeply with it: intro 0.5 gives 320
            // * 0.25 / 0.5 = 160. At intro 1 the 0.02 floor on the divisor gives 16000 rather than
            // a division by zero.
            float reach = 320.0F * intro * intro / Math.max(1.0F - intro, 0.02F);
            ClientLevel level = frame.minecraft().level;
            // Without a loaded level the bottom height defaults to -64.
            double minY = level == null ? -64.0D : (double)level.getMinY();
            setVec4(this.paramsA, elapsed / 20.0F, (float)this.seed, 0.0F, fadeOut);
            // Subtracting the camera in double before narrowing to float keeps the offsets small,
            // so large world coordinates lose less precision.
            setVec4(this.paramsB, (float)((double)this.baseX - camera.x), (float)(this.baseY - camera.y), (float)((double)this.baseZ - camera.z), (float)(minY - camera.y));
            // First component is seconds since tick 24, the tick on which onTick starts the loop
            // sounds.
            setVec4(this.paramsC, (elapsed - 20.0F - 4.0F) / 20.0F, 0.25F, collapse, reach);
            setVec4(this.paramsD, endingRise, lateRise, 0.0F, 0.0F);
            // Before the strike with elapsed 60, strength is 0.15 * 1 * 1 * 1 = 0.15. From 76
            // ticks after the strike the ending term adds 0.45. Once collapse is active, that
            // product fades out between WARN_START and WARN_START plus 60% of WARN_RANGE, and the
            // whole is scaled by fadeOut.
            this.strength = (0.15F * progress(20.0F, 60.0F, elapsed) + (isEnding ? 0.45000002F * progress(56.0F, 76.0F, ending) : 0.0F)) * (collapse < 0.0F ? 1.0F : 1.0F - progress(WARN_START, WARN_START + WARN_RANGE * 0.6F, collapse)) * fadeOut;
            AttackStages.request(ATTACK_KIND, this.strength, 1.0F);
            // emitMarkers both requests emitter markers and reports whether any is within 0.2 s of
            // its trigger; that flag feeds AttackStages.strength.
            this.mainWeight = AttackStages.strength(ATTACK_KIND, this.emitMarkers(collapse, camera));
            // The first pass is registered only while collapse is inactive and sends pass value 1;
            // the second is registered every frame with pass value 2.
            if (collapse < 0.0F) {
               PostPassRegistry.register(constant$0(), true, (uniforms) -> {
                  this.applyUniforms(uniforms, 1.0F);
               });
            }

            PostPassRegistry.register(constant$1(), false, (uniforms) -> {
               this.applyUniforms(uniforms, 2.0F);
            });
         }
      }
   }

   private static void setVec4(float[] target, float x, float y, float z, float w) {
      target[0] = x;
      target[1] = y;
      target[2] = z;
      target[3] = w;
   }

   /**
    * The cast's slot array holds eight points of four ints (x, y, z in eighths, then start tick)
    * at indices 0 to 31. Two lines follow at 32 to 39 (axis, offset in eighths, start tick, other
    * offset in eighths). Any index past the array's end reads as 0, or as -1 for a start tick, so
    * a short array leaves slots empty. For example, data[0] = 800 with camera.x 95 stores 5.
    */
   private void updateSlots(cyou.rimuru.mrityu.client.boss.BossCasts.Cast state, float elapsed, Vec3 camera) {
      int[] data = state.slots;

      for(int slot = 0; slot < 8; ++slot) {
         int base = slot * 4;
         int startTick = base + 3 < data.length ? data[base + 3] : -1;
         this.slotData[slot * 4] = base < data.length ? (float)((double)data[base] / 8.0D - camera.x) : 0.0F;
         this.slotData[slot * 4 + 1] = base + 1 < data.length ? (float)((double)data[base + 1] / 8.0D - camera.y) : 0.0F;
         this.slotData[slot * 4 + 2] = base + 2 < data.length ? (float)((double)data[base + 2] / 8.0D - camera.z) : 0.0F;
         // Age is clamped at 0, so a start tick later than elapsed reads as age 0; -1 marks a slot
         // with no start.
         this.slotData[slot * 4 + 3] = startTick < 0 ? -1.0F : Math.max(0.0F, elapsed - (float)startTick) / 20.0F;
      }

      for(int slot = 0; slot < 2; ++slot) {
         int base = 32 + slot * 4;
         int startTick = base + 2 < data.length ? data[base + 2] : -1;
         int axis = base < data.length ? data[base] : 0;
         double offset = base + 1 < data.length ? (double)data[base + 1] / 8.0D : 0.0D;
         double otherOffset = base + 3 < data.length ? (double)data[base + 3] / 8.0D : 0.0D;
         this.altData[slot * 4] = (float)axis;
         // Axis 0 measures the offset against camera x and any other axis value against camera z;
         // the fourth component uses the opposite coordinate.
         this.altData[slot * 4 + 1] = (float)(offset - (axis == 0 ? camera.x : camera.z));
         this.altData[slot * 4 + 2] = startTick < 0 ? -1.0F : Math.max(0.0F, elapsed - (float)startTick) / 20.0F;
         this.altData[slot * 4 + 3] = (float)(otherOffset - (axis == 0 ? camera.z : camera.x));
      }

   }

   /**
    * The third component of the first vector is replaced by the pass value (1 or 2), so paramsA[2]
    * is never uploaded; every value is read when the pass runs, not when it was registered.
    */
   private void applyUniforms(Uniforms uniforms, float pass) {
      uniforms.f1(constant$2(), this.mainWeight);
      uniforms.f4(constant$3(), this.paramsA[0], this.paramsA[1], pass, this.paramsA[3]);
      uniforms.f4(constant$4(), this.paramsB[0], this.paramsB[1], this.paramsB[2], this.paramsB[3]);
      uniforms.f4(constant$5(), this.paramsC[0], this.paramsC[1], this.paramsC[2], this.paramsC[3]);
      uniforms.f4(constant$6(), this.paramsD[0], this.paramsD[1], this.paramsD[2], this.paramsD[3]);
      uniforms.vec4s(constant$7(), this.slotData);
      uniforms.vec4s(constant$8(), this.altData);
   }

   /**
    * A marker is active for 0.6 s, starting 0.9 s into a line slot's age or 0.8 s into a point
    * slot's age. A point with age 1.0 gives 0.2, which is active but not imminent, since imminent
    * needs less than 0.2; its weight is 1 - progress(0.15, 0.6, 0.2).
    */
   private boolean emitMarkers(float collapse, Vec3 camera) {
      boolean imminent = false;

      int index;
      float age;
      for(index = 0; index < 2; ++index) {
         age = this.altData[index * 4 + 2] - 0.9F;
         // A stored age of -1 marks an empty slot and is skipped before the window test.
         if (!(this.altData[index * 4 + 2] < 0.0F) && !(age < 0.0F) && !(age > 0.6F)) {
            imminent |= age < 0.2F;
            // For axis 0 the line lies at a fixed x and runs along z. across rebuilds the line's
            // world coordinate, and along rebuilds the other offset, because both were stored
            // relative to the camera.
            boolean alongZ = this.altData[index * 4] < 0.5F;
            double along = (alongZ ? camera.z : camera.x) + (double)this.altData[index * 4 + 3];
            double across = (alongZ ? camera.x : camera.z) + (double)this.altData[index * 4 + 1];
            // The emitter follows the camera along the line but stays within 200 blocks of the
            // stored other offset.
            double clamped = Mth.clamp(alongZ ? camera.z : camera.x, along - 200.0D, along + 200.0D);
            // Markers are never placed lower than 1.5 blocks above the base height.
            double height = Math.max(camera.y, this.baseY + 1.5D);
            // nearness grows with horizontal distance from the line between 4 and 12 blocks, so
            // the marker weight depends on how far the camera is from the line.
            float nearness = progress(4.0F, 12.0F, (float)Math.abs(across - (alongZ ? camera.x : camera.z)));
            AttackStages.requestFromEmitter(ATTACK_KIND, casterId, alongZ ? new Vec3(across, height, clamped) : new Vec3(clamped, height, across), (1.0F - progress(0.2F, 0.6F, age)) * nearness);
         }
      }

      for(index = 0; index < 8; ++index) {
         age = this.slotData[index * 4 + 3] - 0.8F;
         if (!(this.slotData[index * 4 + 3] < 0.0F) && !(age < 0.0F) && !(age > 0.6F)) {
            imminent |= age < 0.2F;
            Vec3 position = new Vec3(camera.x + (double)this.slotData[index * 4], camera.y + (double)this.slotData[index * 4 + 1], camera.z + (double)this.slotData[index * 4 + 2]);
            // Horizontal distance from the camera to the point, taken from the camera-relative x
            // and z already in slotData.
            float nearness = progress(4.0F, 12.0F, (float)Math.hypot(this.slotData[index * 4], this.slotData[index * 4 + 2]));
            AttackStages.requestFromEmitter(ATTACK_KIND, casterId, clampToCamera(position, 24.0D), (1.0F - progress(0.15F, 0.6F, age)) * nearness);
         }
      }

      // The central collapse warning lasts from collapse 0 until halfway through WARN_RANGE past
      // WARN_START, with its weight fading over that second span.
      float warnEnd = WARN_START + WARN_RANGE * 0.5F;
      if (collapse >= 0.0F && collapse < warnEnd) {
         imminent |= collapse < 0.2F;
         AttackStages.requestFromEmitter(ATTACK_KIND, casterId, clampToCamera(this.center(), 24.0D), 1.0F - progress(WARN_START, warnEnd, collapse));
      }

      return imminent;
   }

   // Raises the point towards where the camera's horizontal view line passes it, within the given height.
   private static Vec3 clampToCamera(Vec3 position, double maxHeight) {
      Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
      Vec3 eye = IIIlI.getCameraPos();
      Vector3fc forward = camera.forwardVector();
      double dx = eye.x - position.x;
      double dz = eye.z - position.z;
      // Length is squared because the projection below divides by it, which gives the step count
      // along the forward vector itself rather than a distance along a unit vector.
      double lengthSq = forward.x() * forward.x() + forward.z() * forward.z();
      double height = position.y + 1.5D;
      // When looking almost straight up or down the horizontal direction vanishes, so the default
      // height of 1.5 above the point is kept.
      if (lengthSq > 1.0E-6D) {
         // Steps along forward until the view line is horizontally nearest the point. With the eye
         // at (0, 70, 0), forward (0, -0.5, 0.866) and a point at (0, 64, 10), this gives 8.66 /
         // 0.75 = 11.55, so the height is 70 - 5.77 = 64.23. That is then clamped up to 65.5.
         double distance = -(dx * (double)forward.x() + dz * (double)forward.z()) / lengthSq;
         // Points behind the camera keep the default height.
         if (distance > 0.0D) {
            height = eye.y + (double)forward.y() * distance;
         }
      }

      // The height is held between 1.5 above the point and maxHeight above it, and that upper
      // bound is never below 1.5.
      return new Vec3(position.x, Mth.clamp(height, position.y + 1.5D, position.y + Math.max(maxHeight, 1.5D)), position.z);
   }

   private static Identifier soundId(String name) {
      // Namespace and path prefix come from constants 9 and 10, with the sound name appended.
      return Identifier.fromNamespaceAndPath(constant$9(), constant$10() + name);
   }

   private static SoundEvent soundEvent(String name, float range) {
      // computeIfAbsent creates each event once per name-and-range key and reuses it afterwards.
      return SOUND_EVENTS.computeIfAbsent(name + constant$11() + (int)range, (key) -> {
         return SoundEvent.createFixedRangeEvent(soundId(name), range);
      });
   }

   private void playAt(String name, Vec3 position, float range, float volume, float pitch) {
      // Positional, HOSTILE-category sound at the given world point, with a fresh unseeded random
      // per play.
      Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(soundEvent(name, range), SoundSource.HOSTILE, volume, pitch, SoundInstance.createUnseededRandom(), position.x, position.y, position.z));
   }

   private void playUi(String name, float pitch) {
      // Non-positional UI sound at full volume, passed through SoundApi.effects before playing;
      // the 256 range only separates its cache entry.
      Minecraft.getInstance().getSoundManager().play(SoundApi.effects(SimpleSoundInstance.forUI(soundEvent(name, 256.0F), 1.0F, pitch)));
   }

   /**
    * Cast-tick cues: an opening sound at the caster, one 9 blocks above it two ticks later, a UI
    * cue at tick 20, the loops at tick 24 and a UI cue at tick 260, where lateRise starts ramping.
    */
   protected void onTick(Minecraft minecraft, ClientLevel level, cyou.rimuru.mrityu.client.boss.BossCasts.Cast state, int tick) {
      Vec3 origin = this.casterPosition(1.0F, Vec3.ZERO);
      if (tick == 0) {
         this.playAt(constant$12(), origin, 160.0F, 1.0F, 1.0F);
      } else if (tick == 2) {
         this.playAt(constant$13(), this.casterPosition(1.0F, new Vec3(0.0D, 9.0D, 0.0D)), 96.0F, 0.7F, 1.0F);
      } else if (tick == 20) {
         this.playUi(constant$14(), 1.0F);
      } else if (tick == 24) {
         this.startLoops();
      } else if (tick == 260) {
         this.playUi(constant$15(), 1.0F);
      }

   }

   /**
    * Clock-tick cues play only on the exact ticks listed, each with its own pitch; any other tick
    * plays nothing.
    */
   protected void onClockTick(Minecraft minecraft, ClientLevel level, cyou.rimuru.mrityu.client.boss.BossCasts.Cast state, int tick) {
      switch(tick) {
      case 10:
         this.playUi(constant$16(), 0.9F);
         break;
      case 56:
         this.playUi(constant$17(), 1.0F);
         break;
      case 66:
         this.playUi(constant$18(), 0.5F);
         break;
      case 76:
         this.playUi(constant$19(), 1.0F);
         break;
      case 77:
         this.playUi(constant$20(), 0.8F);
         break;
      case 120:
         this.playUi(constant$21(), 0.8F);
      }

   }

   /**
    * Nothing happens unless all 40 ints of the slot layout are present, so the fixed indices below
    * stay in range. Point sounds play 1 block above the stored point. Line sounds play on the
    * line, at the player's coordinate along it, 1 block above base height.
    */
   protected void onClockTickEnd(Minecraft minecraft, ClientLevel level, cyou.rimuru.mrityu.client.boss.BossCasts.Cast state, float elapsed) {
      int[] data = state.slots;
      if (data.length >= 40) {
         int slot;
         Vec3 position;
         int base;
         for(slot = 0; slot < 8; ++slot) {
            base = slot * 4;
            int startTick = data[base + 3];
            if (startTick >= 0) {
               position = new Vec3((double)data[base] / 8.0D, (double)data[base + 1] / 8.0D + 1.0D, (double)data[base + 2] / 8.0D);
               // A start tick counts as new only if it is neither the warned value nor its struck
               // encoding, so a start tick that repeats after its strike does not warn again.
               if (this.slotLastTick[slot] != startTick && this.slotLastTick[slot] != -2 - startTick) {
                  this.slotLastTick[slot] = startTick;
                  this.playAt(constant$22(), position, 64.0F, 0.9F, 1.0F);
               }
            }
         }

         for(slot = 0; slot < 8; ++slot) {
            base = slot * 4;
            int startTick = data[base + 3];
            // Point strikes need the truncated elapsed to equal start + 16 exactly and the warning
            // to have been recorded for that same start.
            if (startTick >= 0 && (int)elapsed == startTick + 16 && this.slotLastTick[slot] == startTick) {
               this.slotLastTick[slot] = -2 - startTick;
               position = new Vec3((double)data[base] / 8.0D, (double)data[base + 1] / 8.0D + 1.0D, (double)data[base + 2] / 8.0D);
               this.playAt(constant$23(), position, 96.0F, 1.0F, 1.0F);
            }
         }

         Vec3 playerPosition = this.playerPosition(1.0F);

         for(slot = 0; slot < 2; ++slot) {
            base = 32 + slot * 4;
            int startTick = data[base + 2];
            if (startTick >= 0) {
               double offset = (double)data[base + 1] / 8.0D;
               Vec3 linePosition = data[base] == 0 ? new Vec3(offset, this.baseY + 1.0D, playerPosition.z) : new Vec3(playerPosition.x, this.baseY + 1.0D, offset);
               if (this.altLastTick[slot] != startTick && this.altLastTick[slot] != -2 - startTick) {
                  this.altLastTick[slot] = startTick;
                  this.playAt(constant$24(), linePosition, 128.0F, 1.0F, 1.0F);
               }

               // Line strikes fire once elapsed reaches start + 18, and after that, and only after
               // the warning state for that start.
               if (this.altLastTick[slot] == startTick && elapsed >= (float)(startTick + 18)) {
                  this.altLastTick[slot] = -2 - startTick;
                  this.playAt(constant$25(), linePosition, 160.0F, 1.0F, 1.0F);
               }
            }
         }

      }
   }

   /**
    * Names 26 to 29 go to slots 0 to 3, and each slot index is the zone its LoopSound follows;
    * only null entries are created, so calling this twice does not duplicate sounds.
    */
   private void startLoops() {
      String[] names = new String[]{constant$26(), constant$27(), constant$28(), constant$29()};

      for(int index = 0; index < this.loopSounds.length; ++index) {
         if (this.loopSounds[index] == null) {
            this.loopSounds[index] = new IIlIl.LoopSound(soundEvent(names[index], 64.0F), index);
            Minecraft.getInstance().getSoundManager().play(this.loopSounds[index]);
         }
      }

   }

   private static int zoneOf(int hash) {
      // Maps hashes 0..10 to zones: 2 and 8 give zone 1; 3, 4 and 10 give zone 2; 9 gives zone 3;
      // the other five values give zone 0.
      switch(hash) {
      case 2:
      case 8:
         return 1;
      case 3:
      case 4:
      case 10:
         return 2;
      case 9:
         return 3;
      default:
         return 0;
      }
   }

   // Share of the surrounding cells (centre weighted) that belong to the zone, scaled by the fight's progress.
   private float zoneWeight(int zone) {
      cyou.rimuru.mrityu.client.boss.BossCasts.Cast state = this.clock();
      if (state == null) {
         return 0.0F;
      } else {
         Vec3 playerPosition = this.playerPosition(1.0F);
         // Cells are 16 blocks wide, counted from the base corner; floor keeps positions west or
         // north of the base in negative cells.
         int cellX = Mth.floor((playerPosition.x - (double)this.baseX) / 16.0D);
         int cellZ = Mth.floor((playerPosition.z - (double)this.baseZ) / 16.0D);
         float matching = 0.0F;
         float total = 0.0F;

         for(int dx = -1; dx <= 1; ++dx) {
            for(int dz = -1; dz <= 1; ++dz) {
               int x = cellX + dx;
               int z = cellZ + dz;
               // The centre cell counts 3 and its eight neighbours 1 each, so total is always 11;
               // a matching centre plus two matching neighbours gives 5/11.
               float weight = dx == 0 && dz == 0 ? 3.0F : 1.0F;
               total += weight;
               if (zoneOf(cellHash(x, z, this.seed)) == zone) {
                  matching += weight;
               }
            }
         }

         float elapsed = state.ticksSinceStart(1.0F);
         float ending = state.ticksSinceStrike(1.0F);
         // The most it can return is 0.55. With share 5/11 at elapsed 300 before any strike it
         // returns 0.55 * 5/11 = 0.25; after a strike it fades between 120 and 132 ticks.
         return 0.55F * matching / total * (0.55F + 0.45F * progress(260.0F, 300.0F, elapsed)) * (Float.isNaN(ending) ? 1.0F : 1.0F - progress(120.0F, 132.0F, ending)) * progress(20.0F, 60.0F, elapsed);
      }
   }

   // Bootstrap method that decodes this class's packed constants.
   private static Object R(MethodHandles.Lookup lookup, String name, Class type, String packed) {
      // Seed mixes the hashes of the calling class name and the constant name with a fixed value.
      int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6be2945a;
      char[] chars = packed.toCharArray();
      for(int index = 0; index < chars.length; ++index) {
         // Each character is XORed with the high bits of a linear congruential step, so the result
         // depends on its position and the seed.
         state = state * 1103515245 + 12345;
         chars[index] ^= state >>> 16;
      }
      if (type == long.class) {
         // Long constants take four decoded characters as 16-bit parts, high part first; ints take
         // two.
         return (long)chars[0] << 48 | (long)chars[1] << 32 | (long)chars[2] << 16 | chars[3];
      }
      if (type == int.class) {
         return chars[0] << 16 | chars[1];
      }
      // Any other requested type yields the decoded text as an interned string.
      return new String(chars).intern();
   }

   /**
    * Uniform used for the first pass; the result or a LinkageError is cached in cell 0, so a
    * failed link rethrows the same error on every later call.
    */
   private static String constant$0() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Handle on a static bootstrap with type$0's signature, cached in cell 1; reflective failures
    * are turned into the matching LinkageError before caching.
    */
   private static MethodHandle handle$0() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIlIl.class, "", type$0()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType type$0() {
      // Signature (Lookup, String, Class, String) returning Object, the same shape as R.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same caching pattern as constant$0, in cell 2; every constant$N from here uses cell N + 1.
    */
   private static String constant$1() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Name of the float uniform that receives mainWeight.
    */
   private static String constant$2() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Names 3 to 6 label the four vec4 uniforms, in the order paramsA to paramsD.
    */
   private static String constant$3() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$4() {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$5() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$6() {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Names 7 and 8 label the point-slot and line-slot vec4 arrays.
    */
   private static String constant$7() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$8() {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Sound namespace for soundId.
    */
   private static String constant$9() {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Path prefix placed before each sound name.
    */
   private static String constant$10() {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Separator between name and range in the sound cache key.
    */
   private static String constant$11() {
      Linkage linked = Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Opening sound played at the caster on tick 0.
    */
   private static String constant$12() {
      Linkage linked = Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$13() {
      Linkage linked = Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * UI cue for cast tick 20.
    */
   private static String constant$14() {
      Linkage linked = Linkage.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage.keep(15, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$15() {
      Linkage linked = Linkage.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage.keep(16, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(16, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Constants 16 to 21 are the clock-tick UI cues, in the order of their ticks.
    */
   private static String constant$16() {
      Linkage linked = Linkage.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage.keep(17, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(17, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$17() {
      Linkage linked = Linkage.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage.keep(18, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(18, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$18() {
      Linkage linked = Linkage.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage.keep(19, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(19, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$19() {
      Linkage linked = Linkage.cells.get(20);
      if (linked == null) {
         try {
            linked = Linkage.keep(20, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(20, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$20() {
      Linkage linked = Linkage.cells.get(21);
      if (linked == null) {
         try {
            linked = Linkage.keep(21, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(21, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$21() {
      Linkage linked = Linkage.cells.get(22);
      if (linked == null) {
         try {
            linked = Linkage.keep(22, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(22, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Point warning sound, played when a new start tick appears.
    */
   private static String constant$22() {
      Linkage linked = Linkage.cells.get(23);
      if (linked == null) {
         try {
            linked = Linkage.keep(23, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(23, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Point strike sound, played 16 ticks after the start.
    */
   private static String constant$23() {
      Linkage linked = Linkage.cells.get(24);
      if (linked == null) {
         try {
            linked = Linkage.keep(24, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(24, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Line warning and strike sounds follow, at ranges 128 and 160.
    */
   private static String constant$24() {
      Linkage linked = Linkage.cells.get(25);
      if (linked == null) {
         try {
            linked = Linkage.keep(25, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(25, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$25() {
      Linkage linked = Linkage.cells.get(26);
      if (linked == null) {
         try {
            linked = Linkage.keep(26, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(26, null, error);
         }
      }
      return (String)linked.get();
   }

   /**
    * Constants 26 to 29 are the four loop sounds, one per zone.
    */
   private static String constant$26() {
      Linkage linked = Linkage.cells.get(27);
      if (linked == null) {
         try {
            linked = Linkage.keep(27, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(27, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$27() {
      Linkage linked = Linkage.cells.get(28);
      if (linked == null) {
         try {
            linked = Linkage.keep(28, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(28, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$28() {
      Linkage linked = Linkage.cells.get(29);
      if (linked == null) {
         try {
            linked = Linkage.keep(29, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(29, null, error);
         }
      }
      return (String)linked.get();
   }

   private static String constant$29() {
      Linkage linked = Linkage.cells.get(30);
      if (linked == null) {
         try {
            linked = Linkage.keep(30, Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(30, null, error);
         }
      }
      return (String)linked.get();
   }

   // Caches each linked constant or handle, or the error from linking it, per slot.
   private static final class Linkage {
      /**
       * 31 cells: 0 for constant$0, 1 for the bootstrap handle and 2 to 30 for constant$1 to
       * constant$29.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(31);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first stored result win, so under a race every caller gets
         // the same cached value or error.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      Object get() {
         // A cached error is thrown again on each call rather than retrying the link.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap and accepts its result only if it is a CallSite whose target type
       * equals the third argument; Errors pass through unchanged, and any other throwable is
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first; passing the
            // result through identity on the third argument's class checks that it has the
            // requested type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception type picks the matching
         // error, with IncompatibleClassChangeError as the fallback, and the original cause is
         // kept when present.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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
      }

      /**
       * Rethrows any throwable without declaring it, because the unchecked cast to T is erased;
       * the RuntimeException return type lets callers write throw pass(x).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   /**
    * Looping sound that plays relative to the listener with no attenuation, so the zone weight
    * alone decides its loudness; it starts at 0.001 and never goes below that while playing.
    */
   private final class LoopSound extends AbstractTickableSoundInstance {
      private final int slot;
      final IIlIl outer;

      LoopSound(SoundEvent event, int slot) {
         super(event, SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
         this.outer = IIlIl.this;
         this.slot = slot;
         this.looping = true;
         this.relative = true;
         this.attenuation = Attenuation.NONE;
         this.volume = 0.001F;
      }

      public void tick() {
         // The sound stops once the effect has finished or has no clock; otherwise its volume
         // follows the weight of the zone matching its slot.
         if (!this.outer.finished() && this.outer.clock() != null) {
            this.volume = Math.max(0.001F, this.outer.zoneWeight(this.slot));
         } else {
            this.stop();
         }

      }
   }
}
