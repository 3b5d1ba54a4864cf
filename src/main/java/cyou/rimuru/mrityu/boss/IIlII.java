/*
 * Runs one timed boss leg on the server. It picks a center at the first listed player's block
 * column, or at a drop point off the boss, and holds the boss at an anchor. At fixed ticks it
 * prepares a lazy carve of a bowl-shaped hole, paints a central column of fill and pipe blocks,
 * damages living entities within MAX_RADIUS, and then widens the carve every tick while flinging
 * entities past the rim outward. The carve calls heightAt and stateFor for each column and block,
 * and ringRadius, ridgeStrength and noise shape both. A finisher attack then runs, and the leg
 * ends once it is ready or at a tick cap.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.lIII1;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.api.CarveApi;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Boss leg that carves a hole around a player and ends with a finisher attack. */
public final class IIlII extends BossBattle {

	// hole shape
	public static final double MAX_RADIUS = 200.0;
	// shape tuning: base scale, bowl depth, ridge pressure, rim belt width and
	// the core / shell radii of the central column.
	private static final double HALF = 0.5;
	private static final double SCALE;
	public static final double INNER_RADIUS = 44.0;
	public static final double DEPTH_DROP = 10.0;
	/**
	 * Multiplies ridge strength in heightAt, so a full ridge sinks a column by up to this many
	 * blocks.
	 */
	private static final double PRESSURE;
	private static final double RING_WIDTH = 18.0;
	public static final double EDGE_GAP = 2.5;
	/**
	 * Octagonal radius of the column whose heightAt is the fixed constantInt3 value and whose
	 * blocks buildLayout fills.
	 */
	public static final double CORE_RADIUS;
	/**
	 * Width the axis flanks of the column reach at the top layer.
	 */
	public static final double OUTER_RADIUS;
	/**
	 * Number of layers below maxY that carry flanks.
	 */
	public static final int DEEP_LAYERS;
	public static final int SHARED_CONSTANT = constantInt0();
	/**
	 * Minimum horizontal distance of the anchor from the center.
	 */
	private static final double SPAWN_CLEARANCE;

	static {
		// With HALF at 0.5, SCALE = min(1, √0.5) ≈ 0.7071, PRESSURE = 3.5, CORE_RADIUS ≈ 4.60,
		// OUTER_RADIUS ≈ 14.14, DEEP_LAYERS = round(42.43) = 42 and SPAWN_CLEARANCE ≈ 11.10. The
		// order matters because later values read SCALE and CORE_RADIUS.
		SCALE = Math.min(1.0, Math.sqrt(HALF));
		PRESSURE = 7 * Math.max(0.5, HALF);
		CORE_RADIUS = 6.5 * SCALE;
		OUTER_RADIUS = 20 * SCALE;
		DEEP_LAYERS = (int)Math.round(60 * SCALE);
		SPAWN_CLEARANCE = CORE_RADIUS + 4.5 + 2.0;
	}

	private final Vec3 center;
	private final int centerX;
	private final int centerZ;
	private final int topY;
	private final int minY;
	private final int maxY;
	private final int seed;
	/**
	 * Three phase angles in radians that come from the seed, so the rim wobble and ridge angles
	 * differ per seed but repeat for the same seed.
	 */
	private final double[] offsets = new double[3];
	/**
	 * Extra drop at the center that lets the shaft reach minY + 2, clamped to 0 when the surface
	 * is too close to the bottom.
	 */
	private final double depthFactor;
	/**
	 * When true, startCarve and loadChunks do nothing and finish leaves the boss where it is.
	 */
	private final boolean isSpecialDim;
	private final BlockState fillState = lIII1.BLACK_BLOCK.defaultBlockState();
	private final BlockState pipeState = lIII1.CONNECTING_BLOCK.defaultBlockState();
	/**
	 * Stays null until startCarve and in the special dimension, where runCarve then skips all
	 * block work.
	 */
	private CarveApi.Cut cut;
	/**
	 * Set by onStop so that a later onDropped does not restart a cancelled carve.
	 */
	private boolean cancelled;
	private final Vec3 anchor;          //! where the boss is held while the leg runs
	private final double anchorDrop;    //! the boss's height above ground at the start
	/**
	 * While true, if__5 pushes the boss toward anchor every tick.
	 */
	private boolean active;
	private boolean announced;
	/**
	 * Size of the full column layout, kept for the completion log.
	 */
	private int blockCount;

