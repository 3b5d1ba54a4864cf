package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.MrityuDemo;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

// Bakes one region in time-budgeted slices on the render thread (column scan,
// coarse height scan, block snapshot), then computes the sample grid and the
// per-sample data on a background thread.
final class Ill1I {
	static final int SAMPLE_STEP_A = 12;
	static final int SAMPLE_STEP_B = 16;
	static final int SAMPLE_STEP_C = 4;
	static final float WEIGHT_A = 30.0f;
	static final float WEIGHT_B = 40.0f;
	static final float WEIGHT_C = 14.0f;
	static final float WEIGHT_D = 3.0f;
	static final float WEIGHT_E = 1.0f;
	static final float WEIGHT_F = 54.0f;
	static final float WEIGHT_G = 4.0f;
	static final float WEIGHT_H = 2.0f;
	private static final double BASE_OFFSET = 8.0;

	private static final int[] LEVEL_FLOOR = {0, 1, 3, 9};
	private static final int[] CELL_SIZE = {1, 2, 4, 12};
	private static final int[] LEVEL_SPACING = {1, 2, 3, 12};
	private static final int MAX_SAMPLES = 262143;
	private static final int MARGIN = 52;
	private static final int PAD_A = 2;
	private static final int MAX_LIGHTS = 48;
	static final int MIN_INT = 0x80000000;
	private static final int STATE_IDLE = 0;
	private static final int STATE_SCAN_TOP = 1;
	private static final int STATE_SCAN_COARSE = 2;
	private static final int STATE_LIGHTS = 3;
	private static final int STATE_READY = 4;
	private static final int STATE_FAILED = 5;
	private static final double SCALE_A = 26.0;

	final ClientLevel level;
	final int baseY;
	final int minX;
	final int minZ;
	final int width;
	final int depth;
	final int[] topY;
	final int[] bottomY;

	BlockBoxSnapshot grid;
	private int avgHeight;
	int minHeight = Integer.MAX_VALUE;
	int maxHeight = Integer.MIN_VALUE;

	private final int[] coarseHeights;
	private final int coarseWidth;
	private final int coarseDepth;
	private volatile int state = STATE_IDLE;
	private volatile boolean cancelled;
	private Thread worker;
	private int cursor;
	private final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
	private final int[] lightPositions = new int[MAX_LIGHTS * 3];
	private final BlockState[] lightStates = new BlockState[MAX_LIGHTS];
	private int lightCount;
	private int warnCount;
	boolean[] modelFlags;
	boolean[] solidFlags;
	int[] emissions;
	int[] lightOpacity;
	private final int[][] sampleCells = new int[4][];
	private final int[] cellsX = new int[4];
	private final int[] cellsZ = new int[4];
	int[] indices;
	int vertexCount;
	float[] vertexData;
	int sampleCount;
	private static final double SCALE_B = 6.0;
	float[] extraData;
	int extraCount;
	double maxRadius;
	private int[] counts = new int[1024];
	private double[] sums = new double[3072];
	private double[] weights = new double[1024];
	private double[] weightTotals = new double[1024];
	private int[] sampleDirs = new int[1024];

	private static final double OFFSET_A = 10.0;
	private static final double SCALE_C = 35.0;
	private static final double SCALE_D = 5.0;

	Ill1I(ClientLevel level, int baseY) {
		this.level = level;
		this.baseY = baseY;
		int[] bounds = ArenaLayout.noCells();
		this.minX = bounds[0];
		this.minZ = bounds[1];
		this.width = bounds[2] - bounds[0] + 1;
		this.depth = bounds[3] - bounds[1] + 1;
		this.topY = new int[width * depth];
		this.bottomY = new int[width * depth];
		Arrays.fill(topY, Integer.MIN_VALUE);
		// Height grid sampled every second column over the region plus a margin.
		this.coarseWidth = (width + 2 * MARGIN) / 2 + 1;
		this.coarseDepth = (depth + 2 * MARGIN) / 2 + 1;
		this.coarseHeights = new int[coarseWidth * coarseDepth];
		Arrays.fill(coarseHeights, Integer.MIN_VALUE);
	}

	boolean isReady() {
		return state == STATE_READY;
	}

	boolean isFailed() {
		return state == STATE_FAILED;
	}

	// Runs the render-thread phases inline until the background worker starts.
	void loadFully() {
		while (state < STATE_LIGHTS && !cancelled) {
			step(loadBudget());
		}
	}

