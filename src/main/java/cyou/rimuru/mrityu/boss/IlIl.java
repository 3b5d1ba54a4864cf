/*
 * Tracks each active boss in a static map and drives it from the end of every server tick.
 * addThreat and onBlast queue threats with due game times and stretch the window in which the boss
 * stays fully active. onTick then works through each tracked boss in turn: it sets the intensity,
 * pulls out threats that have come due, pushes entities out of a sphere above the boss and sends a
 * packet to selected players. A boss that is no longer listed, alive or on a ServerLevel is
 * dropped. Its state is first zeroed and sent when its level is still known. Tuning values come
 * lazily through method handles and are cached per index in one shared atomic array, so a
 * resolution error is cached and rethrown on every later read.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.I1Il1;
import cyou.rimuru.rimulib.bulwark.Threat;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import standin.StandIn;

/**
 * Schedules incoming boss threats ahead of the hit, pushes entities out of the
 * sphere above an active boss and keeps nearby clients informed.
 */
public final class IlIl {

    /**
     * Radius of the push sphere while the boss is active.
     */
    public static final double LIFT_RADIUS = 16.0;

    /**
     * Height of the push sphere's centre above the boss.
     */
    public static final double HOVER_HEIGHT = 12.0;

    /**
     * Resolved through cell 0 during class initialization, so an error cached there surfaces as a
     * failure to initialize this class.
     */
    public static final int PRIMARY_CODE = primaryCode();

    /**
     * Resolved through cell 2 during class initialization, with the same failure behaviour as
     * PRIMARY_CODE.
     */
    public static final int SECONDARY_CODE = secondaryCode();

    /**
     * Extra distance beyond the sphere's surface that pushed entities are placed at.
     */
    private static final double PUSH_PADDING = 1.5;

    /**
     * Active bosses, keyed by entity id.
     */
    private static final Map<UUID, State> states = new HashMap<>();

    // number of threats that have come due
    private static int firedCount;

    /**
     * Game tick at which the threat fires, and the point reported to clients on that tick.
     */
    private record Pending(long time, Vec3 origin) {
    }

    /**
     * Per-boss state, created by addThreat and removed by onTick once the boss is gone or spent.
     */
    private static final class State {

        /**
         * Set to 1 while the game time is before until and to 0 in the sanctum dimension.
         * Otherwise it drops by 0.01 per tick, so from 1.0 it reaches 0 after about 100 ticks.
         */
        float intensity;
        /**
         * Only ever raised through Math.max, so a later threat with a shorter lead never cuts the
         * active window short.
         */
        long until;

        // game time of the last blast that started a new threat
        long lastBlast = neverBlasted();
        /**
         * Set by addThreat so the next tick sends a packet even when nothing fires; cleared
         * whenever onTick sends one.
         */
        boolean dirty;

        /**
         * Kept unordered; onTick scans the whole list every tick, so insertion order does not
         * matter for firing.
         */
        final List<Pending> threats = new ArrayList<>();

        // Decodes an encrypted constant for this class.
        private static Object N(MethodHandles.Lookup lookup, String s, Class c, String s1) {
            // The key is seeded from the lookup class name and the s argument, so the same input
            // decodes differently per class and name; + binds tighter than ^ here.
            int k = lookup.lookupClass().getName().hashCode() * 31 + s.hashCode() ^ 0x814166fe;
            char[] r = s1.toCharArray();
            for (int i = 0; i < r.length; i++) {
                // Each step advances a linear congruential sequence and XORs the character with
                // the high bits of the key, truncated to 16 bits.
                k = k * 1103515245 + 12345;
                r[i] ^= k >>> 16;
            }
            // A long packs the first four characters, with the first one most significant; an int
            // packs the first two; any other type yields the interned string.
            if (c == long.class) {
                return (long) r[0] << 48 | (long) r[1] << 32 | (long) r[2] << 16 | r[3];
            }
            if (c == int.class) {
                return r[0] << 16 | r[1];
            }
            return new String(r).intern();
        }

