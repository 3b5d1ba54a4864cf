/*
 * Runs the server side of a per-player boss status. It listens for a client request, turns
 * actions, hits, status results and flag bits into calls on the shared state object, and reports
 * each outcome in two ways. Players nearby get a small effect packet holding a kind number and one
 * data value, sent from the affected player's position. The affected player gets a full sync
 * packet built from the state's snapshot, and unforced syncs are debounced per player. Integer and
 * long constants are decoded from strings when the class initializes, and each decoded value is
 * cached once in its own slot of a shared array.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.StintPayload;
import cyou.rimuru.mrityu.Il1lI.ClientRequestPayload;
import cyou.rimuru.mrityu.Il1lI.StintEffectPayload;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class III1l {

    /**
     * Each linked constant reads its own array slot, from 0 and 2 to 12; slot 1 is taken by the
     * decoder handle. The slot array lives in the nested class, so it is ready even though these
     * initializers run before the other static fields below.
     */
    public static final int LINKED_INT_0 = linkedInt0();
    public static final int LINKED_INT_1 = linkedInt1();
    public static final float RELEASE_TICKS = 800.0F;
    public static final int LINKED_INT_2 = linkedInt2();
    public static final int LINKED_INT_3 = linkedInt3();
    public static final int LINKED_INT_4 = linkedInt4();
    public static final double ACTION_RANGE = 2.5;
    public static final int LINKED_INT_5 = linkedInt5();
    public static final int LINKED_INT_6 = linkedInt6();
    public static final int LINKED_INT_7 = linkedInt7();
    public static final int LINKED_INT_8 = linkedInt8();
    public static final float FACTOR = 0.25F;
    public static final float LIMIT = 300.0F;

    private static final double COLLAPSE_RADIUS = 48.0;

    private static final cyou.rimuru.mrityu.tamper.IIll state = cyou.rimuru.mrityu.tamper.IIlI.do_;

    /** 플레이어별 마지막으로 보낸 동기화 패킷의 hashCode와 보낸 틱. 같은 내용의 재전송을 일정 틱 간격으로 제한한다. */
    private static final Map<UUID, long[]> lastSent = new HashMap<>();

    private III1l() {}

    /**
     * Registers the handler that must be in place before clients can trigger anything; it does
     * nothing until a matching payload arrives.
     */
    public static void do_() {
        // 클라가 보낸 요청 코드 1만 처리한다.
        RimuNet.receive(ClientRequestPayload.TYPE, (payload, context) -> {
            ClientRequestPayload p = (ClientRequestPayload)payload;
            // Any other request code is ignored silently, with no reply to the client.
            if (p.getCode() != 1) return;
            if (TamperBossEvent.isActive()) return;
            ServerPlayer dead = context.player();
            tryTrigger(dead);
        });
    }

    private static long getServerTick(ServerPlayer player) {
        return player.level().getServer().getTickCount();
    }

    /** 사거리 안의 행동을 상태에 반영하고, 결과 플래그에 따라 주변에 효과를 알린 뒤 강제로 동기화한다. */
    static void handleAction(II1l boss, ServerPlayer player, double distance, boolean canDeal, Object attackType) {
        // Both the player check and the range check must pass before the state is touched, so
        // actions out of range leave no trace.
        if (!l1ll.isGuarded(player)) return;
        // A negative distance fails this test, and so does anything past 2.5 (for example 2.6),
        // even though both are finite.
        boolean inRange = distance >= 0 && distance <= 2.5;
        if (!inRange) return;
        // Bit 1 of the result asks for the remaining-hex notice and bit 2 for effect kind 6; a
        // result of 3 sends both before the sync.
        int flags = state.do__23(attackType, player, canDeal);
        if ((flags & 1) != 0) {
            notifyHex(player, state.do__10(player.getUUID()).do__2());
        }
        if ((flags & 2) != 0) {
            broadcast(player, 6, 10);
        }
        // Runs for every in-range action, even when the flags are 0, so the client always receives
        // the updated snapshot.
        sendSyncPacket(player, true);
    }

    static boolean tryTrigger(ServerPlayer player) {
        // When the state refuses the trigger, nothing is broadcast or synced and the caller gets
        // false.
        if (!state.if__6(player)) return false;
        broadcast(player, 2, 20);
        sendSyncPacket(player, true);
        // The effect and the sync go out before the boss lookup, so a missing boss still counts as
        // a successful trigger.
        II1l boss = findBoss(player);
        if (boss != null) {
            IIl1.recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.if_, boss, player);
        }
        return true;
    }

    static void onStatus(ServerPlayer player, cyou.rimuru.mrityu.tamper.IIll.IIIl result) {
        // The sync below is sent whether or not the effect is broadcast.
        if (result.int_()) {
            broadcast(player, 3, result.do__3());
        }
        sendSyncPacket(player, true);
    }

    /** 깃든 플레이어가 맞았을 때, 상태가 돌려준 양이 있으면 주변에 알린다. */
    static void onEntityHit(II1l boss, Entity target) {
        if (!(target instanceof ServerPlayer player)) return;
        if (!l1ll.isGuarded(player)) return;
        float overflow = state.do__24(player);
        // Zero or negative amounts stop here. A small positive amount such as 0.3 passes the check
        // but rounds to 0, so the notice carries 0.
        if (overflow <= 0) return;
        notifyCrystal(player, Math.round(overflow));
        sendSyncPacket(player, true);
    }

    public static void setState(ServerPlayer player, int hexesRemaining) {
        state.do__25(player, hexesRemaining);
    }

    static void applyState(ServerPlayer player, int hexesRemaining) {
        state.if__7(player, hexesRemaining);
    }

    static boolean hasState(ServerPlayer player) {
        return state.new_(player.getUUID());
    }

    private static II1l findBoss(ServerPlayer player) {
        UUID bossId = l1ll.poolKey(player);
        // A player with no recorded boss id gives null here without a lookup.
        return bossId == null ? null : IllI.findBoss(bossId);
    }

    static void onFlags(ServerPlayer player, int flags) {
        // Both bits may be set together; then the execution notice goes out first, then the second
        // notice and the boss reaction. Both send Math.round(800F), which is 800.
        if ((flags & 1) != 0) {
            notifyExecution(player, Math.round(800F));
        }
        if ((flags & 2) != 0) {
            notifyAbyssDirty(player, Math.round(800F));
            II1l boss = findBoss(player);
            if (boss != null) {
                IIl1.recordEvent(cyou.rimuru.mrityu.boss.attack.MoveDefinition.FightEvent.new_, boss, player);
            }
        }
    }

    /** 강제하지 않는 동기화 — 같은 내용이 최근에 나갔으면 건너뛴다. */
    static void clearState(ServerPlayer player) {
        sendSyncPacket(player, false);
    }

    private static void sendSyncPacket(ServerPlayer player, boolean debounceSkip) {
        // Players who cannot receive this packet type are skipped before the snapshot is read, so
        // their debounce entry is never created.
        if (!RimuNet.canSend(player, StintPayload.TYPE)) return;
        cyou.rimuru.mrityu.tamper.IIll.IIlI synced = state.do__10(player.getUUID());
        StintPayload packet = new StintPayload(synced.do_(), synced.do__2(),
            synced.if_(), synced.for_(), synced.int_(), synced.new_(), synced.try_(), synced.byte_(), synced.case_(),
            synced.char_(), synced.else_());
        // The packet's hashCode stands in for its content. Two different snapshots that share a
        // hash would be treated as identical by the unforced check.
        long now = getServerTick(player);
        int h = packet.hashCode();
        // A new entry starts with a decoded hash value and tick 0, so the first send of a player's
        // hash can only be skipped if it matches that starting value and the tick is within the
        // interval.
        long[] entry = lastSent.computeIfAbsent(player.getUUID(), id -> new long[]{linkedLong9(), 0L});
        // Forced calls (true) never return here. An unforced call returns only if the hash matches
        // the last one and fewer than the decoded interval of ticks have passed, for example at
        // tick 1000 after a send at tick 990 when the interval is above 10.
        if (!debounceSkip && h == entry[0] && now - entry[1] < linkedLong10()) return;
        entry[0] = h;
        entry[1] = now;
        // Pruning runs only once the map holds more than 512 players. It removes entries whose
        // last send is older than a second decoded tick span, so the map is bounded by activity,
        // not by logouts.
        if (lastSent.size() > 512) {
            lastSent.values().removeIf(e -> now - e[1] > linkedLong11());
        }
        RimuNet.send(player, packet);
    }

    private static void notifyHex(ServerPlayer player, int hexesRemaining) {
        broadcast(player, 1, hexesRemaining);
    }

    private static int linkedInt0() { return (int) linkedConstant(0, "XXG", int.class, "\ub5ff\ub6c8"); }

    private static int linkedInt1() { return (int) linkedConstant(2, "GZaO", int.class, "\ue64f\u90e2"); }

    private static int linkedInt2() { return (int) linkedConstant(3, "FuRf", int.class, "\u35be\u2d1b"); }

    private static int linkedInt3() { return (int) linkedConstant(4, "kOh", int.class, "\u1521\u0b04"); }

    private static int linkedInt4() { return (int) linkedConstant(5, "hMZW", int.class, "\u8165\ude34"); }

    private static int linkedInt5() { return (int) linkedConstant(6, "yrt", int.class, "\u25f6\u7720"); }

    private static int linkedInt6() { return (int) linkedConstant(7, "cOXU", int.class, "\u71a5\ud6ec"); }

    private static int linkedInt7() { return (int) linkedConstant(8, "rZlT", int.class, "\u8b1d\u012f"); }

    private static int linkedInt8() { return (int) linkedConstant(9, "qF", int.class, "\ub1e9\ua88a"); }

    private static void notifyCrystal(ServerPlayer player, int displayCrystals) {
        broadcast(player, 7, displayCrystals);
    }

    private static void notifyAbyssDirty(ServerPlayer player, int releaseTick) {
        broadcast(player, 5, releaseTick);
    }

    private static void notifyExecution(ServerPlayer player, int releaseTick) {
        broadcast(player, 4, releaseTick);
    }

    /** 반경 안에서 이 패킷을 받을 수 있는 플레이어에게 효과 패킷을 보낸다. */
    private static void broadcast(ServerPlayer player, int effectKind, int data) {
        StintEffectPayload packet = new StintEffectPayload(player.getId(), effectKind, data,
            (float)player.getX(), (float)player.getY(), (float)player.getZ());
        // The packet is built before this check, but nothing is sent when the level is not a
        // server level.
        if (!(player.level() instanceof ServerLevel level)) return;
        for (ServerPlayer target : level.players()) {
            // Comparing squared distances avoids a square root: 48 squared is 2304. The source
            // player is at distance 0, so it receives its own effect when it can accept the
            // packet.
            if (target.distanceToSqr(player) <= COLLAPSE_RADIUS * COLLAPSE_RADIUS
                    && RimuNet.canSend(target, StintEffectPayload.TYPE)) {
                RimuNet.send(target, packet);
            }
        }
    }

    private static long linkedLong9() { return (long) linkedConstant(10, "rBQw", long.class, "\u329b\u658b\u0332\ud66c"); }
    private static long linkedLong10() { return (long) linkedConstant(11, "MGQ", long.class, "\ucc36\uf4f7\ubcf7\u5718"); }
    private static long linkedLong11() { return (long) linkedConstant(12, "jJ", long.class, "\u7a43\u5256\uc1dd\ue84f"); }

    /** 지정한 칸에 한 번만 상수를 풀어 두고, 실패했으면 그 오류를 매번 다시 던진다. */
    private static Object linkedConstant(int cell, String name, Class<?> type, String encoded) {
        // A filled slot is reused, so each constant is decoded at most once unless two threads
        // race. In that case keep lets the first stored result win for everyone.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell,
                        Linkage.constant(linkHandle(), MethodHandles.lookup(), name, type, encoded), null);
            } catch (LinkageError error) {
                // A failed decode is cached too, and every later read of this slot throws the same
                // error again.
                linked = Linkage.keep(cell, null, error);
            }
        }
        return linked.get();
    }

    private static MethodHandle linkHandle() {
        // Slot 1 caches the handle to linkValue, or the linkage error from looking it up, shared
        // by every constant.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(III1l.class, "linkValue", linkType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /** 클래스 이름과 키 이름으로 만든 시드로 인코딩된 문자를 풀어 long, int 또는 문자열로 돌려준다. */
    private static Object linkValue(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // Because + binds tighter than ^, the seed is (classNameHash * 31 + nameHash) XOR the
        // mask, so the same text decodes differently under another class or key name.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xed8ea59e;
        char[] data = encoded.toCharArray();
        for (int i = 0; i < data.length; i++) {
            // A linear congruential step runs once per character. Casting seed >>> 16 to char
            // keeps bits 16 to 31 as the XOR mask for that position.
            seed = seed * 1103515245 + 12345;
            data[i] ^= (char) (seed >>> 16);
        }
        if (type == long.class) {
            // Four decoded chars fill a long from the high end. An encoded string shorter than
            // four chars throws ArrayIndexOutOfBoundsException here.
            return ((long) data[0] << 48) | ((long) data[1] << 32) | ((long) data[2] << 16) | data[3];
        }
        if (type == int.class) {
            // Two chars make an int: for example 0x0001 and 0x0002 give 0x00010002, which is
            // 65538.
            return (data[0] << 16) | data[1];
        }
        // Any other requested type gets the decoded characters as an interned string.
        return new String(data).intern();
    }
    private static MethodType linkType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, args);
    }
    private static final class Linkage {
        private final Object value;
        private final LinkageError error;
        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, and the value then read back is whatever the
            // winning thread stored.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Used for call sites: the resulting target's type must equal the third argument,
                // or the call fails with WrongMethodTypeException.
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The handle must take a Lookup first and at least two parameters, or the call
                // fails before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                // Passing the value through an identity handle of the requested type casts it to
                // that type, unboxing a boxed int or long for primitive types.
                return MethodHandles.identity((Class<?>)args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Casting to the generic type lets any throwable, checked ones included, be thrown without
         * a throws clause at the call site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
        /**
         * Maps a reflective failure onto the matching linkage error. An existing LinkageError
         * cause is returned as it is; otherwise the most specific subtype is chosen, with
         * IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The underlying cause is kept for stack traces when there is one; otherwise the
            // reflective exception itself becomes the cause.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }
        /**
         * Thirteen slots: 0 and 2 to 12 hold the constants and 1 holds the decoder handle.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
    }
}