	//! the finisher attack and the progress at which it counts as done
	private IIlI attack;
	/**
	 * Tick count after which the finisher counts as done, until pickTarget replaces it from the
	 * attack's first hit group.
	 */
	private int threshold = constantInt1();
	private boolean finished;

	IIlII(II1l boss, long seed) {
		super(BossEventKind.break_, boss, seed);
		Vec3 bossPos = boss.position();
		List<? extends Player> players = do__15(serverLevel, bossPos);
		// With no player listed, the center falls back to the boss's drop point for the offset (0,
		// 0, 48).
		final Vec3 playerPos = players.isEmpty() ? boss.getDropPos(new Vec3(0, 0, 48)) : players.get(0).position();
		// Snaps to the middle of a block, e.g. x = -3.7 floors to -4 and becomes -3.5.
		double x = Mth.floor(playerPos.x) + 0.5;
		double z = Mth.floor(playerPos.z) + 0.5;
		// Loads the chunk that holds the center before do__12 is called for that column.
		serverLevel.getChunk(Mth.floor(x) >> 4, Mth.floor(z) >> 4);
		double surface = do__12(x, z);
		this.center = new Vec3(x, surface, z);
		this.centerX = Mth.floor(x);
		this.centerZ = Mth.floor(z);
		// The carve surface sits one block under the floored do__12 value.
		this.topY = Mth.floor(surface) - 1;
		this.minY = serverLevel.getMinY();
		this.maxY = serverLevel.getMaxY();
		this.seed = cyou.rimuru.mrityu.boss.attack.LayoutHash.seedSalt(seed);
		// Each offset takes the seed shifted right by 0, 11 and 22 bits, reduces it with floorMod
		// (never negative for a positive divisor) and divides by 1000.
		for (int i = 0; i < offsets.length; i++) offsets[i] = Math.floorMod(seed >> (i * 11), constantLong2()) / 1000.0;
		this.depthFactor = Math.max(topY - DEPTH_DROP - (minY + 2), 0.0);
		this.isSpecialDim = serverLevel.dimension() == SanctumDimension.KEY;
		// Must follow the assignment of center, which clampToCenter reads.
		this.anchor = clampToCenter(bossPos);
		// Never less than 2, so a boss on the ground still gets some height later in safeAnchor.
		this.anchorDrop = Math.max(bossPos.y - do__12(bossPos.x, bossPos.z), 2);
		addPosition(center);
	}

	//! Pushes a position that is too close to the center out to SPAWN_CLEARANCE.
	private Vec3 clampToCenter(Vec3 bossPos) {
		double dx = bossPos.x - center.x;
		double dz = bossPos.z - center.z;
		double horizontal = Math.hypot(dx, dz);
		if (horizontal >= SPAWN_CLEARANCE) return bossPos;
		// Within 0.001 of the center the direction defaults to +X to avoid dividing by almost
		// zero; a boss 3 blocks east lands at center.x + 11.10 with its y kept.
		double nx = horizontal < 0.001 ? 1.0 : dx / horizontal;
		double nz = horizontal < 0.001 ? 0.0 : dz / horizontal;
		return new Vec3(center.x + nx * SPAWN_CLEARANCE, bossPos.y, center.z + nz * SPAWN_CLEARANCE);
	}

	//! Hole radius at a tick offset: 0 up to the start, then growing fast at
	//! first and slower later.
	public static double expandRadius(double t) {
		// Zero or negative ticks give 0, so the first updateCarve call at offset 0 carves nothing.
		if (t <= 0.0) return 0.0;
		// Example: t = 1 gives about 23.3, t = 36 gives exactly 200, t = 72 gives about 303; the
		// rim passes MAX_RADIUS only after tick offset 36.
		return MAX_RADIUS * Math.pow(t / 36.0, 0.60);
	}

	//! A block below y, lowered by DEPTH_DROP.
	public static double floorBelow(double y) {
		// Example: y = 70.3 gives 70 - 1 - 10 = 59.
		return Mth.floor(y) - 1 - DEPTH_DROP;
	}

	//! Rim radius at an angle, wobbling around MAX_RADIUS.
	private double ringRadius(double angle) {
		// The three sine terms add at most 6.2 blocks (HALF times 12.4), so the rim lies between
		// 193.8 and 206.2.
		return MAX_RADIUS + HALF * (6.0 * Math.sin(3 * angle + offsets[0])
				+ 4.0 * Math.sin(7 * angle + offsets[1])
				+ 2.4 * Math.sin(13 * angle + offsets[2]));
	}

