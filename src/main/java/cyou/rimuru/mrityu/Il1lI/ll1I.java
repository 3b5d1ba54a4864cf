/*
 * Draws the telegraph and the screen effect for a boss attack built from up to four beam groups,
 * each made of three trails rooted at limb anchors on the boss. Both drawTelegraph and
 * addScreenEffects refresh the anchors first. Both then walk the attack's hit groups in the same
 * order and give each group a start tick that is at least PAIR_GAP ticks after the previous
 * group's hit tick. The telegraph path schedules timed cues on the attack's tracker along one
 * trail per beam. The effect path packs three end points per beam into a uniform buffer, writes
 * camera-relative anchor rows and submits one or two passes. Cue names come from lazily linked
 * constants cached in a shared atomic array.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class ll1I implements AttackRenderer {
	private static final float ZERO = 0.0F;
	private static final float ONE = 1.0F;
	private static final float TWO = 2.0F;
	/**
	 * Minimum ticks between one group's hit tick and the next group's start: with the previous hit
	 * at 40 and fixedFrom 38, the next start is max(38, 42) = 42.
	 */
	private static final int PAIR_GAP = 2;

	/**
	 * Alpha per previewed arm, cycled by arm index modulo its length, so arm 2 gets 1.04 and arm 4
	 * wraps back to 1.0.
	 */
	private static final float[] SCALES = {
		1.0F, 0.96F, 1.04F, 0.93F
	};

	private static final int MAX_ARMS = 4;

	/**
	 * Limb offset index used for each of the three anchors; anchor i reads limbOffset at AXES[i].
	 */
	private static final int[] AXES = {0, 3, 1};

	private static final int TRAIL_COUNT = 3;

	private static final int PULSE_DELAY = 8;

	private static final int SEGMENT_COUNT = 32;

	private final UniformBuffer buffer = new UniformBuffer(MAX_ARMS);
	private final Vec3[] anchors = new Vec3[TRAIL_COUNT];
	/**
	 * End points stored three per slot at slot * TRAIL_COUNT + bone, written by collectPoint and
	 * read back when filling the buffer.
	 */
	private final Vec3[] points = new Vec3[MAX_ARMS * TRAIL_COUNT];
	/**
	 * hitTicks, startTicks and slotIndices are parallel per-slot arrays, filled by the first loop
	 * of addScreenEffects and read by its second loop in the same call.
	 */
	private final int[] hitTicks = new int[MAX_ARMS];
	private final int[] startTicks = new int[MAX_ARMS];
	private final int[] slotIndices = new int[MAX_ARMS];

	/**
	 * Weak keys let an entry go once its attack is no longer strongly held; each array marks which
	 * arms have already played their impact cue so that cue plays once per arm.
	 */
	private final Map<IlIl, boolean[]> flagCache = new WeakHashMap<>();

	public static void do__5(I1l1 hub) {
		hub.register(constant$0(), new ll1I());
	}

	@Override
	public void drawTelegraph(IlIl attack) {
		renderPreview(attack);
	}

	/**
	 * Plays one cue at the start of the windup, then up to MAX_ARMS timed cue sets, one per
	 * composite group whose middle trail (curve point 2) is found.
	 */
	private void renderPreview(IlIl attack) {
		cyou.rimuru.mrityu.boss.attack.MoveDefinition def = attack.getAttack();
		if (attack.getCurrent() < -def.windup) return;
		II1l renderer = attack.getTracker();
		boolean mirror = attack.isAirborne();
		int total = def.groupCount(mirror);
		cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow hand = cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow.of(def.kind);
		int phaseIndex = hand.ordinal();
		renderer.playAtProgress(-def.windup, constant$1(), ONE, ONE);
		updateAnchors(attack);
		Vec3 eye = IIIlI.getCameraPos();
		boolean[] fired = this.flagCache.computeIfAbsent(attack, k -> new boolean[MAX_ARMS]);
		int arm = 0;
		int prevTick = Integer.MIN_VALUE;
		for (int k = 0; k < total && arm < MAX_ARMS; k++) {
			cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup def2 = def.group(mirror, k);
			// Groups that are not composites are skipped before prevTick moves, so they do not
			// push back the next start; composites with no middle curve still update it.
			if (!(def2.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Composite beam)) continue;
			int hitTick = def2.do_();
			int beamStart = prevTick == Integer.MIN_VALUE ? def.fixedFrom(def2) : Math.max(def.fixedFrom(def2), prevTick + PAIR_GAP);
			prevTick = hitTick;
			cyou.rimuru.mrityu.boss.attack.Shape.Curve charge = null;
			for (cyou.rimuru.mrityu.boss.attack.Shape move : beam.do__9()) {
				// When several curves use point 2, the last one wins.
				if (move instanceof cyou.rimuru.mrityu.boss.attack.Shape.Curve candidate && candidate.if__3() == 2) charge = candidate;
			}
			if (charge == null) continue;
			float alpha = SCALES[arm % SCALES.length];
			Vec3 edge = attack.isPointFixed(charge.if__3()) ? attack.getPoint(charge.if__3()) : this.anchors[1];
			Vec3 target = attack.isPointFixed(charge.do__12()) ? attack.getPoint(charge.do__12()) : attack.getEntityPosition();
			Vec3 dir = target.subtract(edge);
			// Falls back to the pose's forward vector so normalize never sees a near-zero vector.
			if (dir.lengthSqr() < 1.0E-6) dir = attack.getTransform().pose.forward();
			Vec3 skewed = cyou.rimuru.mrityu.boss.attack.Shape.do__12(dir, charge.for_()).normalize();
			// Projects the camera offset onto the unit beam direction and clamps it to 0..640, so
			// hitPoint is the point on the beam nearest the camera; a camera 10 blocks along and 3
			// to the side gives dist 10.
			double dist = Mth.clamp(eye.subtract(edge).dot(skewed), 0.0, 640.0);
			Vec3 hitPoint = edge.add(skewed.scale(dist));
			int warnAt = beamStart + cyou.rimuru.mrityu.boss.attack.AttackMath.MARK_LEAD_TICKS[phaseIndex];
			int strikeAt = hitTick;
			renderer.playAtProgressAt(warnAt, constant$2(), ((float) 0.9), alpha, edge);
			renderer.playAtProgressAt(warnAt, constant$3(), ONE, alpha, hitPoint);
			renderer.playAtProgressAt(strikeAt - cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[phaseIndex], constant$4(), ONE, alpha, edge);
			renderer.playAtProgressAt(strikeAt, constant$5(), ONE, alpha, edge);
			renderer.playAtProgressAt(strikeAt, constant$6(), ONE, alpha, hitPoint);
			int shotSpan = cyou.rimuru.mrityu.boss.attack.AttackMath.LINGER_TICKS[phaseIndex] + cyou.rimuru.mrityu.boss.attack.AttackMath.FADE_TICKS[phaseIndex];
			// The delay grows with the square root of distance: a span of 20 at dist 160 gives 20
			// * sqrt(0.25) = 10.
			float shotStart = (float) shotSpan * (float) Math.sqrt(dist / 640.0);
			float flightEnd = strikeAt + 3 + PULSE_DELAY + shotStart;
			// The impact cue fires only inside a window of 6 ticks after flightEnd; if the current
			// tick jumps past that window, the cue is never played for that arm.
			if (!fired[arm] && attack.getCurrent() >= flightEnd && (attack.getCurrent() - flightEnd) <= 3.0F * TWO) {
				fired[arm] = true;
				renderer.playAt(constant$7(), ((float) 0.9), alpha, hitPoint);
			}
			// arm counts only previewed beams, so SCALES and fired are indexed by beam order, not
			// group index.
			arm++;
		}
	}

	/**
	 * Collects the live beams, fills the uniform buffer and submits passes, then sends one point
	 * to applyAt.
	 */
	@Override
	public void addScreenEffects(IlIl attack, ScreenEffects beams) {
		cyou.rimuru.mrityu.boss.attack.MoveDefinition def = attack.getAttack();
		float tickTime = attack.getCurrent();
		if (tickTime < -def.windup) return;
		boolean mirror = attack.isAirborne();
		int total = def.groupCount(mirror);
		cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow hand = cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow.of(def.kind);
		int phaseIndex = hand.ordinal();
		// A group stays drawn until channel ticks after its hit, that is 11 plus the row's linger
		// and fade ticks.
		int channel = 11
			+ cyou.rimuru.mrityu.boss.attack.AttackMath.LINGER_TICKS[phaseIndex]
			+ cyou.rimuru.mrityu.boss.attack.AttackMath.FADE_TICKS[phaseIndex];
		updateAnchors(attack);
		int slot = 0;
		int prevTick = Integer.MIN_VALUE;
		for (int k = 0; k < total && slot < MAX_ARMS; k++) {
			cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup def2 = def.group(mirror, k);
			if (!(def2.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Composite beam)) continue;
			int hitTick = def2.do_();
			int firstTick = prevTick == Integer.MIN_VALUE ? def.fixedFrom(def2) : Math.max(def.fixedFrom(def2), prevTick + PAIR_GAP);
			prevTick = hitTick;
			// prevTick is already updated, so an expired group still delays the next group's
			// start.
			if (tickTime > hitTick + channel) continue;
			int charges = 0;
			for (cyou.rimuru.mrityu.boss.attack.Shape branch : beam.do__9()) {
				if (branch instanceof cyou.rimuru.mrityu.boss.attack.Shape.Curve charge && collectPoint(attack, slot, charge)) charges++;
			}
			// A slot is kept only when three curves map to bones 0..2; otherwise slot does not
			// advance and the next group overwrites those points. Two curves with the same bone
			// overwrite one point but are both counted.
			if (charges != TRAIL_COUNT) continue;
			this.hitTicks[slot] = hitTick;
			this.startTicks[slot] = firstTick + cyou.rimuru.mrityu.boss.attack.AttackMath.MARK_LEAD_TICKS[phaseIndex];
			this.slotIndices[slot] = k;
			slot++;
		}
		if (slot == 0) return;
		Vec3 eye = IIIlI.getCameraPos();
		this.buffer.begin(attack, ONE);
		boolean bolting = false;
		boolean fading = false;
		boolean flashing = false;
		int bestSlot = Integer.MIN_VALUE;
		Vec3 travel = null;
		boolean supercharged = false;
		int fan = 0;
		while (fan < slot) {
			int base = fan * TRAIL_COUNT;
			int hitTick = this.hitTicks[fan];
			// Passes the first end point, ticks since the warn start, ticks since the hit and a
			// per-group random value scaled by 64; a negative arm index means the buffer is full,
			// so the loop stops.
			int arm = this.buffer.add(this.points[base + 0], ZERO, tickTime - this.startTicks[fan], tickTime - hitTick, attack.randomAt(11 + this.slotIndices[fan]) * 64.0F, ONE);
			if (arm < 0) break;
			this.buffer.setPosition(arm, 2, this.points[base + 1], ZERO);
			this.buffer.setPosition(arm, 3, this.points[base + 2], ZERO);
			float elapsed = tickTime - hitTick;
			// fading means some slot has not hit yet, flashing means some slot has, and bolting
			// means some slot is within 4 ticks after its hit.
			fading |= elapsed < ZERO;
			flashing |= elapsed >= ZERO;
			bolting |= elapsed >= ZERO && elapsed < 4.0F;
			// travel takes the middle point of the first slot, then of any later-hitting slot that
			// has already hit; with hits at 40 and 50 and the tick at 45, the slot hit at 40 is
			// used.
			if (travel == null || (elapsed >= ZERO && hitTick > bestSlot)) {
				travel = this.points[base + 1];
				bestSlot = elapsed >= ZERO ? hitTick : Integer.MIN_VALUE;
				supercharged = elapsed >= ZERO && elapsed < 11.0F;
			}
			fan++;
		}
		// Header rows 1 and 3 carry anchors 0 and 2 relative to the camera; row 3 also carries the
		// windup in seconds at 20 ticks each.
		this.buffer.setHeader(1, (float) (this.anchors[0].x - eye.x), (float) (this.anchors[0].y - eye.y), (float) (this.anchors[0].z - eye.z), phaseIndex);
		this.buffer.setHeader(3, (float) (this.anchors[2].x - eye.x), (float) (this.anchors[2].y - eye.y), (float) (this.anchors[2].z - eye.z), def.windup / 20.0F);
		// When slots both before and after their hit are present, two passes run with mode 1 and
		// mode 2; putAnchor must rewrite row 2 before each pass.
		if (fading && flashing) {
			putAnchor(eye, ONE);
			this.buffer.do__8(beams, constant$8(), hand, bolting, true);
			putAnchor(eye, TWO);
			this.buffer.do__8(beams, constant$9(), hand, bolting, false);
		} else {
			putAnchor(eye, ZERO);
			this.buffer.do__8(beams, constant$10(), hand, bolting, fading);
		}
		if (travel != null) {
			// For 11 ticks after the chosen hit the anchor itself is used; otherwise the point is
			// moved toward travel by clampToCamera.
			beams.applyAt(supercharged ? this.anchors[1] : clampToCamera(this.anchors[1], travel), ONE);
		}
	}

	/**
	 * Writes header row 2 with anchor 1 relative to the camera, plus the pass mode.
	 */
	private void putAnchor(Vec3 eye, float mode) {
		this.buffer.setHeader(2, (float) (this.anchors[1].x - eye.x), (float) (this.anchors[1].y - eye.y), (float) (this.anchors[1].z - eye.z), mode);
	}

	/**
	 * Places the end point for bone if__3() - 1 at the original start-to-target distance along the
	 * direction bent by for_(); it returns false only for a bone outside 0..2.
	 */
	private boolean collectPoint(IlIl attack, int slot, cyou.rimuru.mrityu.boss.attack.Shape.Curve charge) {
		int bone = charge.if__3() - 1;
		if (bone < 0 || bone > 2) return false;
		Vec3 edge = attack.isPointFixed(charge.if__3()) ? attack.getPoint(charge.if__3()) : this.anchors[bone];
		Vec3 target = attack.isPointFixed(charge.do__12()) ? attack.getPoint(charge.do__12()) : attack.getEntityPosition();
		Vec3 dir = target.subtract(edge);
		double dist = dir.length();
		// A target on top of the edge uses the forward vector with length 1.
		if (dist < 0.001) {
			dir = attack.getTransform().pose.forward();
			dist = 1.0;
		}
		Vec3 skewed = cyou.rimuru.mrityu.boss.attack.Shape.do__12(dir, charge.for_()).normalize();
		this.points[slot * TRAIL_COUNT + bone] = edge.add(skewed.scale(dist));
		return true;
	}

	/**
	 * Each anchor comes from the live boss's rotated limb offset; without a boss it comes from the
	 * attack's fixed point, or else from the pose applied to the move's default position.
	 */
	private void updateAnchors(IlIl attack) {
		cyou.rimuru.mrityu.boss.II1l boss = BossRegistry.find(Minecraft.getInstance(), attack.getId());
		float partial = attack.getPartialTick();
		Vec3 pos = boss != null ? boss.getPosition(partial) : null;
		float yaw = boss != null ? Mth.rotLerp(partial, boss.enum_, boss.else_) : ZERO;
		for (int i = 0; i < TRAIL_COUNT; i++) {
			if (boss != null) {
				this.anchors[i] = cyou.rimuru.mrityu.boss.II1l.rotateOffset(pos, yaw, cyou.rimuru.mrityu.client.boss.BossAnchors.limbOffset(boss.getId(), AXES[i]));
			} else if (attack.isPointFixed(i + 1)) {
				this.anchors[i] = attack.getPoint(i + 1);
			} else {
				this.anchors[i] = attack.getTransform().pose.toWorld(cyou.rimuru.mrityu.boss.attack.moves.BossAttackMove.positionAt(i));
			}
		}
	}

	/**
	 * Moves from along the unit direction toward to until the point reaches the plane through the
	 * camera across its up vector, clamped to 0..640 and not limited to the length from from to
	 * to. From 5 below the camera with the direction straight up gives a step of 5.
	 */
	private static Vec3 clampToCamera(Vec3 from, Vec3 to) {
		Vector3fc upv = Minecraft.getInstance().gameRenderer.mainCamera().upVector();
		Vec3 eye = IIIlI.getCameraPos();
		Vec3 dir = to.subtract(from);
		double dist = dir.length();
		if (dist < 0.001) return from;
		Vec3 unit = dir.scale(ONE / dist);
		double along = unit.x * upv.x() + unit.y * upv.y() + unit.z * upv.z();
		double camAlong = (from.x - eye.x) * upv.x() + (from.y - eye.y) * upv.y() + (from.z - eye.z) * upv.z();
		// A direction almost across the up vector gives step 0, returning from.
		return from.add(unit.scale(Mth.clamp(Math.abs(along) > 0.0001 ? -camAlong / along : 0.0, 0.0, 640.0)));
	}

	@Override
	public void drawIcon(IconCanvas builder, int sector) {
		builder.setColor(sector);
		builder.line(-0.5F, -0.55F, -0.95F, 0.95F, 0.07F);
		builder.line(0.0F, -0.8F, 0.0F, 0.95F, 0.07F);
		builder.line(0.5F, -0.55F, 0.95F, 0.95F, 0.07F);
		builder.fillCircle(-0.5F, -0.55F, 0.13F);
		builder.fillCircle(0.0F, -0.8F, 0.13F);
		builder.fillCircle(0.5F, -0.55F, 0.13F);
	}

	@Override
	public int iconSize() {
		return SEGMENT_COUNT;
	}

	// Bootstrap that decodes the encoded constants of this class.
	private static Object mg(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
		// Because + binds tighter than ^, the seed is (classHash * 31 + nameHash) XOR the mask;
		// each char is then XORed with the upper bits of a linear congruential state. A long is
		// built from four chars, an int from two, and anything else becomes an interned string.
		int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xda434038;
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			key = key * 1103515245 + 12345;
			chars[index] ^= key >>> 16;
		}
		if (type == long.class) {
			return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
		}
		if (type == int.class) {
			return chars[0] << 16 | chars[1];
		}
		return new String(chars).intern();
	}

	/**
	 * The first call links cell 0 through handle$0; a link failure is cached too, so each later
	 * call rethrows the same error.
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
	 * Cell 1 holds the handle to the static bootstrap found with type$0; reflective failures
	 * become matching linkage errors.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ll1I.class, "", type$0()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		// Matches the bootstrap signature: lookup, name, type and encoded text, returning Object.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Same pattern as constant$0; constant$k uses cell k + 1 for each k from 1 to 10.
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

	private static String constant$10() {
		Linkage$ linked = Linkage$.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage$.keep(11,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
						""),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(11, null, error);
			}
		}
		return (String) linked.get();
	}

	// Caches each linked constant or its linkage failure per cell.
	private static final class Linkage$ {
		/**
		 * Twelve cells: 0 and 2 to 11 hold constants and 1 holds the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(12);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// Only the first value stored in a cell is kept, so racing callers all return the same
			// entry.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Accepts only a CallSite whose target type equals arguments[2]; other throwables come out
		 * wrapped in BootstrapMethodError.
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

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must take at least two parameters, with a Lookup first; its result
				// is passed through an identity handle for the requested class, so a result of the
				// wrong type fails and is wrapped.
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
		 * Reuses a LinkageError cause when there is one; otherwise it picks the error type that
		 * matches the reflective exception and keeps the cause.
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
		 * Rethrows any throwable without declaring it, by way of the unchecked generic cast; it
		 * never returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