        /**
         * Reads cell 9 of the shared array. The first call stores either the value or the linkage
         * error, and later calls reuse that result.
         */
        private static long neverBlasted() {
            Linkage keep = Linkage.cells.get(9);
            if (keep == null) {
                try {
                    // keep uses compareAndSet, so if two callers race the first stored result wins
                    // and both return it.
                    keep = Linkage.keep(9,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class, ""), null);
                } catch (final LinkageError e) {
                    keep = Linkage.keep(9, null, e);
                }
            }
            return (long) keep.get();
        }

        /**
         * Caches in cell 10 a handle to a static State method taking (Lookup, String, Class,
         * String) and returning Object; cells 9 and 10 belong to State, 0 to 8 to the outer class.
         */
        private static MethodHandle decoder() {
            Linkage keep = Linkage.cells.get(10);
            if (keep == null) {
                try {
                    MethodHandle lit = MethodHandles.lookup().findStatic(
                        State.class, "", MethodType.methodType(Object.class,
                    MethodHandles.Lookup.class, String.class, Class.class, String.class));
                    keep = Linkage.keep(10, lit, null);
                } catch (final ReflectiveOperationException e) {
                    // Reflective failures are turned into a LinkageError so that get can rethrow
                    // them unchecked.
                    keep = Linkage.keep(10, null, Linkage.failure(e));
                } catch (final LinkageError e) {
                    keep = Linkage.keep(10, null, e);
                }
            }
            return (MethodHandle) keep.get();
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private IlIl() {
    }

    /**
     * Registers the packet and the per-tick scheduler.
     */
    public static void register() {
        // Registers the server-to-client packet type before the tick handler can send it.
        RimuNet.s2c(I1Il1.do__4, I1Il1.do__5);
        // onTick runs once per server tick, after the tick's own work.
        ServerTickEvents.END_SERVER_TICK.register(IlIl::onTick);
    }

    /**
     * Radius of the push sphere for a given intensity: full radius while
     * active, none otherwise.
     */
    public static double liftFor(float intensity) {
        // Any positive intensity gives the full radius, so a decaying boss still pushes at 16
        // blocks. For example, 0.05 gives 16.0 and 0 gives 0.0.
        double gate = intensity > 0 ? 1.0 : 0.0;
        return gate * 16.0;
    }

    /**
     * Raises a point to the centre of the push sphere.
     */
    public static Vec3 elevate(Vec3 pos) {
        // Adds HOVER_HEIGHT to y only; x and z are unchanged.
        return pos.add(0.0, HOVER_HEIGHT, 0.0);
    }

    /**
     * Schedules a threat to land after its lead time, clamped to 1200 ticks,
     * and keeps the boss active until some time after it.
     */
    static void addThreat(final II1l boss, final ServerLevel level, final Threat threat) {
        final long now = level.getGameTime();

        // The first threat for a boss creates its state; later ones join the same queue.
        final State state = states.computeIfAbsent(boss.getUuid(), id -> new State());

        // The lead is clamped to 0–1200 ticks. At now 1000 a lead of 5000 gives due 2200, and a
        // negative lead gives due 1000, which fires on the next onTick because it checks time <=
        // now.
        final long due = now + Mth.clamp(threat.lead(), 0, 1200);

        // The window ends leadTicks after the latest due time.
        state.until = Math.max(state.until, due + leadTicks());
        state.threats.add(new Pending(due, threat.at()));
        state.dirty = true;
    }

    /**
     * Records a blast at the given point. Within the cooldown of the last one it
     * only extends the active time, otherwise it schedules an immediate threat.
     */
    public static void onBlast(final II1l boss, final ServerLevel level, final Vec3 at) {
        final long now = level.getGameTime();

        State running = states.get(boss.getUuid());
        // The cooldown is measured from lastBlast, which only changes when a blast creates a
        // threat, so repeated blasts inside it cannot push it forward.
        if (running != null && now - running.lastBlast < cooldownTicks()) {
            // don't refresh the cooldown
            running.until = Math.max(running.until, now + blastTicks());
            return;
        }

        // Goes through addThreat, which creates the state if needed and marks it dirty.
        addThreat(boss, level, Threat.at(blastSource(), Threat.Kind.BLAST, at, 1.0, -1, 0, 0));
        // The lookup cannot miss, because addThreat has just stored a state under this id.
        states.get(boss.getUuid()).lastBlast = now;
    }

    /**
     * Updates every active boss each server tick: intensity, due threats,
     * pushing and client sync. Bosses that are gone are dropped.
     */
    private static void onTick(MinecraftServer server) {
        // Skips building the boss index when nothing is tracked.
        if (states.isEmpty()) {
            return;
        }

        // Indexed by id so each tracked state finds its boss in one lookup; a boss missing from
        // allBosses counts as gone.
        final Map<UUID, II1l> bosses = new HashMap<>();
        for (II1l boss : IllI.allBosses()) {
            bosses.put(boss.getUuid(), boss);
        }

        final Iterator<Map.Entry<UUID, State>> iterator = states.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<UUID, State> entry = iterator.next();
            final State state = entry.getValue();

            final II1l boss = bosses.get(entry.getKey());
            // The pattern binds level only when the boss is present, alive and on a ServerLevel;
            // every other case falls into this branch.
            if (boss == null || !boss.isAlive() || !(boss.getLevel() instanceof ServerLevel level)) {
                // A dead boss that still has a server level gets one last packet before its state
                // is removed.
                if (boss != null && boss.getLevel() instanceof ServerLevel fallback) {
                    state.intensity = 0.0F;
                    // a final zero intensity so clients stop the effect
                    sendPacket(boss, fallback, state, 0L, null);
                }
                // Removal goes through the iterator so that the map can change during the loop.
                iterator.remove();
                continue;
            }

            final long now = level.getGameTime();

            // This check comes before the until check, so the sanctum forces intensity to 0 even
            // while threats are pending.
            if (level.dimension() == SanctumDimension.KEY) {
                // no push in this dimension
                state.intensity = 0.0F;
            } else if (now < state.until) {
                state.intensity = 1.0F;
            } else {
                state.intensity = Math.max(0.0F, state.intensity - 0.01F);
            }

            Pending fired = null;
            final Iterator<Pending> queue = state.threats.iterator();
            // Every due threat is removed and counted, but only the last due one in list order is
            // reported in the packet.
            while (queue.hasNext()) {
                final Pending pending = queue.next();
                if (pending.time <= now) {
                    fired = pending;
                    firedCount++;
                    queue.remove();
                }
            }

            // Entities are not pushed while the boss reports hasFlagFour.
            if (state.intensity > 0.0F && !boss.hasFlagFour()) {
                pushEntities(boss, level, liftFor(state.intensity));
            }

            // A state is spent only once decay has finished, the window has passed and no threats
            // remain.
            final boolean spent = state.intensity <= 0.0F && now >= state.until && state.threats.isEmpty();

            // A packet is sent when a threat fires, when the state is dirty, on the spent tick, or
            // whenever the game time is a multiple of syncInterval.
            if (fired != null || state.dirty || spent || now % syncInterval() == 0L) {
                state.dirty = false;
                sendPacket(boss, level, state, now, fired);
            }

            // Removed only after the final packet above has been sent.
            if (spent) {
                iterator.remove();
            }
        }
    }