	//! Chebyshev distance mixed with an octagonal one.
	private static double octDistance(double ax, double az) {
		double ox = Math.abs(ax);
		double oz = Math.abs(az);
		// Example: (3, 4) gives max(4, 4.95) = 4.95; unit vectors give 1 on the axes and diagonals
		// and about 0.924 at 22.5°, which traces an octagon.
		return Math.max(Math.max(ox, oz), (ox + oz) * 0.7071);
	}

	private boolean inCore(int bx, int bz) {
		return octDistance(bx - centerX, bz - centerZ) <= CORE_RADIUS;
	}

	//! Target surface height of a column for the carve.
	int heightAt(int bx, int bz) {
		// Core columns skip the bowl math and use a fixed height.
		if (inCore(bx, bz)) return constantInt3();
		double dx = (bx + 0.5) - center.x;
		double dz = (bz + 0.5) - center.z;
		double r = Math.sqrt(dx * dx + dz * dz);
		double coneR = ringRadius(Math.atan2(dz, dx));
		// Columns past the wobbly rim get a separate fixed height.
		if (r > coneR) return constantInt4();
		// bowl slope toward the center, cut deeper along the ridges
		double slope = r / Math.max(coneR - RING_WIDTH, 45.0);
		double h = topY - DEPTH_DROP * (1.0 - Math.pow(Math.min(slope, 1.0), 1.6))
				- ridgeStrength(dx, dz, r) * PRESSURE;
		// deep shaft near the center
		if (r < INNER_RADIUS) {
			double u = r / INNER_RADIUS;
			// At r = 0 the full depthFactor comes off, bringing h to about minY + 2; at r = 22 (u
			// = 0.5) the factor is 0.75 × 0.9125 ≈ 0.68 of it.
			h -= depthFactor * (1.0 - u * u) * (1.0 - 0.35 * u * u);
		}
		// outer belt rises back up toward the rim
		double belt = r - (coneR - RING_WIDTH);
		if (belt > 0.0) {
			// Quadratic rise: at the rim belt = 18, which adds 18 × 18 / 18 × 1.1 = 19.8 blocks.
			h += belt * belt / RING_WIDTH * 1.1;
		}
		// Never below minY + 2, however deep the shaft and ridges push.
		return Math.max(Mth.floor(h), minY + 2);
	}

	//! 0..1 strength of the nearest of 14 radial ridges running toward the center.
	private double ridgeStrength(double dx, double dz, double r) {
		// Ridges exist only from r = 35.2 to r = 184.
		if (r < INNER_RADIUS * 0.8 || r > MAX_RADIUS * 0.92) return 0.0;
		double theta = Math.atan2(dz, dx);
		double best = 0.0;
		for (int i = 0; i < 14; i++) {
			// seeded angular offset plus a slight wobble along the radius
			double angle = i / 14.0 * Math.PI * 2.0 + offsets[i % offsets.length] * 0.30
					+ 0.05 * Math.sin(r / HALF * 0.030 + i * 1.7)
					+ 0.04 * Math.sin(r / HALF * 0.011 + i);
			// IEEEremainder wraps the angle gap into [-π, π]; multiplied by r it becomes an arc
			// distance in blocks from the ridge line.
			double along = Math.abs(Math.IEEEremainder(theta - angle, Math.PI * 2.0)) * r;
			// The ridge narrows outward, e.g. 1.6 × (1 - 0.35) = 1.04 blocks at r = 100.
			double width = 3.2 * Math.max(0.5, HALF) * (1.0 - r / MAX_RADIUS * 0.70);
			// Strength falls linearly from 1 on the ridge line to 0 at the width, and the
			// strongest of the 14 ridges wins.
			if (along < width) best = Math.max(best, 1.0 - along / width);
		}
		return best;
	}

	//! Ridge strength at a block column.
	private double ridgeAt(int bx, int bz) {
		double dx = (bx + 0.5) - center.x;
		double dz = (bz + 0.5) - center.z;
		return ridgeStrength(dx, dz, Math.sqrt(dx * dx + dz * dz));
	}

	//! The block to write at (x,y,z), or null to leave it. Pipes where the ridge
	//! strength is above 0.7, otherwise rock from the fill palette.
	BlockState stateFor(int bx, int y, int bz, BlockState state) {
		// only solid, non-fluid blocks that are not protected
		if (state.isAir() || !state.getFluidState().isEmpty() || isProtected(state)) return null;
		double dx = (bx + 0.5) - center.x;
		double dz = (bz + 0.5) - center.z;
		double r = Math.sqrt(dx * dx + dz * dz);
		double ridge = ridgeStrength(dx, dz, r);
		// Uses the same 0.7 cut as connects, so pipe columns link only to other pipe columns.
		if (ridge > 0.7) return pipeStateAt(bx, bz);
		return fillStateAt(bx, bz, r, ridge);
	}

