/*
 * Base class for one running cast of a skill, owned by a player or a boss and stepped by
 * ActiveSkills.tick through update. Each update first looks the owner up again, then calls
 * applyTick for each whole tick the speed accumulator has reached, so a speed above 1 runs several
 * ticks per server tick and a speed below 1 skips some. An instance ends when tick passes the
 * skill duration, or when cancel or terminate sets finished; ActiveSkills then calls dispose. Boss
 * instances also have their tick checked against II11.do__8 and report cancellation to it.
 * toSnapshot packs the state into an I11lI for broadcast.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.boss.IllI;
import cyou.rimuru.mrityu.boss.TamperWatch;
import cyou.rimuru.mrityu.boss.l11I;
import cyou.rimuru.mrityu.tamper.II11;
import cyou.rimuru.rimulib.skill.Power;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;
import cyou.rimuru.rimulib.skill.Tuning;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class SkillInstance {
    public final Skill skill;
    public final ServerLevel level;
    public final UUID ownerId;
    public final Vec3 origin;
    public final Vec3 target;
    public final long startTick;
    public final boolean boosted;
    public final Tuning tuning;
    /**
     * Looked up again on each update; null while the owner is offline or in another level.
     */
    protected ServerPlayer player;
    /**
     * Set only for boss instances and refreshed each update; null when the boss is gone, dead or
     * in another level.
     */
    protected II1l boss;
    public final boolean fromBoss;
    /**
     * Index of the next tick passed to applyTick; it starts at 0.
     */
    protected int tick;
    /**
     * Sum of tuning.speed() over past updates; its floor is the highest tick index the next update
     * may run.
     */
    private double accumulator;
    /**
     * Set only by cancel or terminate; running past the duration shows up through isExpired, not
     * here.
     */
    private boolean finished;
    private boolean cancelled;
    private boolean disposed;
    /**
     * Cleared at the start of each update and set again when ticks ran and the instance is not
     * stopped, or by markEffect.
     */
    private boolean effectPending;
    protected SkillInstance(
            Skill skill,
            ServerPlayer player,
            Vec3 origin,
            Vec3 target,
            long startTick,
            boolean boosted
    ) {
        this(skill, player, origin, target, startTick, boosted, Tuning.initial(skill));
    }

    protected SkillInstance(
            Skill skill,
            ServerPlayer player,
            Vec3 origin,
            Vec3 target,
            long startTick,
            boolean boosted,
            Tuning tuning
    ) {
        this.skill = skill;
        this.tuning = tuning;
        // Level and owner are fixed from the player at construction; a later move to another level
        // leaves player null instead.
        this.level = player.level();
        this.ownerId = player.getUUID();
        this.player = player;
        this.origin = origin;
        this.target = target;
        this.startTick = startTick;
        this.boosted = boosted;
        this.fromBoss = false;
    }

    protected SkillInstance(Skill skill, II1l boss, Vec3 origin, Vec3 target, long startTick) {
        this.skill = skill;
        // Boss casts use default tuning: initial power and width, or 1 when the skill has none,
        // the last entry of steps and the initial speed; steps must not be empty.
        Power power = Tuning.power(skill, Tuning.Limits.NONE);
        Power width = Tuning.width(skill, Tuning.Limits.NONE);
        float[] steps = Tuning.steps(skill, Tuning.Limits.NONE);
        this.tuning = new Tuning(
                power == null ? 1F : power.initial(),
                steps[steps.length - 1],
                Tuning.SPEED.initial(),
                width == null ? 1F : width.initial()
        );
        this.level = (ServerLevel) boss.getLevel();
        this.ownerId = boss.getUuid();
        this.player = null;
        this.boss = boss;
        this.origin = origin;
        this.target = target;
        this.startTick = startTick;
        this.boosted = false;
        this.fromBoss = true;
    }

    final boolean update() {
        syncTamper();
        if (finished) {
            // A finished instance returns true at once only when it was cancelled and, for a boss
            // instance, II11.do__8.if__11 agrees; otherwise finished is cleared, TamperWatch.do__6
            // is told, and the instance runs on.
            if (!cancelled || (fromBoss && !II11.do__8.if__11(this))) {
                finished = false;
                TamperWatch.do__6(level, fromBoss ? ownerId : null);
            } else {
                return true;
            }
        }
        if (fromBoss) {
            II1l live = IllI.findBoss(ownerId);
            boss = live != null && live.getLevel() == level && live.isAlive() ? live : null;
        } else {
            player = level.getServer().getPlayerList().getPlayer(ownerId);
            if (player != null && player.level() != level) player = null;
        }
        // The 1.0E-6 margin keeps a sum that should be whole but falls just short from losing a
        // tick. With speed 0.5, updates see accumulators 0, 0.5 and 1.0 and run tick 0, nothing,
        // then tick 1; with speed 2 they run tick 0, then ticks 1 and 2.
        int end = (int) java.lang.Math.floor(accumulator + 1.0E-6);
        effectPending = false;
        boolean stepped = false;
        boolean first = true;
        // Runs every tick the accumulated speed allows; the first one even when already expired.
        while (tick <= end && (first || !isExpired())) {
            applyTick(tick);
            tick++;
            stepped = true;
            first = false;
        }
        // The effect flag is set only when at least one tick ran and isStopped is false.
        if (stepped && !isStopped()) effectPending = true;
        accumulator += tuning.speed();
        // Only expiry is reported here; a cancel made during applyTick is seen on the next update.
        return isExpired();
    }

    protected boolean isExpired() {
        // With a duration of 20, ticks 0 through 20 run and the instance expires after
        // applyTick(20).
        return tick > skill.duration();
    }

    protected final void syncTamper() {
        // For boss instances a non-negative value from II11.do__8.do__46 that differs from tick
        // replaces it and is reported to TamperWatch.trespass.
        if (!fromBoss) return;
        int tampered = II11.do__8.do__46(this);
        if (tampered >= 0 && tampered != tick) {
            tick = tampered;
            TamperWatch.trespass(linkedText0());
        }
    }

    public final void cancel() {
        // The guard differs by owner: boss casts check l11I.if_ with the key from linkedText1,
        // player casts refuse while II1l.do__4() is non-null; onEnd runs before the flags are set.
        if (fromBoss ? l11I.if_(linkedText1()) : cyou.rimuru.mrityu.tamper.II1l.do__4() != null) return;
        onEnd();
        cancelled = true;
        finished = true;
        if (fromBoss) II11.do__8.do__45(this);
    }
    protected void onEnd() {
    }

    protected final void terminate() {
        // Unlike cancel, there is no guard and no onEnd call.
        cancelled = true;
        finished = true;
        if (fromBoss) II11.do__8.do__45(this);
    }

    boolean isFinished() {
        return finished;
    }

    protected boolean isStopped() {
        // Subclasses return true to keep update from setting the effect flag after stepping.
        return false;
    }

    protected final void markEffect() {
        // Lets applyTick set the flag itself, which stays set because update clears it only before
        // stepping.
        effectPending = true;
    }

    public final boolean hasEffect() {
        return effectPending;
    }

    public int getPriority() {
        return 0;
    }

    protected abstract void applyTick(int tick);

    protected int[] getExtraIndexes() {
        return new int[0];
    }

    public I11lI toSnapshot() {
        // The caster id is the player's, else the boss's, else -1; yaw falls back to 0 the same
        // way.
        int casterId = player != null ? player.getId() : boss != null ? boss.getId() : -1;
        float yaw = player != null ? player.getYRot() : boss != null ? boss.getYRot() : 0F;
        // Bit 1 means boosted, bit 4 boosted while the level has an active boss, and bit 8 a boss
        // cast; a boosted player cast in such a level gives 5.
        int flags = (boosted ? 1 : 0)
                | (boosted && SkillBroadcast.hasActiveBoss(level) ? 4 : 0)
                | (fromBoss ? 8 : 0);
        return new I11lI(
                SkillSet.indexOf(skill),
                casterId,
                origin.x, origin.y, origin.z,
                target.x, target.y, target.z,
                yaw,
                startTick,
                getExtraIndexes(),
                flags,
                tuning.power(),
                tuning.speed()
        );
    }

    public double getRange() {
        // ActiveSkills.add uses this value as the broadcast radius; by default it is getMaxRange,
        // 512 blocks.
        return getMaxRange();
    }

    protected void onDispose() {
    }

    final void dispose() {
        // disposed is set before onDispose, so isDisposed is true even when onDispose throws.
        disposed = true;
        onDispose();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public Vec3 getTarget() {
        return target;
    }

    public double getMaxRange() {
        return 512.0;
    }

    public int getTick() {
        return tick;
    }

    protected Vec3 currentPosition() {
        // Falls back to origin when the owner is missing or, for a player, dead.
        if (fromBoss) return boss != null ? boss.position() : origin;
        return player != null && player.isAlive() ? player.position() : origin;
    }

    public Entity getEntity() {
        // Only the player is returned, so boss instances always give null.
        return player;
    }

    // Bootstrap that decodes the class's encoded constants.
    private static Object decrypt(java.lang.invoke.MethodHandles.Lookup name, String key, Class<?> kind, String payload) {
        // Same scheme as in ActiveSkills, with its own seed constant XORed into the state.
        int state = (name.lookupClass().getName().hashCode() * 31 + key.hashCode()) ^ 0xd5e39df1;
        char[] data = payload.toCharArray();
        for (int i = 0; i < data.length; i++) {
            state = state * 1103515245 + 12345;
            data[i] ^= (state >>> 16);
        }
        if (kind == long.class) {
            return ((long) data[0] << 48) | ((long) data[1] << 32)
                    | ((long) data[2] << 16) | (long) data[3];
        }
        if (kind == int.class) {
            return (data[0] << 16) | data[1];
        }
        return new String(data).intern();
    }

    /**
     * Cell 0; the text is the message syncTamper passes to TamperWatch.trespass.
     */
    private static String linkedText0() {
        Linkage value = Linkage.cells.get(0);
        if (value == null) {
            try {
                value = Linkage.keep(0, Linkage.constant(linkHandle(), MethodHandles.lookup(),

                        "", String.class,

                        ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(0, null, error);
            }
        }
        return (String) value.get();
    }

    /**
     * Cached in cell 1 and shared by both text getters; reflective failures become LinkageErrors
     * through Linkage.failure.
     */
    private static MethodHandle linkHandle() {
        Linkage value = Linkage.cells.get(1);
        if (value == null) {
            try {
                value = Linkage.keep(1, MethodHandles.lookup().findStatic(SkillInstance.class, "", linkType()), null);
            } catch (ReflectiveOperationException error) {
                value = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                value = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType linkType() {

        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2; the text is the key cancel passes to l11I.if_ for boss casts.
     */
    private static String linkedText1() {
        Linkage value = Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2, Linkage.constant(linkHandle(), MethodHandles.lookup(),

                        "", String.class,

                        ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(2, null, error);
            }
        }
        return (String) value.get();
    }


    // Caches each lazily linked value, or the linkage error it failed with.
    private static final class Linkage {
        /**
         * Cells 0 and 2 hold texts and cell 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * The first stored result wins a race, and the stored cell is returned.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The requested type in arguments[2] checks the bootstrap result, and any non-Error
         * failure is wrapped in a BootstrapMethodError.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Gives the matching LinkageError for a reflective failure, keeping the original or its
         * cause as the cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError converted = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                converted = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                converted = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                converted = new NoSuchFieldError(thrown.getMessage());
            converted.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return converted;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
