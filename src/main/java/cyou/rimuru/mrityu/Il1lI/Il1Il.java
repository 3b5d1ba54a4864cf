/*
 * Drives a client-side timed effect around a center point. The static entry do__19 checks level
 * time against the source's start tick, builds the instance and starts IIIlI, IlllI, DawnTracker
 * and DawnRings, adding a cutscene when the player was near. Each tick, do__6 keeps timeOffset in
 * step with game time, replays sound events and shakes for recently skipped ticks, advances a
 * pulsing phase and holds or releases a view lock. Per frame, do__9 and do__10 turn the partial
 * tick into an effect time and add distortion, sun beam, ring and beacon passes plus a flash, each
 * gated by time windows. Timing limits and pass or uniform names come from lazily resolved cells
 * in Linkage, and setup tears the shared state down.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;

public final class Il1Il extends IIlII {
  private static final double PLAYER_RANGE = 64.0;

  private static final int TICK_WINDOW = 30;

  /**
   * Passed as the third component of the distortion params uniform.
   */
  private static final float SOFTNESS = 0.05F;

  /**
   * Spread added per tick once time passes the last key tick in spreadAt.
   */
  private static final float TAIL_SPREAD_SPEED = 0.25F;

  /**
   * Upper cap on the strength value sent to the rings pass.
   */
  private static final float MAX_RING_STRENGTH = 3.2F;

  private static final float TWO_PI = 6.2831855F;

  /**
   * Shake amplitude fired at tick 264; PULSE_B is the one fired at tick 456.
   */
  private static final float PULSE_A = 0.9F;

  private static final float PULSE_B = 0.45F;

  /**
   * Shake radius, and the camera distance beyond which the flash, sun beam and beacon are skipped.
   */
  private static final double SOUND_RANGE = 600.0;

  /**
   * First tick of the view-lock window, which ends at tick 456 inclusive.
   */
  private static final int AMBIENT_START = 261;

  private static final double FLASH_WIDTH = 12.0;

  /**
   * Outer edges of the beacon fade window; the inner edges are 330 and 452.
   */
  private static final float BEACON_START = 316.0F;

  private static final float BEACON_END = 466.0F;

  private static final float BEAM_GAIN = 1.0F;

  /**
   * Packed color passed to addFlash.
   */
  private static final int FLASH_COLOR = 16769952;

  /**
   * Height used for ring offsets and ArenaLayout positions.
   */
  private final int groundY;

  private final Vec3 center;

  private final Vec3 anchor;

  /**
   * Position handed to the SoundPlayer and taken from ArenaLayout.labelTop.
   */
  private final Vec3 startPos;

  /**
   * Beam origin used when DawnRings has no first marker.
   */
  private final Vec3 fallbackPos;

  /**
   * Fixed at construction; decides whether the cutscene plays and is given to the SoundPlayer.
   */
  private final boolean playerNear;

  private final SoundPlayer track;

  /**
   * Added to progress to give the effect tick; do__6 shifts it when game time drifts.
   */
  private long timeOffset;

  /**
   * Highest tick whose events were replayed; starting at MIN_VALUE makes the first replay start at
   * tick - 6.
   */
  private int lastTick = Integer.MIN_VALUE;

  /**
   * Angle of the ring wave, kept in [0, 2π) by the modulo in do__6.
   */
  private float phase;

  private float phaseSpeed;

  /**
   * True while this instance holds the ViewLock, so it is released exactly once.
   */
  private boolean ambientActive;

  /**
   * elapsed arrives already raised to at least minStart by do__19.
   */
  private Il1Il(I11lI source, long elapsed) {
    super(source);
    int[] floors = source.do__8();
    // With no floors reported, falls back to three blocks below the floored y of the inherited
    // position.
    this.groundY = floors.length > 0 ? floors[0] : net.minecraft.util.Mth.floor(do__3.y) - 3;
    this.center = do__3;
    this.anchor = target;
    this.startPos = ArenaLayout.labelTop(groundY);
    this.fallbackPos = ArenaLayout.labelMid(groundY);
    this.timeOffset = elapsed;
    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
    // A player joining after the start cutoff counts as far, even inside 64 blocks of the anchor.
    this.playerNear = mc.player != null && mc.player.position().distanceTo(anchor) <= 64.0
        && elapsed < startCutoff();
    this.track = new SoundPlayer(playerNear, startPos);
  }

  /**
   * Returns silently when there is no level, when elapsed has reached endTick, or when DawnTracker
   * reports this start tick as already shown, so one start tick yields at most one effect while
   * the tracker remembers it.
   */
  public static void do__19(I11lI source) {
    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
    if (mc.level == null) {
      return;
    }
    long elapsed = mc.level.getGameTime() - source.do__7();
    if (elapsed >= endTick() || DawnTracker.wasShown(source.do__7())) {
      return;
    }
    // A game time before the start gives negative elapsed, which the max lifts to minStart.
    Il1Il dawn = new Il1Il(source, Math.max(elapsed, minStart()));
    IIIlI.add(dawn);
    IlllI.init(mc.level, dawn.groundY);
    DawnTracker.start(dawn);
    DawnRings.start(dawn.center, source.do__6(), dawn.groundY);
    // Music is stopped only alongside the cutscene.
    if (dawn.playerNear) {
      CutsceneDirector.play(DawnCutscene.create(dawn));
      mc.getMusicManager().stopPlaying();
    }
  }

  /**
   * Effect time in ticks: progress 10.5 with timeOffset 250 gives 260.5.
   */
  float timeAt(float partial) {
    return progress(partial) + timeOffset;
  }

  Vec3 getCenter() {
    return center;
  }

  Vec3 getAnchor() {
    return anchor;
  }

  Vec3 getStart() {
    return startPos;
  }

  int getGroundY() {
    return groundY;
  }

  boolean isPlayerNear() {
    return playerNear;
  }

  /**
   * Picks the boss with the smallest horizontal distance under 12 blocks (144 is 12 squared) from
   * center; a boss at dx 5, dz 9 has 106 and qualifies. Falls back to center when none qualifies.
   */
  Vec3 nearestBossPos(float partial) {
    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
    cyou.rimuru.mrityu.boss.II1l nearest = null;
    double bestDistSq = 144.0;
    for (cyou.rimuru.mrityu.boss.II1l boss : BossRegistry.all(mc)) {
      Vec3 pos = boss.position();
      double dx = pos.x - center.x;
      double dz = pos.z - center.z;
      if (dx * dx + dz * dz < bestDistSq) {
        bestDistSq = dx * dx + dz * dz;
        nearest = boss;
      }
    }
    return nearest == null ? center : nearest.getPosition(partial);
  }

  /**
   * Remaining lifetime is totalTicks minus the ticks already skipped, never below 1, so a
   * late-started instance still runs for one tick.
   */
  @Override
  protected int do__3() {
    return (int) (Math.max(1L, totalTicks() - timeOffset));
  }

  @Override
  protected void do__6(net.minecraft.client.Minecraft mc, net.minecraft.client.multiplayer.ClientLevel level, int baseTick) {
    // Ticks actually elapsed since the inherited start do__4, compared with where baseTick plus
    // the offset says the effect should be.
    long now = level.getGameTime() - do__4;
    long expected = baseTick + 1L + timeOffset;
    // Only gaps of at least driftTolerance are corrected: now 310 against expected 300 raises
    // timeOffset by 10 when 10 reaches the tolerance.
    if (Math.abs(now - expected) >= driftTolerance()) {
      timeOffset = timeOffset + (now - expected);
    }
    int tick = (int) (baseTick + timeOffset);
    IlllI.render(level, tick);
    // Replays sound events for every tick since the last processed one, but never more than seven
    // (tick - 6 to tick), so a big jump does not fire a backlog; from lastTick 258 to tick 266 it
    // runs 260 to 266 and fires the 264 shake.
    for (int t = Math.max(lastTick + 1, tick - 6); t <= tick; t++) {
      track.playForEvent(t);
      if (t == 264) {
        IIIlI.addShake(center, PULSE_A, SOUND_RANGE);
      }
      if (t == 456) {
        IIIlI.addShake(center, PULSE_B, SOUND_RANGE);
      }
    }
    // max keeps a backward offset correction from replaying events already played.
    lastTick = Math.max(lastTick, tick);
    // The phase starts at tick 60; its speed begins at 8.1 cycles per 20 ticks and decays toward
    // 1.1 with an 18-tick time constant.
    float ramp = tick - 60;
    if (ramp >= 0.0F) {
      phaseSpeed = (1.1F + 7.0F * (float) Math.exp(-ramp / 18.0F)) * TWO_PI / 20.0F;
      phase = (phase + phaseSpeed) % TWO_PI;
    }
    updateAmbient(mc, tick);
  }

  /**
   * Entering the lock needs a player inside the path bounds, but once active it stays on whatever
   * the position until the window closes or the player is gone.
   */
  private void updateAmbient(net.minecraft.client.Minecraft mc, int tick) {
    boolean wantOn = tick >= AMBIENT_START && tick <= 456 && mc.player != null
        && (ambientActive || ArenaLayout.inPathBounds(mc.player.getBlockX(), mc.player.getBlockZ()));
    if (wantOn) {
      ambientActive = true;
      cyou.rimuru.mrityu.client.boss.ViewLock.hold(mc.player);
    } else if (ambientActive) {
      ambientActive = false;
      cyou.rimuru.mrityu.client.boss.ViewLock.release();
    }
  }

  /**
   * Stops sounds, resets IlllI, releases a held view lock and stops the cutscene; rings stop only
   * when DawnTracker.end returns true for this instance.
   */
  @Override
  protected void setup() {
    track.stopAll();
    IlllI.reset();
    if (ambientActive) {
      ambientActive = false;
      cyou.rimuru.mrityu.client.boss.ViewLock.release();
    }
    if (DawnTracker.end(this)) {
      DawnRings.stop();
    }
    CutsceneDirector.stop(subject());
  }

  @Override
  public void do__9(RenderContext iiii, List<PostPass> list) {
    net.minecraft.client.multiplayer.ClientLevel level = iiii.minecraft().level;
    if (level == null) {
      return;
    }
    float time = timeAt(iiii.partialTick());
    if (time < 0.0F) {
      return;
    }

    IlllI.addPostPasses(iiii, time, list);
    Vec3 viewPos = iiii.camera();
    addDistortion(time, beamOrigin(iiii.partialTick()), viewPos, list);
    addSunBeam(iiii.minecraft(), level, viewPos, time);
    addRings(iiii, time);
    addBeacon(iiii, time, list);
  }

  @Override
  public void do__10(RenderContext iiii, ScreenFx fx) {
    float time = timeAt(iiii.partialTick());
    if (IlllI.isActive()) {
      // Only raises the value, leaving a higher one from another source intact.
      fx.synthetic = Math.max(fx.synthetic, 1.0F);
    }
    float sinceEnd = time - 456.0F;
    if (sinceEnd >= 0.0F && sinceEnd < 12.0F
        && iiii.camera().distanceTo(center) < SOUND_RANGE) {
      fx.addFlash(FLASH_COLOR, 0.32F * (float) Math.exp(-sinceEnd / 3.0));
    }
  }

  private void addDistortion(float time, Vec3 origin, Vec3 viewPos,
      List<PostPass> passes) {
    float intensity = intensityAt(time);
    if (intensity <= 0.001F) {
      return;
    }
    float spread = spreadAt(time);
    Vec3 offset = origin.subtract(viewPos);
    float seconds = time / 20.0F;
    passes.add(new PostPass(distortPassId(), uniforms -> {
      uniforms.f4(distortParamsName(), seconds, intensity, SOFTNESS, 0.0F);
      uniforms.f4(distortOffsetName(),
          (float) offset.x, (float) offset.y, (float) offset.z,
          spread);
    }));
  }

  private void addSunBeam(net.minecraft.client.Minecraft mc,
      net.minecraft.client.multiplayer.ClientLevel level, Vec3 pos, float time) {
    float strength = beamStrength(mc, level, pos, time);
    if (strength <= 0.001F) {
      return;
    }
    double sunRad = Math.toRadians(sunAngle(level, pos));
    float[] beamDir = newBuffer(1);
    beamDir[0] = (float) (-Math.sin(sunRad));
    beamDir[1] = (float) Math.cos(sunRad);
    beamDir[2] = 0.0F;
    beamDir[3] = strength;
    PostPassRegistry.register(beamShaderId(), false,
        uniforms -> uniforms.vec4s(beamDirsName(), beamDir));
  }

  private float beamStrength(net.minecraft.client.Minecraft mc,
      net.minecraft.client.multiplayer.ClientLevel level, Vec3 pos, float time) {
    float window = smoothWindow(time, 292.0F, 326.0F, 456.0F, 486.0F);
    if (window <= 0.001F || pos.distanceTo(center) > SOUND_RANGE) {
      return 0.0F;
    }
    return BEAM_GAIN * window * IIl1I.skyLight(mc, pos);
  }

  private void addBeacon(RenderContext iiii, float time, List<PostPass> passes) {
    // Skipped outside the fade window or beyond 600 blocks; the base sits 10 blocks above the
    // nearest boss, or above center when none is near.
    float beaconFade = smoothWindow(time, BEACON_START, 330.0F, 452.0F, BEACON_END);
    if (beaconFade <= 0.001F || iiii.camera().distanceTo(center) > SOUND_RANGE) {
      return;
    }
    float beaconGrow = smoothWindow(time, 350.0F, 368.0F, 448.0F, 462.0F);
    Vec3 base = nearestBossPos(iiii.partialTick()).add(0.0, 10.0, 0.0);
    float beaconDist = (float) base.distanceTo(iiii.camera());
    passes.add(new PostPass(beaconPassId(), uniforms ->
        uniforms.f4(beaconUniformName(), beaconDist, beaconFade, beaconGrow, 0.0F)));
  }

  /**
   * Nothing before tick 20; fade is 1 until tick 244 and 0 from 254, with tick 249 giving 0.5.
   */
  private void addRings(RenderContext iiii, float time) {
    if (time < 20.0F) {
      return;
    }
    float fade = 1.0F - smoothstep((time - 244.0F) / 10.0F);
    if (fade <= 0.0F) {
      return;
    }
    float partial = iiii.partialTick();
    Vec3[] ringPos = DawnRings.markerPositions(partial);
    if (ringPos == null) {
      return;
    }
    float[] ringFade = DawnRings.markerFades(partial);
    Vec3 origin = iiii.camera();
    // Nine slots of four floats: camera-relative position and alpha; a missing marker gets alpha
    // -1 to mark the slot empty, and a missing fade entry gives alpha 0.
    float[] ringData = newBuffer(9);
    for (int i = 0; i < 9; i++) {
      Vec3 ringPoint = i < ringPos.length ? ringPos[i] : null;
      if (ringPoint == null) {
        ringData[i * 4 + 3] = -1.0F;
      } else {
        ringData[i * 4] = (float) (ringPoint.x - origin.x);
        ringData[i * 4 + 1] = (float) (ringPoint.y - origin.y);
        ringData[i * 4 + 2] = (float) (ringPoint.z - origin.z);
        ringData[i * 4 + 3] = ringFade != null && i < ringFade.length
            ? Mth.clamp(ringFade[i], 0.0F, 1.0F) : 0.0F;
      }
    }
    float period = 20.0F;
    // rise goes from 0 at tick 40 to 1 at tick 60.
    float rise = smoothstep((time - 20.0F - period) / period);
    float tail = time - 60.0F;
    // From tick 60 tailRise climbs and tailDecay falls on a 3-tick scale; before that both are 0.
    float tailRise = tail >= 0.0F ? smoothstep(tail / 3.0F) : 0.0F;
    float tailDecay = tail >= 0.0F ? (float) Math.exp(-tail / 3.0F) : 0.0F;
    // The phase is extrapolated by partial for smooth motion, and cubing the 0..1 wave narrows its
    // peaks.
    float wave = 0.5F + 0.5F * (float) Math.cos(phase + phaseSpeed * partial);
    float wavePow = tail >= 0.0F ? wave * wave * wave : 0.0F;
    float strength = Math.min(cyou.rimuru.mrityu.boss.BossEventKind.GridTimeline.spreadAt(time), MAX_RING_STRENGTH);
    // Each band uses edges offset from its start tick: for 54 they are 72, 80, 84 and 100.
    float ringA = ringBand(time, 54);
    float ringB = ringBand(time, 76);
    float ringC = ringBand(time, 92);
    float offX = (float) (center.x - origin.x);
    float offY = (float) (groundY + 1.0 - origin.y);
    float offZ = (float) (center.z - origin.z);
    // alpha of the last ring slot
    float ringTail = Math.max(ringData[35], 0.0F);
    PostPassRegistry.register(ringsPassId(), uniforms -> {
      uniforms.vec4s(ringsDataName(), ringData);
      uniforms.f4(ringsParamsName(), time / 20.0F, rise, 0.0F, fade);
      uniforms.f4(ringsTailName(), tailRise, tailDecay, wavePow, strength);
      uniforms.f4(ringsBandName(), ringA, ringB, ringC, 1.0F);
      uniforms.f4(ringsOffsetName(), offX, offY, offZ, ringTail);
    });
  }

  /**
   * Ramps in over ticks 0 to 16 and out over 176 to 208; at tick 192 it is 1 × 0.5.
   */
  static float intensityAt(float f) {
    float in = smoothstep((f - 0.0F) / 16.0F);
    float away = 1.0F - smoothstep((f - 176.0F) / 32.0F);
    return in * away;
  }

  /**
   * Returns -1 before the first key tick; past the last key it grows by 0.25 per tick, so 20 ticks
   * later the spread is 5 above the last value.
   */
  private static float spreadAt(float f) {
    if (f < cyou.rimuru.mrityu.boss.BossEventKind.GridTimeline.SPREAD_KEY_TICKS[0]) {
      return -1.0F;
    }
    int[] keyTicks = cyou.rimuru.mrityu.boss.BossEventKind.GridTimeline.SPREAD_KEY_TICKS;
    int last = keyTicks[keyTicks.length - 1];
    if (f <= last) {
      return cyou.rimuru.mrityu.boss.BossEventKind.GridTimeline.spreadAt(f);
    }
    float[] spreads = cyou.rimuru.mrityu.boss.BossEventKind.GridTimeline.SPREAD_VALUES;
    float lastSpread = spreads[spreads.length - 1];
    return lastSpread + (f - last) * TAIL_SPREAD_SPEED;
  }

  private Vec3 beamOrigin(float f) {
    // Uses the first ring marker when present; otherwise fallbackPos.
    Vec3[] vecs = DawnRings.markerPositions(f);
    return vecs != null && vecs.length > 0 && vecs[0] != null ? vecs[0] : fallbackPos;
  }

  private static float ringBand(float f, int start) {
    return smoothWindow(f, start + 18.0F, start + 26.0F, start + 30.0F, start + 46.0F);
  }

  private static float sunAngle(net.minecraft.client.multiplayer.ClientLevel level, Vec3 pos) {
    // A missing value is treated as 0 degrees.
    Float a = level.environmentAttributes().getValue(EnvironmentAttributes.SUN_ANGLE, pos);
    return a == null ? 0.0F : a.floatValue();
  }

  private static float smoothstep(float f) {
    // Clamps to [0, 1], then applies 3t² - 2t³: 0.25 maps to 0.15625 and 0.5 to 0.5.
    float t = net.minecraft.util.Mth.clamp(f, 0.0F, 1.0F);
    return t * t * (3.0F - 2.0F * t);
  }

  /** Decodes an encoded constant, keyed on the calling class name and the constant's name. */
  private static Object uC(MethodHandles.Lookup lookup, String kind, Class type, String enc) {
    // The key mixes the lookup class name hash with the kind hash; each char is XORed with the top
    // 16 bits of a linear congruential state stepped once per char, so output depends on both
    // names and on position.
    int key = (lookup.lookupClass().getName().hashCode() * 31 + kind.hashCode()) ^ 0x985441b9;
    char[] cs = enc.toCharArray();
    for (int j = 0; j < cs.length; j++) {
      key = key * 1103515245 + 12345;
      cs[j] = (char) (cs[j] ^ key >>> 16);
    }
    // A long takes four chars high to low, an int two; any other type yields the interned string.
    if (type == long.class) {
      return ((long) cs[0] << 48) | ((long) cs[1] << 32) | ((long) cs[2] << 16)
          | ((long) cs[3]);
    }
    if (type == int.class) {
      return (cs[0] << 16) | cs[1];
    }
    return new String(cs).intern();
  }

  /**
   * Cell 0 is resolved once through handle() with long as the requested type; a failure is stored,
   * and every later call rethrows that same error.
   */
  private static long startCutoff() {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0,
            Linkage.constant(handle(), MethodHandles.lookup(), "", long.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(0, null, failure);
      }
    }
    return (long) linkage.get();
  }

  /**
   * Cell 1 caches a static method handle of this class with the signature from type(); reflective
   * exceptions become LinkageErrors through Linkage.failure.
   */
  private static MethodHandle handle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Il1Il.class, "", type()), null);
      } catch (ReflectiveOperationException failure) {
        linkage = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linkage = Linkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type() {
    // Matches uC's parameters (Lookup, String, Class, String) returning Object.
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
    return MethodType.methodType(Object.class, types);
  }

  private static long endTick() {
    // Cell 2; do__19 creates no effect once elapsed reaches this value.
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2,
            Linkage.constant(handle(), MethodHandles.lookup(), "", long.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(2, null, failure);
      }
    }
    return (long) linkage.get();
  }

  private static long minStart() {
    // Cell 3; lower bound applied to elapsed in do__19.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3,
            Linkage.constant(handle(), MethodHandles.lookup(), "", long.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(3, null, failure);
      }
    }
    return (long) linkage.get();
  }

  private static long totalTicks() {
    // Cell 4; do__3 subtracts timeOffset from it.
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,
            Linkage.constant(handle(), MethodHandles.lookup(), "", long.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(4, null, failure);
      }
    }
    return (long) linkage.get();
  }

  private static long driftTolerance() {
    // Cell 5; smallest drift do__6 corrects.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5,
            Linkage.constant(handle(), MethodHandles.lookup(), "", long.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(5, null, failure);
      }
    }
    return (long) linkage.get();
  }

  private static String distortPassId() {
    // Cells 6 to 18 hold the pass ids and uniform names, each resolved like startCutoff with
    // String as the requested type.
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(6, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String distortParamsName() {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(7, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String distortOffsetName() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(8, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String beamShaderId() {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(9,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(9, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String beamDirsName() {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(10,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(10, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String beaconPassId() {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(11,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(11, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String beaconUniformName() {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(12,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(12, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String ringsPassId() {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(13,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(13, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String ringsDataName() {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(14,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(14, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String ringsParamsName() {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(15,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(15, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String ringsTailName() {
    Linkage linkage = Linkage.cells.get(16);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(16,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(16, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String ringsBandName() {
    Linkage linkage = Linkage.cells.get(17);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(17,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(17, null, failure);
      }
    }
    return (String) linkage.get();
  }

  private static String ringsOffsetName() {
    Linkage linkage = Linkage.cells.get(18);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(18,
            Linkage.constant(handle(), MethodHandles.lookup(), "", String.class, ""), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(18, null, failure);
      }
    }
    return (String) linkage.get();
  }

  /** Lazily resolved cells holding either a linked value or the linkage failure. */
  private static final class Linkage {
    /**
     * One slot per accessor above, indices 0 to 18.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first writer wins; a thread that loses the race gets the stored cell, value or error,
     * not its own.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      // Rethrown on every call, so a failed link never retries.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle handle, Object... args) {
      // Requires a CallSite whose target type equals args[2]; Errors pass through unchanged, and
      // other throwables are wrapped in BootstrapMethodError.
      try {
        Object result = handle.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        // The handle must take at least two parameters with a Lookup first; the result goes
        // through identity for the type in args[2], so a value that cannot convert to it fails and
        // is wrapped.
        if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException failure) {
      // Keeps a LinkageError cause as is; otherwise maps the exception kind to the matching error,
      // defaulting to IncompatibleClassChangeError, and attaches the cause.
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        error = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(failure.getMessage());
      }
      error.initCause(failure.getCause() == null ? failure : failure.getCause());
      return error;
    }

    /**
     * Rethrows any Throwable without declaring it, since T is inferred as unchecked at the call
     * site.
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }
  }
}