	//! Pipe block connected toward each neighbor of the same height that is
	//! also a pipe column.
	private BlockState pipeStateAt(int bx, int bz) {
		// Each neighbor check calls heightAt again, so one pipe block costs five height
		// evaluations.
		int h = heightAt(bx, bz);
		return pipeState.setValue(PipeBlock.EAST, connects(bx + 1, bz, h))
				.setValue(PipeBlock.WEST, connects(bx - 1, bz, h))
				.setValue(PipeBlock.SOUTH, connects(bx, bz + 1, h))
				.setValue(PipeBlock.NORTH, connects(bx, bz - 1, h));
	}

	private boolean connects(int x, int z, int h) {
		return heightAt(x, z) == h && ridgeAt(x, z) > 0.7;
	}

	//! Seeded noise for a column; the same inputs give the same value.
	private double noise(int bx, int bz, int salt) {
		// Same column and salt always hash to the same value; the thresholds below treat it as a
		// 0..1 fraction.
		return cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(bx, bz, seed, 15127 + salt);
	}

	//! Fill palette: blackstone on ridge flanks, elsewhere bands by distance
	//! from the center with a noisy edge.
	private BlockState fillStateAt(int bx, int bz, double r, double ridge) {
		// Ridge flanks, with strength above 0.35 but not above 0.7.
		if (ridge > 0.35) {
			double b = noise(bx * 3, bz * 5, 1);
			return b < 0.5 ? Blocks.BLACKSTONE.defaultBlockState()
					: Blocks.GILDED_BLACKSTONE.defaultBlockState();
		}
		double n = noise(bx, bz, 2);
		// The wobble spans ±12 and is scaled by HALF, so band edges shift by up to ±6 blocks.
		double wobble = (noise(bz * 7 + 3, bx * 13 - 5, 3) - 0.5) * 24.0;
		double band = r + wobble * HALF;
		if (band < 10) return n < 0.5 ? Blocks.GILDED_BLACKSTONE.defaultBlockState()
				: n < 0.8 ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
		if (band < 44) return n < 0.34 ? Blocks.BLACKSTONE.defaultBlockState()
				: n < 0.58 ? Blocks.BASALT.defaultBlockState()
				: n < 0.70 ? Blocks.GILDED_BLACKSTONE.defaultBlockState()
				: n < 0.80 ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.COBBLED_DEEPSLATE.defaultBlockState();
		if (band < 100) return n < 0.30 ? Blocks.COARSE_DIRT.defaultBlockState()
				: n < 0.45 ? Blocks.BLACKSTONE.defaultBlockState()
				: n < 0.65 ? Blocks.TUFF.defaultBlockState()
				: n < 0.73 ? Blocks.BASALT.defaultBlockState()
				: n < 0.86 ? Blocks.COBBLED_DEEPSLATE.defaultBlockState()
				: n < 0.88 ? Blocks.GILDED_BLACKSTONE.defaultBlockState() : Blocks.DEEPSLATE.defaultBlockState();
		// Null for n ≥ 0.70 keeps the existing block, which leaves the outer bands patchy.
		if (band < 170) return n < 0.35 ? Blocks.COARSE_DIRT.defaultBlockState()
				: n < 0.50 ? Blocks.TUFF.defaultBlockState()
				: n < 0.70 ? Blocks.DIRT.defaultBlockState() : null;
		return n < 0.40 ? Blocks.COARSE_DIRT.defaultBlockState() : null;
	}

	private static boolean isProtected(BlockState state) {
		// Any block with a block entity is also protected, so such blocks are never overwritten by
		// stateFor.
		return state.is(Blocks.BEDROCK) || state.is(lIII1.INVISIBLE_BLOCK)
				|| state.is(lIII1.BLACK_BLOCK) || state.is(lIII1.CONNECTING_BLOCK)
				|| state.hasBlockEntity();
	}

