/*
 * Runs a timed, per-level event that moves a holder's tracked state from the current game time
 * back toward a recorded start time over 140 ticks, then restores it. do__19 builds a beam from a
 * summon entity and either queues it or registers it right away. The static active and pending
 * lists are shared by every instance and allow at most one beam per level. runTick drives the
 * easing, sends state to players newly in range, and starts the next queued beam when one
 * finishes. onDropped and if__5 clean up. Log texts come from constant methods that resolve each
 * string once through bootstrap and cache it in Linkage cells.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.I11lI;
import cyou.rimuru.mrityu.Il1lI.ActiveSkills;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The constructor is private, so do__19 is the only way to create a beam; each beam then sits in
 * pending, in active, or in neither if ActiveSkills rejects it.
 */
public final class l111 extends TimedBossEvent {

    /**
     * The same radius is used to find players for syncing and is reported to the base class as the
     * send range.
     */
    private static final double RANGE = 512.0;
    /**
     * Both lists are static, and do__21 scans them to enforce one beam per level, comparing levels
     * by reference.
     */
    private static final List<l111> active = new ArrayList<>();
    private static final List<l111> pending = new ArrayList<>();

    private final Il1I holder;
    private final ServerLevel level;
    /**
     * Fixed at construction from holder.markerTime(1); it is the time the easing ends at.
     */
    private final long startTime;
    private final Vec3 position;
    /**
     * Only ever grows, so a player who leaves the range and comes back is not sent the state
     * again.
     */
    private final Set<UUID> seenPlayers = new HashSet<>();
    /**
     * Captured on tick 0, so the easing runs from the time the beam actually starts, not the time
     * it was queued.
     */
    private long currentTime;
    /**
     * Stays null until tick 0; a null tracker disables the rewind branch in runTick.
     */
    private Il1I.II1l tracker;

    private l111(II1l itemEntity, Il1I holder, Vec3 position) {
        // The position is passed twice and the seed comes from the entity's random source, so each
        // beam gets its own seed.
        super(BossEventKind.const_, itemEntity, position, position, itemEntity.getRandom().nextLong());
        this.holder = holder;
        this.level = holder.level;
        this.startTime = holder.markerTime(1);
        this.position = position;
        extraInts.add(0);
    }

    static void do__19(II1l summon) {
        Il1I rod = Il1I.if__2(summon);
        // Without a holder resolved from the summon, no beam is created and nothing is queued.
        if (rod == null) {
            MrityuDemo.LOGGER.info(constant0(), summon.getUuid());
            return;
        }

        double targetY =
                groundHeight(rod.level, summon.getX(), summon.getZ());
        // If the ground height is at or below the level's minimum Y, for example over a void
        // column, the summon's own Y is used instead.
        if (targetY <= rod.level.getMinY()) {
            targetY = summon.getY();
        }
        Vec3 target = new Vec3(summon.getX(), targetY, summon.getZ());
        l111 beam = new l111(summon, rod, target);
        // The check runs before the beam exists in either list, so a queued beam blocks later ones
        // just as an active one does.
        if (do__21(rod.level)) {
            // Only one beam runs per dimension; later ones wait in the queue.
            pending.add(beam);
            MrityuDemo.LOGGER.info(constant1(), summon.getUuid(), rod.level.dimension().identifier());
            return;
        }

        register(beam);
    }
    private static void register(l111 beam) {
        // Players already in range at the start count as seen.
        Collection<ServerPlayer> nearbyPlayers = PlayerLookup.around(beam.serverLevel, beam.position, RANGE);
        for (ServerPlayer nearbyPlayer : nearbyPlayers) {
            beam.seenPlayers.add(nearbyPlayer.getUUID());
        }

        // A rejected beam is kept in neither list, so do__21 no longer sees it and resumePending
        // moves on to the next queued one.
        if (ActiveSkills.add(beam)) {
            active.add(beam);
        } else {
            MrityuDemo.LOGGER.info(constant2());
        }
    }

