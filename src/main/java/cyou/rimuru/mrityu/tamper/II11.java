package cyou.rimuru.mrityu.tamper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The boss store: the authoritative state of every boss ({@link IlII.IIII}), the last record handed
 * in for it, its keyed timers, and the boss skill runs of the current pass. Bosses mirror what it
 * holds; a boss it holds cannot be removed until the store releases it.
 */
public final class II11 {

    /** The store the game uses. */
    public static final II11 do__8 = new II11();

    /** Barrier of a boss restored from a record before the live value is known. */
    private static final float DEFAULT_BARRIER = 2000.0F;
    private static final int MAX_TIER = 4;
    /** Hits a boss takes at the top tier before it breaks. */
    private static final int LIFE = 64;

    private static final class Boss {
        final IlII.IIII state;
        byte[] record = new byte[0];
        long revision;
        long tag;
        UUID overseer;
        float yaw = Float.NaN;

        Boss(float max) {
            state = new IlII.IIII(max);
        }
    }

    /** A boss skill run, registered when it starts and dropped when it ends. */
    private static final class Run {
        final UUID owner;
        int tick = -1;
        boolean cancelled;

        Run(UUID owner) {
            this.owner = owner;
        }
    }

    private final Map<UUID, Boss> bosses = new LinkedHashMap<>();
    private final Map<UUID, Map<Integer, Long>> values = new HashMap<>();
    private final Map<Object, Run> runs = new IdentityHashMap<>();
    private final List<IlII.IIIl> violations = new ArrayList<>();
    private int version;
    private boolean passing;

    II11() {
    }

    // --- Start and lifecycle ----------------------------------------------------------------

    /** Starts the store; each start raises the version. */
    public void do__2() {
        version++;
    }

    public int if__9() {
        return version;
    }

    /** Whether the store was started. */
    public boolean do__8() {
        return version > 0;
    }

    /** Whether the store was started exactly once, as the mod's start does. */
    public boolean if__3() {
        return version == 1;
    }

    /** Empties the store when its server stops. */
    void forget() {
        bosses.clear();
        values.clear();
        runs.clear();
        violations.clear();
        passing = false;
    }

    // --- Boss state -------------------------------------------------------------------------

    /** The state of a boss, created with the given full barrier at tier 1 when the store has none. */
    public IlII.IIII do__17(UUID uuid, float factor) {
        return bosses.computeIfAbsent(uuid, id -> new Boss(factor)).state;
    }

    public IlII.IIII do__19(UUID uuid) {
        Boss boss = bosses.get(uuid);
        return boss == null ? null : boss.state;
    }

    /**
     * Checks a boss record being restored against the store: 0 when the store did not know the boss
     * (it is taken in) or holds this very record, 1 when the record is newer than the one the store
     * holds (it is taken in), 2 when it is older, or differs at the same revision.
     */
    public int do__18(UUID uuid, long revision, byte[] record, long tag) {
        byte[] bytes = record == null ? new byte[0] : record.clone();
        Boss boss = bosses.get(uuid);
        if (boss == null) {
            boss = new Boss(DEFAULT_BARRIER);
            bosses.put(uuid, boss);
            keep(boss, revision, bytes, tag);
            return 0;
        }
        if (revision < boss.revision) return 2;
        if (revision == boss.revision) return Arrays.equals(bytes, boss.record) && tag == boss.tag ? 0 : 2;
        keep(boss, revision, bytes, tag);
        return 1;
    }

    private static void keep(Boss boss, long revision, byte[] record, long tag) {
        boss.revision = revision;
        boss.record = record;
        boss.tag = tag;
    }

    /** The record last handed in for the boss, empty when none. */
    public byte[] for__4(UUID uuid) {
        Boss boss = bosses.get(uuid);
        return boss == null ? new byte[0] : boss.record.clone();
    }

    /** The records held for every boss. */
    public List<byte[]> do__6() {
        List<byte[]> slots = new ArrayList<>();
        for (Boss boss : bosses.values()) {
            if (boss.record.length > 0) slots.add(boss.record.clone());
        }
        return slots;
    }

    /** The bosses the store holds. */
    public List<UUID> do__20() {
        return new ArrayList<>(bosses.keySet());
    }