	//! Every block of the central column and its cross-shaped flanks as
	//! position→state, from minY to maxY.
	private Map<BlockPos, BlockState> buildLayout() {
		Map<BlockPos, BlockState> out = new HashMap<>();
		// 16 with OUTER_RADIUS ≈ 14.14, a 33 × 33 grid per layer.
		int r = Mth.ceil(OUTER_RADIUS) + 1;
		for (int y = minY; y <= maxY; y++) {
			// Depth counts down from the world top: 0 at maxY.
			int depth = maxY - y;
			// Counted from topY, so one rib lies on the surface layer and then one every 24 layers
			// up and down.
			int cycle = Math.floorMod(y - topY, 24);
			// a pipe rib every 24 layers, two layers thick above the surface
			boolean deepRib = cycle == 0 || (cycle == 1 && y > topY);
			for (int dx = -r; dx <= r; dx++) {
				for (int dz = -r; dz <= r; dz++) {
					double distance = octDistance(dx, dz);
					BlockPos pos = new BlockPos(centerX + dx, y, centerZ + dz);
					if (distance <= CORE_RADIUS) {
						// core: pipe on the outer ring's diagonals and ribs, and on the top center
						boolean ring = distance > CORE_RADIUS - 1;
						// Pipes on the four diagonals of the core's outer ring, in every layer.
						boolean bridge = ring && Math.abs(dx) == Math.abs(dz) && dx != 0;
						// The top world layer caps the core with pipe within about 2.3 of the
						// center.
						boolean floor = depth == 0 && distance <= CORE_RADIUS * 0.5;
						out.put(pos, (ring && (bridge || deepRib)) || floor ? pipeState : fillState);
						continue;
					}
					// flanks on the axes only, widening toward the top over DEEP_LAYERS
					if (depth >= DEEP_LAYERS) continue;
					if (dx != 0 && dz != 0) continue;
					// Example: depth 0 gives radiusAt = OUTER_RADIUS; depth 21 gives u = 0.5,
					// 0.5^0.7 ≈ 0.616 and radiusAt ≈ 4.60 + 9.54 × 0.616 ≈ 10.47.
					double u = 1.0 - (double)depth / DEEP_LAYERS;
					double radiusAt = CORE_RADIUS + (OUTER_RADIUS - CORE_RADIUS) * Math.pow(u, 0.7);
					double side = Math.abs(dx) + Math.abs(dz);
					if (side > radiusAt) continue;
					// The outermost flank block and the top layer are pipe; the rest is fill.
					out.put(pos, side > radiusAt - 1 || depth == 0 ? pipeState : fillState);
				}
			}
		}
		return out;
	}

	@Override
	protected void if__5(int tick) {
		II1l boss = liveBoss();
		// Tick 0 records whether the boss is alive, and only then can active be true.
		if (tick == 0) {
			active = boss != null;
			loadChunks();
		}
		if (active && boss != null) {
			boss.pushBy(anchor);
		}
		// Refreshes the chunk ticket every 20 ticks up to tick 342.
		if (tick % 20 == 0 && tick <= 342) loadChunks();
		// Fixed order: prepare at 262, column and damage at 322, growth every tick from 322,
		// target at 382, end after 382.
		if (tick == 262) startCarve();
		if (tick == 322) runCarve();
		if (tick >= 322 && !finished) updateCarve(tick - 322);
		if (tick == 382) pickTarget();
		// Ends when the finisher is ready, or at tick 446 at the latest.
		if (!finished && tick > 382 && (isReady() || tick >= 446)) finish(tick);
	}

	//! Prepares the lazy carve of the hole; it is ticked outward later.
	private void startCarve() {
		if (isSpecialDim) return;
		loadChunks();
		// Radius 212 covers the wobbly rim at up to 206.2. The cut keeps blocks, runs lazily at 24
		// per tick, and grows only when cut.tick widens it.
		cut = CarveApi.flatten(serverLevel, center, 212.0,
				this::heightAt, this::stateFor)
				.named(constantString5()).keepBlocks().lazy().perTick(24).prepare();
	}

	private void loadChunks() {
		if (isSpecialDim) return;
		// A radius-1 ticket around the center's chunk.
		serverLevel.getChunkSource().addTicketWithRadius(
				SanctumDimension.SEQUENCE_TICKET, new ChunkPos(centerX >> 4, centerZ >> 4), 1);
	}

	//! Carves the center, builds the central column and hits everything within MAX_RADIUS.
	private void runCarve() {
		markTickEffect();

		if (cut != null) {
			// Carves the inner ~16.1 blocks first, so the column is painted into the cleared
			// center.
			cut.tick(OUTER_RADIUS + 2.0);
			Map<BlockPos, BlockState> layout = buildLayout();
			// Taken before applyBlocks prunes entries, so it logs the full layout size.
			blockCount = layout.size();
			applyBlocks(layout);
			// move anything standing inside the new column out to its edge
			pushEntities();
		}

		II1l boss = liveBoss();
		// Candidates come from around targetPoint, but the filter measures horizontal distance
		// from center.
		for (LivingEntity victim : LivingEntities.findNearbyXZ(serverLevel, targetPoint())) {
			double dx = victim.getX() - center.x;
			double dz = victim.getZ() - center.z;
			if (dx * dx + dz * dz > MAX_RADIUS * MAX_RADIUS) continue;
			// boss may be null here if the boss is gone.
			BossDamageHelper.if__2(serverLevel, victim, boss);
		}

		markForceSync();
	}

