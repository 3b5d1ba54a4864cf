/*
 * Loads a boss model rig, its animation clips and a texture, derives per-cube draw data from them,
 * and draws the posed model each frame. ensureLoaded fills the static caches in a fixed order and
 * publishes the rig last, so isLoaded only passes once every cache is complete; after a failure it
 * waits an exponentially growing delay before trying again. prepareState layers base clips, the
 * outputs of other animators and a pulse effect into one bone pose, converts it to 12-double bone
 * transforms and stores them on the render state. submit later reads those arrays and writes the
 * cubes as quads in a cutout pass and an energy-swirl pass, hiding cubes whose height threshold is
 * above a camera-distance visibility level. Its string and number constants come from lazily
 * resolved linkage cells that cache either the value or the error.
 */
package cyou.rimuru.mrityu.client.boss;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import cyou.rimuru.mrityu.Il1lI.DawnRings;
import cyou.rimuru.mrityu.Il1lI.PulseEffect;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.boss.rig.ModelRig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class I1II {
	/**
	 * The render types below are built from these identifiers, so these two fields must stay above
	 * them in static initialisation order.
	 */
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(stringConstant0(), stringConstant1());
	private static final Identifier ENERGY_TEXTURE = Identifier.fromNamespaceAndPath(stringConstant2(), stringConstant3());
	private static final RenderType CUTOUT_TYPE = RenderTypes.entityCutout(TEXTURE);
	private static final RenderType SWIRL_TYPE = RenderTypes.energySwirl(ENERGY_TEXTURE, 0, 0);
	/**
	 * Packed light with 240 in both 16-bit halves, the value setColor pulls towards as brightness
	 * falls.
	 */
	private static final int FULL_BRIGHT = 15728880;
	private static final float SCALE = 24f;
	/**
	 * RGB tint endpoints; averageColor blends between them per cube by a hash in [0, 1).
	 */
	private static final int DARK_COLOR = 0x0B0C10;
	private static final int BRIGHT_COLOR = 0x23262E;

	/**
	 * Published last by ensureLoaded. A null here means no complete load is available, and every
	 * other cache is only meaningful while this is set.
	 */
	private static ModelRig rig;
	private static Map<String, cyou.rimuru.mrityu.boss.rig.III1> parts;
	private static cyou.rimuru.mrityu.boss.rig.Skeleton skeleton;
	/**
	 * Flat (part, cube, face) triples for faces whose texture area has any non-transparent texel,
	 * in ascending part, cube and face order.
	 */
	private static int[] faceIndices;
	/**
	 * Indexed [part][cube]. A cube is drawn only while its value is at most the current
	 * visibility.
	 */
	private static float[][] thresholds;
	/**
	 * Indexed [part][cube * 6 + face]. Faces without UVs stay 0.
	 */
	private static int[][] faceColors;
	/**
	 * Holds every bone index 0..boneCount-1, so pose blends cover the whole rig.
	 */
	private static int[] partIndices;
	private static int anchorIndex;
	private static double[] anchorCenter;
	/**
	 * Size of the parts map at load time, which isLoaded compares against the live map.
	 */
	private static int partCount;
	/**
	 * Wall-clock millisecond before which ensureLoaded will not retry after a failure.
	 */
	private static long retryAt;
	private static long retryDelayMs;
	/**
	 * The flags below make each message log at most once for the life of the class.
	 */
	private static boolean loadErrorLogged;
	private static boolean reloadWarned;
	private static boolean missingWarned;

	private I1II() {
	}

	/**
	 * Returns true when a complete model is loaded, loading it if needed. It is synchronized so
	 * only one thread builds the caches. On failure it returns false, and repeated calls inside
	 * the backoff window return false at once without touching any state.
	 */
	static synchronized boolean ensureLoaded() {
		// The rig null check must come first, because isLoaded dereferences rig without a check.
		if (rig != null && isLoaded()) return true;
		long now = System.currentTimeMillis();
		if (now < retryAt) return false;
		// True only when a previous load existed but no longer passes isLoaded, so this call is a
		// reload.
		boolean wasLoaded = rig != null;
		// Cleared before rebuilding, so a failed rebuild leaves the class reporting unloaded until
		// a later attempt succeeds.
		rig = null;
		try {
			ModelRig built = ModelRig.read(openResource(stringConstant4()));
			Map<String, cyou.rimuru.mrityu.boss.rig.III1> built_parts = loadParts(built);
			faceIndices = findVisibleFaces(built);
			thresholds = computeThresholds(built);
			faceColors = computeFaceColors(built);
			// Every bone is included, so rest-pose blending in prepareState touches all bones.
			partIndices = IntStream.range(0, built.boneCount()).toArray();
			anchorIndex = built.boneIndex(stringConstant5());
			anchorCenter = partCenter(built, anchorIndex);
			skeleton = new cyou.rimuru.mrityu.boss.rig.Skeleton(built);
			// The new rig and clips go to the other components before rig is set, so they are
			// ready by the time callers see a loaded state.
			IIll.setRig(built);
			BaseClips.load(built_parts);
			partCount = built_parts.size();
			// The parts map and the rig are assigned only after everything else succeeded. An
			// exception above leaves both unset.
			parts = built_parts;
			rig = built;
			// Success resets the backoff, so the next failure starts again from the initial delay.
			retryDelayMs = 0;
			retryAt = 0;
			if (wasLoaded && !reloadWarned) {
				reloadWarned = true;
				MrityuDemo.LOGGER.warn(stringConstant6());
			}
			return true;
		} catch (IOException | RuntimeException e) {
			// The first failure waits the initial delay. Each later one multiplies the previous
			// delay by a constant factor, up to a cap: with initial delay d and factor k the waits
			// run d, d·k, d·k², … until the cap is reached.
			retryDelayMs = retryDelayMs <= 0 ? longConstant7() : Math.min(retryDelayMs * longConstant8(), longConstant9());
			retryAt = now + retryDelayMs;
			if (!loadErrorLogged) {
				loadErrorLogged = true;
				MrityuDemo.LOGGER.error(stringConstant10(), e);
			}
			return false;
		}
	}

	/**
	 * Called only with rig non-null. It checks that each per-bone array still matches the rig's
	 * bone count and that the parts map has not changed size.
	 */
	private static boolean isLoaded() {
		ModelRig current = rig;
		Map<String, cyou.rimuru.mrityu.boss.rig.III1> currentParts = parts;
		int count = current.boneCount();
		return current.hasBones()
				&& currentParts != null && currentParts.size() == partCount
				&& skeleton != null && faceIndices != null
				&& thresholds != null && thresholds.length == count
				&& faceColors != null && faceColors.length == count
				&& partIndices != null && partIndices.length == count
				&& anchorCenter != null;
	}

	static ModelRig getRig() {
		return rig;
	}

	static cyou.rimuru.mrityu.boss.rig.Skeleton getSkeleton() {
		return skeleton;
	}

	/**
	 * May trigger a load. Returns null both when loading fails and when no clip has that name.
	 */
	static cyou.rimuru.mrityu.boss.rig.III1 getPart(String name) {
		return ensureLoaded() ? parts.get(name) : null;
	}

	/**
	 * Resolves a path relative to this class under a fixed prefix. A missing resource becomes an
	 * IOException, so ensureLoaded's catch handles it and backs off.
	 */
	private static InputStream openResource(String path) throws IOException {
		InputStream stream = I1II.class.getResourceAsStream(stringConstant11() + path);
		if (stream == null) throw new IOException(stringConstant12() + path);
		return stream;
	}

	/**
	 * Reads the clip JSON and loads it in two passes. The second pass holds the entries moved out
	 * of the shelf object, so an exception there only loses those clips.
	 */
	private static Map<String, cyou.rimuru.mrityu.boss.rig.III1> loadParts(ModelRig rig) throws IOException {
		JsonObject root;
		try (Reader reader = new InputStreamReader(openResource(stringConstant13()), StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(reader).getAsJsonObject();
		}
		// Matching entries are split out and parsed in a second pass, so a failure there is
		// logged without losing the others.
		JsonObject part_shelf = root.getAsJsonObject(stringConstant14());
		JsonObject merged = new JsonObject();
		// The key set is copied first, because removing entries while iterating the live key set
		// would throw ConcurrentModificationException.
		for (String part : List.copyOf(part_shelf.keySet())) {
			// Compares the text after the last dot. A key with no dot, such as "ab", is compared
			// whole because lastIndexOf returns -1, while "a.b" compares "b".
			if (part.substring(part.lastIndexOf('.') + 1).equals(stringConstant15())) {
				// The entry is removed from the shelf, so the first loadAll never sees it.
				merged.add(part, part_shelf.remove(part));
			}
		}
		// Insertion order is kept. Clips from the second pass come after the first-pass clips and
		// replace any with the same name.
		Map<String, cyou.rimuru.mrityu.boss.rig.III1> animations =
				new LinkedHashMap<>(cyou.rimuru.mrityu.boss.rig.III1.loadAll(rig, root));
		JsonObject wrapper = new JsonObject();
		wrapper.add(stringConstant16(), merged);
		try {
			animations.putAll(cyou.rimuru.mrityu.boss.rig.III1.loadAll(rig, wrapper));
		} catch (RuntimeException e) {
			// Setting this also suppresses the later missing-idle warning in poseAt, so a
			// second-pass failure yields only this one error.
			missingWarned = true;
			MrityuDemo.LOGGER.error(stringConstant17(), e);
		}
		return animations;
	}

	// Per-face colour from the face's average texel, tinted between the dark and bright colours
	// by a per-cube hash.
	private static int[][] computeFaceColors(ModelRig rig) throws IOException {
		// Each bone row holds six slots per cube, even for faces that have no UV.
		int[][] colors = new int[rig.boneCount()][];
		// One counter runs across all cubes, so each cube gets a distinct hash input. The 0x10000
		// offset keeps these inputs apart from the ones computeThresholds uses, as long as there
		// are fewer than 65536 cubes.
		int seed = 0;
		try (NativeImage image = NativeImage.read(openResource(stringConstant18()))) {
			for (int part = 0; part < rig.boneCount(); part++) {
				colors[part] = new int[rig.cubes[part].length * 6];
				for (int cube = 0; cube < rig.cubes[part].length; cube++) {
					float bright = hash(0x10000 + (++seed));
					float[][] uvs = rig.cubes[part][cube].uvs;
					for (int face = 0; face < 6; face++) {
						if (uvs[face] != null) {
							colors[part][cube * 6 + face] = averageColor(image, uvs[face], bright);
						}
					}
				}
			}
		}
		return colors;
	}

	/**
	 * Takes a UV rect [u, v, width, height] in texels and returns a colour that, multiplied by the
	 * average texel of that rect, comes out near the tinted target. Width or height may be
	 * negative, hence the min and max, and the rect is clipped to the image.
	 */
	private static int averageColor(NativeImage image, float[] uv, float bright) {
		int x0 = (int) Math.floor(Math.min(uv[0], uv[0] + uv[2]));
		int x1 = (int) Math.ceil(Math.max(uv[0], uv[0] + uv[2]));
		int y0 = (int) Math.floor(Math.min(uv[1], uv[1] + uv[3]));
		int y1 = (int) Math.ceil(Math.max(uv[1], uv[1] + uv[3]));
		long r = 0, g = 0, b = 0;
		int count = 0;
		for (int y = Math.max(0, y0); y < Math.min(image.getHeight(), y1); y++) {
			for (int x = Math.max(0, x0); x < Math.min(image.getWidth(), x1); x++) {
				int argb = image.getPixel(x, y);
				r += (argb >>> 16) & 0xFF;
				g += (argb >>> 8) & 0xFF;
				b += argb & 0xFF;
				count++;
			}
		}
		// Stored in b, g, r order, so index 0 matches shift 0 (blue) and index 2 matches shift 16
		// (red).
		long[] average = {b, g, r};
		int out = 0xFF << 24;
		for (int channel = 0; channel < 3; channel++) {
			int shift = channel * 8;
			int dark = (DARK_COLOR >>> shift) & 0xFF;
			int light = (BRIGHT_COLOR >>> shift) & 0xFF;
			float target = dark + (light - dark) * bright;
			// The reference is floored at 16 to bound the gain, and an empty rect uses 255 so the
			// output equals the target. Example for red: dark 0x0B, bright 0x23 and a hash of 0.5
			// give a target of 23; an average red of 128 gives round(255·23/128) = 46.
			double reference = count == 0 ? 255.0 : Math.max(16.0, (double) average[channel] / count);
			out |= (int) Math.round(Math.min(255.0, 255.0 * target / reference)) << shift;
		}
		return out;
	}

	/**
	 * Centre of the axis-aligned bounds of all cubes in one bone, in model units. A bone with no
	 * cubes keeps ±1e9 bounds, which average to 0 on each axis.
	 */
	private static double[] partCenter(ModelRig rig, int part) {
		double[] min = {1e9, 1e9, 1e9};
		double[] max = {-1e9, -1e9, -1e9};
		for (ModelRig.Cube cube : rig.cubes[part]) {
			for (int axis = 0; axis < 3; axis++) {
				min[axis] = Math.min(min[axis], cube.from[axis]);
				max[axis] = Math.max(max[axis], cube.to[axis]);
			}
		}
		return new double[]{(min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2};
	}

	/**
	 * Faces whose UV rect is fully transparent are left out, so the swirl pass never draws them.
	 * The ascending order lets submitFaces load each cube's transform once.
	 */
	private static int[] findVisibleFaces(ModelRig rig) throws IOException {
		List<int[]> faces = new ArrayList<>();
		try (NativeImage texture = NativeImage.read(openResource(stringConstant19()))) {
			for (int part = 0; part < rig.boneCount(); part++) {
				for (int cube = 0; cube < rig.cubes[part].length; cube++) {
					float[][] uvs = rig.cubes[part][cube].uvs;
					for (int face = 0; face < 6; face++) {
						if (uvs[face] != null && hasOpaquePixel(texture, uvs[face])) {
							faces.add(new int[]{part, cube, face});
						}
					}
				}
			}
		}
		int[] flat = new int[faces.size() * 3];
		for (int i = 0; i < faces.size(); i++) System.arraycopy(faces.get(i), 0, flat, i * 3, 3);
		return flat;
	}

	/**
	 * Uses the same rect clipping as averageColor. Any texel with a non-zero top byte counts as
	 * opaque.
	 */
	private static boolean hasOpaquePixel(NativeImage texture, float[] uv) {
		int x0 = (int) Math.floor(Math.min(uv[0], uv[0] + uv[2]));
		int x1 = (int) Math.ceil(Math.max(uv[0], uv[0] + uv[2]));
		int y0 = (int) Math.floor(Math.min(uv[1], uv[1] + uv[3]));
		int y1 = (int) Math.ceil(Math.max(uv[1], uv[1] + uv[3]));
		for (int y = Math.max(0, y0); y < Math.min(texture.getHeight(), y1); y++) {
			for (int x = Math.max(0, x0); x < Math.min(texture.getWidth(), x1); x++) {
				if (texture.getPixel(x, y) >>> 24 != 0) return true;
			}
		}
		return false;
	}

	// Normalized rest-pose height of each cube's centre, with a small per-cube jitter.
	private static float[][] computeThresholds(ModelRig rig) {
		// The pose is freshly constructed and not animated, so the heights come from the model's
		// default bone layout.
		double[] transforms = new double[rig.boneCount() * 12];
		rig.poseTransforms(new cyou.rimuru.mrityu.boss.rig.BonePose(rig.boneCount()), transforms);
		int seed = 0;
		double[] transform = new double[12];
		double[] point = new double[3];
		float[][] out = new float[rig.boneCount()][];
		for (int part = 0; part < rig.boneCount(); part++) {
			out[part] = new float[rig.cubes[part].length];
			for (int cube = 0; cube < out[part].length; cube++) {
				ModelRig.Cube body = rig.cubes[part][cube];
				rig.cubeTransform(transforms, part, body, transform);
				ModelRig.transformPoint(transform, 0, (body.from[0] + body.to[0]) / 2,
						(body.from[1] + body.to[1]) / 2, (body.from[2] + body.to[2]) / 2, point);
				// The height is offset by 18, the same amount submit translates the model by, and
				// then divided by a fixed span.
				double height = (point[1] + 18.0) / 381.6568542494924;
				// The jitter is ±0.025 and the result is clamped to [0.001, 0.999]. At visibility
				// 1 every cube draws, and at visibility 0 none do.
				out[part][cube] = Math.max(0.001f, Math.min(0.999f,
						(float) height + 0.05f * (hash(++seed) - 0.5f)));
			}
		}
		return out;
	}

	// Smooth fade from 1 at distance 30 down to 0 at distance 206.
	public static float fadeFactor(float distance) {
		float start = 30f;
		float end = 206f;
		if (Float.isNaN(distance) || distance <= start) return 1f;
		float progress = Math.min(1f, (distance - start) / (end - start));
		return 1f - (0.4f * progress + 0.6f * progress * progress * (3f - 2f * progress));
	}

	/**
	 * Integer mixing step whose unsigned shift leaves a 24-bit value, so dividing by 2^24 yields a
	 * float in [0, 1). The same seed always gives the same value.
	 */
	private static float hash(int seed) {
		int mixed = seed * 0x9E3779B1;
		mixed = (mixed ^ (mixed >>> 16)) * 0x7FEB352D;
		mixed = (mixed ^ (mixed >>> 15)) >>> 8;
		return mixed / 16_777_216f;
	}

	static void prepareState(II1l entity, BossRenderState state, float partialTick) {
		// Clearing both arrays makes submit skip this entity until a load succeeds.
		if (!ensureLoaded()) {
			state.transforms = null;
			state.cubeTransforms = null;
			return;
		}
		cyou.rimuru.mrityu.boss.rig.BonePose pose = new cyou.rimuru.mrityu.boss.rig.BonePose(rig.boneCount());
		BaseClips.poseBase(state.bossId, state.ageInTicks, parts, pose);
		double blend = BaseClips.blendWeight(state.bossId, state.ageInTicks);
		cyou.rimuru.mrityu.boss.rig.BonePose rest = null;
		// When the base blend weight is below 1, a second pose is filled from the base pose before
		// the attack, audio and pulse layers are added.
		if (blend < 1f) {
			rest = new cyou.rimuru.mrityu.boss.rig.BonePose(rig.boneCount());
			rest.blend(pose, partIndices, 0, 1);
		}
		// The entity field plus the partial tick gives an interpolated time, which is also used
		// for the free cube transforms.
		double attackPartial = entity.catch_ + partialTick;
		BossAudio.do__9(entity, partialTick, III1.do__4(entity, state,
				attackPartial, partialTick, pose), pose);
		PulseEffect.apply(entity, partialTick, pose, parts);
		III1.do__3(pose);
		// Mixes the layered pose with the saved base pose using weights blend and 1 - blend over
		// every bone.
		if (rest != null) pose.blend(rest, partIndices, blend, 1 - blend);
		double[] transforms = new double[rig.boneCount() * 12];
		rig.poseTransforms(pose, transforms);
		state.transforms = transforms;
		// The per-cube transforms are computed from the bone transforms just built, so the two
		// arrays on the state always describe the same frame.
		state.cubeTransforms = IIll.freeCubeTransforms(state.bossId, attackPartial,
				state.x, state.y, state.z, state.yaw, transforms);
		BossAnchors.update(state.bossId, transforms);
	}

	/**
	 * Returns bone transforms for the idle clip at a time in seconds, or null if loading fails.
	 * The time is clamped to [0, period - 0.001], so it never reaches the clip's end.
	 */
	public static double[] poseAt(double time) {
		if (!ensureLoaded()) return null;
		cyou.rimuru.mrityu.boss.rig.BonePose pose = new cyou.rimuru.mrityu.boss.rig.BonePose(rig.boneCount());
		cyou.rimuru.mrityu.boss.rig.III1 idle = parts.get(stringConstant20());
		if (idle != null) {
			double limit = idle.period;
			idle.apply(Math.max(0, Math.min(time, limit - 0.001)), 1, pose);
		} else {
			// The fallback poses the first base clip and every rest clip at time 0, and warns only
			// once.
			if (!missingWarned) {
				missingWarned = true;
				MrityuDemo.LOGGER.warn(stringConstant21());
			}
			parts.get(BaseClips.baseClips[0]).apply(0, 1, pose);
			for (String part : BaseClips.restClips) parts.get(part).apply(0, 1, pose);
		}
		double[] transforms = new double[rig.boneCount() * 12];
		rig.poseTransforms(pose, transforms);
		return transforms;
	}

	/**
	 * Delegates directly, passing the reuse array through unchanged.
	 */
	public static double[] computeTransforms(int entityId, double partial, double x, double y, double z,
											 float yaw, double[] reuse) {
		return IIll.freeCubeTransforms(entityId, partial, x, y, z, yaw, reuse);
	}

	/**
	 * Writes the beam anchor to out[0..2], the crown centre to out[3..5], then three doubles per
	 * limb end from out[6], and the anchor bone centre to out[24..26]. It reads skeleton and
	 * anchorCenter without checks, so a load must have succeeded first, and out needs at least 27
	 * slots.
	 */
	public static void fillPoseData(double[] transforms, double[] out) {
		double[] vec = new double[3];
		skeleton.joint(transforms, cyou.rimuru.mrityu.boss.rig.Skeleton.Joint.BEAM_ANCHOR, vec);
		System.arraycopy(vec, 0, out, 0, 3);
		skeleton.joint(transforms, cyou.rimuru.mrityu.boss.rig.Skeleton.Joint.CROWN_CENTRE, vec);
		System.arraycopy(vec, 0, out, 3, 3);

		for (int i = 0; i < cyou.rimuru.mrityu.boss.rig.Skeleton.LIMB_ENDS.length; i++) {
			skeleton.limbEnd(transforms, i, vec);
			System.arraycopy(vec, 0, out, 6 + i * 3, 3);
		}

		// Index 24 sits directly after the limb data only when LIMB_ENDS has six entries (6 + 6·3
		// = 24).
		ModelRig.transformPoint(transforms, anchorIndex, anchorCenter[0], anchorCenter[1], anchorCenter[2], vec);
		System.arraycopy(vec, 0, out, 24, 3);
	}

	public static void applyJoint(int jointIndex, int limb, double value) {
		// The limb is marked before its value is set.
		BaseClips.markLimbSet(limb);
		IIll.setJointValue(jointIndex, limb, value);
	}

	public static void submit(BossRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
		double[] transforms = state.transforms;
		double[] cubeTransforms = state.cubeTransforms;
		// Both arrays come from prepareState. A failed load or a removed entity draws nothing.
		if (transforms == null || cubeTransforms == null || state.removed) return;

		// The hurt flag selects the red damage overlay. The values below are copied into locals
		// because the geometry callbacks may run after this method returns.
		int overlay = OverlayTexture.pack(0.0F, state.hurtTime > 0.0f);
		int light = state.packedLight;
		float visibility = fadeFactor(state.cameraDistance);
		float hitTime = state.ticksSinceHit;
		double[] hitOrigin = state.hitOrigin;
		float energyAlpha = state.energyAlpha;
		poseStack.pushPose();
		poseStack.rotate(Axis.YP.rotationDegrees(-state.yaw));
		// Model units are scaled by this factor and raised 18 units. brightness uses the same
		// factor to convert hit distances.
		float unit = 0.06288371F;
		poseStack.scale(unit, unit, unit);
		poseStack.translate(0, 18.0, 0);

		// Two passes share the same transforms: textured cutout cubes, then an energy swirl over
		// the faces from findVisibleFaces.
		collector.submitCustomGeometry(poseStack, CUTOUT_TYPE, (pose, consumer) ->
				submitCubes(transforms, cubeTransforms, pose, consumer, overlay, light, visibility, hitTime, hitOrigin, energyAlpha));
		collector.submitCustomGeometry(poseStack, SWIRL_TYPE, (pose, consumer) ->
				submitFaces(transforms, cubeTransforms, pose, consumer, visibility, hitTime, hitOrigin, energyAlpha));
		poseStack.popPose();
	}

	/**
	 * Draws every visible cube face. With no hit (hitTime is NaN) the colour stays white with the
	 * entity's own light. During a hit each face gets its precomputed colour pushed towards white
	 * by the hit wave, and then limited by energyAlpha.
	 */
	private static void submitCubes(double[] transforms, double[] cubeMatrices, PoseStack.Pose pose, VertexConsumer consumer,
									int overlay, int light, float visibility, float hitTime, double[] hitOrigin,
									float energyAlpha) {
		VertexWriter writer = new VertexWriter(pose, consumer, 0xFFFFFFFF, overlay, light);
		boolean hitActive = !Float.isNaN(hitTime);
		for (int part = 0; part < rig.boneCount(); part++) {
			ModelRig.Cube[] cubes = rig.cubes[part];
			for (int cube = 0; cube < cubes.length; cube++) {
				// Cubes above the current visibility level are skipped.
				if (thresholds[part][cube] > visibility) continue;
				writer.load(transforms, cubeMatrices, part, cube);
				// The hit wave value is computed once per cube and shared by all six faces.
				float brightness = hitActive ? writer.brightness(cubes[cube], hitOrigin, hitTime) : 1f;
				for (int face = 0; face < 6; face++) {
					if (cubes[cube].uvs[face] == null) continue;
					if (hitActive) {
						writer.setColor(faceColors[part][cube * 6 + face], brightness, light);
						writer.limitAlpha(energyAlpha);
					}
					writer.addFace(cubes[cube], face);
				}
			}
		}
	}

	private static void submitFaces(double[] transforms, double[] cubeMatrices, PoseStack.Pose pose, VertexConsumer consumer,
									float visibility, float hitTime, double[] hitOrigin, float energyAlpha) {
		// Face entries are (part, cube, face) triples; the cube transform is reloaded only when
		// the cube changes.
		VertexWriter writer = new VertexWriter(pose, consumer, 0xFFFFFFFF, OverlayTexture.NO_OVERLAY, FULL_BRIGHT);
		// A NaN hit time means no hit wave, so every face draws in plain white.
		boolean hitActive = !Float.isNaN(hitTime);
		int loaded = -1;
		// Starts at 1 and changes only during a hit, so faces always draw when there is no hit.
		float energy = 1f;
		for (int i = 0; i < faceIndices.length; i += 3) {
			int part = faceIndices[i], cube = faceIndices[i + 1], face = faceIndices[i + 2];
			if (thresholds[part][cube] > visibility) continue;
			// Unique per cube as long as a bone has fewer than 4096 cubes.
			int key = part * 4096 + cube;
			if (key != loaded) {
				writer.load(transforms, cubeMatrices, part, cube);
				loaded = key;
				if (hitActive) {
					float brightness = writer.brightness(rig.cubes[part][cube], hitOrigin, hitTime);
					energy = brightness * energyAlpha;
					// The wave value scaled by energyAlpha becomes a grey level. For example, 0.5
					// gives white = 128 and colour 0xFF808080.
					int white = Math.round(255f * energy);
					writer.color = 0xFF000000 | (white << 16) | (white << 8) | white;
				}
			}
			// Faces are skipped while energy is zero or below.
			if (energy > 0) writer.addFace(rig.cubes[part][cube], face);
		}
	}

	/**
	 * Per-pass scratch state, reused for every face so no vectors or matrices are allocated per
	 * vertex. load must run before brightness or addFace for each cube.
	 */
	private static final class VertexWriter {
		final PoseStack.Pose pose;
		final VertexConsumer consumer;
		final int overlay;
		int color;
		int light;
		final double[] matrix = new double[12];
		final Matrix4f model = new Matrix4f();
		final Matrix4f cube = new Matrix4f();
		final Matrix3f normalFix = new Matrix3f();
		final double[][] corners = new double[4][3];
		final Vector3f tmpPos = new Vector3f();
		final Vector3f tmpN = new Vector3f();

		VertexWriter(PoseStack.Pose pose, VertexConsumer consumer, int color, int overlay, int light) {
			this.pose = pose;
			this.consumer = consumer;
			this.color = color;
			this.overlay = overlay;
			this.light = light;
		}

		/**
		 * Uses the precomputed cube transform at the slot IIll assigns when that slot exists and
		 * lies within the array. Otherwise the transform is computed from the bone transforms.
		 */
		void load(double[] transforms, double[] cubeTransforms, int part, int box) {
			int at = IIll.freeCubeSlot(part, box);
			if (at < 0 || cubeTransforms.length < (at + 1) * 12) {
				rig.cubeTransform(transforms, part, rig.cubes[part][box], matrix);
			} else {
				System.arraycopy(cubeTransforms, at * 12, matrix, 0, 12);
			}
			// The 12 doubles hold a row-major 3x3 in indices 0-8 followed by the translation in
			// 9-11, as brightness also reads them. JOML's set takes values column by column, hence
			// the transposed order.
			cube.set(
					(float) matrix[0], (float) matrix[3], (float) matrix[6], 0,
					(float) matrix[1], (float) matrix[4], (float) matrix[7], 0,
					(float) matrix[2], (float) matrix[5], (float) matrix[8], 0,
					(float) matrix[9], (float) matrix[10], (float) matrix[11], 1);
			// Combines the camera pose with the cube transform, so addVertex needs only one matrix
			// multiply per vertex.
			model.set(pose.pose()).mul(cube);
			// The normal matrix gets the same cube transform.
			normalFix.set(pose.normal()).mul(new Matrix3f(cube));
		}

		/**
		 * Transforms the cube centre, takes its distance from hitOrigin in the transforms' space,
		 * scales it to the same units submit draws in, and returns the ring wave's light at that
		 * distance and time.
		 */
		float brightness(ModelRig.Cube box, double[] hitOrigin, float hitTime) {
			double centerX = (box.from[0] + box.to[0]) / 2,
					centerY = (box.from[1] + box.to[1]) / 2,
					centerZ = (box.from[2] + box.to[2]) / 2;
			double worldX = matrix[0] * centerX + matrix[1] * centerY + matrix[2] * centerZ + matrix[9] - hitOrigin[0];
			double worldY = matrix[3] * centerX + matrix[4] * centerY + matrix[5] * centerZ + matrix[10] - hitOrigin[1];
			double worldZ = matrix[6] * centerX + matrix[7] * centerY + matrix[8] * centerZ + matrix[11] - hitOrigin[2];
			double modelDistance = Math.sqrt(worldX * worldX + worldY * worldY + worldZ * worldZ) * 0.0628837127717638;
			return DawnRings.waveLight(modelDistance, hitTime);
		}

		/**
		 * Moves each RGB channel towards 255 by brightness and forces alpha to 0xFF. Each 16-bit
		 * light half moves from 240 at brightness 0 to the given light at brightness 1; a half of
		 * 120 at brightness 0.5, for example, gives 180.
		 */
		void setColor(int base, float brightness, int full) {
			int argb = 0xFF000000;
			for (int s = 0; s < 24; s += 8) {
				int component = (base >>> s) & 0xFF;
				argb |= Math.round(component + (255 - component) * brightness) << s;
			}
			color = argb;
			int sky = Math.round(240 + ((full & 0xFFFF) - 240) * brightness);
			int block = Math.round(240 + ((full >>> 16 & 0xFFFF) - 240) * brightness);
			light = sky | (block << 16);
		}

		/**
		 * Keeps the alpha byte and scales each colour channel instead. For example, 0xFF804020 at
		 * 0.5 becomes 0xFF402010. Any value of 1 or more leaves the colour unchanged.
		 */
		void limitAlpha(float alpha) {
			if (alpha >= 1) return;
			int argb = color & 0xFF000000;
			for (int shift = 0; shift < 24; shift += 8) {
				argb |= Math.round(((color >>> shift) & 0xFF) * alpha) << shift;
			}
			color = argb;
		}

		/**
		 * Divides UVs by the rig texture size, transforms the face normal once per face, and emits
		 * the corners in order 0, 3, 2, 1, paired with (u0,v0), (u0,v1), (u1,v1) and (u1,v0).
		 */
		void addFace(ModelRig.Cube box, int direction) {
			float[] uv = box.uvs[direction];
			float u0 = uv[0] / rig.textureWidth, u1 = (uv[0] + uv[2]) / rig.textureWidth,
					v0 = uv[1] / rig.textureHeight, v1 = (uv[1] + uv[3]) / rig.textureHeight;
			ModelRig.faceCorners(direction, box.from, box.to, corners);
			double[] normal = ModelRig.FACE_NORMALS[direction];
			normalFix.transform((float) normal[0], (float) normal[1], (float) normal[2], tmpN).normalize();
			addVertex(corners[0], u0, v0);
			addVertex(corners[3], u0, v1);
			addVertex(corners[2], u1, v1);
			addVertex(corners[1], u1, v0);
		}

		/**
		 * Transforms the corner by the combined model matrix and writes it with the current
		 * colour, light and normal.
		 */
		private void addVertex(double[] corner, float u, float v) {
			model.transformPosition((float) corner[0], (float) corner[1], (float) corner[2], tmpPos);
			consumer.addVertex(tmpPos.x, tmpPos.y, tmpPos.z, color, u, v, overlay, light, tmpN.x, tmpN.y, tmpN.z);
		}
	}

	// Decodes a constant keyed by the class name and the call-site name.
	private static Object kM(MethodHandles.Lookup lookup, String name, Class<?> type, String data) {
		// The key is seeded from the lookup class name and the call-site name, so the same data
		// gives different results under different names.
		int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6AEA4ED1;
		char[] chars = data.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each character is XORed with the high bits of a linear congruential step of the key.
			key = key * 1103515245 + 12345;
			chars[i] ^= key >>> 16;
		}
		// A long is packed from the first four chars and an int from the first two. Any other type
		// gets the full interned string.
		if (type == long.class) {
			return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
		}
		if (type == int.class) {
			return chars[0] << 16 | chars[1];
		}
		return new String(chars).intern();
	}

	/**
	 * Resolves the constant on first use and caches it in cell 0. A LinkageError is cached too and
	 * rethrown on every later call, so a failed constant never retries.
	 */
	private static String stringConstant0() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * Cell 1 caches the bootstrap handle shared by every constant accessor. Reflective lookup
	 * failures are turned into LinkageError by failure before caching.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(I1II.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * The signature (Lookup, String, Class, String) returning Object matches kM.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Uses the same pattern as stringConstant0. Constant n, for n of 1 or more, lives in cell n +
	 * 1.
	 */
	private static String stringConstant1() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant2() {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant3() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant4() {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant5() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant6() {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * Same pattern as the string accessors, but requests long.class. The cached Object is unboxed
	 * on return.
	 */
	private static long longConstant7() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long longConstant8() {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long longConstant9() {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Same pattern, using cell 11.
	 */
	private static String stringConstant10() {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant11() {
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(12, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant12() {
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(13, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant13() {
		Linkage linked = Linkage.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage.keep(14, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(14, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant14() {
		Linkage linked = Linkage.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage.keep(15, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(15, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant15() {
		Linkage linked = Linkage.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage.keep(16, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(16, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant16() {
		Linkage linked = Linkage.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage.keep(17, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(17, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant17() {
		Linkage linked = Linkage.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage.keep(18, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(18, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant18() {
		Linkage linked = Linkage.cells.get(19);
		if (linked == null) {
			try {
				linked = Linkage.keep(19, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(19, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant19() {
		Linkage linked = Linkage.cells.get(20);
		if (linked == null) {
			try {
				linked = Linkage.keep(20, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(20, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String stringConstant20() {
		Linkage linked = Linkage.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage.keep(21, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(21, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * The last cell, 22, so the cell array needs 23 slots.
	 */
	private static String stringConstant21() {
		Linkage linked = Linkage.cells.get(22);
		if (linked == null) {
			try {
				linked = Linkage.keep(22, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(22, null, error);
			}
		}
		return (String) linked.get();
	}

	// Caches each resolved constant, or the linkage error it failed with, per cell.
	private static final class Linkage {
		/**
		 * One cell for each constant accessor plus one for the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet makes the first stored result win. Every racing thread returns that stored
		 * entry, not its own, so all callers see one outcome.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows the cached error each time, so callers get the same failure on every use.
		 */
		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2].
		 * Errors pass through unchanged, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite call)) {
					throw new ClassCastException();
				}
				if (!call.getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Rejects a bootstrap whose first parameter is not a Lookup. The result then passes
		 * through an identity handle of the requested type, so a value of the wrong type fails
		 * here and is wrapped in BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the exception maps to the matching
		 * LinkageError subtype, defaulting to IncompatibleClassChangeError, and keeps the original
		 * cause.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError linkageError) {
				return linkageError;
			}
			LinkageError out = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
			out.initCause(e.getCause() == null ? e : e.getCause());
			return out;
		}

		/**
		 * Rethrows any throwable without a checked-exception declaration. The erased cast does
		 * nothing at runtime, so the declared RuntimeException is never actually returned.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}
}
