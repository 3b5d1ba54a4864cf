/*
 * Runs a timed rewind for a boss arena. After a lead-in it cancels other effects in the level and
 * freezes the participating players. It then eases a replay clock from the freeze tick back to the
 * boss's recorded start, moving players and the arena along the recorded path. At the end it
 * restores each player's recorded state, or hands it to RestoreManager for players who are dead,
 * unfreezes them, and reports the rewind to the arena helper. runTick drives the phases by elapsed
 * tick: 0, 24, 25 to 164, and 168. onDropped undoes the freezes, the health flush and the session
 * lock whenever it runs.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.ActiveSkills;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.api.CarveApi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Rewinds the arena's recorded timeline back to a boss's start while the
 * participating players are locked, then hands them back their recorded
 * state. Cleanup of the player locks runs from {@link #onDropped()}.
 *
 * <p>The class name takes part in decoding the stored constants, so it must
 * not change.
 */
final class IIll1 extends TimedBossEvent {

    private static final double RANGE = 3.0E7D;

    private final int bossType;
    private final int bossIndex;
    /**
     * Set from the manager's marker for bossType, not from the constructor's startTick argument,
     * which only reaches the superclass.
     */
    private final long startTick;
    private final Il1I manager;
    private final List<ServerPlayer> players = new ArrayList<>();

    /**
     * Session lock from the manager. It is null until tick 24, and being non-null is what opens
     * the replay phase.
     */
    private Il1I.II1l lock;
    /**
     * Game tick at which the replay clock starts, and the point that replayTime eases away from
     * towards startTick.
     */
    private long cameraFrozenAt;
    /**
     * Each phase flag makes its step run once, even though runTick keeps being called.
     */
    private boolean bossAppeared;
    private boolean savagesAppeared;
    private boolean blackHandoff;
    private boolean stopping;

    /**
     * Uses the owner's tier as the carve type.
     */
    IIll1(final II1l owner, final int bossType, final long startTick) {
        this(owner, owner.getTier(), bossType, startTick);
    }

    IIll1(final II1l owner, final int carveType,
          final int bossType, final long startTick) {
        super(BossEventKind.char_, owner, owner.position(),
            owner.position(), startTick);
        this.bossType = bossType;
        this.bossIndex = carveType;
        manager = Il1I.do_(owner);
        this.startTick = manager.markerTime(bossType);
        // Ticks since the marker plus the start delay, raised to at least the minimum start. For
        // example, game time 5000 with the marker at 4000 gives 1000 plus the delay, which is then
        // capped at loadMaxTick before the int cast.
        final long minimumStart = Math.max(
            loadMinStart(),
            owner.getLevel().getGameTime() + loadStartDelay()
                - this.startTick);
        // Extra values sent with the event, in order: carve type, boss type, the clamped start
        // offset, and 140, which is the easing length used in runTick.
        extraInts.add(carveType);
        extraInts.add(bossType);
        extraInts.add((int) Math.min(
            loadMaxTick(), minimumStart));
        extraInts.add(140);
    }

    @Override
    public double sendRange() {
        return RANGE;
    }

    @Override
    public int priority() {
        return 0;
    }

    @Override
    protected void runTick(final int elapsed) {
        final II1l arena = liveBoss();
        // Without a live arena only the lock is released. The field keeps its value, so onDropped
        // releases it again if it runs.
        if (arena == null) {
            if (lock != null) {
                lock.release();
            }
            return;
        }

        if (!bossAppeared && elapsed >= 0) {
            bossAppeared = true;
            // Runs once at elapsed 0 to raise arena flag 2.
            arena.setFlag(2, true);
        }
        if (!savagesAppeared && elapsed >= 24) {
            savagesAppeared = true;
            // Stop the other effects in this level, leaving sequences that
            // belong to a different owner running.
            ActiveSkills.cancelMatching(serverLevel,
                child -> {
                    // Returning false keeps a child running. That covers this sequence itself and
                    // any timed boss event owned by a different non-null boss UUID. Everything
                    // else is cancelled, including events with no boss UUID.
                    if (child == this) {
                        return false;
                    }
                    if (child instanceof TimedBossEvent sequence
                        && sequence.bossUuid != null
                        && !sequence.bossUuid.equals(bossUuid)) {
                        return false;
                    }
                    return true;
                });
            BossHealth.setFlushing(true);
            CarveApi.turnTime(serverLevel);
            lock = manager.beginSession(startTick);
            // The replay starts from the tick at which the session began and the players were
            // frozen.
            cameraFrozenAt = serverLevel.getGameTime();
            // Only players who are alive and not spectating at tick 24 join the list. Players
            // arriving later are never frozen.
            for (final ServerPlayer player : (List<ServerPlayer>) (List) serverLevel.players()) {
                if (player.isAlive() && !player.isSpectator()) {
                    players.add(player);
                    PositionHistory.setFrozen(player, true, 0);
                    if (player.isPassenger()) {
                        player.stopRiding();
                    }
                }
            }
        }

        // Starts at elapsed 25, one tick after the freeze, and runs until blackHandoff is set at
        // 164.
        if (lock != null && !blackHandoff && elapsed > 24) {
            // Ease the replay clock from the freeze point back to the
            // recorded start over 140 ticks.
            final double visualGameProgress =
                (1.0D - Math.cos(Math.PI * Math.min(
                    1.0D, (elapsed - 24) / 140.0D))) * 0.5D;
            final long replayTime = cameraFrozenAt - Math.round(
                visualGameProgress * (cameraFrozenAt - startTick));
            // The last step calls restore instead of rewind, and setting blackHandoff stops this
            // block from running again.
            final boolean finished = elapsed >= 164;
            blackHandoff = finished;
            if (finished) {
                lock.restore();
            } else {
                lock.rewind(replayTime);
            }
            for (final ServerPlayer player : players) {
                // Dead or removed players get no pose, and a null pose leaves the player where it
                // is.
                final Il1I.PlayerPose form =
                    (player.isAlive() && !player.isRemoved())
                        ? manager.poseAt(
                        player.getUUID(), replayTime, startTick) : null;
                if (form != null) {
                    applyState(player, form, finished);
                }
            }
            // The arena follows the recorded position at the same replay time. A null position
            // leaves it in place.
            final Vec3 carve = manager.positionAt(replayTime);
            if (carve != null) {
                arena.pushBy(carve);
            }
            if (finished) {
                // Each frozen player gets its merged state, applied directly if the player is
                // alive and otherwise parked in RestoreManager by UUID. The freeze is then lifted
                // with the current history size.
                for (final ServerPlayer player : players) {
                    final Il1I.PlayerState state =
                        manager.mergedState(startTick, player);
                    if (state != null) {
                        if (player.isAlive() && !player.isRemoved()) {
                            state.restore(player);
                        } else {
                            RestoreManager.do__8(player.getUUID(), state);
                        }
                    }
                    PositionHistory.setFrozen(
                        player, false, PositionHistory.historySize(player));
                }
                // Keep the recorded state of dead players in the level for
                // later.
                for (final ServerPlayer player : (List<ServerPlayer>) (List) serverLevel.players()) {
                    final Il1I.PlayerState state = player.isAlive()
                        ? null : manager.mergedState(startTick, player);
                    if (state != null) {
                        RestoreManager.do__8(player.getUUID(), state);
                    }
                }
            }
        }

        // Four ticks after the final reveal, the flush is ended and the helper is told the rewind
        // finished at the current tick.
        if (!stopping && elapsed >= 168) {
            stopping = true;
            BossHealth.setFlushing(false);
            arena.getHelper().onRewound(bossType, serverLevel.getGameTime());
        }
    }