    public static boolean do__21(ServerLevel level) {
        for (l111 beam : active) {
            if (beam.level == level) {
                return true;
            }
        }
        for (l111 beam : pending) {
            if (beam.level == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases trackers only for active beams, because queued beams have not reached tick 0 and
     * have no tracker yet.
     */
    static void if__5() {
        for (l111 beam : active) {
            if (beam.tracker != null) beam.tracker.release();
        }
        int cleared = active.size() + pending.size();
        if (cleared > 0) MrityuDemo.LOGGER.info(constant3(), cleared);
        active.clear();
        pending.clear();
    }

    @Override
    public Vec3 eventPosition() {
        return position;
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
    protected void runTick(int age) {
        // Tick 0 opens the tracker session and records the time; no rewind happens on this tick
        // because the branch below needs age greater than 0.
        if (age == 0) {
            currentTime = level.getGameTime();
            tracker = holder.beginReadOnlySession(startTime);
            MrityuDemo.LOGGER.info(constant4(), currentTime - startTime, level.dimension().identifier(), holder.describe());
        }

        if (tracker != null && !finished && age > 0 && age <= 140) {
            // On the last tick the tracker is restored instead of rewound, and finished keeps
            // onDropped from releasing it a second time.
            if (age == 140) {
                tracker.restore();
                finished = true;
                active.remove(this);
                MrityuDemo.LOGGER.info(constant5(), level.dimension().identifier(), RestoreManager.debugInfo());
                resumePending();
            } else {
                // Cosine ease from the current time back to the start time.
                double eased = 0.5 * (1.0 - Math.cos(Math.PI * (age / 140.0)));
                tracker.rewind(currentTime - Math.round(eased * (currentTime - startTime)));
            }
        }

        // Because 0 % 10 is 0, players are synced on tick 0 and then every 10 ticks.
        if (age % 10 == 0) {
            syncPlayers(age);
        }
    }

    /**
     * This runs after this beam has left active, so do__21 would no longer count it for this
     * level.
     */
    private void resumePending() {
        // Start the next queued request for this dimension.
        for (int index = 0; index < pending.size(); index++) {
            l111 next = pending.get(index);
            if (next.level != level) {
                continue;
            }

            pending.remove(index);
            register(next);
            // If the registered beam became active, the search stops. Otherwise it was rejected
            // and already removed, so index-- cancels the loop's increment and the element that
            // moved into this slot is checked next.
            if (active.contains(next)) {
                return;
            }
            index--;
        }
    }

    private void syncPlayers(int age) {
        // Send the current state once to each player newly in range.
        I11lI snapshot = null;
        Collection<ServerPlayer> nearbyPlayers = PlayerLookup.around(serverLevel, position, RANGE);
        for (ServerPlayer player : nearbyPlayers) {
            // Set.add returns false for a UUID that is already present, which skips players who
            // were seen at registration or on an earlier sync.
            if (!seenPlayers.add(player.getUUID())) {
                continue;
            }

            if (snapshot == null) {
                I11lI source = startSnapshot();
                // Copies the start snapshot field by field but puts the current age in the int
                // array, so a late joiner gets the beam's progress.
                snapshot = new I11lI(source.do__4(), source.if_(), source.do__5(), source.if__2(),
                        source.for_(), source.int_(), source.new_(), source.try_(), source.do__6(),
                        source.do__7(), new int[]{age}, source.for__2(), source.pitch(),
                        source.headYaw());
            }
            RimuNet.send(player, snapshot);
        }
    }


    /**
     * Set only on tick 140; until then onDropped treats the beam as interrupted.
     */
    private boolean finished;

    @Override
    protected void onDropped() {
        active.remove(this);
        if (finished) {
            return;
        }
        if (tracker != null) {
            tracker.release();
        }
        // Drop the queued requests for this dimension.
        int dropped = 0;
        for (l111 queued : pending) {
            dropped += queued.level == level ? 1 : 0;
        }
        pending.removeIf(queued -> queued.level == level);
        MrityuDemo.LOGGER.info(constant6(), dropped);
    }

    @SuppressWarnings("all")
    private static Object bootstrap(final MethodHandles.Lookup l, final String n, final Class c, String r) {
        // Seeds a linear congruential sequence from the hashes of the lookup class name and the
        // requested name. Each character of r is then XORed with the upper bits of the next value
        // in that sequence.
        int k = l.lookupClass().getName().hashCode() * 31 + n.hashCode() ^ 0x7aaac8c7;
        final char[] d = r.toCharArray();
        for (int m = 0; m < d.length; m++) { k = k * 1103515245 + 12345; d[m] ^= k >>> 16; }
        // A long is packed from the first four 16-bit characters, highest first. An int is packed
        // from the first two, and any other type gets the whole text interned.
        if (c == long.class) {
            return ((long) d[0] << 48) | ((long) d[1] << 32) | ((long) d[2] << 16) | (long) d[3];
        }
        if (c == int.class) {
            return (d[0] << 16) | d[1];
        }
        return new String(d).intern();
    }

    private static String constant0() {
        // Every constant method follows this pattern: read its own cell index, resolve it on first
        // use, and cache either the value or the LinkageError. A failure is then rethrown on every
        // later call instead of being retried.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError problem) {
                cell = Linkage.keep(0, null, problem);
            }
        }
        return (String) cell.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                // The bootstrap handle takes cell 1, so constant0 uses cell 0 and constant1
                // through constant6 use cells 2 to 7.
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(l111.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException problem) {
                cell = Linkage.keep(1, null, Linkage.failure(problem));
            } catch (LinkageError problem) {
                cell = Linkage.keep(1, null, problem);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, String.class);
    }

    private static String constant1() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError problem) {
                cell = Linkage.keep(2, null, problem);
            }
        }
        return (String) cell.get();
    }

    private static String constant2() {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError problem) {
                cell = Linkage.keep(3, null, problem);
            }
        }
        return (String) cell.get();
    }

    private static String constant3() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError problem) {
                cell = Linkage.keep(4, null, problem);
            }
        }
        return (String) cell.get();
    }

    private static String constant4() {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError problem) {
                cell = Linkage.keep(5, null, problem);
            }
        }
        return (String) cell.get();
    }

    private static String constant5() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError problem) {
                cell = Linkage.keep(6, null, problem);
            }
        }
        return (String) cell.get();
    }

    private static String constant6() {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError problem) {
                cell = Linkage.keep(7, null, problem);
            }
        }
        return (String) cell.get();
    }

    @SuppressWarnings("all")
    private static final class Linkage {

        /**
         * Eight slots, one for each constant method and one for bootstrapHandle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so if two threads race, both get back whichever
         * Linkage was stored first.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object called = bsm.invokeWithArguments(args);
                if (!(called instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) called).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return called;
            } catch (Error problem) {
                throw problem;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or without a Lookup first
         * parameter, before invoking it.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for args[2] casts the bootstrap result to the requested
                // type. A mismatch throws ClassCastException, which the handler below wraps in
                // BootstrapMethodError.
                return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error problem) {
                throw problem;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Turns a reflective failure into a matching LinkageError: a LinkageError cause is
         * returned as it is, and the missing-method, missing-field and access cases get their own
         * error types. Any other problem becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException problem) {
            if (problem.getCause() instanceof LinkageError) {
                return (LinkageError) problem.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(problem.getMessage());
            if (problem instanceof IllegalAccessException) {
                out = new IllegalAccessError(problem.getMessage());
            }
            if (problem instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(problem.getMessage());
            }
            if (problem instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(problem.getMessage());
            }
            // The original cause, or the exception itself if it has none, is kept as the cause so
            // the stack trace shows what failed.
            out.initCause(problem.getCause() == null ? problem : problem.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }
    }
}
