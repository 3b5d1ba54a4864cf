package cyou.rimuru.mrityu.tamper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The pool store: for each player, the damage pool that stands in for health while a boss guards
 * them, the pool's death, the encounter the player is registered in, queued damage, and the stint
 * (doses, charges, holds) shown on the client. Pools are saved by their callers through
 * {@link #do__32} and loaded back, checked, through {@link #do__33}.
 */
public final class IIll {

    public static final float MAX_POOL = 4000.0F;
    /** Pool points per point of health. */
    private static final float HEALTH_SCALE = 200.0F;
    /** Every this many points a broken mark of the pool is announced. */
    private static final float SEGMENT = 1000.0F;
    /** Ticks after a hit in which a further hit costs only what it exceeds the last one by. */
    private static final int COOLDOWN = 10;
    private static final int MAX_DOSE = 9;
    private static final int MAX_CHARGES = 2;
    /** Ticks before a used stint can be used again. */
    private static final int RELEASE_TICKS = 800;
    private static final int LUNGE_TICKS = 20;
    private static final int OVERFLOW_SHOWN_TICKS = 60;
    private static final byte FORMAT = 1;

    /**
     * What a hit did to a pool: the pool before ({@code do_}) and after ({@code if_}); whether it ran
     * out and the player dies ({@code if__2}); whether it was a fresh hit that shows, not one inside
     * the cooldown ({@code do__2}); whether it first put the player into a pool ({@code for_});
     * whether a mark of the pool broke ({@code int_}) and how many whole marks are left ({@code do__3}).
     */
    public record IIIl(float do_, float if_, boolean if__2, boolean do__2, boolean for_, boolean int_, int do__3) {
    }

    /** A player's health and absorption from before the guard, handed back on release. */
    public record IIII(UUID do_, float do__2, float if_) {
    }

    /** A trespass found by the store: the player, what happened, a value, whether it is answered. */
    public record III1(UUID do_, String do__2, Object do__3, boolean do__4) {
    }

    /**
     * A player's stint as the client shows it, in order: active (guarded and alive), doses landed, tick
     * the stint is released again, charges left, charges a stint holds, tick the last use lunges out,
     * tick a hold ends, damage past the pool last shown, tick that showing ends, tick a stun ends, and
     * the damage queued.
     */
    public record IIlI(boolean do_, int do__2, int if_, int for_, int int_, int new_, int try_, int byte_,
                       int case_, int char_, int else_) {
    }

    private static final class Entry {
        final UUID id;
        // Saved with the pool.
        long revision;
        boolean guarded;
        float pool;
        UUID owner;
        boolean dead;
        float health = -1.0F;
        float absorption;
        // Kept while the server runs.
        ServerPlayer player;
        ServerPlayer deathRunFor;
        int lastHitTick = -COOLDOWN;
        float lastHit;
        float drain;
        float overflow;
        float shownOverflow;
        int overflowUntil;
        Object battle;
        UUID battleOwner;
        int trackedUntil;
        int dose;
        int charges;
        int readyAt;
        int lungeAt;
        int holdUntil;
        int stunUntil;
        int notices;

        Entry(UUID id) {
            this.id = id;
        }

        void changed() {
            revision++;
            notices |= 4;
        }
    }

    private final Map<UUID, Entry> entries = new HashMap<>();
    private final List<III1> trespasses = new ArrayList<>();
    private MinecraftServer bound;
    private int clock;

    IIll() {
    }

    // --- Server ---------------------------------------------------------------------------------

    /** Binds the store to a server, emptied when it is another one. */
    public void do_(MinecraftServer server) {
        if (server != bound) {
            entries.clear();
            trespasses.clear();
            bound = server;
        }
        clock = server.getTickCount();
    }

    /** Whether the store serves this server, and the server's overworld, where pools are saved, is loaded. */
    public boolean do__2(MinecraftServer server) {
        return bound != null && bound == server && server.overworld() != null;
    }

    /** Follows the server's clock; once a tick. */
    public void if_(MinecraftServer server) {
        if (server == bound) clock = server.getTickCount();
    }

    boolean answering() {
        return bound != null;
    }

    /** Empties the store when its server stops. */
    void forget(MinecraftServer server) {
        if (server != bound) return;
        bound = null;
        entries.clear();
        trespasses.clear();
    }

    private Entry entry(UUID id) {
        return entries.computeIfAbsent(id, Entry::new);
    }

    private Entry touch(ServerPlayer player) {
        Entry entry = entries.get(player.getUUID());
        if (entry != null) entry.player = player;
        return entry;
    }

    // --- Pools ----------------------------------------------------------------------------------

    /** Whether the player's damage goes to a pool. */
    public boolean do__3(UUID id) {
        Entry entry = entries.get(id);
        return entry != null && entry.guarded;
    }

    /** The pool; -1 when the player is not guarded. */
    public float do__4(UUID id) {
        Entry entry = entries.get(id);
        return entry != null && entry.guarded ? entry.pool : -1.0F;
    }

    /** The pool as health; -1 when the player is not guarded. */
    public float if__2(UUID id) {
        Entry entry = entries.get(id);
        return entry != null && entry.guarded ? entry.pool / HEALTH_SCALE : -1.0F;
    }

    /** The boss whose pool the player is in. */
    public UUID do__5(UUID id) {
        Entry entry = entries.get(id);
        return entry != null && entry.guarded ? entry.owner : null;
    }

    /** Whether the player's pool belongs to this boss. */
    public boolean do__20(ServerPlayer player, UUID core) {
        Entry entry = touch(player);
        return entry != null && entry.guarded && core != null && core.equals(entry.owner);
    }

    /** Whether the player plays outside the pools (creative or spectator). */
    public boolean do__19(ServerPlayer player) {
        return player.isCreative() || player.isSpectator();
    }

    /** Puts the player into the pool of the boss they stand at; 1 when it did, 0 for a dead player. */
    public int do__15(ServerPlayer player, UUID inside) {
        touch(player);
        return guard(player.getUUID(), inside, player.getHealth(), player.getAbsorptionAmount()) ? 1 : 0;
    }

    private boolean guard(UUID id, UUID owner, float health, float absorption) {
        Entry entry = entry(id);
        if (entry.dead || owner == null) return false;
        if (!entry.guarded) {
            entry.health = health;
            entry.absorption = absorption;
        }
        entry.guarded = true;
        entry.owner = owner;
        entry.pool = MAX_POOL;
        entry.dose = 0;
        entry.charges = MAX_CHARGES;
        entry.readyAt = 0;
        entry.changed();
        return true;
    }

    /** A hit on the player's pool; null when it is refused (a dead player, or no pool and no boss). */
    public IIIl do__17(ServerPlayer player, UUID from, float scaled, int flags) {
        touch(player);
        return hit(player.getUUID(), from, scaled, flags, player.getHealth(), player.getAbsorptionAmount());
    }

    /**
     * A hit of {@code scaled} points. A player without a pool is first put into the pool of
     * {@code from}. Inside the cooldown after a hit only what exceeds that hit is paid, unless the
     * flags carry bit 2 or 4. All four flag bits mark the queued damage being paid.
     */
    private IIIl hit(UUID id, UUID from, float scaled, int flags, float health, float absorption) {
        Entry entry = entries.get(id);
        if (entry != null && entry.dead) return null;
        boolean fresh = entry == null || !entry.guarded;
        if (fresh && !guard(id, from, health, absorption)) return null;
        entry = entries.get(id);
        float amount = Float.isNaN(scaled) ? 0.0F : Math.max(0.0F, scaled);
        boolean cooling = (flags & 6) == 0 && clock - entry.lastHitTick < COOLDOWN;
        float paid;
        if (cooling) {
            paid = Math.max(0.0F, amount - entry.lastHit);
            if (paid > 0.0F) entry.lastHit = amount;
        } else {
            paid = amount;
            entry.lastHit = amount;
            entry.lastHitTick = clock;
        }
        if ((flags & 15) == 15) entry.drain = Math.max(0.0F, entry.drain - paid);
        float before = entry.pool;
        float after = Math.max(0.0F, before - paid);
        entry.overflow += Math.max(0.0F, paid - before);
        boolean died = after <= 0.0F;
        if (after != before || died) {
            entry.pool = after;
            entry.dead = died;
            entry.deathRunFor = null;
            entry.changed();
        }
        boolean mark = !died && (int) (before / SEGMENT) > (int) (after / SEGMENT);
        return new IIIl(before, after, died, !cooling, fresh, mark, (int) (after / SEGMENT));
    }

    /** A health write on a guarded player sets the pool instead; it never empties it. */
    public void do__18(ServerPlayer player, float health) {
        Entry entry = touch(player);
        if (entry == null || !entry.guarded || entry.dead || Float.isNaN(health)) return;
        entry.pool = Math.min(MAX_POOL, Math.max(1.0F, health) * HEALTH_SCALE);
        entry.changed();
    }

    /** Takes the player out of their pool; the health from before, or null when not guarded. */
    public IIII do__16(ServerPlayer player) {
        touch(player);
        return release(entries.get(player.getUUID()));
    }

    /** Takes every player out of this boss's pool; their health from before. */
    public List<IIII> do__31(UUID owner) {
        List<IIII> released = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.guarded && owner != null && owner.equals(entry.owner)) released.add(release(entry));
        }
        return released;
    }

    private IIII release(Entry entry) {
        if (entry == null || !entry.guarded) return null;
        float health = entry.health >= 0.0F ? entry.health : entry.pool / HEALTH_SCALE;
        IIII before = new IIII(entry.id, health, entry.absorption);
        entry.guarded = false;
        entry.owner = null;
        entry.pool = 0.0F;
        entry.health = -1.0F;
        entry.absorption = 0.0F;
        entry.drain = 0.0F;
        entry.dose = 0;
        entry.charges = 0;
        entry.changed();
        return before;
    }

    /** The player died outside their pool: the pool, queued damage and stint are dropped. */
    public void for__3(ServerPlayer player) {
        Entry entry = touch(player);
        if (entry == null) return;
        release(entry);
        entry.drain = 0.0F;
        entry.dose = 0;
        entry.dead = false;
        entry.battle = null;
        entry.holdUntil = 0;
        entry.stunUntil = 0;
    }

    // --- Death ----------------------------------------------------------------------------------

    /** Whether the player's pool ran out and they have not respawned since. */
    public boolean do__6(ServerPlayer player) {
        Entry entry = touch(player);
        return entry != null && entry.dead;
    }

    /** Whether the player's pool is held although its boss is gone: the player is dead in it. */
    public boolean for_(UUID id) {
        Entry entry = entries.get(id);
        return entry != null && entry.dead;
    }

    /** The players dead in their pools. */
    public List<ServerPlayer> do__7() {
        List<ServerPlayer> dead = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.dead && entry.player != null) dead.add(entry.player);
        }
        return dead;
    }

    /** Whether the death was run for this very player object. */
    public boolean if__3(ServerPlayer player) {
        Entry entry = touch(player);
        return entry != null && entry.deathRunFor == player;
    }

    /** Records that the death was run for this player object. */
    public void if__4(ServerPlayer player) {
        Entry entry = touch(player);
        if (entry != null) entry.deathRunFor = player;
    }

    /** Online players dead in their pools whose death was not run yet; null when the store does not serve this server. */
    public ServerPlayer[] do__22(MinecraftServer server) {
        if (!do__2(server)) return null;
        List<ServerPlayer> due = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (!entry.dead) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(entry.id);
            if (player != null && entry.deathRunFor != player) {
                entry.player = player;
                due.add(player);
            }
        }
        return due.toArray(new ServerPlayer[0]);
    }

    /** The player respawned: alive again, with a full pool while guarded. */
    void respawned(ServerPlayer player) {
        Entry entry = entries.get(player.getUUID());
        if (entry == null) return;
        entry.player = player;
        if (!entry.dead) return;
        entry.dead = false;
        entry.deathRunFor = null;
        if (entry.guarded) entry.pool = MAX_POOL;
        entry.changed();
    }

    /** Keeps the live player object. */
    public void int__2(ServerPlayer player) {
        touch(player);
    }

    // --- Saving -------------------------------------------------------------------------------

    /** The players whose pools have something to save. */
    public UUID[] do__12() {
        List<UUID> ids = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.revision > 0) ids.add(entry.id);
        }
        return ids.toArray(new UUID[0]);
    }

    /** The revision of the player's pool, raised by every change; -1 when none is held. */
    public long do__11(UUID id) {
        Entry entry = entries.get(id);
        return entry == null ? -1L : entry.revision;
    }

    /** The player's pool as bytes to save (player, revision, pool, checksum); null when none is held. */
    public byte[] do__32(UUID id) {
        Entry entry = entries.get(id);
        if (entry == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(FORMAT);
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
            out.writeLong(entry.revision);
            out.writeBoolean(entry.guarded);
            out.writeFloat(entry.pool);
            out.writeBoolean(entry.dead);
            out.writeBoolean(entry.owner != null);
            if (entry.owner != null) {
                out.writeLong(entry.owner.getMostSignificantBits());
                out.writeLong(entry.owner.getLeastSignificantBits());
            }
            out.writeFloat(entry.health);
            out.writeFloat(entry.absorption);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] body = bytes.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(body);
        return ByteBuffer.allocate(body.length + 4).put(body).putInt((int) crc.getValue()).array();
    }

    /**
     * Loads a saved pool: 0 when it was taken in, 1 when the store holds it at this or a later
     * revision already (an older one is recorded as a trespass), 2 when the bytes are damaged, altered
     * or another player's.
     */
    public int do__33(UUID id, byte[] saved) {
        if (saved == null || saved.length < 5) return 2;
        CRC32 crc = new CRC32();
        crc.update(saved, 0, saved.length - 4);
        if ((int) crc.getValue() != ByteBuffer.wrap(saved, saved.length - 4, 4).getInt()) return 2;
        long revision;
        boolean guarded;
        float pool;
        boolean dead;
        UUID owner;
        float health;
        float absorption;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved, 0, saved.length - 4))) {
            if (in.readByte() != FORMAT || !id.equals(new UUID(in.readLong(), in.readLong()))) return 2;
            revision = in.readLong();
            guarded = in.readBoolean();
            pool = in.readFloat();
            dead = in.readBoolean();
            owner = in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null;
            health = in.readFloat();
            absorption = in.readFloat();
            if (in.available() != 0) return 2;
        } catch (IOException e) {
            return 2;
        }
        if (revision < 0 || !(pool >= 0.0F && pool <= MAX_POOL) || guarded && owner == null) return 2;
        Entry entry = entries.get(id);
        if (entry != null && entry.revision >= revision) {
            if (entry.revision > revision) {
                trespasses.add(new III1(id, "stale pool record", revision, guarded && pool > entry.pool));
            }
            return 1;
        }
        entry = entry(id);
        entry.revision = revision;
        entry.guarded = guarded;
        entry.pool = pool;
        entry.dead = dead;
        entry.owner = owner;
        entry.health = health;
        entry.absorption = absorption;
        entry.deathRunFor = null;
        entry.notices |= 4;
        return 0;
    }

    /** The trespasses found since the last call. */
    public List<III1> do__35() {
        List<III1> found = new ArrayList<>(trespasses);
        trespasses.clear();
        return found;
    }

    // --- Encounters and queued damage ----------------------------------------------------------

    /** Registers the player in an encounter of {@code owner} for {@code ticks}; true when newly registered. */
    public boolean do__26(Object battle, UUID id, UUID owner, float power, int ticks, boolean inArena, boolean effect) {
        Entry entry = entry(id);
        boolean fresh = entry.battle != battle;
        entry.battle = battle;
        entry.battleOwner = owner;
        entry.trackedUntil = clock + Math.max(0, ticks);
        return fresh;
    }

    /** Drops the player from the encounter; without {@code keep} the damage queued for them goes too. */
    public void do__28(Object battle, UUID id, UUID owner, boolean keep) {
        Entry entry = entries.get(id);
        if (entry == null || entry.battle != battle) return;
        entry.battle = null;
        entry.battleOwner = null;
        if (!keep) entry.drain = 0.0F;
    }

    /** Whether the player's damage is held off by an encounter. */
    public boolean if__5(UUID id) {
        Entry entry = entries.get(id);
        return entry != null && entry.battle != null && clock < entry.trackedUntil;
    }

    /** Whether the player is still registered in an encounter of this boss. */
    public boolean do__9(UUID id, UUID owner) {
        return if__5(id) && owner != null && owner.equals(entries.get(id).battleOwner);
    }

    /** How many players an encounter of this boss holds. */
    public int do__14(UUID owner) {
        int count = 0;
        for (Entry entry : entries.values()) {
            if (owner != null && owner.equals(entry.battleOwner) && if__5(entry.id)) count++;
        }
        return count;
    }

    public void do__29(UUID id) {
        Entry entry = entries.get(id);
        if (entry == null) return;
        entry.battle = null;
        entry.battleOwner = null;
    }

    public void do__30() {
        for (Entry entry : entries.values()) {
            entry.battle = null;
            entry.battleOwner = null;
        }
    }

    /** Queues damage for the player, paid from their pool by the drain; {@code splash} adds to what is queued. */
    public void do__27(UUID id, UUID owner, float amount, boolean splash) {
        if (!(amount > 0.0F)) return;
        Entry entry = entry(id);
        entry.drain = splash ? entry.drain + amount : Math.max(entry.drain, amount);
        entry.notices |= 4;
    }

    /** The damage queued for a guarded player. */
    public float for__2(UUID id) {
        Entry entry = entries.get(id);
        return entry != null && entry.guarded ? entry.drain : 0.0F;
    }

    // --- Stint, holds and notices --------------------------------------------------------------

    /** An action in range: a guarded player who may deal lands a dose; bit 1 when one landed, bit 2 when the stint filled. */
    public int do__23(Object kind, ServerPlayer player, boolean canDeal) {
        Entry entry = touch(player);
        if (entry == null || !entry.guarded || entry.dead || !canDeal || entry.dose >= MAX_DOSE) return 0;
        entry.dose++;
        entry.notices |= 4;
        return entry.dose >= MAX_DOSE ? 3 : 1;
    }

    /** Uses a full stint: it needs every dose, a charge, and the last use to be released. */
    public boolean if__6(ServerPlayer player) {
        Entry entry = touch(player);
        if (entry == null || !entry.guarded || entry.dead || entry.dose < MAX_DOSE
                || entry.charges <= 0 || clock < entry.readyAt) return false;
        entry.dose = 0;
        entry.charges--;
        entry.readyAt = clock + RELEASE_TICKS;
        entry.lungeAt = clock + LUNGE_TICKS;
        entry.notices |= 4;
        return true;
    }

    /** Damage past the pool not reported yet; it is shown for a while and then gone. */
    public float do__24(ServerPlayer player) {
        Entry entry = touch(player);
        if (entry == null || entry.overflow <= 0.0F) return 0.0F;
        float overflow = entry.overflow;
        entry.overflow = 0.0F;
        entry.shownOverflow = overflow;
        entry.overflowUntil = clock + OVERFLOW_SHOWN_TICKS;
        return overflow;
    }

    /** Stuns the player for {@code ticks}. */
    public void do__25(ServerPlayer player, int ticks) {
        Entry entry = entry(player.getUUID());
        entry.player = player;
        entry.stunUntil = Math.max(entry.stunUntil, clock + ticks);
        entry.notices |= 4;
    }

    /** Holds the player in place for {@code ticks}. */
    public void if__7(ServerPlayer player, int ticks) {
        Entry entry = entry(player.getUUID());
        entry.player = player;
        entry.holdUntil = Math.max(entry.holdUntil, clock + ticks);
        entry.notices |= 4;
    }

    /** Whether the player is held or stunned. */
    public boolean new_(UUID id) {
        Entry entry = entries.get(id);
        return entry != null && (clock < entry.holdUntil || clock < entry.stunUntil);
    }

    /** The notices since the last call: 1 the stint is released again, 2 a hold ended, 4 something to sync. */
    public int do__21(ServerPlayer player) {
        Entry entry = touch(player);
        if (entry == null) return 0;
        int bits = entry.notices;
        entry.notices = 0;
        if (entry.readyAt > 0 && clock >= entry.readyAt) {
            entry.readyAt = 0;
            bits |= 1 | 4;
        }
        if (entry.holdUntil > 0 && clock >= entry.holdUntil) {
            entry.holdUntil = 0;
            bits |= 2 | 4;
        }
        return bits;
    }

    /** The player's stint as the client shows it. */
    public IIlI do__10(UUID id) {
        Entry entry = entries.get(id);
        if (entry == null) return new IIlI(false, 0, 0, 0, MAX_CHARGES, 0, 0, 0, 0, 0, 0);
        return new IIlI(entry.guarded && !entry.dead, entry.dose, entry.readyAt, entry.charges, MAX_CHARGES,
                entry.lungeAt, entry.holdUntil, Math.round(entry.shownOverflow), entry.overflowUntil,
                entry.stunUntil, Math.round(entry.drain));
    }
}