    /** Moves the player to the replayed form and, at the end, restores its recorded state. */
    private static void applyState(final ServerPlayer player,
                                   final Il1I.PlayerPose form,
                                   final boolean finalReveal) {
        // Elytra flight is stopped before the teleport. The flying flag is copied only for players
        // allowed to fly, and onUpdateAbilities sends the change.
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }

        if (player.getAbilities().mayfly
            && player.getAbilities().flying != form.flying()) {
            player.getAbilities().flying = form.flying();
            player.onUpdateAbilities();
        }

        player.connection.teleport(form.pos().x,
            form.pos().y, form.pos().z,
            form.yRot(), form.xRot());
        // The zeroed velocity is flagged for sync and fall distance is reset, so each jump to a
        // replayed position carries no momentum and no fall damage.
        player.setDeltaMovement(Vec3.ZERO);
        player.syncVelocity = true;
        player.fallDistance = 0.0D;

        // Health, food, saturation and fire change only on the final call. Earlier frames only
        // move the player.
        if (finalReveal) {
            l1ll.setHealthClamped(player, form.health());
            player.getFoodData().setFoodLevel(form.food());
            player.getFoodData().setSaturation(form.saturation());
            player.clearFire();
        }
    }

    @Override
    protected void onDropped() {
        // Unfreezes with a history size of 0, unlike the final replay step, which passes the
        // current size.
        for (final ServerPlayer player : players) {
            try {
                PositionHistory.setFrozen(player, false, 0);
            } catch (final RuntimeException exception) {
                // One failing release must not stop the others from being undone.
                MrityuDemo.LOGGER.warn(loadWarning(), new Object[]{exception});
            }
        }
        // Runs whether or not the replay reached its end.
        BossHealth.setFlushing(false);
        if (lock != null) {
            lock.release();
        }
    }

    /**
     * Same transform as the helper in IIll, but with its own XOR constant and seeded by this
     * class's name, so renaming the class changes every value.
     */
    private static Object DK(final MethodHandles.Lookup lookup, final String name, final Class type, final String data) {
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x1DFC8C1E;
        final char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        if (type == long.class) return ((long) chars[0]) << 48
            | ((long) chars[1]) << 32 | ((long) chars[2]) << 16 | (long) chars[3];
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Slot 0 holds the minimum start, and slots 1 to 4 hold the bootstrap handle, the start delay,
     * the maximum tick and the warning text. This nested Linkage has its own array, separate from
     * the one in IIll.
     */
    private static long loadMinStart() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try { linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null); }
            catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        return ((java.lang.Long) linked.get()).longValue();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIll1.class, "", bootstrapType()), null); }
            catch (java.lang.ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, java.lang.String.class, Class.class, java.lang.String.class };
        return MethodType.methodType(java.lang.Object.class, parameters);
    }

    private static long loadStartDelay() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try { linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null); }
            catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        return ((java.lang.Long) linked.get()).longValue();
    }

    private static long loadMaxTick() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try { linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null); }
            catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
        }
        return ((java.lang.Long) linked.get()).longValue();
    }

    private static String loadWarning() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try { linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); }
            catch (LinkageError error) { linked = Linkage.keep(4, null, error); }
        }
        return (String) linked.get();
    }

    /**
     * Same slot cache as in IIll: the first stored value or error wins, and a stored error is
     * rethrown on every read.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        Linkage(final Object value,
                final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(final int cell,
                            final Object value,
                            final LinkageError error) {
            cells.compareAndSet(cell, null,
                new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(final MethodHandle bootstrap,
                           final Object... arguments) {
            try {
                final Object made =
                    bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(final MethodHandle bootstrap,
                               final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)
                    arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
