package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.BattleClockPayload;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.net.RimuNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of one boss encounter: engagement timing, participant and mob
 * tracking, damage blocking and client overlay sync.
 */
public abstract class BossBattle extends TimedBossEvent {

	/** Non-player entities whose damage is blocked. */
	private static final Set<UUID> trackedMobs = new HashSet<>();

	/** Player side of the damage-blocking set. */
	private static final cyou.rimuru.mrityu.tamper.IIll tamperWatch = cyou.rimuru.mrityu.tamper.IIlI.do_;
	/** Players currently held by an encounter. */
	private static final Set<UUID> exempt = new HashSet<>();

	/** Registry id of this boss ({@link ll1I}). */
	protected final int bossId;
	private final int variant;
	private final UUID ownerUuid;
	private boolean finished;
	private final Map<UUID, ServerPlayer> joinedPlayers = new HashMap<>();

	/** Game time when the encounter was created. */
	private final int startTick;
	protected int startedAt = -1;
	private int scheduledStart = -1;

	/** Sync phase: 0 waiting, 1 engaged, 2 fight resolved, 3 ended, 4 aborted. */
	private int phase = 0;

	private boolean tampered;
	/** Whether onFight has already run. */
	private boolean fighting;
	private boolean retreated;
	protected final List<UUID> playerIds = new ArrayList<>();
	protected final List<UUID> mobIds = new ArrayList<>();
	private final Map<UUID, EntityHolds.Hold> mobHandles = new HashMap<>();
	/** Players that were already sent the encounter's initial packet. */
	private final Set<UUID> syncedPlayers = new HashSet<>();

	private int lastSyncTick = decodeInt();
	private boolean forceSync;

	/** Arena core the encounter is held around. */
	protected final Vec3 do__3;

	BossBattle(BossEventKind world, II1l ctx, long durable) {
		super(world, ctx, ctx.position(), ctx.getDropPos(II1l.FIRST_ANCHOR), durable);
		this.bossId = ll1I.do__2(world);
		this.variant = ctx.getId();
		this.ownerUuid = ctx.getUuid();
		this.startTick = (int) serverLevel.getGameTime();
		this.do__3 = targetPoint();
		extraInts.add(bossId);
		extraInts.add(startTick);
		for (ServerPlayer p : serverLevel.players()) {
			if (p.position().distanceTo(eventPosition()) <= sendRange()) syncedPlayers.add(p.getUUID());
		}
	}

	/** Called each tick before the engagement starts, with the current tick. */
	protected void if__5(int tick) {}

	/** Called each tick after the engagement started. */
	protected void onActive(int ticksSinceStart) {}

	/** Resolves the fight against all engaged targets. */
	protected abstract void onFight(List<LivingEntity> engaged);

	/** Extra values appended to each sync packet. */
	protected int[] extraData() {
		return NO_INTS;
	}

	protected void markForceSync() {
		forceSync = true;
	}

	/**
	 * Requests an earlier engagement start, as long as the engagement has not
	 * started yet.
	 */
	protected void scheduleStart(int whenTick) {
		if (startedAt < 0 && (scheduledStart < 0 || whenTick < scheduledStart))
		{
			scheduledStart = whenTick;
		}
	}

	/** Ground height at x, z in this encounter's level. */
	protected double do__12(double x, double z) {
		return groundHeight(serverLevel, x, z);
	}

	/**
	 * Valid living entities within {@code radius} of {@code pos} horizontally, from its height up to
	 * {@code height} above it, and within the squared distance {@code maxDistanceSq}.
	 */
	protected List<LivingEntity> do__14(Vec3 pos, double radius, double height, double maxDistanceSq) {
		List<LivingEntity> out = new ArrayList<>();
		AABB box = new AABB(pos.x - radius, pos.y, pos.z - radius, pos.x + radius, pos.y + height, pos.z + radius);
		for (LivingEntity e : LivingEntities.findInBox(serverLevel, box)) {
			double dx = e.getX() - pos.x;
			double dz = e.getZ() - pos.z;
			if (dx * dx + dz * dz <= radius * radius && e.position().distanceToSqr(pos) <= maxDistanceSq) out.add(e);
		}
		return out;
	}