	//! Moves entities inside the central column to just outside its edge.
	private void pushEntities() {
		// About 6.10 with CORE_RADIUS ≈ 4.60.
		double pushDistance = CORE_RADIUS + 1.5;
		AABB box = new AABB(centerX + 0.5 - pushDistance, minY, centerZ + 0.5 - pushDistance,
				centerX + 0.5 + pushDistance, maxY + 1, centerZ + 0.5 + pushDistance);
		// Catches entities within about 5.40 (octagonal) of the center block.
		for (Entity candidate : serverLevel.getEntities((Entity)null, box, entity -> {
			double dx = entity.getX() - (centerX + 0.5);
			double dz = entity.getZ() - (centerZ + 0.5);
			return octDistance(dx, dz) <= CORE_RADIUS + 0.8;
		})) {
			double dx = candidate.getX() - (centerX + 0.5);
			double dz = candidate.getZ() - (centerZ + 0.5);
			double horizontal = Math.hypot(dx, dz);
			double nx = horizontal < 0.001 ? 1.0 : dx / horizontal;
			double nz = horizontal < 0.001 ? 0.0 : dz / horizontal;
			// Lands the entity on the octagon of size pushDistance: 6.10 out along an axis, about
			// 6.60 at 22.5°.
			double axialIntersection = pushDistance / Math.max(octDistance(nx, nz), 0.001);
			double x = centerX + 0.5 + nx * axialIntersection;
			double z = centerZ + 0.5 + nz * axialIntersection;
			// Players go through teleportTo, which moves them on their client too; other entities
			// get setPos.
			if (candidate instanceof ServerPlayer player) player.teleportTo(x, candidate.getY(), z);
			else candidate.setPos(x, candidate.getY(), z);
			candidate.resetFallDistance();
			candidate.syncVelocity = true;
		}
	}

	private void updateCarve(int congealTick) {
		double radius = expandRadius(congealTick);
		if (cut != null && !cut.done()) {
			// Keeps the carve front 5 blocks behind the expanding radius, capped at 212.
			cut.tick(Math.max(0.0, Math.min(radius - 5.0, 212.0)));
		}
		// fling entities in the band the radius crossed this tick once it is past MAX_RADIUS
		double prev = expandRadius(congealTick - 1);
		// Runs from tick offset 37 (radius > 200) until the previous radius passes 500, about
		// offset 166.
		if (congealTick > 0 && radius > MAX_RADIUS && prev < 500.0) {
			// Each tick flings only the ring the radius swept since the last tick, so each entity
			// is hit about once.
			pushOuterEntities(Math.max(prev, MAX_RADIUS), Math.min(radius, 500.0));
		}
		// Clears fall distance within 226 blocks every tick, so falls into the hole do no fall
		// damage.
		for (LivingEntity holder : LivingEntities.findNearby(serverLevel, center, 226.0)) {
			holder.resetFallDistance();
		}
		if (!announced && cut != null && cut.done()) {
			announced = true;
			String name = liveBoss() == null || !Il1I.isTracking(serverLevel)
					? constantString6() : Il1I.do_(liveBoss()).describe();
			// Logs once, on the first tick the cut reports done.
			MrityuDemo.LOGGER.info(constantString7(), centerX, topY, centerZ,
					blockCount, 200, congealTick, name);
		}
	}

