/*
 * Draws one boss attack on the client: it schedules sound cues, builds streak particle rings from
 * a jittered grid of cells around the attack point, and each frame fills two uniform blocks for
 * screen passes and applies camera shake. The update method handles the cues. The addScreenEffects
 * method does the visuals and first calls refresh, which rebuilds the grid samples, the seed, the
 * arms and the four point-relative rings, but only when the attack data object changes by
 * identity. After that, onPlayerMoved rebuilds the two camera-relative rings when the camera has
 * moved far enough. String keys come from lazily linked cells that are shared through Linkage$ and
 * cached after first use.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.render.Uniforms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class lll1 implements AttackRenderer {

    /**
     * Its ordinal picks the tier column of the AttackMath timing tables, and it is also passed as
     * the key argument of both scaled passes.
     */
    private static final cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow PHASE =
            cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow.for_;

    /**
     * Half-width of the arc the corona streaks spread over: phi = theta * ANGLE_A with theta in
     * [-1, 1], so samples span ±70 degrees around the point behind the origin.
     */
    private static final double ANGLE_A = Math.toRadians(70.0);

    /**
     * The near pass gets its shadow flag only while time is at or below this value. It always
     * reads column 2 of HOLD_TICKS, whatever the tier.
     */
    private static final float SHADOW_END = 16.0F + cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[2] + 15.000001F + 2.0F;
    /**
     * Last time at which the near pass is still added. It is also the end of the smoothstep that
     * fades the plates and web rings to zero.
     */
    private static final float FADE_END = 16.0F + cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[2] + 50.0F
            + cyou.rimuru.mrityu.boss.attack.AttackMath.FADE_TICKS[2];

    private static final double FIELD_RADIUS = cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(256.0);
    /**
     * Number of 2.5-block grid cells that cover the field radius, plus one. For example, a radius
     * of 100 gives ceil(40) + 1 = 41.
     */
    private static final int GRID_RADIUS = (int) Math.ceil(FIELD_RADIUS / 2.5) + 1;
    /**
     * The refresh loop runs i and j over -GRID_RADIUS-1..GRID_RADIUS, which is 2*GRID_RADIUS+2
     * values per axis, so this is the exact number of cells visited: 84 * 84 = 7056 when
     * GRID_RADIUS is 41.
     */
    private static final int MAX_SAMPLES = (2 * GRID_RADIUS + 2) * (2 * GRID_RADIUS + 2);

    /**
     * The near block drives the pass with mode 1. The far block is a per-frame copy of it with
     * mode 2 and factors[12] zeroed.
     */
    private final IIII uniformsNear = new IIII();
    private final IIII uniformsFar = new IIII();

    /**
     * Parallel arrays of accepted grid cells in loop order; only the first sampleCount entries are
     * valid. The cell indices are kept so later hash rolls for the same cell give the same values.
     */
    private final float[] sampleDx = new float[MAX_SAMPLES];
    private final float[] sampleDz = new float[MAX_SAMPLES];
    private final float[] sampleDist = new float[MAX_SAMPLES];
    private final int[] sampleI = new int[MAX_SAMPLES];
    private final int[] sampleJ = new int[MAX_SAMPLES];
    private int sampleCount;
    /**
     * Output slot for sampleAt (dx, dz, dist), written only when the cell is accepted and read
     * right after by refresh.
     */
    private final double[] scratch = new double[3];

    /**
     * Horizontal unit vectors of the four arms, as (-sin, cos) of terrain.char_() plus i quarter
     * turns. They are used for the uniforms and for the ray tests in blockedDistance.
     */
    private final float[] armX = new float[4];
    private final float[] armZ = new float[4];
    /**
     * Seven theta positions in [-1, 1], one per tag-13 hash; each adds a narrow brightness bump to
     * the corona rim.
     */
    private final double[] waveCoef = new double[7];

    /**
     * Derived once per attack from data.computeSeed(); every LayoutHash roll is keyed by it, so
     * one attack always lays out identically.
     */
    private int seed;
    private cyou.rimuru.mrityu.boss.attack.Shape.Orbit terrain;
    private double originX, originZ;
    /**
     * Floor of the origin, the corner that anchors the sampling grid; the fractional remainder is
     * sent in factors[8] and factors[9].
     */
    private int originGridX, originGridZ;
    private double originY;
    // True when the origin height is fixed at 65 and reflected copies of the rings are drawn.
    private boolean mirrored;

    private Vec3 origin;
    /**
     * Normalised horizontal forward and right vectors of the attack pose; the corona arc is placed
     * behind the origin along -dir.
     */
    private double dirX, dirZ, perpX, perpZ;

    /**
     * Attack data last laid out, compared by identity so that a new attack triggers a full
     * rebuild.
     */
    private Object lastTarget;
    /**
     * Camera position at the last plates/web rebuild, which is the reference for the 12-block
     * horizontal and 4-block vertical move thresholds.
     */
    private double lastPlayerX, lastPlayerY, lastPlayerZ;
    private boolean playerRingsBuilt;
    /**
     * Six distinct keys, one per StreakBuffer: A corona, B its mirrored lobe, C ground band, D
     * mirrored arc, E plates, F web.
     */
    private final Object ringA = new Object();
    private final Object ringB = new Object();
    private final Object ringC = new Object();
    private final Object ringD = new Object();
    private final Object ringE = new Object();
    private final Object ringF = new Object();
    /**
     * Each of these guards lets its player-dependent cue be scheduled once per attack data object,
     * not once per frame.
     */
    private Object lastCueTarget;
    private Object lastImpactCueTarget;

    /**
     * Registers a fresh instance under the key returned by constant$0.
     */
    public static void do__5(I1l1 registry) {
        registry.register(constant$0(), new lll1());
    }

    @Override
    public void drawTelegraph(IlIl phase) {
        // The telegraph hook does nothing visual; it only schedules the sound cues.
        update(phase);
    }

    /**
     * Cue times are ticks of attack progress, negative before the hit at 0. Fixed cues are queued
     * first; the two cues that depend on the player are only queued once point 0 is fixed. A NaN
     * current progress means nothing is scheduled at all.
     */
    private void update(IlIl data) {
        if (Float.isNaN(data.getCurrent())) {
            return;
        }
        II1l cues = data.getTracker();
        int tier = PHASE.ordinal();
        int start = data.getAttack().windup;
        // In order: windup start (constant$1), the tier's mark lead after it (constant$2), tick
        // -51 (constant$3), the tier's close mark (constant$4) and tick 0 (constant$5).
        cues.playAtProgress(-start, constant$1(), 1f, 1f);
        cues.playNonSpatialAtProgress(-start + cyou.rimuru.mrityu.boss.attack.AttackMath.MARK_LEAD_TICKS[tier], constant$2(), 1f, 1f);
        cues.playAtProgress(-51f, constant$3(), 1f, 1f);
        cues.playNonSpatialAtProgress(-cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[tier], constant$4(), 1f, 1f);
        cues.playNonSpatialAtProgress(0f, constant$5(), 1f, 1f);
        if (!data.isPointFixed(0)) {
            return;
        }
        Vec3 bossPos = data.getPoint(0);
        Vec3 player = IIIlI.getCameraPos();
        // The sound plays at the camera's x and z, at height 65 in a flat world and at the boss
        // height otherwise.
        Vec3 soundPos = new Vec3(player.x, AttackRuntime.isFlatWorld() ? 65.0 : bossPos.y, player.z);
        double dx = player.x - bossPos.x;
        double dz = player.z - bossPos.z;
        Vec3 facing = data.getTransform().pose.forward();
        // The 1e-06 floor keeps the division finite when the facing vector is almost vertical.
        double facingLen = Math.max(Math.hypot(facing.x, facing.z), 1e-06);
        // Arrival time depends on how far along the facing direction the player stands.
        float arrival = (float) (-41.0 + 32.0 * (Mth.clamp((dx * facing.x + dz * facing.z) / facingLen,
                -FIELD_RADIUS, FIELD_RADIUS) + FIELD_RADIUS) / (2.0 * FIELD_RADIUS));
        // The forward offset is clamped to ±FIELD_RADIUS and mapped linearly onto -41..-9: a
        // player at -R hears it at -41, at 0 at -25, and at +R at -9. This is the same mapping the
        // band streaks use for strike.
        if (lastCueTarget != data && data.isInRange(arrival)) {
            lastCueTarget = data;
            cues.playAtProgressAt(arrival, constant$6(), 1f, 1f, soundPos);
        }
        double dist = Math.hypot(dx, dz);
        if (dist <= FIELD_RADIUS) {
            // The impact tick falls linearly with horizontal distance, clamped to 0..16. A
            // distance of 300 or more gives 0, a distance of 112.5 gives 10, and a distance of 0
            // gives 16.
            float impact = (float) Mth.clamp((300.0 - dist) / 18.75, 0.0, 16.0);
            if (lastImpactCueTarget != data && data.isInRange(impact)) {
                lastImpactCueTarget = data;
                cues.playAtProgressAt(impact, constant$7(), 1f, 1f, soundPos);
            }
        }
    }

    @Override
    public void addScreenEffects(IlIl data, ScreenEffects renderer) {
        if (!data.isPointFixed(0)) return;
        float time = data.getCurrent();
        int tier = PHASE.ordinal();
        ClientLevel level = Minecraft.getInstance().level;

        // Must run before the camera check: it clears playerRingsBuilt for a new attack and sets
        // the origin, seed and samples that onPlayerMoved reads.
        refresh(data);
        // Player-relative rings are rebuilt once the camera has moved far enough.
        Vec3 player = IIIlI.getCameraPos();
        if (!playerRingsBuilt
                || Math.hypot(player.x - lastPlayerX, player.z - lastPlayerZ) > 12.0
                || Math.abs(player.y - lastPlayerY) > 4.0) {
            onPlayerMoved(player);
        }

        float seconds = time / 20f;
        // A pulse that is 0 before tick -51, rises to 1 around -47 and returns to 0 by -44. It
        // scales the corona and gates the far pass and applyAt.
        float rise = (float) (cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(-51.0, -47.0, time)
                * (1.0 - cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(-47.0, -44.0, time)));

        StreakBuffer corona = StreakBuffer.forKey(ringA);
        StreakBuffer lobe = StreakBuffer.forKey(ringB);
        StreakBuffer band = StreakBuffer.forKey(ringC);
        StreakBuffer arc = StreakBuffer.forKey(ringD);
        StreakBuffer plates = StreakBuffer.forKey(ringE);
        StreakBuffer web = StreakBuffer.forKey(ringF);

        // The styles are reapplied every frame; only the offset and quad size differ between
        // buffer pairs, and the web's alpha is 0.
        corona.setColor(6f, 4f, 1.6f, 0.06f).setFacing(true).setQuadSize(0.1f, 3f).setBrightness(0.9f).setOffset(4f, 10f, 0f);
        lobe.setColor(6f, 4f, 1.6f, 0.06f).setFacing(true).setQuadSize(0.1f, 3f).setBrightness(0.9f).setOffset(4f, 10f, 0f);
        band.setColor(6f, 4f, 1.6f, 0.06f).setFacing(true).setQuadSize(0.1f, 3f).setBrightness(0.9f).setOffset(4f, 10f, 0.8f);
        arc.setColor(6f, 4f, 1.6f, 0.06f).setFacing(true).setQuadSize(0.1f, 3f).setBrightness(0.9f).setOffset(4f, 10f, 0.8f);
        plates.setColor(6f, 4f, 1.6f, 0.06f).setFacing(true).setQuadSize(0.15f, 3.5f).setBrightness(0.9f).setOffset(6f, 12f, 0.9f);
        web.setColor(6f, 4f, 1.6f, 0f).setFacing(true).setQuadSize(0.15f, 3.5f).setBrightness(0.9f).setOffset(6f, 12f, 0.9f);

        // The corona shows until tick -17. Its size shrinks with the camera's distance from the
        // point 60 blocks behind the origin: 80 or less gives a factor of 1, 160 gives 0.5 and 320
        // or more gives 0.25. The rise pulse adds up to 60%.
        if (time <= -17f) {
            float scale = 0.4f * (1f + 0.6f * rise) * (float) Mth.clamp(80.0 / Math.max(Math.hypot(player.x
                    - (originX - dirX * 60.0), player.z - (originZ - dirZ * 60.0)), 1.0), 0.25, 1.0);
            corona.show(seconds, scale);
            if (mirrored) {
                lobe.show(seconds, scale);
            }
        }

        double dist = Math.hypot(player.x - originX, player.z - originZ);
        // Bands show from -52 to 15. For example, a camera 120 blocks from the origin gives a
        // factor of 60/120 = 0.5 and a scale of 0.2.
        if (time >= -52.0 && time <= 15.0) {
            float scale = 0.4f * (float) Mth.clamp(60.0 / Math.max(dist, 1.0), 0.25, 1.0);
            band.show(seconds, scale);
            if (mirrored) {
                arc.show(seconds, scale);
            }
        }

        // This stays at 1 until the player's impact tick plus the tier's hold, then decays with a
        // 15-tick time constant toward 0.2. Fifteen ticks later it is 0.2 + 0.8/e ≈ 0.49.
        float impactWeight = 0.2f + 0.8f * (float) Math.exp(-Math.max(time
                - (float) Mth.clamp((300.0 - dist) / 18.75, 0.0, 16.0)
                - cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[tier], 0f) / 15.000001f);
        float fade = 1f - (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(16f
                + cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[tier] + 50f, FADE_END, time);
        // Plates and web appear from tick -1 and only while the end fade is still above zero.
        if (time >= -1f && fade > 0f) {
            plates.show(seconds, impactWeight * fade);
            web.show(seconds, impactWeight * fade);
        }

        float[] factors = uniformsNear.factors;
        float[] vectors = uniformsNear.vectors;
        // The block is reused across frames, so slots that are not written below (27, 31 and up)
        // are cleared to zero.
        Arrays.fill(vectors, 0f);
        // Slots 0-2 hold the origin relative to the camera, 4-11 the four arm vectors, 20-23 dir
        // and perp, 24 the 60-block back distance, 28 rise, 29 the field radius and 30 a ramp from
        // -63 to -53.
        vectors[0] = (float) (originX - player.x);
        vectors[1] = (float) (originY - player.y);
        vectors[2] = (float) (originZ - player.z);
        vectors[3] = 2.25f;
        for (int k = 0; k < 4; k++) {
            vectors[4 + 2 * k] = armX[k];
            vectors[5 + 2 * k] = armZ[k];
        }
        vectors[16] = -2.05f;
        vectors[17] = 1.6f;
        vectors[18] = 2.5f;
        vectors[19] = 0.6f;
        vectors[20] = (float) dirX;
        vectors[21] = (float) dirZ;
        vectors[22] = (float) perpX;
        vectors[23] = (float) perpZ;
        vectors[24] = 60f;
        // 60 * sin(70°) * 0.9 ≈ 50.7, which is 90% of the sideways reach of the corona arc at its
        // ends.
        vectors[25] = (float) (60.0 * Math.sin(ANGLE_A) * 0.9);
        vectors[26] = 32f;
        vectors[28] = rise;
        vectors[29] = (float) FIELD_RADIUS;
        vectors[30] = (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(-63.0, -53.0, time);
        // Ramps from 0 at -63 to 1 at -51. The shade term then falls back to 0 between the tier's
        // close mark and tick 20.
        float appear = (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(-63.0, -51.0, time);
        float shade = appear * (1f
                - (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(-cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[tier],
                20.0, time));
        factors[1] = seconds;
        factors[2] = data.randomAt(0);
        factors[3] = 1f;
        // Height of the world floor relative to the camera; -64 is used when no level is loaded.
        factors[4] = (float) ((level == null ? -64.0 : level.getMinY()) - player.y);
        factors[5] = tier;
        factors[7] = 2.5f;
        factors[8] = (float) (originX - originGridX);
        factors[9] = (float) (originZ - originGridZ);
        // The int seed is passed as two float halves through the helpers of UniformBuffer.
        factors[10] = UniformBuffer.lowHalf(seed);
        factors[11] = UniformBuffer.highHalf(seed);
        factors[12] = 0.35f * shade;
        factors[14] = 4f;
        // The copy is taken after every shared slot is set, so the far block differs only in the
        // mode and shade slots changed below.
        System.arraycopy(factors, 0, uniformsFar.factors, 0, factors.length);
        System.arraycopy(vectors, 0, uniformsFar.vectors, 0, vectors.length);
        // The near pass runs until FADE_END with mode 1, and its shadow flag is on only up to
        // SHADOW_END.
        if (time <= FADE_END) {
            factors[6] = 1f;
            renderer.addScaledPass(constant$8(), PHASE, false, time <= SHADOW_END, uniformsNear);
        }
        // The far pass exists only during the rise pulse, with mode 2 and no shade.
        if (rise > 0f) {
            uniformsFar.factors[6] = 2f;
            uniformsFar.factors[12] = 0f;
            renderer.addScaledPass(constant$9(), PHASE, false, false, uniformsFar);
        }

        // Falls from 1 to 0.45 between the close mark and tick 0.
        float fadeOut = 1f - 0.55f
                * (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(-cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[tier],
                0.0, time);
        float fadeStart = 16f + cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[tier];
        // The shake strength fades in with appear, eases with fadeOut and reaches 0 fifty ticks
        // after 16 plus the hold, so no shake remains after that.
        float strength = appear * fadeOut
                * (1f - (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(fadeStart, fadeStart + 50f, time));
        renderer.applyEffect(cyou.rimuru.mrityu.boss.attack.AttackMath.HIT_SHAKE[tier] * strength);
        if (rise > 0f) {
            // The extra effect is anchored 60 blocks behind the origin, at the camera's own
            // height.
            renderer.applyAt(new Vec3(originX - dirX * 60.0, player.y, originZ - dirZ * 60.0), rise);
        }
    }

    /**
     * Lays out everything that depends only on the attack. It runs once per data object by
     * identity and leaves the camera-relative rings to be rebuilt on the next check.
     */
    private void refresh(IlIl data) {
        if (lastTarget == data) return;
        lastTarget = data;
        playerRingsBuilt = false;

        Vec3 bossPos = data.getPoint(0);
        // In a flat world the origin height is fixed at 65, and groundY then returns that height
        // for every column.
        mirrored = AttackRuntime.isFlatWorld();
        originX = bossPos.x;
        originZ = bossPos.z;
        originGridX = Mth.floor(originX);
        originGridZ = Mth.floor(originZ);
        // Outside a flat world this uses the surface under the boss, or the boss height when that
        // chunk isn't loaded.
        originY = mirrored ? 65.0 : groundY(bossPos);
        origin = new Vec3(originX, originY, originZ);

        seed = cyou.rimuru.mrityu.boss.attack.moves.IlI1.toInt(data.computeSeed());
        terrain = cyou.rimuru.mrityu.boss.attack.moves.IlI1.do__4(seed);

        // Four arms, a quarter turn apart.
        for (int i = 0; i < 4; i++) {
            double phase = terrain.char_() + i * 6.283185307179586 / 4.0;
            // Each arm is the unit vector (-sin, cos) of its angle.
            armX[i] = (float) -Math.sin(phase);
            armZ[i] = (float) Math.cos(phase);
        }

        cyou.rimuru.mrityu.boss.attack.AttackFrame pose = data.getTransform().pose;
        Vec3 forward = pose.forward();
        Vec3 right = pose.directionToWorld(new Vec3(1.0, 0.0, 0.0));

        // Only the horizontal parts matter; the 1e-06 floor avoids dividing by zero for a vertical
        // pose.
        double forwardLen = Math.max(Math.hypot(forward.x, forward.z), 1e-06);
        double rightLen = Math.max(Math.hypot(right.x, right.z), 1e-06);
        dirX = forward.x / forwardLen;
        dirZ = forward.z / forwardLen;
        perpX = right.x / rightLen;
        perpZ = right.z / rightLen;

        // Cells are appended in row-major order. The MAX_SAMPLES check can't overflow, since the
        // loop visits exactly that many cells.
        sampleCount = 0;
        for (int i = -GRID_RADIUS - 1; i <= GRID_RADIUS; i++) {
            for (int j = -GRID_RADIUS - 1; j <= GRID_RADIUS; j++) {
                if (sampleCount < MAX_SAMPLES && sampleAt(i, j)) {
                    sampleDx[sampleCount] = (float) scratch[0];
                    sampleDz[sampleCount] = (float) scratch[1];
                    sampleDist[sampleCount] = (float) scratch[2];
                    sampleI[sampleCount] = i;
                    sampleJ[sampleCount] = j;
                    sampleCount++;
                }
            }
        }

        // Reads the samples, seed, origin and directions set above, so it must come last.
        buildRings();
    }

    /**
     * Rebuilds the four point-relative buffers in one pass over the samples. Each kept sample adds
     * a corona streak on an arc behind the origin and a band streak rising 80 blocks from the
     * ground. A flat world also adds copies reflected about originY. All times are passed in
     * seconds, that is, ticks divided by 20.
     */
    private void buildRings() {
        StreakBuffer corona = StreakBuffer.forKey(ringA);
        StreakBuffer lobe = StreakBuffer.forKey(ringB);
        StreakBuffer band = StreakBuffer.forKey(ringC);
        StreakBuffer arc = StreakBuffer.forKey(ringD);
        corona.clear();
        lobe.clear();
        band.clear();
        arc.clear();
        corona.setOrigin(origin);
        lobe.setOrigin(origin);
        band.setOrigin(origin);
        arc.setOrigin(origin);

        // The tag-13 hash is mapped from [0, 1) to [-1, 1).
        for (int k = 0; k < 7; k++) {
            waveCoef[k] = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(k, 0, seed, 13) * 2.0 - 1.0;
        }
        double cosArc = Math.cos(ANGLE_A);
        // Dividing by this makes the logarithmic rise term reach exactly 0.72 at the field radius.
        double logSpan = Math.log(FIELD_RADIUS / 48.0);
        for (int idx = 0; idx < sampleCount; idx++) {
            int i = sampleI[idx], j = sampleJ[idx];
            double dx = sampleDx[idx], dz = sampleDz[idx];
            double dist = sampleDist[idx];
            // Thin out samples beyond 48 blocks with the inverse square of the distance.
            double weight = dist <= 48.0 ? 1.0 : 2304.0 / (dist * dist);
            // A sample is kept only when its tag-6 hash is below the weight. At 96 blocks the
            // weight is 2304/9216 = 0.25.
            if (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 6) >= weight) continue;
            double gx = originX + dx, gz = originZ + dz;
            double ground = groundY(gx, gz);
            // Unloaded or empty columns are skipped; in a flat world the ground is never NaN.
            if (Double.isNaN(ground)) continue;

            double dot = dx * dirX + dz * dirZ;
            // Signed angle of the sample around the forward axis, divided by π, with ±0.006
            // jitter. It is 0 straight ahead and ±1 behind, and the clamp keeps it in [-1, 1].
            double theta = Mth.clamp(
                    Math.atan2(dx * perpX + dz * perpZ, dot) / 3.141592653589793
                    + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 7) - 0.5) * 0.012,
                    -1.0, 1.0);
            // Height fraction: it rises quadratically to 0.28 at 48 blocks, then logarithmically
            // to 1.0 at the field radius, with ±0.075 jitter, clamped to [0, 1].
            double rise = Mth.clamp(
                    (dist <= 48.0 ? 0.28 * (dist / 48.0) * (dist / 48.0)
                                  : 0.28 + 0.72 * Math.log(dist / 48.0) / logSpan)
                    + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 8) - 0.5) * 0.15,
                    0.0, 1.0);
            // The corona point lies on a circle of radius h (60 ± 4) around the origin. At theta 0
            // it sits h blocks directly behind along -dir, and at theta ±1 it is swung ±70°
            // sideways.
            double phi = theta * ANGLE_A;
            double cphi = Math.cos(phi), sphi = Math.sin(phi);
            double h = 60.0 + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 9) - 0.5) * 2.0 * 4.0;
            // Vertical spread: 29 at theta 0, narrowing to 3 at theta ±1.
            double r0 = 26.0 * Math.pow(1.0 - theta * theta, 0.75) + 3.0;
            double cx = originX - dirX * h * cphi + perpX * h * sphi;
            double cz = originZ - dirZ * h * cphi + perpZ * h * sphi;
            // 32 above the origin, plus up to 22 more toward the arc ends, since (1 - cos phi)/(1
            // - cos 70°) is 1 at |theta| = 1. The rise then spreads the point by ±r0/2.
            double alt = originY + 32.0 + 22.0 * (1.0 - cphi) / (1.0 - cosArc) + (rise - 0.5) * r0;
            double land = -47.0 + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 14) - 0.5) * 2.0;
            // Launch runs from -63 at the centre to about -54 at the ends, with ±1 jitter. The min
            // keeps it at least 4 ticks before landing.
            double launch = Math.min(-63.0 + 9.0 * Math.pow(Math.abs(theta), 1.3)
                    + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 10) - 0.5) * 2.0, land - 4.0);
            double rim = 1.0;
            // Each wave coefficient adds a Gaussian of width 0.035 in theta. A sample exactly on
            // one gets a rim of 2.6.
            for (int w = 0; w < 7; w++) {
                double dw = (theta - waveCoef[w]) / 0.035;
                rim += 1.6 * Math.exp(-dw * dw);
            }
            double living = cyou.rimuru.mrityu.boss.attack.AttackMath.fade(dist, 256.0);
            // Grows as sqrt(dist/48) beyond 48 blocks, capped at 1.8: 96 blocks gives about 1.41.
            double taper = Math.min(1.8, Math.sqrt(Math.max(dist / 48.0, 1.0)));
            double ageJit = 0.7 + 0.6 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 11);
            float phase = (float) cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 12);
            float corSphere = (float) (0.28 * living * rim * taper * ageJit);
            float shSphere = (float) (0.3 * living * taper * ageJit);
            // Same linear forward mapping as the arrival cue in update, so each band streak fires
            // as that cue would for a player standing there.
            double strike = -41.0 + 32.0 * (dot + FIELD_RADIUS) / (2.0 * FIELD_RADIUS);
            double strikeEnd = strike - 6.0;
            // Because of &&, the band streak is only added when the corona accepts its streak.
            // Once either addStreak call reports false, the loop breaks and the remaining samples
            // get no streaks.
            boolean kept = corona.addStreak(cx, alt - 0.5, cz, (float) ((land + 1.0) / 20.0), cx, alt, cz,
                    (float) (land / 20.0), (float) (launch / 20.0), 5f + 4f * phase, corSphere, 1)
                    && band.addStreak(gx, ground, gz, (float) (strike / 20.0), gx, ground + 80.0, gz,
                    (float) (strikeEnd / 20.0), (float) ((strikeEnd - 4.0) / 20.0), 3.5f + 2f * phase, shSphere, 1);
            // The copies reflect heights as 2*originY - y and are dimmer (0.3 and 0.55). Their
            // return values don't affect the loop.
            if (mirrored) {
                lobe.addStreak(cx, 2.0 * originY - alt + 0.5, cz, (float) ((land + 1.0) / 20.0), cx,
                        2.0 * originY - alt, cz, (float) (land / 20.0), (float) (launch / 20.0), 5f + 4f * phase,
                        corSphere * 0.3f, 1);
                arc.addStreak(gx, ground, gz, (float) (strike / 20.0), gx, 2.0 * originY - ground - 80.0, gz,
                        (float) (strikeEnd / 20.0), (float) ((strikeEnd - 4.0) / 20.0), 3.5f + 2f * phase,
                        shSphere * 0.55f, 1);
            }
            if (!kept) break;
        }
    }

    /**
     * Rebuilds the plates and web around the camera. A sample is kept with rate min(1, 256/d²) of
     * its distance d from the camera: always within 16 blocks, 0.25 at 32. Each plate is timed by
     * the impact formula from the sample's distance to the origin.
     */
    private void onPlayerMoved(Vec3 player) {
        lastPlayerX = player.x;
        lastPlayerY = player.y;
        lastPlayerZ = player.z;
        playerRingsBuilt = true;
        StreakBuffer plates = StreakBuffer.forKey(ringE);
        StreakBuffer web = StreakBuffer.forKey(ringF);
        plates.clear();
        plates.setOrigin(origin);
        web.clear();
        web.setOrigin(origin);
        float op = mirrored ? 0.55f : 1f;
        // Camera height above the origin, at least 0.5. It scales the result of blockedDistance.
        double gap = Math.max(player.y - originY, 0.5);
        boolean kept = true;
        for (int idx = 0; idx < sampleCount && kept; idx++) {
            int i = sampleI[idx], j = sampleJ[idx];
            double wx = originX + sampleDx[idx], wz = originZ + sampleDz[idx];
            double dist = Math.hypot(wx - player.x, wz - player.z);
            double rate = Math.min(1.0, 256.0 / Math.max(dist * dist, 1e-06));
            double roll = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 5);
            if (roll >= rate) continue;
            double ground = groundY(wx, wz);
            if (Double.isNaN(ground)) continue;
            // 1 for rolls below 0.7*rate, easing to 0 as the roll nears rate, so cells near the
            // cutoff fade rather than switch off.
            double smash = 1.0 - cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(0.7 * rate, rate, roll);
            float wake = (float) (1.2000000476837158 * cyou.rimuru.mrityu.boss.attack.AttackMath.fade(sampleDist[idx], 256.0)
                    * (0.6 + 0.8 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 4))
                    * smash * Math.min(1.4, Math.pow(1.0 / rate, 0.2)));
            // 4 ticks per block of camera distance, clamped to 160..640: 100 blocks gives 400.
            float lifetime = (float) Math.max(160.0, Math.min(640.0, 4.0 * dist));
            // The impact tick from update, measured from the origin and converted to seconds. A
            // sample at 112.5 blocks starts at tick 10, which is 0.5 s.
            float start = (float) ((300.0 - sampleDist[idx]) / 18.75 / 20.0);
            kept = plates.addStreak(wx, ground - 1.0, wz, 10001f, wx, ground, wz, 10000f, start, lifetime, wake, 1);
            double blocked = blockedDistance(wx, wz, player.x, player.z, gap);
            // A web streak is cut short where the ray to the camera is blocked. With no crossing
            // it keeps the full lifetime, and anything under 2 is not added.
            float surge = Double.isNaN(blocked) ? lifetime : (float) Math.min(lifetime, blocked);
            if (kept && surge >= 2.0) {
                kept = web.addStreak(wx, ground + 1.0, wz, 10001f, wx, ground, wz, 10000f, start, surge, wake * op, 1);
            }
        }
    }

    // ---- helpers ----

    // Projected length of the part of the player-to-point ray beyond its last crossing of the
    // arms or the central disc, scaled by the given height; NaN when it crosses none.
    private double blockedDistance(double ux, double uz, double playerX, double playerZ, double lifetime) {
        // Unit direction from the player toward the point; ray parameters run from 0 to planar.
        double dx = ux - playerX, dz = uz - playerZ;
        double planar = Math.hypot(dx, dz);
        if (planar < 0.001) return Double.NaN;
        dx /= planar;
        dz /= planar;
        double radius = 2.55;
        // The player position relative to the origin, which is the frame that the arms and the
        // disc are defined in.
        double ox = playerX - originX, oz = playerZ - originZ;
        double sealed = -1.0;
        for (int k = 0; k < 4; k++) {
            double rx = armX[k], rz = armZ[k];
            // Each arm is a strip of half-width 2.55 that starts at the origin and runs along its
            // arm vector. lx is the sideways offset and ax the distance along the arm.
            double lx = ox * rz - oz * rx;
            double ldx = dx * rz - dz * rx;
            double ax = ox * rx + oz * rz;
            double adx = dx * rx + dz * rz;
            double lo = 0.0;
            double hi = planar;
            // A ray parallel to the strip is either inside it all the way or misses it.
            if (Math.abs(ldx) < 1e-09) {
                if (Math.abs(lx) > radius) continue;
            } else {
                // The slab test gives the parameter range where the sideways offset stays within
                // ±radius.
                double a = (-radius - lx) / ldx;
                double b = (radius - lx) / ldx;
                lo = Math.max(lo, Math.min(a, b));
                hi = Math.min(hi, Math.max(a, b));
            }
            // Keeps only the half-plane ax ≥ 0, so the strip does not extend backwards through the
            // origin.
            if (Math.abs(adx) < 1e-09) {
                if (ax < 0.0) continue;
            } else if (adx > 0.0) {
                lo = Math.max(lo, -ax / adx);
            } else {
                hi = Math.min(hi, -ax / adx);
            }
            // Records the farthest exit parameter over all the arms the ray crosses.
            if (hi > lo) sealed = Math.max(sealed, hi);
        }

        double rel = ox * dx + oz * dz;
        // Solves |o + t*d|² = r² for the disc around the origin. near is the exit root; the disc
        // counts only if that interval overlaps 0..planar.
        double off = rel * rel - (ox * ox + oz * oz - radius * radius);
        if (off > 0.0) {
            double near = -rel + Math.sqrt(off);
            double far = -rel - Math.sqrt(off);
            if (near > 0.0 && far < planar) sealed = Math.max(sealed, Math.min(near, planar));
        }
        if (sealed <= 0.0) return Double.NaN;
        if (sealed >= planar) return 0.0;
        // The share beyond the last crossing, relative to the part before it, times the scale. For
        // example, planar 20, sealed 5 and scale 10 give 15/5*10 = 30. A point inside a blocker
        // returns 0.
        return (planar - sealed) / sealed * lifetime;
    }

    /**
     * Jittered grid cell: the centre of cell (i, j) on the 2.5-block grid, moved up to ±0.6 blocks
     * by the tag-0 and tag-1 hashes. It is rejected when the fade is 0.08 or less, when the tag-2
     * hash is not below terrain.if_(dist), or when terrain.do__9 returns true.
     */
    private boolean sampleAt(int i, int j) {
        double gridSpan = 2.5;
        double cell = 1.2 / gridSpan;
        double gx = originGridX
                + (i + 0.5 + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 0) - 0.5) * cell) * gridSpan;
        double gz = originGridZ
                + (j + 0.5 + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 1) - 0.5) * cell) * gridSpan;
        double dx = gx - originX, dz = gz - originZ;
        double dist = Math.hypot(dx, dz);
        if (cyou.rimuru.mrityu.boss.attack.AttackMath.fade(dist, 256.0) <= 0.08) return false;
        if (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, j, seed, 2) >= terrain.if_(dist)) return false;
        if (terrain.do__9(dx, dz)) return false;
        // Only an accepted cell writes scratch, and the caller copies the values out at once.
        scratch[0] = dx;
        scratch[1] = dz;
        scratch[2] = dist;
        return true;
    }

    // Surface height of the column, or NaN when its chunk isn't loaded.
    private double groundY(double x, double z) {
        // A flat world uses the fixed origin height for every column.
        if (mirrored) return originY;
        ClientLevel level = Minecraft.getInstance().level;
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // >> 4 turns block coordinates into chunk coordinates.
        if (level == null || !level.hasChunk(bx >> 4, bz >> 4)) return Double.NaN;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // A height at or below the world minimum means the column is empty, and it is treated like
        // an unloaded one.
        return y <= level.getMinY() ? Double.NaN : (double) y;
    }

    private double groundY(Vec3 player) {
        double ground = groundY(player.x, player.z);
        // Falls back to the given position's own height so the origin is never NaN.
        return Double.isNaN(ground) ? player.y : ground;
    }

    @Override
    public void drawIcon(IconCanvas icon, int meshId) {
        icon.setColor(meshId);
        icon.arc(0f, -0.95f, 0.8f, 0.08f, 0.1f, 0.4f);
        icon.line(-0.55f, -0.05f, -0.55f, 0.45f, 0.06f);
        icon.line(0f, -0.05f, 0f, 0.5f, 0.06f);
        icon.line(0.55f, -0.05f, 0.55f, 0.45f, 0.06f);
        icon.fillCircle(-0.55f, 0.68f, 0.11f);
        icon.fillCircle(0f, 0.74f, 0.11f);
        icon.fillCircle(0.55f, 0.68f, 0.11f);
    }

    @Override
    public int iconSize() {
        return 36;
    }

    // Decodes the string constants; the key depends on the calling class name.
    private static Object n(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The key mixes the lookup class name with the requested name, so the same text gives
        // different output under another class or name.
        int key = (lookup.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0x6fa87ba1;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each step advances a linear congruential sequence that wraps in int and XORs its top
            // 16 bits into the char.
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        // A long packs four chars big-endian, an int packs two, and anything else becomes an
        // interned string.
        if (type == long.class) return (long)chars[0] << 48 | (long)chars[1] << 32 | (long)chars[2] << 16 | (long)chars[3];
        if (type == int.class) return (int)chars[0] << 16 | (int)chars[1];
        return new String(chars).intern();
    }

    /**
     * Cell 0 holds the registration key. On first use it runs the handle$0 bootstrap through
     * Linkage$.constant and caches the result. A LinkageError is cached as well, and get rethrows
     * it on every later call.
     */
    private static String constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 caches the static handle that all ten outer constants use as their bootstrap. A
     * reflective failure is stored as the matching LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(lll1.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same parameter and return shape as n.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2: the cue queued at the start of the windup.
     */
    private static String constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3: the non-spatial cue at the tier's mark lead.
     */
    private static String constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 4: the cue at tick -51, where the rise pulse begins.
     */
    private static String constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 5: the non-spatial cue at the tier's close mark.
     */
    private static String constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 6: the non-spatial cue at tick 0.
     */
    private static String constant$5() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 7: the arrival cue placed at the camera.
     */
    private static String constant$6() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 8: the impact cue placed at the camera.
     */
    private static String constant$7() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 9: the pass key for the near uniforms.
     */
    private static String constant$8() {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 10: the pass key for the far uniforms.
     */
    private static String constant$9() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    // ===================== Uniform structs =====================

    private static final class IIII implements Consumer<Uniforms> {
        /**
         * Sixteen factors sent as four vec4 uniforms and sixty-four floats sent as sixteen vec4s;
         * the outer class fills both each frame.
         */
        final float[] factors = new float[16];
        final float[] vectors = new float[64];

        @Override
        public void accept(Uniforms u) {
            // The uniform names come from cells 11-15 and are linked once, then reused every
            // frame.
            u.f4(constant$10(), factors[0], factors[1], factors[2], factors[3]);
            u.f4(constant$11(), factors[4], factors[5], factors[6], factors[7]);
            u.f4(constant$12(), factors[8], factors[9], factors[10], factors[11]);
            u.f4(constant$13(), factors[12], factors[13], factors[14], factors[15]);
            u.vec4s(constant$14(), vectors);
        }

        // Decodes the string constants; the key depends on the calling class name.
        private static Object b(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
            // Same scheme as n, with a different XOR constant.
            int key = (lookup.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0xa1643fda;
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                key = key * 1103515245 + 12345;
                chars[i] ^= key >>> 16;
            }
            if (type == long.class) return (long)chars[0] << 48 | (long)chars[1] << 32 | (long)chars[2] << 16 | (long)chars[3];
            if (type == int.class) return (int)chars[0] << 16 | (int)chars[1];
            return new String(chars).intern();
        }

        /**
         * Cell 11, the name of the first factor vec4. This one and the other IIII constants
         * bootstrap through handle$1.
         */
        private static String constant$10() {
            Linkage$ linked = Linkage$.cells.get(11);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(11,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class, ""),
                            null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(11, null, error);
                }
            }
            return (String) linked.get();
        }

        /**
         * Cell 12 caches the bootstrap handle looked up in IIII rather than in the outer class.
         */
        private static MethodHandle handle$1() {
            Linkage$ linked = Linkage$.cells.get(12);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(12, MethodHandles.lookup().findStatic(IIII.class, "", type$1()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(12, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(12, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType type$1() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }

        /**
         * Cells 13, 14 and 15 hold the names of the other three factor vec4s.
         */
        private static String constant$11() {
            Linkage$ linked = Linkage$.cells.get(13);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(13,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class, ""),
                            null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(13, null, error);
                }
            }
            return (String) linked.get();
        }

        private static String constant$12() {
            Linkage$ linked = Linkage$.cells.get(14);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(14,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class, ""),
                            null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(14, null, error);
                }
            }
            return (String) linked.get();
        }

        private static String constant$13() {
            Linkage$ linked = Linkage$.cells.get(15);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(15,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class, ""),
                            null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(15, null, error);
                }
            }
            return (String) linked.get();
        }

        /**
         * Cell 16, the name of the vector array.
         */
        private static String constant$14() {
            Linkage$ linked = Linkage$.cells.get(16);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(16,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(16, null, error);
                }
            }
            return (String) linked.get();
        }
    }

    private static final class Linkage$ {

        /**
         * Seventeen slots: 0-10 for the outer class and 11-16 for IIII. A null slot means not
         * linked yet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(17);
        /**
         * Either the value or the failure; get decides which applies.
         */
        final Object holds;
        final LinkageError error;

        Linkage$(Object holds, LinkageError error) {
            this.holds = holds;
            this.error = error;
        }
        /**
         * compareAndSet only fills an empty slot, and the read afterwards returns whatever won, so
         * concurrent first calls all end up with the same result.
         */
        static Linkage$ keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new Linkage$(value, error));
            return cells.get(n);
        }

        Object get() {
            // A failed link keeps failing with the same error instead of being retried.
            if (error != null) throw error;
            return holds;
        }

        /**
         * Runs a bootstrap that must return a CallSite whose target type equals args[2]. Errors
         * pass through and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object cs = bsm.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // The bootstrap must take a Lookup first and have at least two parameters. Its
                // result is then passed through an identity handle of type args[2], so a result of
                // the wrong type fails.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise each reflective exception maps
            // to its LinkageError counterpart, with IncompatibleClassChangeError for any other
            // kind, and the cause is kept.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked generic cast lets any throwable leave without being declared. The method
         * never returns normally.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
