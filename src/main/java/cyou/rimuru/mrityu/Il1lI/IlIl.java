/*
 * Holds the client-side state of one running boss attack: its move definition, renderer, seed,
 * caught entity, anchor points and per-group target data. Rendering and effect code query it for
 * timing, positions and seeded random values. Timing checks compare current with previous, so
 * isInRange reports a crossing once only if previous holds the value current had before it
 * advanced. Positions fall back to the attack frame's center when an index is out of range or the
 * entity is not loaded. Static cells resolve the random mixer's constants on first use and cache
 * them.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class IlIl {

	/**
	 * Each cell keeps either a resolved value or the LinkageError raised while resolving it, so a
	 * failed cell fails the same way on every later call instead of resolving again.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first writer of a cell wins the compareAndSet; a thread that lost the race gets
		 * the stored entry back, so all callers of one cell see the same value or error.
		 */
		static Linkage keep(final int cell, final Object value, final LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a handle whose first parameter is a Lookup and which takes at least two
		 * parameters. The result is passed through an identity handle for the requested class,
		 * arguments[2], so a mismatched result fails there; any non-Error throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Returns a cause that is already a LinkageError unchanged. Otherwise it maps
		 * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
		 * error, anything else to IncompatibleClassChangeError, and attaches the cause, or the
		 * exception itself when there is none.
		 */
		static LinkageError failure(final ReflectiveOperationException thrown) {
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

		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	final cyou.rimuru.mrityu.boss.attack.MoveDefinition do_;

	final AttackRenderer source;

	final int id;

	final int index;

	final long seed;

	final int entityId;

	final ClientAttackFrame transform;

	final Vec3[] points;

	final boolean[] pointFixed;

	/**
	 * Per-group target ids, sized in the constructor; entries stay null until filled, and the
	 * accessors treat null and empty alike.
	 */
	final int[][] targets;

	final int[][] extras;

	final boolean[] flags;
	boolean result;
	boolean new__2;

	/**
	 * One ground kind per point; stateAt reads a null entry as GroundKind.do_.
	 */
	final GroundKind[] states;

	final List<CaughtEntity> entries = new ArrayList<>();

	final Map<Integer, cyou.rimuru.mrityu.boss.attack.Shape> byIndex = new HashMap<>();

	final Map<Integer, Float> floatByIndex = new HashMap<>();

	float current = Float.NaN;

	/**
	 * NaN until the first step; isInRange then uses negative infinity as the lower bound, so on
	 * the first frame any time up to current counts as crossed.
	 */
	float previous = Float.NaN;

	float progress;

	float partialTick;

	boolean initialized;
	boolean isNew;

	int tries;

	int count = 1;

	boolean isDone;

	final PositionResolver resolver;

	final AttackBeams startHolder;

	final AttackBeams endHolder;

	final ParticleBursts timeline = new ParticleBursts();

	final II1l tracker = new II1l();

	final ScreenEffects renderer = new ScreenEffects();

	int attackTry;

	/**
	 * Per-group arrays use the larger of the two group counts, so a group index valid in either
	 * band fits. The start beams share the attack frame while the end beams get none, and the
	 * effects renderer and tracker are pointed back at this instance.
	 */
	IlIl(final cyou.rimuru.mrityu.boss.attack.MoveDefinition attack, final AttackRenderer source, final int id, final int index, final long seed,
			final int entityId, final ClientAttackFrame transform, final Vec3[] points, final boolean[] pointFixed) {
		this.do_ = attack;
		this.source = source;
		this.id = id;
		this.index = index;
		this.seed = seed;
		this.entityId = entityId;
		this.transform = transform;
		this.points = points;
		this.pointFixed = pointFixed;

		final int max = Math.max(attack.groupCount(false), attack.groupCount(true));
		targets = new int[max][];
		extras = new int[max][];
		flags = new boolean[max];
		states = new GroundKind[points.length];

		resolver = new PositionResolver(this);
		startHolder = new AttackBeams(transform);
		endHolder = new AttackBeams(null);

		renderer.do__4 = this;
		tracker.setSource(this);
	}

	/**
	 * Once new__2 is set, or when the move has no second band, the stored result is returned.
	 * Otherwise only a loaded Player counts: flying, or off the ground more than 4 blocks above
	 * the heightmap at its column. Example: Y 70.5 over height 66 gives 4.5, airborne; Y 70 gives
	 * exactly 4, not airborne.
	 */
	public boolean isAirborne() {
		if (new__2 || !do_.hasSecondBand()) {
			return result;
		}
		if (getEntity() instanceof Player player) {
			if (player.getAbilities().flying) {
				return true;
			}
			if (!player.onGround() && player.level() != null) {
				final int height = player.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
						player.getBlockX(), player.getBlockZ());
				return player.getY() - height > 4D;
			}
		}
		return false;
	}

	public boolean isFinished() {
		return new__2;
	}

	public GroundKind stateAt(final int i) {
		return i < 0 || i >= states.length || states[i] == null ? GroundKind.do_ : states[i];
	}

	public cyou.rimuru.mrityu.boss.attack.Shape do__3(final int i) {
		return byIndex.get(i);
	}

	public float floatAt(final int i) {
		final Float small = floatByIndex.get(i);
		return small == null ? Float.NaN : small;
	}

	/**
	 * Skips entries that are no longer held even when the id matches; null means no held entry
	 * exists.
	 */
	public CaughtEntity listenerFor(final int entityId) {
		for (final CaughtEntity handle : entries) {
			if (handle.isHeld() && handle.getEntityId() == entityId) {
				return handle;
			}
		}
		return null;
	}

	public cyou.rimuru.mrityu.boss.attack.MoveDefinition getAttack() {
		return do_;
	}

	public int attackValue() {
		return do_.id;
	}

	public String attackName() {
		return do_.name;
	}

	public cyou.rimuru.mrityu.boss.attack.MoveDefinition.Availability getAttackType() {
		return do_.availability;
	}

	public int getId() {
		return id;
	}

	public boolean isPending() {
		return false;
	}

	/**
	 * Falls back to tier 1 when no boss data is found for this attack's id.
	 */
	public int getLevel() {
		final cyou.rimuru.mrityu.boss.II1l data = AttackRuntime.bossById(id);
		return data == null ? 1 : data.getTier();
	}

	public float getCurrent() {
		return current;
	}

	public float getCurrentValue() {
		return current;
	}

	public float getProgress() {
		return progress;
	}

	public float getPartialTick() {
		return partialTick;
	}

	public int getAttackNew() {
		return do_.windup;
	}

	/**
	 * True only on the frame the timeline crosses time. Example: previous 9.5, current 10.2 and
	 * time 10 give true; next frame previous becomes 10.2 and the result is false.
	 */
	public boolean isInRange(final float time) {
		final float prior = Float.isNaN(previous) ? Float.NEGATIVE_INFINITY : previous;
		return prior < time && current >= time;
	}

	public float remaining(final float time) {
		return current - time;
	}

	public float interpolate(final float from, final float to) {
		return Easing.pulse(0, current, from, to);
	}

	public float interpolateAt(final int point, final float from, final float to) {
		return Easing.pulse(point, current, from, to);
	}

	public float interpolateFrom(final float from, final float to) {
		return Easing.ramp(current, from, to);
	}

	/**
	 * Mixing in the move id makes two moves sharing a seed draw different values; the arithmetic
	 * wraps on overflow.
	 */
	public long computeSeed() {
		return seed * longConstant0() + do_.id;
	}

	// Mixes the seed with the index into a pseudo-random value in [0, 1).
	public float randomAt(final int index) {
		long value = computeSeed() * longConstant1() + (long) index * longConstant2();
		// Each xor-shift by 33 folds the high half into the low half, before and after the
		// multiply, so the index affects every bit.
		value = (value ^ value >>> 33) * longConstant3();
		value = value ^ value >>> 33;
		// Keeps the top 24 bits, 0 to 16777215, and divides by 2^24, so the largest result is
		// 16777215/16777216 and 1 is never reached.
		return (value >>> 40) / 16_777_216F;
	}

	public int getAttackTry() {
		return do_.try_();
	}

	public int getAttackStat(final int stat) {
		return do_.intParam(stat);
	}

	/**
	 * Effectively multiplies the parameter by 40 and rounds; a parameter of 0.5 gives 20.
	 */
	public int getScaledAt(final int index) {
		return Math.round(do_.param(index) * 200F * 0.2F);
	}

	public int getZeroAt(final int index) {
		return 0;
	}

	public int getBonusAt(final int index) {
		return 0;
	}

	public boolean isEnabledAt(final int index) {
		return false;
	}

	public boolean isLocked(final int index) {
		return false;
	}

	public boolean isHidden(final int index) {
		return false;
	}

	public int getTries() {
		return attackTry;
	}

	public boolean hasTargets(final int index) {
		return index >= 0 && index < targets.length && targets[index] != null && targets[index].length > 0;
	}

	public boolean containsTarget(final int index, final int target) {
		if (index < 0 || index >= targets.length || targets[index] == null) {
			return false;
		}
		for (final int value : targets[index]) {
			if (value == target) {
				return true;
			}
		}
		return false;
	}

	public boolean hasExtras(final int index) {
		return index >= 0 && index < extras.length && extras[index] != null && extras[index].length > 0;
	}

	public boolean isFlagged(final int index) {
		return index >= 0 && index < flags.length && flags[index];
	}

	public int pointCount() {
		return points.length;
	}

	public boolean isPointFixed(final int index) {
		return index >= 0 && index < pointFixed.length && pointFixed[index];
	}

	/**
	 * An out-of-range index gives the frame center. A point that is not marked fixed follows the
	 * entity's interpolated position instead of its stored vector.
	 */
	public Vec3 getPoint(final int index) {
		if (index < 0 || index >= points.length) {
			return transform.center();
		}
		return pointFixed[index] ? points[index] : getEntityPosition();
	}

	public Vec3 getProjectedPoint(final int index) {
		return transform.toFrame(getPoint(index));
	}

	public Entity getEntity() {
		final Minecraft minecraft = Minecraft.getInstance();
		return minecraft.level == null ? null : minecraft.level.getEntity(entityId);
	}

	public Vec3 getEntityPosition() {
		final Entity entity = getEntity();
		// partialTick interpolates between ticks; with no level or no entity by this id the frame
		// center is used.
		return entity == null ? transform.center() : entity.getPosition(partialTick);
	}

	public Vec3 resolvePosition(final PositionResolver.PositionReference reference) {
		return resolver.worldPosition(reference);
	}

	/**
	 * Aims at 62% of the entity's bounding-box height, or 1.1 above the frame center when the
	 * entity is missing, then maps the point into the frame pose's local space.
	 */
	public Vector3f getScreenPosition() {
		final Entity entity = getEntity();
		final Vec3 point = entity == null ? transform.center().add(0D, 1.1D, 0D)
				: entity.getPosition(partialTick).add(0D, entity.getBbHeight() * 0.62D, 0D);
		final Vec3 screen = transform.pose.toLocal(point);
		return new Vector3f((float) screen.x, (float) screen.y, (float) screen.z);
	}

	public PositionResolver getResolver() {
		return resolver;
	}

	public AttackBeams getStartHolder() {
		return startHolder;
	}

	public AttackBeams getEndHolder() {
		return endHolder;
	}

	public ParticleBursts getTimeline() {
		return timeline;
	}

	public boolean isInitialized() {
		return isNew;
	}

	/**
	 * When isNew is set, only an attack whose entity id equals the local player's id counts as
	 * ready.
	 */
	public boolean isPlayerReady() {
		final Minecraft minecraft = Minecraft.getInstance();
		return !isNew || minecraft.player != null && minecraft.player.getId() == entityId;
	}

	public II1l getTracker() {
		return tracker;
	}

	public ScreenEffects getRenderer() {
		return renderer;
	}

	public ClientAttackFrame getTransform() {
		return transform;
	}

	// Decodes an encoded constant, keyed by the owning class name and the requested name.
	private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final Class<?> type, String value) {
		// The hashes of the lookup class name and the requested name, combined with a per-class
		// constant, seed the key, so identical text encodes differently for each class and name.
		int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x39B228B8;
		final char[] characters = value.toCharArray();
		for (int index = 0; index < characters.length; index++) {
			// Each character steps a linear congruential generator and is XORed with the state's
			// bits from 16 upward; storing into a char keeps the low 16.
			key = key * 1103515245 + 12345;
			characters[index] ^= key >>> 16;
		}
		// A long is assembled big-endian from the first four chars and an int from the first two;
		// any other type becomes the interned string.
		if (type == long.class) {
			return ((long) characters[0] << 48) | ((long) characters[1] << 32) | ((long) characters[2] << 16) | characters[3];
		}
		if (type == int.class) {
			return (characters[0] << 16) | characters[1];
		}
		return new String(characters).intern();
	}

	/**
	 * Resolved through the bootstrap handle on first call and cached in cell 0; a LinkageError is
	 * cached as well and rethrown on later calls.
	 */
	private static long longConstant0() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Cell 1 holds the handle to the static bootstrap method, which all constant cells share; a
	 * reflective failure is converted through failure and cached.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IlIl.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Same resolve-once caching as longConstant0, using cell 2.
	 */
	private static long longConstant1() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Same resolve-once caching, using cell 3.
	 */
	private static long longConstant2() {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Same resolve-once caching, using cell 4.
	 */
	private static long longConstant3() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (long) linked.get();
	}
}