	//! Flings entities between the inner and outer radius away from the center,
	//! hardest near the inner edge. Creative and spectator players are skipped.
	private void pushOuterEntities(double inner, double outer) {
		AABB box = new AABB(center.x - outer, minY, center.z - outer,
				center.x + outer, maxY + 1, center.z + outer);
		for (Entity candidate : serverLevel.getEntities((Entity)null, box, entity -> {
			double horizontal = Math.hypot(entity.getX() - center.x, entity.getZ() - center.z);
			return horizontal > inner && horizontal <= outer;
		})) {
			// Creative and spectator players are not flung.
			if (candidate instanceof Player player && (player.isCreative() || player.isSpectator())) continue;
			if (isTracked(candidate)) continue;
			// 0 at the 200 rim and 1 at 500. The push is 4.0 out and 1.8 up at 200, falling to 1.2
			// out and 0.6 up at 500.
			double depth = (Math.hypot(candidate.getX() - center.x, candidate.getZ() - center.z)
					- MAX_RADIUS) / 300.0;
			// Never zero-length, because every candidate is more than inner (at least 200) from
			// the center.
			Vec3 away = new Vec3(candidate.getX() - center.x, 0, candidate.getZ() - center.z).normalize();
			Vec3 speed = candidate.getDeltaMovement()
					.add(away.scale(1.2 + 2.8 * (1.0 - depth)))
					.add(0.0, 0.6 + 1.2 * (1.0 - depth), 0.0);
			candidate.setDeltaMovement(speed);
			candidate.syncVelocity = true;
		}
	}

	//! Drops entries that are already in place or protected, marks each touched
	//! chunk section, then paints the rest.
	private void applyBlocks(Map<BlockPos, BlockState> layout) {
		// Drops entries whose state already matches by identity, and entries over protected
		// blocks; bedrock is the exception and stays in the layout.
		layout.entrySet().removeIf(entry -> {
			BlockState current = serverLevel.getBlockState(entry.getKey());
			return current == entry.getValue()
					|| (!current.is(Blocks.BEDROCK) && isProtected(current));
		});
		if (layout.isEmpty()) return;

		LongOpenHashSet affectedSections = new LongOpenHashSet();
		for (BlockPos changed : layout.keySet()) {
			// getChunkNow returns only loaded chunks; positions in other chunks are not marked,
			// but they stay in the layout for painting.
			LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(changed.getX() >> 4, changed.getZ() >> 4);
			if (chunk == null) continue;
			int section = chunk.getSectionIndex(changed.getY());
			if (section < 0 || section >= chunk.getSections().length) continue;
			// The SectionPos key makes sure each section gets only one onSectionChanged call.
			if (affectedSections.add(SectionPos.asLong(changed.getX() >> 4, section, changed.getZ() >> 4))) {
				Il1I.onSectionChanged(chunk, section);
			}
		}
		Il1I.runSuppressed(() -> CarveApi.paint(serverLevel, layout));
	}

	//! Starts the finisher attack on the first player near the boss and reads
	//! the progress at which it counts as done.
	private void pickTarget() {
		II1l boss = liveBoss();
		if (boss == null) return;
		List<? extends Player> targets = do__15(serverLevel, boss.position());
		if (targets.isEmpty()) return;
		cyou.rimuru.mrityu.boss.attack.MoveDefinition def =
				cyou.rimuru.mrityu.boss.attack.AttackRegistry.getByName(constantString8());
		attack = boss.getHelper().tryStartAttack(def, targets.get(0));
		// Without an attack or a hit group, threshold keeps its default.
		if (attack != null && attack.do__14.groupCount(false) > 0) {
			cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup m =
					attack.do__14.group(false, 0);
			// Done after the windup plus the first group's two values, the second clamped at 0.
			threshold = attack.do__14.windup + m.do_() + Math.max(m.if_(), 0);
		}
		MrityuDemo.LOGGER.info(constantString9(), attack != null ? constantString10() : constantString11(), threshold);
	}

	//! True once the finisher attack has ended or reached the threshold.
	private boolean isReady() {
		// False while no attack started, so finish then waits for tick 446.
		return attack != null && (attack.isEnded() || attack.getTicksRun() >= threshold);
	}

	private void finish(int tick) {
		finished = true;
		active = false;
		II1l boss = liveBoss();
		if (boss != null && !isSpecialDim) {
			Vec3 safe = safeAnchor(anchor, anchorDrop);
			// safeAnchor returns the same object when nothing changed, so the identity check skips
			// a needless knockback.
			if (safe != anchor) boss.knockbackTo(safe);
			MrityuDemo.LOGGER.info(constantString12(), tick);
		}
		// Schedules the next start 4 ticks later, whether or not the boss is alive.
		scheduleStart(tick + 4);
		markForceSync();
	}

	private Vec3 safeAnchor(Vec3 opening, double margin) {
		int x = Mth.floor(opening.x);
		int z = Mth.floor(opening.z);
		// Leaves the anchor unchanged when its chunk is not loaded.
		if (!serverLevel.hasChunk(x >> 4, z >> 4)) return opening;
		double safeY = do__12(opening.x, opening.z) + margin;
		// Example: do__12 = 64 and margin 3 give 67; with the anchor at y = 80, 67 < 79.5, so the
		// boss is lowered to 67.
		return safeY < opening.y - 0.5 ? new Vec3(opening.x, safeY, opening.z) : opening;
	}