    /** Whether the store holds the boss. */
    public boolean new_(UUID uuid) {
        return bosses.containsKey(uuid);
    }

    /** The player who last hit the boss. */
    public UUID do__7(UUID uuid) {
        Boss boss = bosses.get(uuid);
        return boss == null ? null : boss.overseer;
    }

    /** Records where the boss stands. */
    public void do__21(UUID uuid, ServerLevel level, double x, double y, double z) {
        Boss boss = bosses.get(uuid);
        if (boss == null) return;
        IlII.IIII state = boss.state;
        state.dimension = level.dimension();
        state.x = x;
        state.y = y;
        state.z = z;
        state.placed = true;
    }

    public void for__6(UUID uuid, float yaw) {
        Boss boss = bosses.get(uuid);
        if (boss != null) boss.yaw = yaw;
    }

    /** The last yaw recorded for the boss; NaN when none. */
    public float do__37(UUID uuid) {
        Boss boss = bosses.get(uuid);
        return boss == null ? Float.NaN : boss.yaw;
    }

    /** Settles the state once a tick: the barrier stays within its bounds and an empty barrier is a defeat. */
    public void do__22(UUID uuid) {
        Boss boss = bosses.get(uuid);
        if (boss == null) return;
        IlII.IIII state = boss.state;
        state.barrier = Math.max(0.0F, Math.min(state.barrier, state.max));
        if (state.barrier <= 0.0F) state.defeated = true;
    }

    /** Sets the full barrier from the players around the boss, keeping the share that is left. */
    public void if__6(UUID uuid, float factor) {
        Boss boss = bosses.get(uuid);
        if (boss == null || boss.state.defeated || !(factor > 0.0F)) return;
        IlII.IIII state = boss.state;
        state.barrier = state.max > 0.0F ? state.barrier / state.max * factor : factor;
        state.max = factor;
    }

    /** Damage to the barrier; an empty barrier defeats the boss. */
    public void do__23(UUID uuid, ServerPlayer player, float amount, boolean propagate) {
        Boss boss = bosses.get(uuid);
        if (boss == null || boss.state.defeated || !(amount > 0.0F)) return;
        if (player != null) boss.overseer = player.getUUID();
        IlII.IIII state = boss.state;
        state.barrier = Math.max(0.0F, state.barrier - amount);
        if (state.barrier <= 0.0F) state.defeated = true;
    }

    public void do__25(UUID uuid, float amount) {
        Boss boss = bosses.get(uuid);
        if (boss == null || boss.state.defeated || !(amount > 0.0F)) return;
        boss.state.barrier = Math.min(boss.state.max, boss.state.barrier + amount);
    }

    /**
     * How a hit at the top tier lands: 4 not at all (no boss, or defeated), 3 as a counter while the
     * boss charges, 0 deflected when no player struck, 2 when it is the last of the boss's life, 1 as
     * a plain hit.
     */
    public int do__24(UUID uuid, ServerPlayer player, boolean propagate) {
        Boss boss = bosses.get(uuid);
        if (boss == null || boss.state.defeated) return 4;
        IlII.IIII state = boss.state;
        if (state.charging) return 3;
        if (player == null) return 0;
        boss.overseer = player.getUUID();
        state.life = Math.min(LIFE, state.life + 1);
        if (state.life < LIFE) return 1;
        state.barrier = 0.0F;
        state.defeated = true;
        return 2;
    }

    /** Sets the tier; the top tier enrages the boss. */
    public void do__26(UUID uuid, int tier) {
        Boss boss = bosses.get(uuid);
        if (boss == null) return;
        boss.state.tier = Math.max(1, Math.min(MAX_TIER, tier));
        boss.state.enraged = boss.state.tier >= MAX_TIER;
    }

    public boolean int_(UUID uuid) {
        Boss boss = bosses.get(uuid);
        return boss != null && boss.state.enraged;
    }

    /** Whether the barrier is broken. */
    public boolean try_(UUID uuid) {
        Boss boss = bosses.get(uuid);
        return boss != null && boss.state.barrier <= 0.0F;
    }

