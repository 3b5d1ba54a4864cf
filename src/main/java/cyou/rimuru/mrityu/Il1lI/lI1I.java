/*
 * Renders a multi-beam attack: drawTelegraph schedules loop and one-shot sounds on the context's
 * tracker, and addScreenEffects builds particles and shader parameters each frame. Beam landing
 * points come from sampleCell, which jitters one point per cell of a grid around each beam's
 * origin and thins them by distance; the same seed, cell and radius give the same points in every
 * method. updateHeightField caches surface heights and emits rising rings whenever the context
 * object changes, and emitBeams reads those cached heights, so addScreenEffects calls the rebuild
 * first. collectNearest stages fresh landings near the camera, pruneTargets merges them into a
 * short kept list, and beams plus kept heads fill uniformBlock for the scaled pass.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.LayoutHash;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.moves.IIlI;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Beam attack renderer: schedules the warning sounds, emits terrain-anchored beam particles around
 * the camera and fills the shader uniforms.
 *
 * <p>The class name takes part in the string decryption key, so it is kept as is.
 */
public final class lI1I implements AttackRenderer {
	/**
	 * Fixed timing row; its ordinal selects the entry in every AttackMath timing table used here
	 * and is also sent to the shader as slots[5].
	 */
	private static final cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow STATE = cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow.for_;

	/** Ticks between the warning start and the first sound cue of a beam. */
	private static final int WARN_LEAD = 4;

	/** Height of the rising ring particles above the surface. */
	private static final double BEAM_HEIGHT = 110.0;

	/** Cells closer than this to the camera get no beam; also the ring lifetime. */
	private static final float NEAR_RANGE = 40.0F;

	/**
	 * Multiplied by each sample's distance fade to give the width argument of the ring streaks
	 * emitted in updateHeightField.
	 */
	private static final float BEAM_WIDTH_SCALE = 1.4F;

	/**
	 * Extra ticks added to the end of the first sound loop and to topY; it also delays rings by
	 * distance, e.g. a sample 250 blocks from the origin gets its ring 24 ticks later.
	 */
	private static final float RAY_FAR = 24.0F;

	/** Ticks from impact until the impact phase ends. */
	private static final float STAR_HEIGHT = 13.96648F;

	/**
	 * Quad width of the spark streaks in the second beam buffer.
	 */
	private static final float EDGE_THICK = 0.1F;

	/** Chance of a cell emitting an extra spark. */
	private static final float SPARK_CHANCE = 0.15F;

	/**
	 * Scales the strongest plume strength into slots[12].
	 */
	private static final float FLOOR_ALPHA = 0.35F;

	/**
	 * Peak fade of a kept head once its first four ticks have passed.
	 */
	private static final float GLOW_ALPHA = 0.45F;

	/**
	 * Added to STAR_HEIGHT to bound the window in which renderWarning schedules landing sounds,
	 * and sent as slots[13].
	 */
	private static final float HEADER_W = 8.0F;

	/**
	 * Sent unchanged as slots[14].
	 */
	private static final float HEADER_H = 4.0F;

	/**
	 * Sent unchanged as slots[15].
	 */
	private static final float HEADER_D = 3.0F;

	/**
	 * Caps the number of beams handled per attack and sizes the per-beam ring key arrays.
	 */
	private static final int MAX_TARGETS = 3;

	/**
	 * Capacity of the sorted candidate arrays filled by collectNearest.
	 */
	private static final int MAX_CANDIDATES = 3;

	/** Distinct warned head positions that may keep their final sparks alive at once. */
	private static final int MAX_HITS = 3;

	/**
	 * Returned by iconSize.
	 */
	private static final int FLOAT_COUNT = 48;

	private static final double TWO_PI = 2.0 * Math.PI;

	/**
	 * The height field covers a 64 by 64 grid of cells around each beam origin; cell offsets -32
	 * to 31 map to indices 0 to 63.
	 */
	private static final int GRID_SIZE = 64;

	/**
	 * Shifts signed grid offsets to non-negative array indices.
	 */
	private static final int GRID_HALF = GRID_SIZE / 2;

	/** Marks a grid cell whose surface height could not be resolved. */
	private static final float NO_HEIGHT = 10_000.0F;

	/**
	 * Pitch of beam i is PULSE_SCALES[i % 4], so pitches repeat every four beams.
	 */
	private static final float[] PULSE_SCALES = {1.00F, 0.96F, 1.04F, 0.93F};

	/**
	 * Volume of the impact sound for beam i, repeating every three beams.
	 */
	private static final float[] WIDTH_SCALES = {1.00F, 0.75F, 0.60F};

	/**
	 * Reused every frame: addScreenEffects overwrites its arrays and then hands it to
	 * addScaledPass.
	 */
	private final IIII uniformBlock = new IIII();

	/** Last accepted sample: {x, z, distance to origin}. */
	private final double[] hit = new double[MAX_TARGETS];

	/**
	 * Candidate arrays are parallel, sorted by candDist ascending, and only the first candCount
	 * entries are valid; candCount is reset each frame.
	 */
	private final double[] candX = new double[MAX_CANDIDATES];

	private final double[] candZ = new double[MAX_CANDIDATES];

	private final double[] candDist = new double[MAX_CANDIDATES];

	private final float[] candTime = new float[MAX_CANDIDATES];

	private final float[] candValue = new float[MAX_CANDIDATES];

	private int candCount;

	/**
	 * Kept heads survive across frames until pruneTargets drops them by age or a height-field
	 * rebuild clears listCount.
	 */
	private final double[] listX = new double[MAX_HITS];

	private final double[] listZ = new double[MAX_HITS];

	private final float[] listTime = new float[MAX_HITS];

	private final float[] listValue = new float[MAX_HITS];

	private int listCount;

	/** Surface heights above the floor, per grid cell and beam slot (four slots per cell). */
	private final float[] heights = new float[GRID_SIZE * GRID_SIZE * 4];