	/** Living, non-spectating players of the level in arena range of {@code pos}. */
	protected static List<Player> do__15(ServerLevel level, Vec3 pos) {
		List<Player> out = new ArrayList<>();
		for (ServerPlayer p : level.players()) {
			if (p.isAlive() && !p.isSpectator() && IlII.withinRange(p.position(), pos)) out.add(p);
		}
		return out;
	}

	@Override
	protected final void runTick(int now) {
		if (isTampered()) {
			return;
		}
		if (startedAt < 0) {
			if__5(now);
			if (now >= ll1I.scaledBase(bossId)
					|| (scheduledStart >= 0 && now >= scheduledStart)) {
				beginEngagement(now);
			}
		}
		if (startedAt >= 0) {
			int since = now - startedAt;
			onActive(since);
			if (since >= ll1I.roundedPrimary(bossId) && !fighting) {
				if (!playerIds.isEmpty()) {
					markTickEffect();
				}
				fighting = true;
				phase = 2;
				for (UUID id : playerIds) {
					l1ll.addPool(id, ownerUuid, powerOf(id), true);
				}
				l1ll.setMagicFlag(true);
				try {
					onFight(allTargets());
				} finally {
					l1ll.setMagicFlag(false);
				}
				if (retreated) {
					for (UUID id : playerIds) {
						exempt.remove(id);
						untrack(id);
					}
				}
				sync(now, true); // phase changed — sync immediately
			}
			if (since >= ll1I.roundedSecondary(bossId)) {
				if (ll1I.roundedSecondary(bossId) < ll1I.roundedFallback(bossId)) {
					retreat();
				} else {
					finish();
				}
			}
		}
		sync(now, false);
	}

	/** Starts the engagement and registers everyone in the arena. */
	private void beginEngagement(int now) {
		this.startedAt = now;
		phase = 1;
		Vec3 core = targetPoint();
		for (LivingEntity e : LivingEntities.findNearbyXZ(serverLevel, core)) {
			if (e instanceof ServerPlayer sp) {
				playerIds.add(sp.getUUID());
			} else if (!(e instanceof Player)) {
				mobIds.add(e.getUUID());
			} else {
				continue; // other players are skipped
			}
			mobHandles.put(e.getUUID(), new EntityHolds.Hold(e, core));
			if (e instanceof ServerPlayer sp) {
				l1ll.recordHit(this, sp.getUUID(), ownerUuid, powerOf(sp.getUUID()),
						ll1I.roundedFallback(bossId) + 40, true, true);
				exempt.add(sp.getUUID());
			} else {
				track(e);
			}
		}
		// Players in range who were not caught above join the roster.
		for (ServerPlayer sp : serverLevel.players()) {
			if (playerIds.contains(sp.getUUID())) continue;
			if (!IlII.withinRange(sp.position(), core)) continue;
			if (!l1ll.isOwnedBy(sp, liveBoss())) continue;
			playerIds.add(sp.getUUID());
			joinedPlayers.put(sp.getUUID(), sp);
			l1ll.recordHit(this, sp.getUUID(), ownerUuid, powerOf(sp.getUUID()),
					ll1I.roundedPrimary(bossId) + 40, false, true);
		}
		sync(now, true);
	}

	/** Tracked mobs that are still alive in this level. */
	protected List<LivingEntity> collectMobs() {
		List<LivingEntity> out = new ArrayList<>();
		for (UUID id : mobIds) {
			LivingEntity e = LivingEntities.findById(serverLevel, id);
			if (e != null && LivingEntities.isValidTarget(e)) out.add(e);
		}
		return out;
	}