    /** Brings the boss back to a full barrier; tier and position stay. */
    public void if__5(UUID uuid) {
        Boss boss = bosses.get(uuid);
        if (boss == null) return;
        IlII.IIII state = boss.state;
        state.barrier = state.max;
        state.life = 0;
        state.charging = false;
        state.defeated = false;
        state.loot = false;
        state.engaged = false;
    }

    /** Starts the encounter once; false when there is no boss, it is defeated, or it is engaged already. */
    public boolean byte_(UUID uuid) {
        Boss boss = bosses.get(uuid);
        if (boss == null || boss.state.defeated || boss.state.engaged) return false;
        boss.state.engaged = true;
        return true;
    }

    /** Breaks an engaged boss at once; false when it is not engaged or already defeated. */
    public boolean case_(UUID uuid) {
        Boss boss = bosses.get(uuid);
        if (boss == null || !boss.state.engaged || boss.state.defeated) return false;
        boss.state.barrier = 0.0F;
        boss.state.defeated = true;
        return true;
    }

    /** Hands out the loot of a defeated boss, once. */
    public boolean char_(UUID uuid) {
        Boss boss = bosses.get(uuid);
        if (boss == null || !boss.state.defeated || boss.state.loot) return false;
        boss.state.loot = true;
        return true;
    }

    /** Releases a defeated boss whose loot was handed out; the store then no longer holds it. */
    public boolean else_(UUID uuid) {
        Boss boss = bosses.get(uuid);
        if (boss == null || !boss.state.defeated || !boss.state.loot) return false;
        bosses.remove(uuid);
        values.remove(uuid);
        return true;
    }

    /** Whether the level's game elements are paused; its bosses are then not ticked. */
    public boolean do__4(ServerLevel level) {
        return !level.tickRateManager().runGameElements;
    }

    /** The boss registry's counts of each tick (tick, bosses alive, active, with agency, respawns); not kept. */
    public void do__34(int tick, int alive, int active, int agency, int respawns) {
    }

    // --- Keyed timers ---------------------------------------------------------------------------

    public long do__43(UUID uuid, int key, long fallback) {
        Map<Integer, Long> keyed = values.get(uuid);
        Long value = keyed == null ? null : keyed.get(key);
        return value == null ? fallback : value;
    }

    public void do__44(UUID uuid, int key, long value) {
        values.computeIfAbsent(uuid, id -> new HashMap<>()).put(key, value);
    }

    // --- Boss skill runs --------------------------------------------------------------------

    /** Opens a pass over the runs; false while one is open. */
    public boolean for__2() {
        if (passing) return false;
        passing = true;
        return true;
    }

    /** Closes the pass. */
    public void for_() {
        passing = false;
    }

    /** Registers a run with its owner; its priority is not kept. */
    public void do__10(Object run, UUID owner, int priority) {
        runs.put(run, new Run(owner));
    }

    /** Whether the run is registered. */
    public boolean do__11(Object run) {
        return runs.containsKey(run);
    }

    /** Records the tick a run reached. */
    public void if__12(Object run, int tick) {
        Run entry = runs.get(run);
        if (entry != null) entry.tick = tick;
    }

    /** The tick recorded for the run; -1 when none. */
    public int do__46(Object run) {
        Run entry = runs.get(run);
        return entry == null ? -1 : entry.tick;
    }

    /** The tick at which a live run shows its effect after a pass, as the skill runtime reports it; not kept. */
    public void do__12(Object run, int tick) {
    }

    /** Records that the run was cancelled through its own path. */
    public void do__45(Object run) {
        Run entry = runs.get(run);
        if (entry != null) entry.cancelled = true;
    }

    public boolean if__11(Object run) {
        Run entry = runs.get(run);
        return entry != null && entry.cancelled;
    }

    /** Drops an ended run; one that did not end cleanly and was not cancelled is a violation. */
    public void do__13(Object run, boolean clean) {
        Run entry = runs.remove(run);
        if (entry != null && !clean && !entry.cancelled) {
            violations.add(new IlII.IIIl(entry.owner, "boss skill ended without being cancelled", run));
        }
    }

    /** The violations found since the last call. */
    public List<IlII.IIIl> do__38() {
        List<IlII.IIIl> found = new ArrayList<>(violations);
        violations.clear();
        return found;
    }
}
