/*
 * Keeps, for one boss owner, the living entities around it and which of them are targets, and
 * pushes that state to clients as FightTargetsPayload packets. tick re-runs refresh on an
 * interval, or as soon as a tracked entity stops qualifying. refresh rebuilds entities, players,
 * targets, nearbyIds and targetIds together, and the query methods read these. sendUpdates runs
 * for each eligible client and skips a packet that is unchanged and recent, unless the focused
 * target changed. clearSent tells clients that were sent state to empty it. Timing constants come
 * from cached Linkage slots resolved through a bootstrap handle.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.FightTargetsPayload;
import cyou.rimuru.mrityu.Il1lI.MobEffectHandler;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class TargetTracker {
    /**
     * Resolved at class initialization from Linkage slot 0.
     */
    static final int LIMIT = intConstant();

    /**
     * The boss whose position anchors each scan and whose id goes into every packet.
     */
    private final II1l owner;
    // Tracked entities: every valid player found plus mobs, 16 at most in total
    // unless the players alone exceed that.
    private List<LivingEntity> entities = List.of();
    // The tracked players.
    private List<Player> players = List.of();
    /**
     * The players when any are tracked, otherwise the tracked mobs; refresh replaces the list
     * rather than changing it.
     */
    private List<LivingEntity> targets = List.of();
    /**
     * UUIDs of every valid entity found by the last scan, including mobs left out of entities by
     * the 16 budget.
     */
    private final Set<UUID> nearbyIds = new HashSet<>();
    /**
     * UUIDs of the current targets, kept in step with targets so isTarget can check membership
     * with a set lookup.
     */
    private final Set<UUID> targetIds = new HashSet<>();
    /**
     * Tick of the last refresh; its starting value comes from Linkage slot 2.
     */
    private long lastUpdate = longConstant1();
    /**
     * Per player, the flags and the tick of the last packet sent; sendUpdates uses them to skip
     * repeats, and clearSent uses sentFlags to decide whom to reset.
     */
    private final Map<UUID, Integer> sentFlags = new HashMap<>();
    private final Map<UUID, Long> sentTimes = new HashMap<>();
    /**
     * UUID of the target passed to the previous sendUpdates, or null when there was none.
     */
    private UUID focusId;

    TargetTracker(II1l owner) {
        this.owner = owner;
    }

    void tick(ServerLevel level, long tick) {
        // Re-scan on the interval, or as soon as a tracked entity fails the
        // LivingEntities.isValidTarget check, leaves this level or is no longer valid.
        if (tick - lastUpdate >= longConstant2()) {
            refresh(level, tick);
        } else if (!entities.isEmpty()) {
            // The loop stops at the first failing entity, since one is enough to force a full
            // refresh.
            boolean dirty = false;
            for (LivingEntity entity : entities) {
                if (!LivingEntities.isValidTarget(entity) || entity.level() != level || !isValid(entity)) {
                    dirty = true;
                    break;
                }
            }
            if (dirty) {
                refresh(level, tick);
            }
        }
    }

    private void refresh(ServerLevel level, long tick) {
        // Stamped first, so the interval counts from this scan.
        lastUpdate = tick;
        Vec3 anchor = owner.position();
        // Valid entities around the owner's anchor, without duplicates.
        List<LivingEntity> candidates = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        List<LivingEntity> found = new ArrayList<>();
        int playerCount = 0;
        // Entities failing isValid are skipped, and so is any UUID already seen, so each entity is
        // counted once.
        for (LivingEntity entity : LivingEntities.findNearbyXZ(level, anchor)) {
            if (!isValid(entity)) {
                continue;
            }
            if (!seen.add(entity.getUUID())) {
                continue;
            }
            found.add(entity);
            if (entity instanceof Player) {
                playerCount++;
            }
        }
        // Players always fit; mobs fill whatever is left of 16.
        int mobBudget = 16 - playerCount;
        List<Player> players = new ArrayList<>();
        List<LivingEntity> mobs = new ArrayList<>();
        // Mobs beyond the budget are dropped in the order found. Example: 3 players and 20 mobs
        // give a budget of 13, so 16 are tracked. With 18 players the budget is -2, no mob is kept
        // and 18 are tracked.
        for (LivingEntity entity : found) {
            if (entity instanceof Player player) {
                players.add(player);
                candidates.add(entity);
            } else if (mobs.size() < mobBudget) {
                mobs.add(entity);
                candidates.add(entity);
            }
        }
        this.entities = Collections.unmodifiableList(candidates);
        this.players = Collections.unmodifiableList(players);
        // Targets are the players if there are any, otherwise the mobs.
        this.targets = Collections.unmodifiableList(players.isEmpty() ? mobs : new ArrayList<>(players));
        nearbyIds.clear();
        // seen holds every valid entity found, so nearbyIds can contain mobs that entities does
        // not.
        nearbyIds.addAll(seen);
        targetIds.clear();
        for (LivingEntity target : this.targets) {
            targetIds.add(target.getUUID());
        }
    }

    // A player passing MobEffectHandler.hasEffect and BossTokenItem.carriesToken is only valid while a boss in the
    // same level (with new__2 set) accepts them through do__39().do__30.
    // Every other entity is valid.
    static boolean isValid(LivingEntity entity) {
        if (entity instanceof Player player && MobEffectHandler.hasEffect(player) && BossTokenItem.carriesToken(player)) {
            boolean inAnyArea = false;
            // A boss counts only if it is alive and in the player's level; the first one whose
            // helper reports the player as an opponent is enough.
            for (II1l boss : IllI.allBosses()) {
                if (!boss.isAlive() || boss.getLevel() != player.level()) {
                    continue;
                }
                if (boss.getHelper().isOpponent(player)) {
                    inAnyArea = true;
                    break;
                }
            }
            return inAnyArea;
        }
        return true;
    }

    List<LivingEntity> getEntities() {
        return entities;
    }

    List<Player> getPlayers() {
        return players;
    }

    List<LivingEntity> getTargets() {
        return targets;
    }

    boolean isTracked(LivingEntity entity) {
        // Membership comes from the last scan, but validity is checked again now, so an entity
        // that stopped qualifying reads as untracked before the next refresh. A mob cut by the
        // budget still passes this check.
        return entity != null && nearbyIds.contains(entity.getUUID()) && LivingEntities.isValidTarget(entity) && isValid(entity);
    }

    // Tracked and currently one of the targets.
    boolean isTarget(LivingEntity entity) {
        return entity != null && targetIds.contains(entity.getUUID()) && isTracked(entity);
    }

    int getEntityCount() {
        return entities.size();
    }

    /**
     * Walks entities in scan order, with players and mobs interleaved as found; returns null when
     * nothing is tracked or none passes.
     */
    LivingEntity findFirstValid() {
        for (LivingEntity entity : entities) {
            if (LivingEntities.isValidTarget(entity)) {
                return entity;
            }
        }
        return null;
    }

    // The chosen entity first, then every tracked player, then tracked mobs
    // while the list is below the limit.
    List<LivingEntity> collectTargets(LivingEntity chosen, int limit) {
        List<LivingEntity> targets = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        // chosen is added without any validity or tracking check; a null chosen is skipped.
        if (chosen != null) {
            targets.add(chosen);
            seen.add(chosen.getUUID());
        }
        // Players are added regardless of the limit.
        for (Player player : players) {
            if (LivingEntities.isValidTarget(player) && seen.add(player.getUUID())) {
                targets.add(player);
            }
        }
        // Mobs fill up to the limit.
        for (LivingEntity entity : entities) {
            // Example with limit 4: a chosen mob and 2 players make 3 entries, so one more mob is
            // added. A chosen mob and 5 players already make 6, so no mob is added.
            if (targets.size() >= limit) {
                break;
            }
            if (!(entity instanceof Player) && LivingEntities.isValidTarget(entity) && seen.add(entity.getUUID())) {
                targets.add(entity);
            }
        }
        return targets;
    }

    void sendUpdates(ServerLevel level, long tick, LivingEntity target) {
        UUID targetId = target == null ? null : target.getUUID();
        // A change of target forces a packet to every eligible player below, whatever was sent
        // before.
        boolean targetChanged = !java.util.Objects.equals(targetId, focusId);
        focusId = targetId;
        for (ServerPlayer player : level.players()) {
            // Only players that IlII.do__5 accepts for this owner and that can receive the payload
            // are considered.
            if (!IlII.do__5(owner, player)) {
                continue;
            }
            if (!RimuNet.canSend(player, FightTargetsPayload.TYPE)) {
                continue;
            }
            int flags = 0;
            // Bit 1: tracked; bit 2: the current target.
            if (nearbyIds.contains(player.getUUID())) {
                flags |= 1;
            }
            if (target == player) {
                flags |= 2;
            }
            Integer lastFlags = sentFlags.get(player.getUUID());
            long lastTick = sentTimes.getOrDefault(player.getUUID(), longConstant3());
            // Example with the target unchanged: a player sent flags 1 at tick 100 is skipped
            // while the flags stay 1 and tick minus 100 stays below the slot 5 value. A player
            // never sent anything has null lastFlags and is always sent.
            if (!targetChanged) {
                if (lastFlags != null && lastFlags == flags
                        && tick - lastTick < longConstant4()) {
                    continue;
                }
            }
            // The records are updated before sending, so the next call compares against this
            // packet.
            sentFlags.put(player.getUUID(), flags);
            sentTimes.put(player.getUUID(), tick);
            RimuNet.send(player, buildPacket(player, flags, target));
        }
    }

    void clearSent(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            // Only players with recorded flags get the reset, and removing the entry means a later
            // sendUpdates sends them fresh state; entries for players no longer in this level
            // stay, while sentTimes is cleared for everyone.
            if (sentFlags.remove(player.getUUID()) != null) {
                if (RimuNet.canSend(player, FightTargetsPayload.TYPE)) {
                    // An empty payload: zero count and flags, no target (id -1, zero position),
                    // and empty arrays.
                    RimuNet.send(player, new FightTargetsPayload(
                            owner.getId(), 0, 0, null, -1, 0, 0, 0,
                            new java.util.UUID[0], new int[0], new int[0], new byte[0]));
                }
            }
        }
        sentTimes.clear();
        focusId = null;
    }

    private FightTargetsPayload buildPacket(
            ServerPlayer player,
            int flags,
            LivingEntity target
    ) {
        // Up to 48 tracked entities in the player's level, nearest first,
        // excluding the player; positions are sent in eighths of a block.
        Vec3 pos = player.position();
        List<LivingEntity> nearby = new ArrayList<>();
        for (LivingEntity e : entities) {
            if (e != player && e.level() == player.level()) {
                nearby.add(e);
            }
        }
        // Sorted by squared distance from the receiving player, so the cap of 48 keeps the nearest
        // ones.
        nearby.sort((a, b) -> Double.compare(
                a.position().distanceToSqr(pos), b.position().distanceToSqr(pos)));
        int cap = Math.min(nearby.size(), 48);
        java.util.UUID[] uuids = new java.util.UUID[cap];
        int[] ids = new int[cap];
        int[] positions = new int[cap * 3];
        byte[] kinds = new byte[cap];
        for (int i = 0; i < cap; i++) {
            LivingEntity e = nearby.get(i);
            uuids[i] = e.getUUID();
            ids[i] = e.getId();
            // Example: x = 10.3 gives round(82.4) = 82, which is 10.25 blocks when divided by 8
            // again.
            positions[i * 3] = (int) Math.round(e.getX() * 8.0);
            positions[i * 3 + 1] = (int) Math.round(e.getY() * 8.0);
            positions[i * 3 + 2] = (int) Math.round(e.getZ() * 8.0);
            // Kind 0 marks a player and 1 marks any other entity.
            kinds[i] = (byte) (e instanceof Player ? 0 : 1);
        }
        // The target travels in its own fields, outside the capped list.
        if (target == null) {
            // The count field carries entities.size(), the full tracked count, not the capped
            // array length.
            return new FightTargetsPayload(
                    owner.getId(), entities.size(), flags, null, -1, 0, 0, 0,
                    uuids, ids, positions, kinds);
        }
        return new FightTargetsPayload(
                owner.getId(), entities.size(), flags, target.getUUID(), target.getId(),
                (int) Math.round(target.getX() * 8.0), (int) Math.round(target.getY() * 8.0), (int) Math.round(target.getZ() * 8.0),
                uuids, ids, positions, kinds);
    }

    private static Object decode(java.lang.invoke.MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // Uses the same keystream scheme as BossUtil.decode, but with a different mixing constant,
        // so equal inputs give different output here.
        int key = (lookup.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0xB660DA91;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        if (type == long.class) {
            return (((long) chars[0]) << 48) | (((long) chars[1]) << 32) | (((long) chars[2]) << 16) | chars[3];
        }
        if (type == int.class) {
            return (chars[0] << 16) | chars[1];
        }
        return new String(chars).intern();
    }

    private static final class Linkage {
        /**
         * Slot 0 holds LIMIT, slot 1 the bootstrap handle, and slots 2 to 5 the values read by
         * longConstant1 to longConstant4.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int index, Object value, LinkageError error) {
            // The first stored outcome wins; a thread that loses the race gets the stored one.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) {
                // A cached failure is rethrown on every read.
                throw error;
            }
            return value;
        }
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // Accepts only a CallSite whose target type equals args[2]; other non-Error
                // throwables become BootstrapMethodError.
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the requested type converts the bootstrap result, so a result of the
                // wrong type fails here.
                return java.lang.invoke.MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Converts a reflective exception to the matching LinkageError subclass, or returns a
         * LinkageError cause directly.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Looked up in TargetTracker and cached in slot 1, including any failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(TargetTracker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Supplies LIMIT from slot 0 with int.class as the requested type.
     */
    private static int intConstant() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Slot 2: starting value of lastUpdate.
     */
    private static long longConstant1() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (long) linkage.get();
    }

    /**
     * Slot 3: the number of ticks after which tick forces a refresh.
     */
    private static long longConstant2() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        return (long) linkage.get();
    }

    /**
     * Slot 4: the last-send tick assumed for a player with no recorded send.
     */
    private static long longConstant3() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (long) linkage.get();
    }

    /**
     * Slot 5: ticks that must pass before an unchanged packet is sent again to the same player.
     */
    private static long longConstant4() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        return (long) linkage.get();
    }
}