	protected List<LivingEntity> allTargets() {
		List<LivingEntity> out = new ArrayList<>(livingPlayers());
		out.addAll(collectMobs());
		return out;
	}

	/** Engaged players that are online in this level, alive and still registered. */
	protected List<ServerPlayer> livingPlayers() {
		List<ServerPlayer> out = new ArrayList<>();
		for (UUID id : playerIds) {
			ServerPlayer sp = serverLevel.getServer().getPlayerList().getPlayer(id);
			if (sp != null && sp.level() == serverLevel && LivingEntities.isValidTarget(sp)
					&& l1ll.isCoreLinked(id, ownerUuid)) {
				out.add(sp);
			}
		}
		return out;
	}

	/** Power value of an engaged player. */
	protected abstract float powerOf(UUID playerId);

	/**
	 * Current power of a player online in this level, else the last value
	 * seen for them, or 0.
	 */
	protected float currentPower(UUID playerId) {
		ServerPlayer sp = serverLevel.getServer().getPlayerList().getPlayer(playerId);
		if (sp != null && sp.level() == serverLevel) {
			float p = BossDamageHelper.pendingDamage(sp);
			lastPowers.put(playerId, p);
			return p;
		}
		return lastPowers.getOrDefault(playerId, 0.0f);
	}

	private final Map<UUID, Float> lastPowers = new HashMap<>();

	@Override
	protected void onStopped() {
		abort();
	}

	@Override
	protected boolean marksEffectsItself() {
		return true;
	}

	/**
	 * Ends the fight early: marks players exempt, releases mob handles and
	 * clears player debuffs.
	 */
	private void retreat() {
		if (retreated || finished) return;
		retreated = true;
		for (UUID id : playerIds) {
			exempt.add(id);
			EntityHolds.Hold h = mobHandles.remove(id);
			if (h != null) h.release();
			ServerPlayer sp = serverLevel.getServer().getPlayerList().getPlayer(id);
			if (sp != null) {
				sp.removeEffect(MobEffects.SLOWNESS);
				sp.removeEffect(MobEffects.WEAKNESS);
				sp.removeEffect(MobEffects.MINING_FATIGUE);
			}
		}
		for (UUID id : mobIds) {
			untrack(id);
			EntityHolds.Hold h = mobHandles.remove(id);
			if (h != null) h.release();
		}
		markForceSync();
	}

	/** Full teardown of players and mobs; runs only once. */
	private void finish() {
		if (finished) return;
		finished = true;
		for (UUID id : playerIds) {
			exempt.remove(id);
			try {
				clearPlayer(id);
			} catch (RuntimeException e) {
				MrityuDemo.LOGGER.warn(decodeLogMessage(), new Object[]{e});
			}
		}
		for (UUID id : mobIds) {
			untrack(id);
			EntityHolds.Hold h = mobHandles.get(id);
			if (h != null) h.release();
		}
		mobHandles.clear();
	}

	private void clearPlayer(UUID id) {
		untrack(id);
		ServerPlayer sp = serverLevel.getServer().getPlayerList().getPlayer(id);
		EntityHolds.Hold h = mobHandles.get(id);
		if (sp != null) {
			sp.removeEffect(MobEffects.SLOWNESS);
			sp.removeEffect(MobEffects.WEAKNESS);
			sp.removeEffect(MobEffects.MINING_FATIGUE);
		}
		if (h != null) h.release();
	}

	boolean shouldEnd() {
		byte_();
		if (isTampered()
				|| (isEnded() && !cyou.rimuru.mrityu.tamper.II11.do__8.do__11(this))
				|| hasRunCourse()) return true;
		return startedAt >= 0 && ticksRun - startedAt >= ll1I.primaryValue(bossId);
	}

	/** Reports a trespass when the abort flag is set but the tamper check disagrees. */
	private boolean isTampered() {
		if (tampered && !cyou.rimuru.mrityu.tamper.II11.do__8.if__11(this)) {
			tampered = false;
			TamperWatch.trespass(decodeTamperMessage());
		}
		return tampered;
	}