	/**
	 * Context of the last height-field rebuild, compared by identity; a different object triggers
	 * a full rebuild.
	 */
	private Object lastSource;

	/**
	 * Per-beam keys for StreakBuffer.forKey; A holds the beam shells and B the sparks, and each
	 * rebuild stores fresh Objects here so every beam gets new keys.
	 */
	private final Object[] ringBuffersA = new Object[MAX_TARGETS];

	private final Object[] ringBuffersB = new Object[MAX_TARGETS];

	/**
	 * Camera x and z recorded by the last emitBeams; locked is false until the first emission
	 * after a rebuild.
	 */
	private double lockX;

	private double lockZ;

	private boolean locked;

	/**
	 * Shared scratch position for block queries; surfaceHeight, blockTop and groundHeight each
	 * overwrite it, so a caller cannot rely on its value after calling another of them.
	 */
	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

	/**
	 * Registers one shared instance under the name from constant$0.
	 */
	public static void register(I1l1 registry) {
		registry.register(constant$0(), new lI1I());
	}

	@Override
	public void drawTelegraph(IlIl ctx) {
		renderWarning(ctx);
	}

	/**
	 * Called every frame; it passes the same ticks to the tracker each time and only schedules
	 * landing sounds for beams inside their short post-impact window.
	 */
	private void renderWarning(IlIl ctx) {
		MoveDefinition attack = ctx.getAttack();
		float t = ctx.getCurrent();
		// A NaN current time schedules nothing, not even the opening cue.
		if (Float.isNaN(t)) {
			return;
		}
		// Opening cue at tick -windup, the start of the windup.
		ctx.getTracker().playAtProgress(-attack.windup, constant$1(), 1.0F, 1.0F);
		// The airborne flag selects which set of beam groups the move uses; at most three of them
		// are handled.
		boolean wet = ctx.isAirborne();
		int sampleCount = Math.min(attack.groupCount(wet), MAX_TARGETS);
		// Point 0 is the origin every beam is shifted from, so nothing more is scheduled until it
		// is fixed.
		if (sampleCount <= 0 || !ctx.isPointFixed(0)) return;

		int slot = STATE.ordinal();
		int span = Math.max(1, attack.phaseNumber);
		double cell = IIlI.radius(span);
		double radius = IIlI.gap(span);
		Vec3 handOrigin = ctx.getPoint(0);
		Vec3 cursor0 = IIIlI.getCameraPos();
		// Warning start is the later of point 0's fix tick and -windup, plus the row's lead; e.g.
		// windup 20 and fixed at -10 gives -10 plus the lead; with no points it is -windup plus
		// the lead.
		int warnStart = (attack.pointCount() > 0 ? Math.max(attack.point(0).fixedAt(), -attack.windup) : -attack.windup)
				+ cyou.rimuru.mrityu.boss.attack.AttackMath.MARK_LEAD_TICKS[slot];
		int firstImpact = attack.group(wet, 0).do_();
		int lastImpact = attack.group(wet, sampleCount - 1).do_();
		// First loop runs from the first beam's warning tick to 28 ticks past the last beam's
		// warning tick (WARN_LEAD plus RAY_FAR).
		ctx.getTracker().startLoop(constant$2(), firstImpact - attack.windup, lastImpact - attack.windup + WARN_LEAD + RAY_FAR,
				1.0F, cursor0);
		ctx.getTracker().startLoop(constant$3(), warnStart, lastImpact - cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[slot],
				1.0F, cursor0);
		// Each beam gets three cues (warning, close mark, impact) sharing one pitch; the impact
		// volume comes from WIDTH_SCALES.
		for (int i = 0; i < sampleCount; i++) {
			int impactTime = attack.group(wet, i).do_();
			float pitch = PULSE_SCALES[i % PULSE_SCALES.length];
			ctx.getTracker().playNonSpatialAtProgress(impactTime - attack.windup + WARN_LEAD, constant$4(), 1.0F, pitch);
			ctx.getTracker().playNonSpatialAtProgress(impactTime - cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[slot], constant$5(), 1.0F, pitch);
			ctx.getTracker().playNonSpatialAtProgress(impactTime, constant$6(), WIDTH_SCALES[i % WIDTH_SCALES.length], pitch);
			// Landing sounds are only looked for from impact until STAR_HEIGHT plus HEADER_W ticks
			// later; e.g. impact 30 gives the window 30 to about 51.97.
			if (t < impactTime || t > impactTime + STAR_HEIGHT + HEADER_W) {
				continue;
			}
			// Seed and landing origin must match what addScreenEffects uses so the same cells are
			// sampled.
			Vec3 landing = IIlI.shift(handOrigin, span, i);
			int seed = IIlI.scaled(ctx.computeSeed(), i);
			double rootX = Math.floor(landing.x);
			double rootZ = Math.floor(landing.z);
			// Camera cell index relative to the floored landing origin; the 3 by 3 block of cells
			// around it is searched.
			int cameraX = Mth.floor((cursor0.x - rootX) / cell);
			int cameraZ = Mth.floor((cursor0.z - rootZ) / cell);
			// Nearest beam sample to the camera among the surrounding cells.
			double best = Double.MAX_VALUE;
			double bestX = 0.0;
			double bestZ = 0.0;
			double bestDist = 0.0;
			for (int gx = cameraX - 1; gx <= cameraX + 1; gx++) {
				for (int gz = cameraZ - 1; gz <= cameraZ + 1; gz++) {
					// sampleCell leaves the accepted point in hit, which is read straight away
					// before the next call overwrites it.
					if (sampleCell(gx, gz, seed, cell, radius, rootX, rootZ, landing)) {
						double distance = Math.hypot(hit[0] - cursor0.x, hit[1] - cursor0.z);
						if (distance < best) {
							best = distance;
							bestX = hit[0];
							bestZ = hit[1];
							bestDist = hit[2];
						}
					}
				}
			}
			// The landing travels outward at 17.9 blocks per tick, e.g. a sample 179 blocks from
			// its origin arrives 10 ticks after impact.
			float arrival = (float) impactTime + (float) (bestDist / 17.9);
			// best still at Double.MAX_VALUE means no cell was accepted; otherwise the sound is
			// scheduled only up to 6 ticks after arrival.
			if (best != Double.MAX_VALUE && ctx.isInRange(arrival) && !(t - arrival > 6.0F)) {
				double groundY = surfaceHeight(Minecraft.getInstance().level, Mth.floor(bestX), Mth.floor(bestZ));
				// An unresolved surface height falls back to the origin's y.
				Vec3 impact = new Vec3(bestX, Double.isNaN(groundY) ? handOrigin.y : groundY, bestZ);
				ctx.getTracker().playAtProgressAt(arrival, constant$7(), 1.0F, pitch, impact);
				// The distance sound is tied to the state at point 0 and only scheduled once the
				// player is ready.
				if (ctx.isPlayerReady()) {
					ctx.getTracker().playDistanceSound(impact, ctx.stateAt(0), 2.0F);
				}
			}
		}
	}