    private static void pushEntities(final II1l boss, final ServerLevel level, final double lift) {
        // Uses the same centre as elevate, so the sphere sits HOVER_HEIGHT above the boss.
        final Vec3 origin = elevate(boss.position());

        // box around the sphere; entities outside the sphere are skipped below
        final AABB area = new AABB(
            origin.x - lift, origin.y - lift, origin.z - lift,
            origin.x + lift, origin.y + lift, origin.z + lift
        );

        // A null excluded entity means no entity is skipped because of who asked; filtering is
        // left to isPushable.
        for (final Entity entity : level.getEntities((Entity) null, area, IlIl::isPushable)) {
            final Vec3 offset = entity.position().subtract(origin);
            // Only entities strictly inside the sphere are moved.
            if (offset.lengthSqr() >= lift * lift) {
                continue;
            }

            // Reach is the radius of the sphere's horizontal slice at the entity's height, plus
            // padding. With lift 16 and offset.y 9.6, this gives sqrt(256 - 92.16) = 12.8, plus
            // 1.5 = 14.3.
            final double reach = Math.sqrt(Math.max(0.0, lift * lift - offset.y * offset.y))
                + PUSH_PADDING;

            // Keep the entity's height if the target spot is open, else raise it
            // to the column's top surface.

            double hx;
            double hz;
            double horiz = Math.hypot(offset.x, offset.z);
            // Near the vertical axis, dividing by horiz would be unstable, so a bearing is derived
            // from the id instead, giving different entities different directions.
            if (horiz < 0.001) {
                // straight above or below the centre: pick a direction from the entity id
                double bearing = entity.getId() * 2.399;
                hx = Math.cos(bearing);
                hz = Math.sin(bearing);
            } else {
                // Unit horizontal direction from the centre out to the entity.
                hx = offset.x / horiz;
                hz = offset.z / horiz;
            }

            // The target lies on a circle of radius reach around the centre's column, just outside
            // the slice.
            final double x = origin.x + hx * reach;
            final double z = origin.z + hz * reach;

            double y = entity.getY();
            // Tests the entity's box moved horizontally to the target at its current height.
            if (!level.noCollision(entity, entity.getBoundingBox().move(
                x - entity.getX(), 0.0, z - entity.getZ()))) {
                // Math.max means the entity is only ever raised to the heightmap top, never
                // lowered.
                y = Math.max(y, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(x), Mth.floor(z)));
            }

            entity.teleportTo(x, y, z);
            // The entity gets an outward speed of 0.6 and keeps at least 0.25 upward, so any
            // upward motion it already has is preserved.
            entity.setDeltaMovement(hx * 0.6, Math.max(entity.getDeltaMovement().y, 0.25), hz * 0.6);
            // Flags the changed velocity so that it is sent to clients.
            entity.syncVelocity = true;
            // Clears accumulated fall distance so the move is not followed by fall damage from
            // earlier falling.
            entity.resetFallDistance();
        }
    }

    private static boolean isPushable(final Entity entity) {
        if (!entity.isAlive() || entity.isSpectator()) {
            return false;
        }
        // Passengers are skipped; only entities that are not riding are moved.
        if (entity.isPassenger()) {
            return false;
        }
        if (entity instanceof HangingEntity || entity instanceof Display) {
            return false;
        }
        // Entities whose type is registered under the namespace from cell 8 are never pushed.
        if (BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals(ignoredNamespace())) {
            return false;
        }
        if (entity instanceof StandIn) {
            return false;
        }
        // A player is excluded only when BossBattle tracks them and they are not exempt; other
        // players are pushed like any entity.
        return !(entity instanceof Player player
            && (BossBattle.isTracked(player) && !BossBattle.isExempt(player.getUUID())));
    }

    private static void sendPacket(final II1l boss, final ServerLevel level, final State state, final long now, final Pending fired) {
        // A fired threat reports its own origin; otherwise the boss position is sent.
        final Vec3 at = fired != null ? fired.origin : boss.position();

        // The remaining window is clamped at 0 and cast to int, and the boolean tells clients
        // whether a threat fired this tick.
        final I1Il1 packet = new I1Il1(
            boss.getId(),
            state.intensity,
            (int) Math.max(0L, state.until - now),
            fired != null,
            (float) at.x,
            (float) at.y,
            (float) at.z
        );

        // Only players in the boss's level are considered, filtered by IlII.do__5 and by whether
        // the client accepts this packet type.
        for (final ServerPlayer player : level.players()) {
            if (IlII.do__5(boss, player)) {
                if (RimuNet.canSend(player, I1Il1.do__4)) {
                    RimuNet.send(player, packet);
                }
            }
        }
    }

    // Decodes an encrypted constant for this class.
    private static Object zg(MethodHandles.Lookup l, String s, Class t, String e) {
        // Same scheme as State.N, with a different XOR constant.
        int k = (l.lookupClass().getName().hashCode() * 31 + s.hashCode()) ^ 0x58aaebe;
        char[] r = e.toCharArray();
        for (int i = 0; i < r.length; i++) {
            k = k * 1103515245 + 12345;
            r[i] ^= k >>> 16;
        }
        if (t == long.class) return ((long) r[0] << 48) | ((long) r[1] << 32) | ((long) r[2] << 16) | r[3];
        if (t == int.class) return (r[0] << 16) | r[1];
        return new String(r).intern();
    }

    /**
     * Reads cell 0, storing the value or error on first use.
     */
    private static int primaryCode() {
        Linkage keep = Linkage.cells.get(0);
        if (keep == null) {
            try {
                keep = Linkage.keep(0,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (final LinkageError e) {
                keep = Linkage.keep(0, null, e);
            }
        }
        return (int) keep.get();
    }

    /**
     * Caches in cell 1 a handle to a static method of this class with the same signature as zg;
     * every outer getter resolves through it.
     */
    private static MethodHandle decoder() {
        Linkage keep = Linkage.cells.get(1);
        if (keep == null) {
            try {
                MethodHandle lit = MethodHandles.lookup().findStatic(
                    IlIl.class, "", MethodType.methodType(Object.class,
                MethodHandles.Lookup.class, String.class, Class.class, String.class));
                keep = Linkage.keep(1, lit, null);
            } catch (final ReflectiveOperationException e) {
                keep = Linkage.keep(1, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                keep = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) keep.get();
    }

    private static int secondaryCode() {
        Linkage keep = Linkage.cells.get(2);
        if (keep == null) {
            try {
                keep = Linkage.keep(2,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (final LinkageError e) {
                keep = Linkage.keep(2, null, e);
            }
        }
        return (int) keep.get();
    }

    /**
     * The getters from here on use cells 3 to 8, each resolved once and then reused.
     */
    private static long leadTicks() {
        Linkage keep = Linkage.cells.get(3);
        if (keep == null) {
            try {
                keep = Linkage.keep(3,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class,
                    ""), null);
            } catch (final LinkageError e) {
                keep = Linkage.keep(3, null, e);
            }
        }
        return (long) keep.get();
    }

    private static long cooldownTicks() {
        Linkage keep = Linkage.cells.get(4);
        if (keep == null) {
            try {
                keep = Linkage.keep(4,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class,
                    ""), null);
            } catch (final LinkageError e) {
                keep = Linkage.keep(4, null, e);
            }
        }
        return (long) keep.get();
    }

    private static long blastTicks() {
        Linkage keep = Linkage.cells.get(5);
        if (keep == null) {
            try {
                keep = Linkage.keep(5,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class,
                    ""), null);
            } catch (final LinkageError e) {
                keep = Linkage.keep(5, null, e);
            }
        }
        return (long) keep.get();
    }

    private static String blastSource() {
        Linkage keep = Linkage.cells.get(6);
        if (keep == null) {
            try {
                keep = Linkage.keep(6,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                    ""), null);
            } catch (final LinkageError e) {
                keep = Linkage.keep(6, null, e);
            }
        }
        return (String) keep.get();
    }

    private static long syncInterval() {
        Linkage keep = Linkage.cells.get(7);
        if (keep == null) {
            try {
                keep = Linkage.keep(7,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class,
                    ""), null);
            } catch (final LinkageError e) {
                keep = Linkage.keep(7, null, e);
            }
        }
        return (long) keep.get();
    }

    private static String ignoredNamespace() {
        Linkage keep = Linkage.cells.get(8);
        if (keep == null) {
            try {
                keep = Linkage.keep(8,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                    ""), null);
            } catch (final LinkageError e) {
                keep = Linkage.keep(8, null, e);
            }
        }
        return (String) keep.get();
    }

    /**
     * Caches lazily resolved constants and handles together with any linkage failure.
     */
    private static final class Linkage {
        /**
         * One slot per index 0 to 10, shared by this class (0 to 8) and State (9 to 10); a slot
         * stays null until first resolved.
         */
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * Only the first store into a cell takes effect, and the stored cell is returned whether
         * or not this call won.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every read, so a failed constant fails consistently.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * The result must be a CallSite whose target type equals args[2]; any non-Error failure is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle m, Object... args) {
            try {
                Object linked = m.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) linked).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return linked;
            } catch (Error e) { throw e; }
            catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        /**
         * The handle must take a Lookup first and at least two parameters; the result goes through
         * identity of the class in args[2], so a value of the wrong type fails here.
         */
        static Object constant(MethodHandle m, Object... args) {
            try {
                if (m.type().parameterCount() < 2 || m.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(m.invokeWithArguments(args));
            } catch (Error e) { throw e; }
            catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        /**
         * Keeps a LinkageError cause as is; otherwise it maps the reflective exception to the
         * matching linkage error subtype and attaches the cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        /**
         * The unchecked cast lets any Throwable escape without being declared.
         */
        @SuppressWarnings({"unchecked",
            "unused"})
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
