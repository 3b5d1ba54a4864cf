/*
 * Draws the warning for an attack split into lanes, and adds its screen effects. Each hit group
 * whose shape is a Composite starting with a Line is placed in a lane by that Line's tag. The
 * group's start tick counts as the lane's primary tick when the Composite ends in a Circle, and as
 * its secondary tick otherwise. drawTelegraph schedules timed effects at each lane's origin, and
 * addScreenEffects packs the same per-lane timings into a UniformBuffer, then picks a camera
 * anchor and a shake strength. Effect names are resolved lazily through a method handle and cached
 * per cell in Linkage.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import cyou.rimuru.mrityu.boss.attack.Shape.Line;
import cyou.rimuru.mrityu.boss.attack.Shape.Circle;
import cyou.rimuru.mrityu.boss.attack.Shape.Composite;
import cyou.rimuru.mrityu.boss.attack.AttackMath;
import cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class lIll implements AttackRenderer {
   private static final int LANE_LIMIT = 4;
   private static final double SWAY_RANGE = 10.0;
   private static final double EYE_OFFSET = 1.5;
   private static final double MAX_HEIGHT = 64.0;
   private static final int TICKS_VISIBLE = 30;
   private static final int NO_VALUE = Integer.MIN_VALUE;
   private static final float ZERO = 0.0F;
   private static final float ONE = 1.0F;
   private static final float TWO = 2.0F;
   private static final float HIDDEN_Y = -1000.0F;
   private final UniformBuffer batch = new UniformBuffer();
   /**
    * Sized to the batch capacity, so a lane tag must be below that capacity to be recorded here.
    * Integer.MIN_VALUE marks a lane with no group.
    */
   private final int[] primaryTicks = new int[this.batch.capacity()];
   private final int[] secondaryTicks = new int[this.batch.capacity()];
   /**
    * Indexed by lane modulo 3: lanes 0 and 3 get 1.0, lane 1 gets 0.96 and lane 2 gets 1.04.
    */
   private static final float[] LANE_SCALES = new float[]{1.0F, 0.96F, 1.04F};
   private static final float SECONDARY_ALPHA = 0.6F;
   private static final float TERTIARY_ALPHA = 0.7F;
   private static final float PARTICLE_SCALE = 16.0F;
   /**
    * The preview always uses four lanes, independent of the batch capacity used by
    * addScreenEffects.
    */
   private final int[] renderPrimary = new int[4];
   private final int[] renderSecondary = new int[4];

   public static void do__5(I1l1 registry) {
      // Each call registers a new instance under the name cached in cell 0.
      registry.register(constantString0(), new lIll());
   }

   @Override
   public void drawTelegraph(IlIl context) {
      this.renderPreview(context);
   }

   private void renderPreview(IlIl context) {
      MoveDefinition attack = context.getAttack();
      II1l draw = context.getTracker();
      boolean flag = context.isAirborne();
      // The ordinal of the attack's TimingRow indexes every per-kind AttackMath table used below.
      int ordinal = TimingRow.of(attack.kind).ordinal();
      float time = context.getCurrent();
      // Plays at tick -windup, the same tick used as a lane's lead when the lane has no fixed
      // point.
      draw.playAtProgress(-attack.windup, constantString1(), 1.0F, 1.0F);
      // These arrays are fields reused across frames, so they are reset to the empty marker before
      // each pass.
      java.util.Arrays.fill(this.renderPrimary, Integer.MIN_VALUE);
      java.util.Arrays.fill(this.renderSecondary, Integer.MIN_VALUE);

      for (int i = 0; i < attack.groupCount(flag); i++) {
         MoveDefinition.HitGroup entry = attack.group(flag, i);
         // Only a non-empty Composite whose first part is a Line is read. A negative tag clamps to
         // lane 0, and a tag of 4 or more is dropped. When two groups share a lane and kind, the
         // later one overwrites the earlier.
         if (entry.do__2() instanceof Composite lane && lane.do__9().length != 0 && lane.do__9()[0] instanceof Line tagged) {
            int slot = Math.max(0, tagged.do__11());
            if (slot < this.renderPrimary.length) {
               if (lane.do__9()[lane.do__9().length - 1] instanceof Circle) {
                  this.renderPrimary[slot] = entry.do_();
               } else {
                  this.renderSecondary[slot] = entry.do_();
               }
            }
         }
      }

      Vec3 cameraPos = IIIlI.getCameraPos();
      int count = 0;
      int nearest = -1;
      double nearestDist = Double.MAX_VALUE;

      // Counts the lanes that have a primary tick and finds the one nearest the camera. Squared
      // distance keeps the same ordering without a square root, and on a tie the lower lane index
      // wins.
      for (int j = 0; j < this.renderPrimary.length; j++) {
         if (this.renderPrimary[j] != Integer.MIN_VALUE) {
            count++;
            double distanceToSqr = laneOrigin(context, j).distanceToSqr(cameraPos);
            if (distanceToSqr < nearestDist) {
               nearestDist = distanceToSqr;
               nearest = j;
            }
         }
      }

      // Lanes other than the nearest are dimmed by 1/sqrt(count). For example, 4 lanes give an
      // alpha of 0.5, while a single lane stays at 1.0.
      float spacing = count > 1 ? (float)(1.0 / Math.sqrt(count)) : 1.0F;

      for (int k = 0; k < this.renderPrimary.length; k++) {
         int startTick = this.renderPrimary[k];
         if (startTick != Integer.MIN_VALUE) {
            int endTick = this.renderSecondary[k];
            // A lane with a matching attack point starts at that point's fixed tick. Lanes past
            // pointCount fall back to -windup.
            int lead = k < attack.pointCount() ? attack.point(k).fixedAt() : -attack.windup;
            int mid = lead + AttackMath.MARK_LEAD_TICKS[ordinal];
            // The later of the primary and secondary ticks ends the lane's visible span.
            int maxEnd = endTick != Integer.MIN_VALUE ? Math.max(startTick, endTick) : startTick;
            // The lane is drawn from one tick before lead until 7 ticks after maxEnd. For example,
            // lead 10, start 30 and end 40 give a visible range of 9 to 47.
            if (!(time < lead - 1.0F) && !(time > maxEnd + 7.0F)) {
               Vec3 pos = laneOrigin(context, k);
               float scale = LANE_SCALES[k % LANE_SCALES.length];
               float alpha = k == nearest ? 1.0F : spacing;
               draw.playAtProgressAt(lead, constantString2(), alpha, scale, pos);
               draw.playAtProgressAt(mid, constantString3(), alpha, scale, pos);
               draw.playAtProgressAt(mid, constantString4(), alpha, scale, pos);
               // The closing mark comes CLOSE_MARK_TICKS before the hit and is always at full
               // alpha, unlike the earlier marks.
               draw.playAtProgressAt(startTick - AttackMath.CLOSE_MARK_TICKS[ordinal], constantString5(), 1.0F, scale, pos);
               draw.playAtProgressAt(startTick, constantString6(), 1.0F, scale, pos);
               // The sound fires only while isInRange(startTick) holds and at most 6 ticks after
               // the hit.
               if (context.isInRange(startTick) && time - startTick <= 6.0F) {
                  draw.playDistanceSound(pos, context.stateAt(k), 16.0F);
               }

               // The second-hit marks are added only for lanes that also have a secondary tick.
               if (endTick != Integer.MIN_VALUE) {
                  draw.playAtProgressAt(startTick + AttackMath.MARK_LEAD_TICKS[ordinal], constantString7(), 0.6F, scale * 1.06F, pos);
                  draw.playAtProgressAt(endTick - AttackMath.CLOSE_MARK_TICKS[ordinal], constantString8(), 0.7F, scale, pos);
                  draw.playAtProgressAt(endTick, constantString9(), 1.0F, scale, pos);
               }
            }
         }
      }
   }

   @Override
   public void addScreenEffects(IlIl context, ScreenEffects out) {
      MoveDefinition attack = context.getAttack();
      float time = context.getCurrent();
      TimingRow kind = TimingRow.of(attack.kind);
      int ordinal = kind.ordinal();
      // A lane stays in the batch until 4 + LINGER + FADE ticks after its last hit.
      int span = 4 + AttackMath.LINGER_TICKS[ordinal] + AttackMath.FADE_TICKS[ordinal];
      // Must run before the loop, because primaryTicks and secondaryTicks are read there and
      // otherwise hold the previous call's values.
      this.collectTicks(attack, context.isAirborne());
      this.batch.begin(context, 1.0F);
      int anyActive = 0;
      int anyFuture = 0;
      boolean flag = false;
      float peak = 0.0F;
      Vec3 bestPos = null;
      int bestTick = Integer.MIN_VALUE;

      for (int k = 0; k < this.primaryTicks.length; k++) {
         int rawTick = this.primaryTicks[k];
         if (rawTick != Integer.MIN_VALUE) {
            int secondTick = this.secondaryTicks[k];
            int hasSecond = secondTick != Integer.MIN_VALUE ? 1 : 0;
            int baseTick = k < attack.pointCount() ? attack.point(k).fixedAt() : -attack.windup;
            int fadeStart = baseTick + AttackMath.MARK_LEAD_TICKS[ordinal];
            int fadeStartSecond = rawTick + AttackMath.MARK_LEAD_TICKS[ordinal];
            int maxTick = hasSecond != 0 ? Math.max(rawTick, secondTick) : rawTick;
            if (!(time < -attack.windup) && !(time > maxTick + span)) {
               Vec3 pos = laneOrigin(context, k);
               // The base row carries times in ticks relative to the fade start and to the primary
               // hit, plus a per-lane random value seeded by 11 + k. A negative index means the
               // batch is full, so this lane and all later lanes are skipped.
               int idx = this.batch.add(pos, 0.0F, time - fadeStart, time - rawTick, context.randomAt(11 + k) * 64.0F, 1.0F);
               if (idx < 0) {
                  break;
               }

               // Row 2 holds the second-hit timings divided by 20, or -1000 for both when the lane
               // has no secondary tick.
               this.batch.setRaw(
                  idx,
                  2,
                  hasSecond != 0 ? (time - fadeStartSecond) / 20.0F : -1000.0F,
                  hasSecond != 0 ? (time - secondTick) / 20.0F : -1000.0F,
                  0.0F,
                  0.0F
               );
               // Becomes 1 while time is between the lane's base tick and its primary hit, or
               // between the primary and secondary hits.
               anyActive |= time >= baseTick && time < rawTick || hasSecond != 0 && time >= rawTick && time < secondTick ? 1 : 0;
               // Despite the name, this is set once time has reached a lane's primary tick.
               anyFuture |= time >= rawTick ? 1 : 0;
               // True within the half-open 4-tick window right after either hit.
               flag |= inWindow(time - rawTick) || hasSecond != 0 && inWindow(time - secondTick);
               // fade rises over 10 ticks from fadeStart, and the second factor falls over LINGER
               // ticks starting 4 ticks after maxTick. peak keeps the largest product over all
               // lanes, which then scales the shake.
               float fade = (float)AttackMath.smoothstep(fadeStart, fadeStart + 10.0, time);
               float edge = maxTick + 4;
               peak = Math.max(
                  peak,
                  fade * (1.0F - (float)AttackMath.smoothstep(edge, edge + AttackMath.LINGER_TICKS[ordinal], time))
               );
               // Keeps the lane whose primary tick was reached most recently as the anchor.
               if (time >= rawTick && rawTick > bestTick) {
                  bestTick = rawTick;
                  bestPos = pos;
               }
            }
         }
      }

      // Runs only when batch.if_() returns non-zero.
      if (this.batch.if_() != 0) {
         ClientLevel level = Minecraft.getInstance().level;
         Vec3 cameraPos = IIIlI.getCameraPos();
         // The world's minimum Y relative to the camera, using -64 when no level is loaded. For
         // example, a camera at y 70 over a floor of -64 gives -134.
         float floorOffset = (float)((level == null ? -64.0 : level.getMinY()) - cameraPos.y);
         // Header row 2 carries only the fractional part of the camera's x and z.
         this.batch.setHeader(2, (float)(cameraPos.x - Math.floor(cameraPos.x)), (float)(cameraPos.z - Math.floor(cameraPos.z)), 0.0F, 0.0F);
         // The third value in header row 1 selects a mode. Mode 0 is used while any lane is
         // active, followed by mode 1 if a primary tick has also passed. Mode 2 is used when no
         // lane is active.
         if (anyActive != 0) {
            this.batch.setHeader(1, floorOffset, ordinal, 0.0F, 0.0F);
            this.batch.do__8(out, constantString10(), kind, flag, true);
            if (anyFuture != 0) {
               this.batch.setHeader(1, floorOffset, ordinal, 1.0F, 0.0F);
               this.batch.do__8(out, constantString11(), kind, flag, false);
            }
         } else {
            this.batch.setHeader(1, floorOffset, ordinal, 2.0F, 0.0F);
            this.batch.do__8(out, constantString12(), kind, flag, false);
         }

         if (bestPos != null) {
            // Applied only when some lane's primary tick has already passed.
            out.applyAt(adjustAnchor(bestPos), 1.0F);
         }

         out.applyEffect(AttackMath.HIT_SHAKE[ordinal] * peak);
      }
   }

   /**
    * Half-open range: 0 counts as inside, 4 does not.
    */
   private static boolean inWindow(float f) {
      return f >= 0.0F && f < 4.0F;
   }

   private void collectTicks(MoveDefinition attack, boolean flag) {
      // Same lane sorting as in renderPreview, except that the lane limit here is the batch
      // capacity instead of four.
      java.util.Arrays.fill(this.primaryTicks, Integer.MIN_VALUE);
      java.util.Arrays.fill(this.secondaryTicks, Integer.MIN_VALUE);
      int total = attack.groupCount(flag);

      for (int i = 0; i < total; i++) {
         MoveDefinition.HitGroup entry = attack.group(flag, i);
         if (entry.do__2() instanceof Composite lane && lane.do__9().length != 0 && lane.do__9()[0] instanceof Line tagged) {
            int slot = Math.max(0, tagged.do__11());
            if (slot < this.primaryTicks.length) {
               if (lane.do__9()[lane.do__9().length - 1] instanceof Circle) {
                  this.primaryTicks[slot] = entry.do_();
               } else {
                  this.secondaryTicks[slot] = entry.do_();
               }
            }
         }
      }
   }

   // Raises the anchor to where the camera's view ray passes above it, clamped to a range over the position.
   private static Vec3 adjustAnchor(Vec3 vec) {
      // t is the distance along the horizontal forward direction at which the view ray comes
      // closest to the anchor horizontally. For example, with the anchor 10 blocks ahead on x and
      // forward (1,0,0), dx = -10 and t = 10. If the camera looks nearly straight up or down, or
      // faces away (t <= 0), y stays at 1.5 above the anchor.
      Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
      Vec3 cameraPos = IIIlI.getCameraPos();
      Vector3fc forward = camera.forwardVector();
      double dx = cameraPos.x - vec.x;
      double dz = cameraPos.z - vec.z;
      double horiz = forward.x() * forward.x() + forward.z() * forward.z();
      double y = vec.y + 1.5;
      if (horiz > 1.0E-6) {
         double t = -(dx * forward.x() + dz * forward.z()) / horiz;
         if (t > 0.0) {
            y = cameraPos.y + forward.y() * t;
         }
      }

      // Whatever the view gives, the height stays between 1.5 and 64 above the anchor.
      return new Vec3(vec.x, Mth.clamp(y, vec.y + 1.5, vec.y + 64.0), vec.z);
   }

   @Override
   public void drawIcon(IconCanvas target, int color) {
      // Draws eight long spokes 45 degrees apart (length 0.95, width 0.07), eight short spokes
      // offset by 22.5 degrees (length 0.55, width 0.04), and then a small central ring.
      target.setColor(color);

      for (int i = 0; i < 8; i++) {
         double angle = i * Math.PI / 4.0;
         target.line(0.0F, 0.0F, (float)(Math.cos(angle) * 0.95), (float)(Math.sin(angle) * 0.95), 0.07F);
         double angle1 = angle + Math.PI / 8;
         target.line(0.0F, 0.0F, (float)(Math.cos(angle1) * 0.55), (float)(Math.sin(angle1) * 0.55), 0.04F);
      }

      target.circle(0.0F, 0.0F, 0.22F, 0.06F);
   }

   @Override
   public int iconSize() {
      return 30;
   }

   private static Vec3 laneOrigin(IlIl context, int i) {
      // A fixed point is returned as stored. Otherwise the origin is the entity position, pushed
      // ahead along the entity's last horizontal per-tick motion.
      MoveDefinition attack = context.getAttack();
      if (context.isPointFixed(i)) {
         return context.getPoint(i);
      } else {
         Vec3 base = context.getEntityPosition();
         Entity entity = context.getEntity();
         if (entity != null && i < attack.pointCount()) {
            // lead is multiplied by 20 and rounded to a tick count. For example, lead 0.5 and a
            // motion of 0.2 per tick on x give 10 ticks and a drift of 2.0. With maxLead 1.5 that
            // drift is cut back to 1.5 in the same direction.
            int round = Math.round(attack.point(i).lead() * 20.0F);
            // A lead that rounds to 0 adds no drift. A null entity or an index past pointCount
            // also returns the bare entity position.
            if (round != 0) {
               Vec3 drift = new Vec3(entity.getX() - entity.xo, 0.0, entity.getZ() - entity.zo).scale(round);
               double maxDrift = attack.point(i).maxLead();
               if (drift.length() > maxDrift) {
                  drift = drift.normalize().scale(maxDrift);
               }

               base = base.add(drift);
            }
         }

         return base;
      }
   }

   // Decodes a constant keyed by the looking-up class and the requested name.
   private static Object Mb(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
      // The seed mixes the hash of the lookup class name with the hash of the requested name, so
      // the same encoded text decodes differently per caller and name.
      int i = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x7afb234c;
      char[] cs = encoded.toCharArray();

      for (int i1 = 0; i1 < cs.length; i1++) {
         // Advances a linear congruential state once per character and XORs the state's bits from
         // 16 upward into that character.
         i = i * 1103515245 + 12345;
         cs[i1] ^= i >>> 16;
      }

      // For long, the first four characters are packed as 16-bit pieces. For int, the first two
      // are. Any other type yields an interned String of all the characters.
      if (type == long.class) {
         return (long)cs[0] << 48 | (long)cs[1] << 32 | (long)cs[2] << 16 | cs[3];
      } else {
         if (type == int.class) {
            return cs[0] << 16 | cs[1];
         }

         return new String(cs).intern();
      }
   }

   private static String constantString0() {
      // Reads cell 0 and resolves it only when empty. A LinkageError is stored in place of the
      // value, so every later call rethrows the same error instead of retrying.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               0, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(0, null, error);
         }
      }

      return (String)linked.get();
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to this class's static method that has bootstrapType's signature.
      // A reflective failure is turned into a LinkageError before it is stored.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               1, MethodHandles.lookup().findStatic(lIll.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(1, null, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // (Lookup, String, Class, String) returning Object, the same shape as Mb's parameters.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String constantString1() {
      // Cached in cell 2 and played at the start of the windup.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               2, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(2, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString2() {
      // Cell 3, used for each lane's lead mark.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               3, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(3, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString3() {
      // Cell 4, played at the lane's mid tick.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               4, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(4, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString4() {
      // Cell 5, played at the same mid tick as cell 4.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               5, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(5, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString5() {
      // Cell 6, used for the closing mark before the primary hit.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               6, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(6, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString6() {
      // Cell 7, played at the primary hit itself.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               7, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(7, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString7() {
      // Cell 8, the first mark of a second hit, drawn slightly larger.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               8, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(8, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString8() {
      // Cell 9, the closing mark before the second hit.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               9, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(9, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString9() {
      // Cell 10, played at the second hit.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               10, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(10, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString10() {
      // Cell 11, the batch pass for mode 0, when a lane is active.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               11, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(11, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString11() {
      // Cell 12, the extra pass in mode 1.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               12, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(12, null, error);
         }
      }

      return (String)linked.get();
   }

   private static String constantString12() {
      // Cell 13, the pass in mode 2, when no lane is active.
      cyou.rimuru.mrityu.Il1lI.lIll.Linkage linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(
               13, cyou.rimuru.mrityu.Il1lI.lIll.Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null
            );
         } catch (LinkageError error) {
            linked = cyou.rimuru.mrityu.Il1lI.lIll.Linkage.keep(13, null, error);
         }
      }

      return (String)linked.get();
   }

   private static final class Linkage {
      /**
       * Cell 1 holds the bootstrap handle. Cells 0 and 2 to 13 hold the resolved names.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // The cell is set only if it is still empty, so when threads race, the first stored
         // result wins. Each caller returns the stored entry, which may have been written by
         // another thread.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown again on each call, and the same instance is reused.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap result must be a CallSite whose target type equals arguments[2].
            // Errors propagate as they are, and any other throwable is wrapped in
            // BootstrapMethodError.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap taking at least two parameters with a Lookup first. Its
            // result is passed through an identity handle for the type in arguments[2], so it is
            // converted to that type, and a mismatch becomes a BootstrapMethodError.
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned unchanged. Otherwise the error starts as
         // IncompatibleClassChangeError and is replaced by the specific error matching the
         // exception's type. Its cause is the exception's own cause when present, or else the
         // exception itself.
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The unchecked cast to T lets any throwable, checked or not, leave without a throws
         // clause, so the declared return is never reached.
         throw (T)thrown;
      }
   }
}