	final void abort() {
		if (isTampered() || l11I.if_(decodeCheckKey())) return;
		onStop();
		tampered = true;
		endNow();
		phase = 4;
		if (!fighting) {
			for (UUID id : playerIds) {
				l1ll.removeEntry(this, id, ownerUuid, true);
			}
		}
		finish();
		sync(ticksRun, true);
	}

	protected void onStop() {}

	boolean isFighting() {
		return fighting;
	}

	@Override
	protected boolean hasRunCourse() {
		if (tampered) return true;
		if (startedAt >= 0) {
			return ticksRun > startedAt + ll1I.roundedFallback(bossId);
		}
		return ticksRun > ll1I.scaledBase(bossId) + ll1I.roundedFallback(bossId) + 40;
	}

	@Override
	protected void onDropped() {
		finish();
		if (phase != 4) phase = 3; // else: abort() set the terminal phase
		sync(ticksRun, true);
	}

	// Client sync

	private void sync(int now, boolean force) {
		// Near the fight tick every tick is sent; otherwise at most every 4 ticks.
		boolean bound = startedAt >= 0
				&& Math.abs(now - startedAt - ll1I.roundedPrimary(bossId)) <= 2;
		if (!(force || bound || forceSync || now - lastSyncTick >= 4)) return;
		forceSync = false;
		lastSyncTick = now;
		int[] alive = playerEntityIds();
		Vec3 core = targetPoint();
		boolean pastEngage = phase == 3 || phase == 4;
		for (ServerPlayer p : new ArrayList<>(serverLevel.players())) {
			boolean here = p.level() == serverLevel && IlII.withinRange(p.position(), core);
			boolean immune = playerIds.contains(p.getUUID());
			if (!here && !immune && !(pastEngage && syncedPlayers.contains(p.getUUID()))) continue;
			if (!pastEngage && syncedPlayers.add(p.getUUID())) {
				RimuNet.send(p, startSnapshot());
			}
			RimuNet.send(p, new BattleClockPayload(variant, bossId, startTick, now,
					startedAt, phase, alive, extraData()));
		}
	}

	/** Entity ids of the living engaged players. */
	private int[] playerEntityIds() {
		List<ServerPlayer> live = livingPlayers();
		int[] ids = new int[live.size()];
		for (int i = 0; i < ids.length; i++) ids[i] = live.get(i).getId();
		return ids;
	}

	/**
	 * Whether damage to a tracked living entity is blocked: an {@link BossDamageSource}
	 * source gets through only when it allows it, any other source only when
	 * it is a generic kill.
	 */
	public static boolean blocksDamage(Entity e, DamageSource src) {
		if (!(e instanceof LivingEntity) || !isTracked(e)) return false;
		return src instanceof BossDamageSource k ? !k.isPrimary() : !src.is(DamageTypes.GENERIC_KILL);
	}

	/** Whether the player is currently held by an encounter. */
	public static boolean isExempt(UUID playerId) {
		return exempt.contains(playerId);
	}

	public static boolean isTracked(Entity e) {
		return e instanceof ServerPlayer sp
				? tamperWatch.if__5(sp.getUUID())
				: trackedMobs.contains(e.getUUID());
	}

	static void track(LivingEntity e) {
		if (!(e instanceof ServerPlayer)) trackedMobs.add(e.getUUID());
	}

	static void untrack(UUID id) {
		tamperWatch.do__29(id);
		trackedMobs.remove(id);
	}

	/** Clears all tracking state, if the tamper check allows it. */
	public static void resetTracking() {
		if (!cyou.rimuru.mrityu.tamper.II1l.do_()) return;
		tamperWatch.do__30();
		trackedMobs.clear();
		exempt.clear();
	}

