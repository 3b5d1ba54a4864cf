/*
 * Timed boss event aimed at a fixed group of players. At tick 0 it sends them a screen effect, and
 * at tick 18 it starts a named attack on the first player that passes the target checks. If it is
 * dropped before 104 ticks have run, it sends them a second effect. The constructor snapshots the
 * players and records their count and entity IDs in extraInts, and all payloads go out through
 * sendToPlayers.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.ScreenEffectPayload;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

final class PlayerNoticeEvent extends TimedBossEvent {
    /**
     * Copied in the constructor, so later changes to the caller's list do not change who is
     * notified or targeted.
     */
    private final List<Player> players;
    private final int value;
    private final long time;

    /**
     * Start and end positions are both the tracker's position at construction; extraInts receives
     * the player count and then each entity ID, so players with IDs 5 and 9 append 2, 5, 9.
     */
    PlayerNoticeEvent(II1l tracker, List<Player> players, int value, long time) {
        super(BossEventKind.long_, tracker, tracker.position(), tracker.position(), time);
        this.players = new ArrayList<>(players);
        this.value = value;
        this.time = time;
        this.extraInts.add(this.players.size());
        for (Player player : this.players) {
            this.extraInts.add(player.getId());
        }
    }

    @Override
    public int priority() {
        return 0;
    }

    /**
     * dur counts the event's ticks; only 0 and 18 trigger anything.
     */
    @Override
    protected void runTick(int dur) {
        if (dur == 0) {
            // Effect 1 carries 104, the same tick count onDropped uses to decide whether the
            // second effect is needed.
            sendToPlayers(new ScreenEffectPayload(1, 104, value, time));
        }
        if (dur == 18) {
            // The attack is looked up by a decoded name; if it or the live boss is missing, every
            // player is skipped and no attack starts.
            cyou.rimuru.mrityu.boss.attack.MoveDefinition attack = cyou.rimuru.mrityu.boss.attack.AttackRegistry.getByName(constantString0());
            II1l tracker = liveBoss();
            // Only the first eligible player is targeted.
            for (Player player : players) {
                // A player is also skipped when it fails BossDamageHelper's validity check or
                // TargetFilter's targetability check.
                if (tracker == null || attack == null || !BossDamageHelper.isValidTarget(player) || !TargetFilter.isTargetable(player)) {
                    continue;
                }
                tracker.getHelper().startAttack(attack, player);
                return;
            }
        }
    }

    @Override
    protected void onDropped() {
        // Effect 2 is sent only when the event ends before 104 ticks have run; after a full run
        // nothing is sent.
        if (ticksRun < 104) {
            sendToPlayers(new ScreenEffectPayload(2, 0, value, time));
        }
    }

    /**
     * Only server-side players still in the world receive the payload; the others in the list are
     * passed over.
     */
    private void sendToPlayers(ScreenEffectPayload payload) {
        for (Player player : players) {
            if (player instanceof ServerPlayer serverPlayer && !serverPlayer.isRemoved()) {
                RimuNet.send(serverPlayer, payload);
            }
        }
    }

    // Bootstrap that decodes this class's encoded string and number constants.
    private static Object Dy(MethodHandles.Lookup lookup, String name, Class<?> type, String data) {
        // The seed mixes the class and requested names with this class's mask, and each char is
        // XORed with the high 16 bits of a linear congruential step; longs and ints are packed
        // from the first four or two chars.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x75938EBF;
        char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            key = key * 1103515245 + 12345;
            chars[i] = (char)(chars[i] ^ (key >>> 16));
        }
        if (type == long.class) return ((long)chars[0] << 48) | ((long)chars[1] << 32) | ((long)chars[2] << 16) | chars[3];
        if (type == int.class) return (chars[0] << 16) | chars[1];
        return new String(chars).intern();
    }

    /**
     * Decoded once into cell 0 and shared afterwards; a failure is cached and rethrown on each
     * call.
     */
    private static String constantString0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 caches the bootstrap handle; reflective failures become LinkageErrors before caching.
     */
    private static MethodHandle decoderHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PlayerNoticeEvent.class, "", decoderType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature of Dy: lookup, name, requested type and encoded data, returning Object.
     */
    private static MethodType decoderType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, params);
    }

    private static final class Linkage {
        /**
         * Two cells: the attack name and the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * The first store at an index wins; the returned cell may have been stored by another
         * thread.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Requires a Lookup as the bootstrap's first parameter, then converts the result to the
         * requested type through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Reuses a LinkageError cause if present; otherwise the reflective failure maps to its
         * error counterpart.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError cause) return cause;
            LinkageError failure = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) failure = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) failure = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) failure = new NoSuchFieldError(ex.getMessage());
            failure.initCause(ex.getCause() == null ? ex : ex.getCause());
            return failure;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