	@Override
	public void addScreenEffects(IlIl ctx, ScreenEffects out) {
		// Runs every frame; the height field is rebuilt before beams are emitted because emitBeams
		// reads the cached heights.
		MoveDefinition attack = ctx.getAttack();
		boolean wet = ctx.isAirborne();
		int sampleCount = Math.min(attack.groupCount(wet), MAX_TARGETS);
		if (sampleCount <= 0 || !ctx.isPointFixed(0)) return;

		float t = ctx.getCurrent();
		int span = Math.max(1, attack.phaseNumber);
		int slot = STATE.ordinal();
		double cell = IIlI.radius(span);
		double radius = IIlI.gap(span);

		ClientLevel level = Minecraft.getInstance().level;
		Vec3 handOrigin = ctx.getPoint(0);
		// Ground under the origin, used as the reference floor that cached heights are stored
		// relative to.
		double resolvedGround = groundHeight(level, handOrigin);
		updateHeightField(ctx, attack, wet, sampleCount, span, handOrigin, resolvedGround, level);

		Vec3 cursor0 = IIIlI.getCameraPos();
		// Beams are re-emitted once the camera has moved far enough from the last anchor.
		if (!locked || Math.hypot(cursor0.x - lockX, cursor0.z - lockZ) > 12.0) {
			emitBeams(ctx, attack, wet, sampleCount, span, handOrigin, resolvedGround, cursor0);
		}

		float[] slots = uniformBlock.matrix;
		float[] vectors = uniformBlock.vectors;
		// Cleared each frame so entries from beams or heads no longer present do not linger.
		Arrays.fill(vectors, 0f);
		// Without a level the floor defaults to y -64.
		double bottomAbsY = level == null ? -64.0 : level.getMinY();
		float plumeStrength = 0f;
		float augmentStrength = 0f;
		candCount = 0;
		// Each beam writes its vec4 pair, raises the two strengths and contributes candidates
		// before pruning.
		for (int i = 0; i < sampleCount; i++) {
			int impactTime = attack.group(wet, i).do_();
			float start = impactTime - attack.windup + WARN_LEAD;
			int seed = IIlI.scaled(ctx.computeSeed(), i);
			Vec3 landing = IIlI.shift(handOrigin, span, i);
			// Each beam takes two vec4s (eight floats), e.g. beam 2 fills floats 16 to 23; the
			// second float of the first vec4 stays zero.
			int base = i * 2 * 4;
			vectors[base] = (float) (landing.x - cursor0.x);
			vectors[base + 2] = (float) (landing.z - cursor0.z);
			vectors[base + 3] = (float) cell;
			// Seconds since the warning start and since impact, at 20 ticks per second.
			vectors[base + 4] = (t - start) / 20.0F;
			vectors[base + 5] = (t - impactTime) / 20.0F;

			vectors[base + 6] = UniformBuffer.lowHalf(seed);
			vectors[base + 7] = UniformBuffer.highHalf(seed);
			// tip ramps from 0 to 1 over the 10 ticks after the warning start.
			float tip = (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(start, start + 10.0, t);
			float impactAt = impactTime - cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[slot];
			// Plume strength rises with tip and falls back to zero between the close mark and 2
			// ticks after impact; the maximum over beams is kept.
			plumeStrength = Math.max(plumeStrength, tip * (1f - (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(impactAt,
					impactTime + 2.0, t)));
			float augmentAt = impactTime + STAR_HEIGHT + cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[slot];
			// Augment strength loses 55% approaching impact and falls to zero over the linger time
			// starting STAR_HEIGHT plus the hold after impact.
			augmentStrength = Math.max(augmentStrength,
					tip * (1f
					- 0.55f * (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(impactAt, impactTime, t))
					* (1f
					- (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(augmentAt,
					augmentAt + cyou.rimuru.mrityu.boss.attack.AttackMath.LINGER_TICKS[slot], t)));
			updateSegment(i, t, impactTime);
			collectNearest(landing, i, seed, cell, radius, impactTime, t, cursor0);
		}
		// Pruning runs once, after every beam has staged its candidates for this frame.
		pruneTargets(t);

		boolean contact = false;
		float nearestFade = 0f;
		int nearest = -1;
		// Age after which a kept head starts its final fade.
		float abyssHold = cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[slot] + cyou.rimuru.mrityu.boss.attack.AttackMath.LINGER_TICKS[slot];
		for (int hit = 0; hit < listCount; hit++) {
			// Kept heads follow the beam entries, e.g. three beams put the first head at float 24;
			// three beams and three heads fill floats 0 to 47.
			int beam = (sampleCount + hit) * 2 * 4;
			float age = t - listTime[hit];
			vectors[beam] = (float) (listX[hit] - cursor0.x);
			vectors[beam + 2] = (float) (listZ[hit] - cursor0.z);
			vectors[beam + 5] = age / 20.0F;
			vectors[beam + 6] = listValue[hit];
			float fade;
			// During the first four ticks a head counts as contact and its fade drops from 1 to
			// 0.5, e.g. age 2 gives 0.75.
			if (age < 4.0F) {
				contact = true;
				fade = 1f - 0.5f * age / 4.0F;
			} else {
				// After that the fade starts at GLOW_ALPHA and falls to zero over the fade ticks
				// once the age passes hold plus linger.
				fade = GLOW_ALPHA * (1f
						- (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(abyssHold, abyssHold
						+ cyou.rimuru.mrityu.boss.attack.AttackMath.FADE_TICKS[slot], age));
			}
			// The brightest head is kept; a head with zero fade is never selected.
			if (fade > nearestFade) {
				nearestFade = fade;
				nearest = hit;
			}
		}

		// Anchor of the emitted beams, stored after the particle entries.
		int before = 48;
		vectors[before] = (float) (lockX - cursor0.x);
		vectors[before + 2] = (float) (lockZ - cursor0.z);
		vectors[before + 3] = NEAR_RANGE;
		// Total number of entries in vectors (beams plus kept heads).
		slots[0] = sampleCount + listCount;
		slots[1] = t / 20.0F;
		slots[2] = ctx.randomAt(0);
		slots[3] = 1f;
		// Level floor relative to the camera height.
		slots[4] = (float) (bottomAbsY - cursor0.y);
		slots[5] = slot;
		slots[6] = (float) cell;
		slots[7] = (float) radius;
		// Fractional x and z of the origin within its block.
		slots[8] = (float) (handOrigin.x - Math.floor(handOrigin.x));
		slots[9] = (float) (handOrigin.z - Math.floor(handOrigin.z));
		slots[10] = 0;
		slots[11] = sampleCount;
		// Floor strength is the strongest plume scaled by FLOOR_ALPHA.
		slots[12] = FLOOR_ALPHA * plumeStrength;
		slots[13] = HEADER_W;
		slots[14] = HEADER_H;
		slots[15] = HEADER_D;

		// Applied at the brightest head, at camera height, only if a head has positive fade.
		if (nearest >= 0) {
			out.applyAt(new Vec3(listX[nearest], cursor0.y, listZ[nearest]), nearestFade);
		}
		// Shake scales with the strongest augment strength among the beams.
		out.applyEffect(cyou.rimuru.mrityu.boss.attack.AttackMath.HIT_SHAKE[slot] * augmentStrength);
		// contact is true while any kept head is younger than four ticks.
		out.addScaledPass(constant$8(), STATE, contact, uniformBlock);
	}

	/** Advances both particle buffers of one beam while it is live. */
	private void updateSegment(int beam, float t, int emit) {
		int slot = STATE.ordinal();
		// Ticks since this beam's impact; the buffers are advanced from 6 ticks before impact
		// until hold, linger, STAR_HEIGHT and fade have all passed.
		float elapsed = t - emit;
		float live = cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[slot]
				+ cyou.rimuru.mrityu.boss.attack.AttackMath.LINGER_TICKS[slot]
				+ STAR_HEIGHT
				+ cyou.rimuru.mrityu.boss.attack.AttackMath.FADE_TICKS[slot];
		if (elapsed >= -6.0F && elapsed <= live) {
			// Both buffers are keyed by this beam's current ring keys, so they stay valid only
			// until the next rebuild replaces the keys.
			StreakBuffer.forKey(ringBuffersA[beam]).show(t / 20.0F, 1.0F);
			StreakBuffer.forKey(ringBuffersB[beam]).show(t / 20.0F, 1.0F);
		}
	}

	/**
	 * Drops kept heads past their lifetime, then admits this frame's nearest candidates that are not
	 * already kept, up to {@link #MAX_HITS}.
	 */
	private void pruneTargets(float t) {
		int palette = STATE.ordinal();
		// A kept head lives for hold plus linger plus fade ticks after its arrival.
		float rowLife = cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[palette] + cyou.rimuru.mrityu.boss.attack.AttackMath.LINGER_TICKS[palette] + cyou.rimuru.mrityu.boss.attack.AttackMath.FADE_TICKS[palette];
		int write = 0;
		// Compacts in place, keeping the survivors' order.
		for (int read = 0; read < listCount; read++) {
			if (t - listTime[read] <= rowLife) {
				listX[write] = listX[read];
				listZ[write] = listZ[read];
				listTime[write] = listTime[read];
				listValue[write] = listValue[read];
				write++;
			}
		}
		listCount = write;

		// Candidates are admitted nearest first until three heads are kept; the rest are dropped
		// for this frame.
		for (int candidate = 0; candidate < candCount && listCount < MAX_HITS; candidate++) {
			boolean duplicate = false;
			for (int kept = 0; kept < listCount; kept++) {
				// Coordinates within 0.01 on both axes count as the same head; because
				// collectNearest offers the same landing for four ticks, this keeps it from being
				// added again and preserves its first arrival time.
				duplicate |= Math.abs(listX[kept] - candX[candidate]) < 0.01
						&&
						Math.abs(listZ[kept] - candZ[candidate]) < 0.01;
			}
			if (!duplicate) {
				listX[listCount] = candX[candidate];
				listZ[listCount] = candZ[candidate];
				listTime[listCount] = candTime[candidate];
				listValue[listCount] = candValue[candidate];
				listCount++;
			}
		}
	}

	/**
	 * Rebuilds the surface height field and the ring particles whenever the attack source changes,
	 * then advances the ring particles.
	 */
	private void updateHeightField(IlIl ctx, MoveDefinition attack, boolean wet, int sampleCount, int span,
								   Vec3 handOrigin, double bottomWorldY, ClientLevel level) {
		// The whole ring field is keyed by the context object itself.
		StreakBuffer field = StreakBuffer.forKey(ctx);
		// Latest ring tick over all beams; the caller guarantees at least one beam.
		float topY = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < sampleCount; i++) {
			topY = Math.max(topY,
					attack.group(wet, i).do_() - attack.windup + WARN_LEAD + RAY_FAR);
		}
		if (lastSource != ctx) {
			// Rebuild: clears rings and heights, makes fresh per-beam keys, caches heights and
			// emits rings.
			field.clear();
			field.setOrigin(handOrigin);
			Arrays.fill(heights, 0f);
			double resolvedCell = IIlI.radius(span);
			double resolvedRadius = IIlI.gap(span);
			// Grid reach in cells: cutoff distance at 256 divided by the cell size, rounded up,
			// plus one; the loops then run from -reach-1 to reach.
			int maxIsolatedRing = (int) Math.ceil(cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(256.0) / resolvedCell) + 1;
			boolean linkedRing = true;
			for (int i = 0; i < sampleCount; i++) {
				float linkedAge = attack.group(wet, i).do_() - attack.windup + WARN_LEAD;
				int seed = IIlI.scaled(ctx.computeSeed(), i);
				Vec3 impactOrigin = IIlI.shift(handOrigin, span, i);
				// Fresh keys make emitBeams and updateSegment use new buffers for this beam.
				ringBuffersA[i] = new Object();
				ringBuffersB[i] = new Object();
				double rootX = Math.floor(impactOrigin.x);
				double rootZ = Math.floor(impactOrigin.z);
				for (int gx = -maxIsolatedRing - 1; gx <= maxIsolatedRing; gx++) {
					for (int gz = -maxIsolatedRing - 1; gz <= maxIsolatedRing; gz++) {
						if (!sampleCell(gx, gz, seed, resolvedCell, resolvedRadius, rootX, rootZ, impactOrigin)) {
							continue;
						}
						// Index of beam i's slot in cell (gx, gz), e.g. gx 0, gz 0, beam 1 gives
						// ((32 * 64) + 32) * 4 + 1 = 8321.
						int cell = ((gz + GRID_HALF) * GRID_SIZE + gx + GRID_HALF) * 4 + i;
						// hit holds the point accepted by the sampleCell call just above.
						double worldY = surfaceHeight(level, Mth.floor(hit[0]), Mth.floor(hit[1]));
						if (Double.isNaN(worldY)) {
							// The sentinel makes emitBeams and collectNearest skip this cell.
							heights[cell] = NO_HEIGHT;
							continue;
						}
						// Heights are stored relative to the reference floor and restored by
						// adding it back in emitBeams.
						heights[cell] = (float) (worldY - bottomWorldY);
						float surfaceFade = (float) cyou.rimuru.mrityu.boss.attack.AttackMath.fade(hit[2], 256.0);
						// Emission stops for good once the buffer refuses a particle.
						if (!linkedRing) {
							// Heights are still cached for the remaining cells; only ring emission
							// is skipped.
							continue;
						}
						// Each ring is set one block from its sample in a hashed direction.
						double angle = LayoutHash.unitHash(gx, gz, seed, 3) * TWO_PI;
						double canopyX = hit[0] + Math.cos(angle);
						double canopyZ = hit[1] + Math.sin(angle);
						// Ring age in seconds: the beam's warning tick plus up to RAY_FAR ticks
						// scaled by distance over 250.
						float canopyAge = (linkedAge + RAY_FAR * (float) (hit[2] / 250.0)) / 20.0F;
						float canopyBirth = canopyAge - 0.2F;
						// The buffer's return value decides whether any later ring in this rebuild
						// is emitted.
						linkedRing = field.addStreak(canopyX, worldY, canopyZ, canopyAge,
								canopyX, worldY + BEAM_HEIGHT, canopyZ, canopyBirth, canopyBirth,
								NEAR_RANGE,
								BEAM_WIDTH_SCALE * surfaceFade,
								0);
					}
				}
			}
			// Clearing the lock forces emitBeams this frame; kept heads from the previous source
			// are discarded.
			lastSource = ctx;
			locked = false;
			listCount = 0;
		}
		// Rings are advanced until 10 ticks past topY.
		if (ctx.getCurrent() <= topY + 10.0F) {
			field.show(ctx.getCurrent() / 20.0F, 1.0F);
		}
	}

	/** Refills both beam buffers of every beam from the height field, skipping cells near the camera. */
	private void emitBeams(IlIl ctx, MoveDefinition attack, boolean wet, int sampleCount, int span,
						   Vec3 handOrigin, double bottomWorldY, Vec3 beamSource) {
		// Recording the camera position means beams are rebuilt only after it moves more than 12
		// blocks.
		lockX = beamSource.x;
		lockZ = beamSource.z;
		locked = true;

		double cell = IIlI.radius(span);
		double radius = IIlI.gap(span);
		int maxIsolatedRing = (int) Math.ceil(cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(256.0) / cell) + 1;
		int slot = STATE.ordinal();
		float highlightTicks = cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[slot] / 20.0F;
		float glowTicks = cyou.rimuru.mrityu.boss.attack.AttackMath.LINGER_TICKS[slot] / 20.0F;
		for (int i = 0; i < sampleCount; i++) {
			int impactTime = attack.group(wet, i).do_();
			int seed = IIlI.scaled(ctx.computeSeed(), i);
			Vec3 impactOrigin = IIlI.shift(handOrigin, span, i);

			// Both buffers are cleared, so each emission replaces the previous beams of that beam
			// slot.
			StreakBuffer shell = StreakBuffer.forKey(ringBuffersA[i]);
			shell.clear();
			shell.setOrigin(impactOrigin);
			shell.setColor(1.0f, 1.0f, 1.0f, 0.0f).setBrightness(1.0f)
					.setOffset(0.0f, 0.0f, 0.6f);
			StreakBuffer chord = StreakBuffer.forKey(ringBuffersB[i]);
			chord.clear();
			chord.setOrigin(impactOrigin);
			chord.setColor(1.0f, 1.0f, 1.0f, 0.0f).setBrightness(1.0f)
					.setOffset(0.0f, 0.0f, 0.6f)
					.setFacing(true).setQuadSize(EDGE_THICK, 2.0F);
			double rootX = Math.floor(impactOrigin.x);
			double rootZ = Math.floor(impactOrigin.z);
			// Same grid and sampling as the rebuild, so every accepted cell has a cached height.
			for (int gx = -maxIsolatedRing - 1; gx <= maxIsolatedRing; gx++) {
				for (int gz = -maxIsolatedRing - 1; gz <= maxIsolatedRing; gz++) {
					if (!sampleCell(gx, gz, seed, cell, radius, rootX, rootZ, impactOrigin)) {
						continue;
					}
					int cellSlot = ((gz + GRID_HALF) * GRID_SIZE + gx + GRID_HALF) * 4 + i;
					float worldY = heights[cellSlot];
					double distToCursor = Math.hypot(hit[0] - beamSource.x, hit[1] - beamSource.z);
					// Cells without a height and cells within 40 blocks of the camera get no beam.
					if (worldY >= NO_HEIGHT || distToCursor < 40.0) {
						continue;
					}
					// Beams start 4 blocks below the cached surface.
					double sinkY = bottomWorldY + worldY - 4.0;

					// Half length is four times the camera distance, clamped to 300 to 1600, e.g.
					// 100 blocks gives 400, 50 gives 300 and 500 gives 1600.
					double halfLength = Math.max(300.0, Math.min(1600.0, 4.0 * distToCursor));

					double rise = 4.0 + halfLength;
					// Arrival in seconds, using the same 17.9 blocks per tick spread as the
					// sounds.
					float arrival = ((float) impactTime + (float) (hit[2] / 17.9)) / 20.0F;
					// Speed falls with distance from the camera (factor 1 at 40 blocks) and with
					// the sample's fade, times a hashed 0.6 to 1.4.
					float speed = 2.4F * (float) (cyou.rimuru.mrityu.boss.attack.AttackMath.fade(hit[2], 256.0)
							* Math.pow(40.0 / distToCursor, 0.75))
							* (0.6F + 0.8F * (float) LayoutHash.unitHash(gx, gz, seed, 4));
					shell.addStreak(hit[0], sinkY, hit[1], arrival,
							hit[0], sinkY + rise, hit[1], arrival - 0.1F,
							arrival - 0.1F - 0.15F,
							(float) (3.0 * rise), speed, 0);
					// Hash channel 7 below SPARK_CHANCE adds a spark for this cell.
					if (LayoutHash.unitHash(gx, gz, seed, 7) < SPARK_CHANCE) {
						double sparkRise = 4.0
								+ Math.min(300.0, halfLength)
								* (0.35 + 0.65 * LayoutHash.unitHash(gx, gz, seed, 5));
						// Spark appears after the hold plus a hashed 45% to 85% of the linger
						// time.
						float age = arrival + highlightTicks + glowTicks
								* (0.45F + 0.4F * (float) LayoutHash.unitHash(gx, gz, seed, 6));
						chord.addStreak(hit[0], sinkY - 1.0, hit[1],
								age + 0.05F,
								hit[0], sinkY, hit[1], age,
								arrival + 0.6F * highlightTicks, (float) sparkRise,
								0.18F * speed, 1);
					}
				}
			}
		}
	}

	/**
	 * Stages the up to {@link #MAX_CANDIDATES} cells nearest to the camera whose beam landed less than
	 * four ticks ago, sorted by distance.
	 */
	private void collectNearest(Vec3 landing, int beam, int seed, double cell, double radius, int impactTime,
								float t, Vec3 camera) {
		double rootX = Math.floor(landing.x);
		double rootZ = Math.floor(landing.z);
		int cameraX = Mth.floor((camera.x - rootX) / cell);
		int cameraZ = Mth.floor((camera.z - rootZ) / cell);
		// Searches the 7 by 7 block of cells around the camera.
		for (int gx = cameraX - 3; gx <= cameraX + 3; gx++) {
			for (int gz = cameraZ - 3; gz <= cameraZ + 3; gz++) {
				// Cells outside the 64 by 64 grid are skipped so the heights index stays in range.
				if (gx + GRID_HALF < 0 || gx + GRID_HALF >= GRID_SIZE || gz + GRID_HALF < 0 || gz + GRID_HALF >= GRID_SIZE
						|| !sampleCell(gx, gz, seed, cell, radius, rootX, rootZ, landing)) {
					continue;
				}
				float arrival = (float) impactTime + (float) (hit[2] / 17.9);
				float age = t - arrival;
				// Only landings from the last four ticks with a known surface height are staged.
				if (age < 0.0F || age >= 4.0F
						|| heights[((gz + GRID_HALF) * GRID_SIZE + gx + GRID_HALF) * 4 + beam] >= NO_HEIGHT) {
					continue;
				}
				double distance = Math.hypot(hit[0] - camera.x, hit[1] - camera.z);
				int insert;
				// Insertion sort: larger entries shift up one place and the last falls off when
				// full; e.g. distances [5, 9, 12] plus 7 give [5, 7, 9], while 15 is discarded.
				for (insert = candCount; insert > 0 && candDist[insert - 1] > distance; insert--) {
					if (insert < MAX_CANDIDATES) {
						candX[insert] = candX[insert - 1];
						candZ[insert] = candZ[insert - 1];
						candDist[insert] = candDist[insert - 1];
						candTime[insert] = candTime[insert - 1];
						candValue[insert] = candValue[insert - 1];
					}
				}
				if (insert < MAX_CANDIDATES) {
					candX[insert] = hit[0];
					candZ[insert] = hit[1];
					candDist[insert] = distance;
					candTime[insert] = arrival;
					// Value sent with the head, from hash channel 3 scaled by 64.
					candValue[insert] = (float) LayoutHash.unitHash(gx, gz, seed, 3) * 64.0F;
					candCount = Math.min(MAX_CANDIDATES, candCount + 1);
				}
			}
		}
	}

	/** Jittered sample of one grid cell; on acceptance stores {x, z, distance} in {@link #hit}. */
	private boolean sampleCell(int gx, int gz, int seed, double cell, double radius,
								double rootX, double rootZ, Vec3 handOrigin) {
		// offset is 2 * radius / cell, so a hash 0.5 away from 0.5 moves the point radius blocks
		// from the cell centre; e.g. cell 8 and radius 2 give offset 0.5 and a 2 block shift.
		double offset = 2.0 * radius / cell;
		double sampleX = rootX + (gx + 0.5 + (LayoutHash.unitHash(gx, gz, seed, 0) - 0.5) * offset) * cell;
		double sampleZ = rootZ + (gz + 0.5 + (LayoutHash.unitHash(gx, gz, seed, 1) - 0.5) * offset) * cell;
		double distance = Math.hypot(sampleX - handOrigin.x, sampleZ - handOrigin.z);
		// Points whose distance fade is at most 0.08 are rejected.
		if (cyou.rimuru.mrityu.boss.attack.AttackMath.fade(distance, 256.0) <= 0.08) {
			return false;
		}
		// Thinning: the point survives only when hash channel 2 is below 1 minus smoothstep(64,
		// 250, distance).
		if (LayoutHash.unitHash(gx, gz, seed, 2) >= 1.0 - cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(64.0, 250.0, distance)) {
			return false;
		}
		// Results go to the shared hit array rather than a new object; callers read it before the
		// next call.
		hit[0] = sampleX;
		hit[1] = sampleZ;
		hit[2] = distance;
		return true;
	}

	@Override
	public void drawIcon(IconCanvas out, int centerVertex) {
		// Three vertical strokes of differing height, each with a circle above it.
		out.setColor(centerVertex);
		out.line(-0.55f, -0.90f, -0.55f, 0.18f, 0.07f);
		out.line(0.0f, -0.60f, 0.0f, 0.43f, 0.07f);
		out.line(0.55f, -0.95f, 0.55f, 0.08f, 0.07f);
		out.circle(-0.55f, 0.45f, 0.20f, 0.07f);
		out.circle(0.0f, 0.70f, 0.20f, 0.07f);
		out.circle(0.55f, 0.35f, 0.20f, 0.07f);
	}

	@Override
	public int iconSize() {
		return FLOAT_COUNT;
	}

	/**
	 * Surface height at a block column, or NaN when it cannot be resolved.
	 */
	private double surfaceHeight(ClientLevel level, int x, int z) {
		// Flat worlds always report 65 without touching the level.
		if (AttackRuntime.isFlatWorld()) {
			return 65.0;
		}
		// x >> 4 and z >> 4 give chunk coordinates; unloaded chunks yield NaN.
		if (level == null || !level.hasChunk(x >> 4, z >> 4)) {
			return Double.NaN;
		}
		// The heightmap y is the first position above the top motion-blocking, non-leaf block.
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// A column with nothing above the world floor yields NaN.
		if (y <= level.getMinY()) {
			return Double.NaN;
		}
		return blockTop(level, x, y, z);
	}

	/**
	 * Top surface of the block below y: its shape's maximum y, or y itself for an empty shape;
	 * e.g. a bottom slab at y - 1 gives y - 0.5.
	 */
	private double blockTop(ClientLevel level, int x, int y, int z) {
		cursor.set(x, y - 1, z);
		VoxelShape shape = level.getBlockState(cursor).getShape(level, cursor);
		double top = shape.isEmpty() ? y : y - 1 + shape.max(Direction.Axis.Y);
		cursor.set(x, y, z);
		BlockState above = level.getBlockState(cursor);
		// A snow layer at y raises the top by its own shape height.
		if (above.is(Blocks.SNOW)) {
			top = y + above.getShape(level, cursor).max(Direction.Axis.Y);
		}
		return top;
	}

	/**
	 * Reference floor under the origin, falling back to the origin's y when nothing is found.
	 */
	private double groundHeight(ClientLevel level, Vec3 handOrigin) {
		int x = Mth.floor(handOrigin.x);
		int z = Mth.floor(handOrigin.z);
		double surface = surfaceHeight(level, x, z);
		if (Double.isNaN(surface)) {
			return handOrigin.y;
		}
		// A surface no more than half a block above the origin is taken directly.
		if (level == null || surface <= handOrigin.y + 0.5) {
			return surface;
		}

		// The origin is below the heightmap surface: look for the floor just beneath it.
		cursor.set(x, Mth.floor(handOrigin.y + 0.2), z);
		// Scans at most eight blocks downward for the first block with a collision shape.
		for (int i = 0; i < 8; i++) {
			cursor.setY(cursor.getY() - 1);
			VoxelShape shape = level.getBlockState(cursor).getCollisionShape(level, cursor);
			if (!shape.isEmpty()) {
				// Passing y + 1 makes blockTop inspect the solid block that was found.
				return blockTop(level, x, cursor.getY() + 1, z);
			}
		}
		return handOrigin.y;
	}

	/**
	 * The key is (class name hash * 31 + s hash) XOR a constant; each char is then XORed with bits
	 * 16 and up of a linear congruential sequence advanced once per char.
	 */
	private static Object de(MethodHandles.Lookup lookup, String s, Class c, String s1) {
		int i = lookup.lookupClass().getName().hashCode() * 31 + s.hashCode() ^ 0x17a8892d;
		char[] cs = s1.toCharArray();
		for (int i1 = 0; i1 < cs.length; i1++) {
			i = i * 1103515245 + 12345;
			cs[i1] ^= i >>> 16;
		}
		// long and int results pack the first four or two chars, 16 bits each; other types return
		// the interned string.
		if (c == long.class) {
			return (long) cs[0] << 48 | (long) cs[1] << 32 | (long) cs[2] << 16 | cs[3];
		}
		if (c == int.class) {
			return cs[0] << 16 | cs[1];
		}
		return new String(cs).intern();
	}

	/**
	 * Cell 0; the first call links the value and caches it or its LinkageError, and later calls
	 * return the cached value or rethrow that same error.
	 */
	private static String constant$0() {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * Cell 1; looks up the static helper with type$0's signature and converts reflective failures
	 * into LinkageErrors via failure.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(lI1I.class, "", type$0()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * (Lookup, String, Class, String) returning Object, the signature of de.
	 */
	private static MethodType type$0() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Cell 2; name of the opening cue scheduled at -windup.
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
	 * Cell 3; name of the loop ending 28 ticks past the last warning.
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
	 * Cell 4; name of the loop from the warning start to the last close mark.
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
	 * Cell 5; name of the per-beam warning cue.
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
	 * Cell 6; name of the per-beam close-mark cue.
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
	 * Cell 7; name of the per-beam impact cue.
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
	 * Cell 8; name of the positioned landing sound.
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
	 * Cell 9; name passed to addScaledPass.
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

	/** Uploads four vec4 parameter rows and the per-particle vec4 array; its name keys its strings. */
	private static final class IIII implements Consumer<Uniforms> {
		/**
		 * Four vec4 rows of scalar parameters, indices assigned in addScreenEffects.
		 */
		final float[] matrix = new float[16];
		/**
		 * Sixteen vec4s: two per beam or kept head, with the camera anchor at floats 48 to 51.
		 */
		final float[] vectors = new float[64];

		@Override
		public void accept(Uniforms uniforms) {
			// Rows are uploaded in index order, followed by the vec4 array.
			uniforms.f4(constant$9(), matrix[0], matrix[1], matrix[2], matrix[3]);
			uniforms.f4(constant$10(), matrix[4], matrix[5], matrix[6], matrix[7]);
			uniforms.f4(constant$11(), matrix[8], matrix[9], matrix[10], matrix[11]);
			uniforms.f4(constant$12(), matrix[12], matrix[13], matrix[14], matrix[15]);
			uniforms.vec4s(constant$13(), vectors);
		}

		/**
		 * Same scheme as de with a different constant; the lookup class here is this nested class,
		 * so its name enters the key.
		 */
		private static Object rrr(MethodHandles.Lookup lookup, String s, Class c, String s1) {
			int i = lookup.lookupClass().getName().hashCode() * 31 + s.hashCode() ^ 0x5798d29e;
			char[] cs = s1.toCharArray();
			for (int i1 = 0; i1 < cs.length; i1++) {
				i = i * 1103515245 + 12345;
				cs[i1] ^= i >>> 16;
			}
			if (c == long.class) {
				return (long) cs[0] << 48 | (long) cs[1] << 32 | (long) cs[2] << 16 | cs[3];
			}
			if (c == int.class) {
				return cs[0] << 16 | cs[1];
			}
			return new String(cs).intern();
		}

		/**
		 * Cell 10; name of the first parameter row.
		 */
		private static String constant$9() {
			Linkage$ linked = Linkage$.cells.get(10);
			if (linked == null) {
				try {
					linked = Linkage$.keep(10,
							Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class, ""),
							null);
				} catch (LinkageError error) {
					linked = Linkage$.keep(10, null, error);
				}
			}
			return (String) linked.get();
		}

		/**
		 * Cell 11; finds this nested class's static helper with type$1's signature.
		 */
		private static MethodHandle handle$1() {
			Linkage$ linked = Linkage$.cells.get(11);
			if (linked == null) {
				try {
					linked = Linkage$.keep(11, MethodHandles.lookup().findStatic(IIII.class, "", type$1()), null);
				} catch (ReflectiveOperationException error) {
					linked = Linkage$.keep(11, null, Linkage$.failure(error));
				} catch (LinkageError error) {
					linked = Linkage$.keep(11, null, error);
				}
			}
			return (MethodHandle) linked.get();
		}

		private static MethodType type$1() {
			Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
			return MethodType.methodType(Object.class, parameters);
		}

		/**
		 * Cell 12; name of the second parameter row.
		 */
		private static String constant$10() {
			Linkage$ linked = Linkage$.cells.get(12);
			if (linked == null) {
				try {
					linked = Linkage$.keep(12,
							Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class, ""),
							null);
				} catch (LinkageError error) {
					linked = Linkage$.keep(12, null, error);
				}
			}
			return (String) linked.get();
		}

		/**
		 * Cell 13; name of the third parameter row.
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

		/**
		 * Cell 14; name of the fourth parameter row.
		 */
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

		/**
		 * Cell 15; name of the vec4 array.
		 */
		private static String constant$13() {
			Linkage$ linked = Linkage$.cells.get(15);
			if (linked == null) {
				try {
					linked = Linkage$.keep(15,
							Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class,
							""), null);
				} catch (LinkageError error) {
					linked = Linkage$.keep(15, null, error);
				}
			}
			return (String) linked.get();
		}
	}

	/** Lazily linked constants and method handles, cached per cell together with any linkage error. */
	private static final class Linkage$ {
		/**
		 * Sixteen slots, one per cached constant or handle, indices 0 to 15.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(16);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored result if two threads race, and the stored cell
			// is returned, which may not be the one just built.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// A cached failure is rethrown on every call, so a failed link fails the same way
				// each time.
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2];
		 * non-Error throwables are wrapped in BootstrapMethodError.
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

		/**
		 * Requires a bootstrap whose first of at least two parameters is a Lookup; the result is
		 * passed through identity of the class in arguments[2], which casts it to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception type picks the matching
		 * error, with IncompatibleClassChangeError as the default.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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

		/**
		 * The unchecked cast to T lets any throwable escape without being declared.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