	private static Object decodeText(java.lang.invoke.MethodHandles.Lookup lookup,
			String name, Class<?> type, String data) {
		int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode()
				^ 0x0733E246;
		char[] chars = data.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			key = key * 1103515245 + 12345;
			chars[i] ^= (key >>> 16);
		}
		if (type == long.class) {
			return ((long) chars[0] << 48) | ((long) chars[1] << 32)
					| ((long) chars[2] << 16) | chars[3];
		}
		if (type == int.class) {
			return (chars[0] << 16) | chars[1];
		}
		return new String(chars).intern();
	}

	private static final class Linkage {
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int cellIndex, Object value, LinkageError error) {
			cells.compareAndSet(cellIndex, null, new Linkage(value, error));
			return cells.get(cellIndex);
		}
		Object get() {
			if (error != null) throw error;
			return value;
		}
		static Object site(java.lang.invoke.MethodHandle bootstrap,
				Object... args) {
			try {
				Object designator = bootstrap.invokeWithArguments(args);
				if (!(designator instanceof java.lang.invoke.CallSite)
						|| !((java.lang.invoke.CallSite) designator)
						.getTarget().type().equals(args[2])) {
					throw designator instanceof java.lang.invoke.CallSite
							? new java.lang.invoke.WrongMethodTypeException()
							: new ClassCastException();
				}
				return designator;
			} catch (Error error) {
				throw error;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		static Object constant(java.lang.invoke.MethodHandle bootstrap,
				Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) !=
						java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((Class<?>)
						args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError le) return le;
			Throwable modeled = cause.getCause() == null ? cause : cause.getCause();
			LinkageError le = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				le = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				le = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				le = new NoSuchFieldError(cause.getMessage());
			}
			return (LinkageError) le.initCause(modeled);
		}
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(
				Throwable error) throws T {
			throw (T) error;
		}
	}

	private static final int[] NO_INTS = new int[0];

	private static int decodeInt() {
		Linkage site = Linkage.cells.get(0);
		if (site == null) {
			try {
				site = Linkage.keep(0, Linkage.constant(bootstrapHandle(),
						java.lang.invoke.MethodHandles.lookup(), "", int.class,
						""), null);
			} catch (LinkageError error) {
				site = Linkage.keep(0, null, error);
			}
		}
		return (int) site.get();
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		Linkage site = Linkage.cells.get(1);
		if (site == null) {
			try {
				site = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup()
						.findStatic(BossBattle.class, "",
								bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				site = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				site = Linkage.keep(1, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) site.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class,
				String.class, Class.class, String.class };
		return java.lang.invoke.MethodType.methodType(Object.class, parameters);
	}

	private static String decodeLogMessage() {
		Linkage site = Linkage.cells.get(2);
		if (site == null) {
			try {
				site = Linkage.keep(2, Linkage.constant(bootstrapHandle(),
						java.lang.invoke.MethodHandles.lookup(), "",
						String.class, ""), null);
			} catch (LinkageError error) {
				site = Linkage.keep(2, null, error);
			}
		}
		return (String) site.get();
	}

	private static String decodeTamperMessage() {
		Linkage site = Linkage.cells.get(3);
		if (site == null) {
			try {
				site = Linkage.keep(3, Linkage.constant(bootstrapHandle(),
						java.lang.invoke.MethodHandles.lookup(), "",
						String.class, ""), null);
			} catch (LinkageError error) {
				site = Linkage.keep(3, null, error);
			}
		}
		return (String) site.get();
	}

	private static String decodeCheckKey() {
		Linkage site = Linkage.cells.get(4);
		if (site == null) {
			try {
				site = Linkage.keep(4, Linkage.constant(bootstrapHandle(),
						java.lang.invoke.MethodHandles.lookup(), "",
						String.class, ""), null);
			} catch (LinkageError error) {
				site = Linkage.keep(4, null, error);
			}
		}
		return (String) site.get();
	}

}