	// Waits up to maxMillis for the background worker while it is running.
	void awaitWorker(long maxMillis) {
		Thread worker = this.worker;
		if (worker != null && state == STATE_LIGHTS && maxMillis > 0L) {
			try {
				worker.join(maxMillis);
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// Advances the bake for at most one frame budget.
	void tick() {
		step(tickBudget());
	}

	private void step(long budgetNanos) {
		if (state >= STATE_LIGHTS || cancelled) {
			return;
		}
		long deadline = budgetNanos == noDeadline() ? farDeadline() : System.nanoTime() + budgetNanos;
		try {
			if (state == STATE_IDLE) {
				scanTopY(deadline);
			}
			if (state == STATE_SCAN_TOP && System.nanoTime() < deadline) {
				scanCoarse(deadline);
			}
			if (state == STATE_SCAN_COARSE && System.nanoTime() < deadline) {
				collectLights(deadline);
			}
		} catch (RuntimeException error) {
			state = STATE_FAILED;
			MrityuDemo.LOGGER.error(stepErrorMessage(), error);
		}
	}

	void cancel() {
		cancelled = true;
	}

	private void scanTopY(long deadline) {
		int total = width * depth;
		while (cursor < total) {
			int idx = cursor++;
			int x = minX + idx % width;
			int z = minZ + idx / width;
			bottomY[idx] = ArenaLayout.floorHeight(x, z, baseY);
			if (level.hasChunk(x >> 4, z >> 4)) {
				int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
				if (surface >= bottomY[idx]) {
					topY[idx] = surface;
					int motion = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
					minHeight = Math.min(minHeight, motion);
					maxHeight = Math.max(maxHeight, motion);
				}
			}
			if ((cursor & 63) == 0 && System.nanoTime() > deadline) {
				return;
			}
		}
		cursor = 0;
		state = STATE_SCAN_TOP;
	}

	private void scanCoarse(long deadline) {
		int total = coarseWidth * coarseDepth;
		while (cursor < total) {
			int x = minX - MARGIN + (cursor % coarseWidth) * 2;
			int z = minZ - MARGIN + (cursor / coarseWidth) * 2;
			if (level.hasChunk(x >> 4, z >> 4)) {
				coarseHeights[cursor] = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			}
			cursor++;
			if ((cursor & 63) == 0 && System.nanoTime() > deadline) {
				return;
			}
		}
		cursor = 0;
		buildGrid();
		state = STATE_SCAN_COARSE;
	}

	private void buildGrid() {
		int lowest = Integer.MAX_VALUE;
		int highest = Integer.MIN_VALUE;
		long sum = 0L;
		int count = 0;
		for (int i = 0; i < topY.length; i++) {
			if (topY[i] != Integer.MIN_VALUE) {
				lowest = Math.min(lowest, bottomY[i]);
				highest = Math.max(highest, topY[i]);
				sum += topY[i];
				count++;
			}
		}
		if (count == 0) {
			lowest = baseY;
			highest = baseY;
		}
		this.avgHeight = count == 0 ? baseY : (int) (sum / count);
		if (minHeight > maxHeight) {
			minHeight = avgHeight;
			maxHeight = avgHeight;
		}
		int gridPad = PAD_A;
		int gridBottom = Math.max(level.getMinY(), lowest - gridPad);
		int gridTop = Math.min(level.getMaxY(), highest + gridPad);
		grid = new BlockBoxSnapshot(level, minX - gridPad, gridBottom, minZ - gridPad,
				width + 2 * gridPad, gridTop - gridBottom + 1, depth + 2 * gridPad);
	}

	private void collectLights(long deadline) {
		BlockBoxSnapshot gridNow = grid;
		int total = gridNow.sizeX * gridNow.sizeZ;
		int lightSpacing = Math.max(1, width * depth / MAX_LIGHTS);
		while (cursor < total) {
			int idx = cursor++;
			int x = gridNow.minX + idx % gridNow.sizeX;
			int z = gridNow.minZ + idx / gridNow.sizeX;
			if (!level.hasChunk(x >> 4, z >> 4)) {
				continue;
			}
			int columnIndex = -1;
			int columnX = x - minX;
			int columnZ = z - minZ;
			int scanFrom = gridNow.minY;
			int scanTo = gridNow.minY + gridNow.sizeY - 1;
			if (columnX >= 0 && columnZ >= 0 && columnX < width && columnZ < depth) {
				columnIndex = columnZ * width + columnX;
				if (topY[columnIndex] == Integer.MIN_VALUE) {
					continue;
				}
				scanFrom = Math.max(scanFrom, bottomY[columnIndex] - PAD_A);
				scanTo = Math.min(scanTo, topY[columnIndex] + PAD_A);
			}
			LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
			for (int y = scanFrom; y <= scanTo; y++) {
				mutablePos.set(x, y, z);
				BlockState state = chunk.getBlockState(mutablePos);
				int cell = gridNow.cellIndex(x, y, z);
				gridNow.setState(cell, state);
				if (!state.isSolidRender()) {
					gridNow.setLight(cell, level.getBrightness(LightLayer.BLOCK, mutablePos),
							level.getBrightness(LightLayer.SKY, mutablePos));
				}
			}
			// Remember a few top surface blocks so later changes can be detected.
			if (columnIndex >= 0 && columnIndex % lightSpacing == 0 && lightCount < MAX_LIGHTS) {
				int topIndex = topY[columnIndex];
				BlockState topState = chunk.getBlockState(mutablePos.set(x, topIndex, z));
				if (!topState.isAir() && topState.getFluidState().isEmpty()) {
					lightPositions[lightCount * 3] = x;
					lightPositions[lightCount * 3 + 1] = topIndex;
					lightPositions[lightCount * 3 + 2] = z;
					lightStates[lightCount] = topState;
					lightCount++;
				}
			}
			if ((cursor & 7) == 0 && System.nanoTime() > deadline) {
				return;
			}
		}
		// The heavy sample grid is computed once, on a background thread.
		state = STATE_LIGHTS;
		boolean ao = Minecraft.getInstance().options.ambientOcclusion().get();
		Thread thread = new Thread(() -> computeSamples(ao), workerName());
		thread.setDaemon(true);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		worker = thread;
		thread.start();
	}

	// Fraction of the remembered surface blocks that are still unchanged.
	float lightRatio(ClientLevel worldLevel) {
		if (lightCount == 0) {
			return 1.0f;
		}
		int present = 0;
		for (int i = 0; i < lightCount; i++) {
			mutablePos.set(lightPositions[i * 3], lightPositions[i * 3 + 1], lightPositions[i * 3 + 2]);
			if (worldLevel.getBlockState(mutablePos) == lightStates[i]) {
				present++;
			}
		}
		return present / (float) lightCount;
	}

	private void computeSamples(boolean ao) {
		try {
			prepareShapes();
			accumulate();
			RegionMesher compute = new RegionMesher(this, ao);
			for (int idx = 0; idx < width * depth; idx++) {
				if (cancelled) return;
				int top = topY[idx];
				if (top == Integer.MIN_VALUE) continue;
				int x = minX + idx % width;
				int z = minZ + idx / width;
				for (int y = bottomY[idx]; y <= top; y++) {
					int cell = grid.paletteIdAt(x, y, z);
					if (!modelFlags[cell]) continue;
					int sampleIdx = findSample(x, y, z);
					if (sampleIdx < 0) continue;
					try {
						compute.addBlock(x, y, z, cell, sampleIdx);
					} catch (RuntimeException error) {
						if (warnCount++ == 0) {
							MrityuDemo.LOGGER.warn(warnMessage(),
									grid.palette.get(cell), x, y, z, error);
						}
					}
				}
			}
			compute.finish();
			if (cancelled) return;
			indices = compute.getQuads();
			vertexCount = compute.getQuadCount();
			extraData = compute.getPaletteData();
			extraCount = compute.getPaletteSize();
			finish();
			state = STATE_READY;
		} catch (Throwable error) {
			// Any failure on the worker marks the region as failed.
			state = STATE_FAILED;
			MrityuDemo.LOGGER.error(failureMessage(), error);
		}
	}

	private void prepareShapes() {
		int registry = grid.palette.size();
		modelFlags = new boolean[registry];
		solidFlags = new boolean[registry];
		emissions = new int[registry];
		lightOpacity = new int[registry];
		for (int id = 1; id < registry; id++) {
			BlockState state = grid.palette.get(id);
			modelFlags[id] = state.getRenderShape() == RenderShape.MODEL;
			solidFlags[id] = state.isSolidRender();
			emissions[id] = state.getLightEmission();
			lightOpacity[id] = LightDampening.of(state);
		}
	}

	private void accumulate() {
		int maxDepth = 0;
		for (int i = 0; i < topY.length; i++) {
			if (topY[i] != Integer.MIN_VALUE) {
				maxDepth = Math.max(maxDepth, topY[i] - bottomY[i]);
			}
		}
		for (int level = 0; level < 4; level++) {
			cellsX[level] = (width + CELL_SIZE[level] - 1) / CELL_SIZE[level];
			cellsZ[level] = (depth + CELL_SIZE[level] - 1) / CELL_SIZE[level];
			int layers = level < 2 ? 1
					: level == 2
							? 2
							: Math.max(1, (maxDepth - LEVEL_FLOOR[3]) / LEVEL_SPACING[3] + 1);
			sampleCells[level] = new int[cellsX[level] * cellsZ[level] * layers];
			Arrays.fill(sampleCells[level], -1);
		}
		for (int idx = 0; idx < topY.length; idx++) {
			int top = topY[idx];
			if (top == Integer.MIN_VALUE) continue;
			int columnX = idx % width;
			int columnZ = idx / width;
			int worldX = minX + columnX;
			int worldZ = minZ + columnZ;
			int height = top - bottomY[idx] + 1;
			for (int y = top; y >= bottomY[idx]; y--) {
				if (!modelFlags[grid.paletteIdAt(worldX, y, worldZ)]) continue;
				int depthDown = top - y;
				int level = bucketOf(depthDown);
				int cell = cellIndex(level, depthDown, columnX, columnZ);
				if (cell >= sampleCells[level].length) continue;
				int sampleIdx = sampleCells[level][cell];
				if (sampleIdx < 0) {
					if (sampleCount >= MAX_SAMPLES) continue;
					sampleIdx = sampleCount++;
					sampleCells[level][cell] = sampleIdx;
					ensureCapacity(sampleIdx);
					sampleDirs[sampleIdx] = level;
				}
				counts[sampleIdx]++;
				sums[sampleIdx * 3] += worldX + 0.5;
				sums[sampleIdx * 3 + 1] += y + 0.5;
				sums[sampleIdx * 3 + 2] += worldZ + 0.5;
				weights[sampleIdx] += depthDown;
				weightTotals[sampleIdx] += height;
			}
		}
	}

	private void ensureCapacity(int sampleIdx) {
		if (sampleIdx < counts.length) return;
		int growth = counts.length * 2;
		counts = Arrays.copyOf(counts, growth);
		sums = Arrays.copyOf(sums, growth * 3);
		weights = Arrays.copyOf(weights, growth);
		weightTotals = Arrays.copyOf(weightTotals, growth);
		sampleDirs = Arrays.copyOf(sampleDirs, growth);
	}

	private static int bucketOf(int depth) {
		return depth == 0 ? 0 : depth <= 2 ? 1 : depth <= 8 ? 2 : 3;
	}

	private int cellIndex(int level, int depth, int columnX, int columnZ) {
		int slice = (depth - LEVEL_FLOOR[level]) / LEVEL_SPACING[level];
		return (slice * cellsZ[level] + columnZ / CELL_SIZE[level]) * cellsX[level]
				+ columnX / CELL_SIZE[level];
	}

	int findSample(int x, int y, int z) {
		int columnX = x - minX;
		int columnZ = z - minZ;
		if (columnX < 0 || columnZ < 0 || columnX >= width || columnZ >= depth) return -1;
		int columnIndex = columnZ * width + columnX;
		int top = topY[columnIndex];
		if (top == Integer.MIN_VALUE || y < bottomY[columnIndex] || y > top) return -1;
		if (!modelFlags[grid.paletteIdAt(x, y, z)]) return -1;
		int depthDown = top - y;
		int level = bucketOf(depthDown);
		int cell = cellIndex(level, depthDown, columnX, columnZ);
		return cell < sampleCells[level].length ? sampleCells[level][cell] : -1;
	}

	private void finish() {
		Vec3 center = ArenaLayout.centerPos(baseY);
		double halfWidth = width * 0.5;
		double centerX = minX + halfWidth;
		double zMin = minZ + halfWidth;
		double zMax = minZ + depth - halfWidth;
		maxRadius = 1.0;
		for (int corner = 0; corner < 4; corner++) {
			double sx = (corner & 1) == 0 ? minX : minX + width;
			double sz = (corner & 2) == 0 ? minZ : minZ + depth;
			maxRadius = Math.max(maxRadius, Math.hypot(sx - center.x, sz - center.z));
		}
		float[] buffer = new float[Math.max(1, sampleCount) * 16];
		for (int i = 0; i < sampleCount; i++) {
			int hitCount = Math.max(1, counts[i]);
			double sampleX = sums[i * 3] / hitCount;
			double sampleY = sums[i * 3 + 1] / hitCount;
			double sampleZ = sums[i * 3 + 2] / hitCount;
			double canopy = clamp(weights[i] / Math.max(1.0, weightTotals[i]), 0.0, 1.0);
			double shortest = Math.hypot(sampleX - center.x, sampleZ - center.z);
			double proximity = clamp(shortest / maxRadius, 0.0, 1.0);
			// Five independent hash streams per sample.
			float rndA = hashFloat(i, 1);
			float rndB = hashFloat(i, 2);
			float rndC = hashFloat(i, 3);
			float rndD = hashFloat(i, 4);
			float rndE = hashFloat(i, 5);
			double gateZ = clamp(sampleZ, zMin, zMax);
			double radialDx = sampleX - centerX;
			double radialDz = sampleZ - gateZ;
			double radialLen = Math.hypot(radialDx, radialDz);
			double rayX;
			double rayZ;
			if (radialLen < 0.5) {
				rayX = rndA < 0.5f ? -1.0 : 1.0;
				rayZ = 0.0;
			} else {
				rayX = radialDx / radialLen;
				rayZ = radialDz / radialLen;
			}
			// Distance along the ray to the region edge, pushed outward and
			// sideways to pick a target point; its height comes from the coarse grid.
			double reach = Double.MAX_VALUE;
			if (Math.abs(rayX) > 1e-6) reach = Math.min(reach, halfWidth / Math.abs(rayX));
			if (rayZ > 1e-6) reach = Math.min(reach, (minZ + depth - gateZ) / rayZ);
			else if (rayZ < -1e-6) reach = Math.min(reach, (gateZ - minZ) / -rayZ);
			double exitR = reach + BASE_OFFSET
					+ SCALE_A * clamp(radialLen / reach, 0.0, 1.0) + SCALE_B * canopy;
			double sideR = (rndB - 0.5) * SCALE_D;
			double targetX = centerX + rayX * exitR - rayZ * sideR;
			double targetZ = gateZ + rayZ * exitR + rayX * sideR;
			double attachY = coarseHeightAt(targetX, targetZ) + OFFSET_A
					+ SCALE_C * (1.0 - canopy) * (0.80 + 0.20 * rndC);
			float shape = (float) (3.0 + BASE_OFFSET * canopy + 3.0 * rndD);
			double biasX = -rayZ + (rndE - 0.5) * 0.6;
			double biasY = (rndA - 0.5) * 0.5;
			double biasZ = rayX + (rndC - 0.5) * 0.6;
			double hypot = Math.max(1e-6, Math.sqrt(biasX * biasX + biasY * biasY + biasZ * biasZ));
			float lightLevel = lightFactor(sampleDirs[i], rndD) * (rndB < 0.5f ? -1.0f : 1.0f);
			float backlit = (float) (264.0 + Math.min(18.0,
					WEIGHT_C * proximity + WEIGHT_D * canopy + WEIGHT_E * rndE));
			float contrast = (float) (356.0 + WEIGHT_F * (1.0 - proximity)
					+ WEIGHT_G * (1.0 - canopy) + WEIGHT_H * (1.0 - rndA));
			int o = i * 16;
			buffer[o] = (float) (sampleX - grid.minX);
			buffer[o + 1] = (float) (sampleY - grid.minY);
			buffer[o + 2] = (float) (sampleZ - grid.minZ);
			buffer[o + 3] = (float) canopy;
			buffer[o + 4] = (float) (targetX - grid.minX);
			buffer[o + 5] = (float) (attachY - grid.minY);
			buffer[o + 6] = (float) (targetZ - grid.minZ);
			buffer[o + 7] = shape;
			buffer[o + 8] = (float) (biasX / hypot);
			buffer[o + 9] = (float) (biasY / hypot);
			buffer[o + 10] = (float) (biasZ / hypot);
			buffer[o + 11] = lightLevel;
			buffer[o + 12] = backlit;
			buffer[o + 13] = contrast;
			buffer[o + 14] = (float) proximity;
			buffer[o + 15] = 0.0f;
		}
		vertexData = buffer;
		// The accumulation scratch is no longer needed.
		counts = null;
		sums = null;
		weights = null;
		weightTotals = null;
		sampleDirs = null;
	}

	private static float lightFactor(int level, float rnd) {
		switch (level) {
		case 0:
			return 0.60f + 0.60f * rnd;
		case 1:
			return 0.40f + 0.40f * rnd;
		case 2:
			return 0.25f + 0.25f * rnd;
		default:
			return 0.12f + 0.12f * rnd;
		}
	}

	// Height of the nearest coarse sample; positions outside the coarse grid or
	// never scanned fall back to one above the average height.
	private int coarseHeightAt(double worldX, double worldZ) {
		int sampleX = (int) Math.round((worldX - (minX - MARGIN)) / 2.0);
		int sampleZ = (int) Math.round((worldZ - (minZ - MARGIN)) / 2.0);
		if (sampleX < 0 || sampleZ < 0 || sampleX >= coarseWidth || sampleZ >= coarseDepth) {
			return avgHeight + 1;
		}
		int nearest = coarseHeights[sampleZ * coarseWidth + sampleX];
		return nearest == Integer.MIN_VALUE ? avgHeight + 1 : nearest;
	}

	private static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	static float hashFloat(int index, int salt) {
		int x = index * 0x9E3779B1 + salt * 0x85EBCA77 + 0x632BE5AB;
		x = (x ^ (x >>> 15)) * 0x2C1B3C6D;
		x = (x ^ (x >>> 12)) * 0x297A2D39;
		x ^= x >>> 15;
		return (x >>> 8) / 16777216.0f;
	}

	// Drops the baked buffers and the grid.
	void release() {
		indices = null;
		vertexData = null;
		extraData = null;
		grid = null;
	}

	private static Object decode(MethodHandles.Lookup lookup, String name, Class<?> type, String data) {
		int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x8f16ca;
		char[] chars = data.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			key = key * 1103515245 + 12345;
			chars[i] ^= key >>> 16;
		}
		if (type == long.class) {
			return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
		}
		if (type == int.class) {
			return chars[0] << 16 | chars[1];
		}
		return new String(chars).intern();
	}

	// --- constants, decoded once -------------------------------------------

	private static long loadBudget() {
		Linkage found = Linkage.cells.get(0);
		if (found == null) {
			try {
				found = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				found = Linkage.keep(0, null, error);
			}
		}
		return (long) found.get();
	}

	private static MethodHandle bootstrapHandle() {
		Linkage found = Linkage.cells.get(1);
		if (found == null) {
			try {
				found = Linkage.keep(1, MethodHandles.lookup().findStatic(Ill1I.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				found = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				found = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) found.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
		return MethodType.methodType(Object.class, arguments);
	}

	private static long tickBudget() {
		Linkage found = Linkage.cells.get(2);
		if (found == null) {
			try {
				found = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				found = Linkage.keep(2, null, error);
			}
		}
		return (long) found.get();
	}

	private static long noDeadline() {
		Linkage found = Linkage.cells.get(3);
		if (found == null) {
			try {
				found = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				found = Linkage.keep(3, null, error);
			}
		}
		return (long) found.get();
	}

	private static long farDeadline() {
		Linkage found = Linkage.cells.get(4);
		if (found == null) {
			try {
				found = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				found = Linkage.keep(4, null, error);
			}
		}
		return (long) found.get();
	}

	private static String stepErrorMessage() {
		Linkage found = Linkage.cells.get(5);
		if (found == null) {
			try {
				found = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				found = Linkage.keep(5, null, error);
			}
		}
		return (String) found.get();
	}

	private static String workerName() {
		Linkage found = Linkage.cells.get(6);
		if (found == null) {
			try {
				found = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				found = Linkage.keep(6, null, error);
			}
		}
		return (String) found.get();
	}

	private static String warnMessage() {
		Linkage found = Linkage.cells.get(7);
		if (found == null) {
			try {
				found = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				found = Linkage.keep(7, null, error);
			}
		}
		return (String) found.get();
	}

	private static String failureMessage() {
		Linkage found = Linkage.cells.get(8);
		if (found == null) {
			try {
				found = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				found = Linkage.keep(8, null, error);
			}
		}
		return (String) found.get();
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
		static Linkage keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}
		Object get() {
			if (error != null) throw error;
			return value;
		}
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