	boolean isActive() {
		return active;
	}

	@Override
	protected float powerOf(UUID playerId) {
		// Every player has zero power in this leg.
		return 0.0f;
	}

	@Override
	protected void onFight(List<LivingEntity> group) {}

	@Override
	protected void onStop() {
		// Stops the carve and prevents any restart.
		cancelled = true;
		active = false;
		if (cut != null) cut.cancel();
	}

	@Override
	protected void onDropped() {
		super.onDropped();
		active = false;
		// A carve still in progress when the leg is dropped is started so it can run to the end.
		if (cut != null && !cancelled && !cut.done()) cut.start();
	}

	private static Object u(MethodHandles.Lookup caller, String name, Class<?> type, String encoded) {
		// The key mixes hashes of the calling class's name and the member name, so the same text
		// gives different characters per caller.
		int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x36a16ed1;
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each character is XORed with the high bits of a linear congruential sequence seeded
			// by the key.
			key = key * 1103515245 + 12345;
			chars[i] ^= key >>> 16;
		}
		if (type == long.class) {
			// A long is four 16-bit chars packed high to low, and an int is two.
			return ((long)chars[0] << 48) | ((long)chars[1] << 32) | ((long)chars[2] << 16) | chars[3];
		}
		if (type == int.class) {
			return (chars[0] << 16) | chars[1];
		}
		return new String(chars).intern();
	}

	private static int constantInt0() {
		// The first call resolves the value through bootstrapHandle and Linkage.constant and
		// stores it in cell 0. A LinkageError is stored too, so every later call rethrows the same
		// error.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(0, null, e);
			}
		}
		return (int)linked.get();
	}

	private static MethodHandle bootstrapHandle() {
		// A reflective failure is turned into a LinkageError by failure and cached in cell 1 like
		// a value.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIlII.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		// Lookup, String, Class and String, returning Object: the shape constant checks for.
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, String.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static int constantInt1() {
		// Same pattern in cell 2; the value is threshold's default.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(2, null, e);
			}
		}
		return (int)linked.get();
	}

	private static long constantLong2() {
		// Cell 3 holds the divisor for the seed offsets.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(3, null, e);
			}
		}
		return (long)linked.get();
	}

	private static int constantInt3() {
		// Cells 4 and 5 hold the fixed core and outside heights for heightAt.
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
			}
		}
		return (int)linked.get();
	}

	private static int constantInt4() {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(5, null, e);
			}
		}
		return (int)linked.get();
	}

	private static String constantString5() {
		// Cells 6 to 13 hold the carve name, the log texts and the finisher's attack name.
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(6, null, e);
			}
		}
		return (String)linked.get();
	}

	private static String constantString6() {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(7, null, e);
			}
		}
		return (String)linked.get();
	}

	private static String constantString7() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(8, null, e);
			}
		}
		return (String)linked.get();
	}

	private static String constantString8() {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(9, null, e);
			}
		}
		return (String)linked.get();
	}

	private static String constantString9() {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(10, null, e);
			}
		}
		return (String)linked.get();
	}

	private static String constantString10() {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(11, null, e);
			}
		}
		return (String)linked.get();
	}

	private static String constantString11() {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(12, null, e);
			}
		}
		return (String)linked.get();
	}

	private static String constantString12() {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(13, null, e);
			}
		}
		return (String)linked.get();
	}

	private static final class Linkage {
		/**
		 * Fourteen cells, one for each constant accessor and the bootstrap handle, indices 0 to
		 * 13.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps only the first stored result, and every racing thread returns
			// that same result.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle init, Object... args) {
			try {
				Object site = init.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle init, Object... args) {
			try {
				// Rejects a handle that cannot take a Lookup first and at least one more argument.
				if (init.type().parameterCount() < 2 || init.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// identity for the requested class (args[2]) casts the result, or unboxes it for
				// int and long.
				return MethodHandles.identity((Class<?>)args[2])
						.invoke(init.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// A LinkageError already set as the cause is returned as it is; other causes map to
			// the matching LinkageError subclass, falling back to IncompatibleClassChangeError.
			if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
			LinkageError translated = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) translated = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) translated = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) translated = new NoSuchFieldError(cause.getMessage());
			translated.initCause(cause.getCause() == null ? cause : cause.getCause());
			return translated;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
}
