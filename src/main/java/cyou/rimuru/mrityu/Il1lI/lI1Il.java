/*
 * Drives a server-side ritual around a saved arena. Players hold an item near the trigger block to
 * build a charge of up to 64. The charge decays when nobody is charging, and a full charge starts
 * a timed ritual that spawns a boss and runs Carver. On every server tick, onServerTick resets
 * state for a new server, runs one delayed initialization, and advances ArenaCarver, charge decay
 * and the ritual timeline. It then rewrites lamp blocks from a bit mask and sends state packets to
 * players in range. All state is static and tied to one server, and timing values and message keys
 * come from lazily linked constant$ accessors that cache their value or failure in Linkage$ cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.net.RimuNet;
import cyou.rimuru.rimulib.skill.SkillSet;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Ritual lifecycle controller; delegates arena and effects to helpers. */
public final class lI1Il {
    
    /**
     * Radius given to ArenaLayout.insideRadius when choosing which players receive the start
     * packet and the state packet.
     */
    static final double do_ = 512.0;
    /**
     * Radius used to reserve boss spawn positions at initialization and to protect players from
     * damage during the ritual.
     */
    private static final double NEAR_RANGE = 64.0;
    /**
     * Server ticks after a start before onServerTick runs its one-time initialization.
     */
    private static final int START_DELAY_TICKS = 20;
    /**
     * Players closer than this to a playSoundNear source are skipped; the check compares squared
     * distances, so 6 becomes 36.
     */
    private static final double MIN_SOUND_DIST = 6.0;
    private static final int HOLD_TICKS_LIMIT = 40;
    private static final int RESET_TICKS = 2 * 50;
    private static final int CHARGE_LIMIT = 10 * 2;
    private static final int BORDER_SIZE = 10;
    private static final int SEGMENT_SIZE = 2 * BORDER_SIZE;
    private static final int MAX_CHARGE_TICKS = 200;
    private static final double HEIGHT_OFFSET = 2.0;
    /**
     * Bits in the first marker group; updateBlocks maps its 24 segments onto these 12 bits, two
     * segments per bit.
     */
    private static final int STAGES = 12;
    /**
     * Bit offset of the second marker group inside the mask; its 8 bits, 16 through 23, select the
     * 8 orb sides.
     */
    private static final int STAGE_BITS = 16;
    /**
     * Equals (1 << STAGES) - 1, the value bitMask returns once the first group is full.
     */
    private static final int MAX_MASK = 4095;
    private static final int BYTE_MASK = 255;
    private static final int DEFAULT_MASK = 16715775;

    /**
     * Server that the static fields belong to; onServerTick resets everything when a tick arrives
     * from a different instance.
     */
    private static MinecraftServer server;
    /**
     * Tick count at which initialization may run; reset sets it to zero when there is no server.
     */
    private static int startTick;
    private static boolean initialized;

    /**
     * Current charge, held between 0 and 64: do__4 raises it by one and decayCharge lowers it by
     * one, clamping at zero.
     */
    private static int charge;
    /**
     * Game time of the latest do__4 call; decay waits a fixed interval after it before starting.
     */
    private static long lastUseTime;
    /**
     * True while decay is in progress; it is set on the first decay call and cleared when charge
     * reaches zero or a player charges again.
     */
    private static boolean charging;
    private static long nextPulseTime;
    /**
     * Maps each charging player to the game time of their latest charge call; decayCharge drops
     * entries older than the current tick.
     */
    private static final Map<UUID, Long> chargingPlayers = new HashMap<>();
    /**
     * Maps each player to the game time of their last warning, for the cooldown in warn.
     */
    private static final Map<UUID, Long> cooldowns = new HashMap<>();

    /**
     * Start time of the ritual; every check in this class treats a value of zero or more as a
     * ritual in progress.
     */
    private static long ritualStartTime = constant$0();
    private static boolean bossSpawned;
    /**
     * Players who already received the start packet for the current ritual; complete and the
     * ritual's end clear it.
     */
    private static final Set<UUID> notifiedPlayers = new HashSet<>();
    /**
     * Boss found for the current ritual; do__12 and do__13 compare against it by reference.
     */
    private static cyou.rimuru.mrityu.boss.II1l ritualBoss;
    /**
     * One-shot spawn positions keyed by boss UUID; do__13 removes an entry as it reads it.
     */
    private static final Map<UUID, Vec3> pendingSpawnPos = new HashMap<>();
    
    /**
     * Game time until which onServerTick's periodic call keeps the arena loaded.
     */
    private static long endTime = constant$1();
    
    /**
     * This field and the last* fields below cache what was last written or sent; lastCharge of -1
     * alone makes the first syncState call count as changed, since charge is never negative.
     */
    private static int lastBlockMask = -1;
    private static int lastPos = Integer.MIN_VALUE;
    private static int lastPhase = -1;
    private static int lastCharge = -1;
    private static int lastSkill = -1;
    /**
     * Players who were in range on the previous syncState call; a player missing from it gets the
     * state packet even when nothing changed.
     */
    private static final Set<UUID> visiblePlayers = new HashSet<>();
    
    private lI1Il() {}

    /** Wire lifecycle and tick callbacks. */
    public static void do_() {
        // On start the state is rebuilt for the new server; on stop reset(null) clears the server
        // and sets startTick to 0.
        ServerLifecycleEvents.SERVER_STARTED.register(lI1Il::reset);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> reset(null));
        ServerTickEvents.END_SERVER_TICK.register(lI1Il::onServerTick);
        // Fabric's ALLOW_DAMAGE cancels damage when a listener returns false, so players covered
        // by blocksDamage take no damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !blocksDamage(entity));
    }

    /**
     * Clears every static field and both carver helpers. With a server, initialization is delayed
     * by START_DELAY_TICKS, so a tick count of 100 gives a startTick of 120.
     */
    private static void reset(MinecraftServer s) {
        server = s;
        startTick = s == null ? 0 : s.getTickCount() + START_DELAY_TICKS;
        initialized = false;
        charge = 0;
        lastUseTime = 0;
        charging = false;
        nextPulseTime = 0;
        chargingPlayers.clear();
        cooldowns.clear();
        ritualStartTime = constant$2();
        bossSpawned = false;
        notifiedPlayers.clear();
        ritualBoss = null;
        pendingSpawnPos.clear();
        Carver.reset();
        endTime = constant$3();
        lastBlockMask = -1;
        lastPos = Integer.MIN_VALUE;
        lastPhase = -1;
        lastCharge = -1;
        lastSkill = -1;
        visiblePlayers.clear();
        ArenaCarver.reset();
    }

    /**
     * Returns true only when the player is in the overworld, an arena exists, ArenaCarver is idle,
     * pos is exactly the trigger block and canSustain is false. When canSustain is true it warns
     * the player and returns false instead.
     */
    static boolean do__3(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        ArenaSavedData state = ArenaSavedData.get(level.getServer());
        if (level.dimension() != Level.OVERWORLD
            || !state.hasArena()
            || ArenaCarver.isActive()) {
            return false;
        }
        BlockPos triggerPos = ArenaLayout.spawnPos(state.getBaseY());
        if (!pos.equals(triggerPos)) {
            return false;
        }
        if (canSustain(level, state)) {
            warn(player, level, pos, level.getGameTime());
            return false;
        }
        return true;
    }

    /**
     * Handles one use tick of the held item. It stops the use if there is no arena, ArenaCarver is
     * active, the player is outside the overworld, or the player is more than 6 blocks from the
     * trigger centre (the squared distance is compared with 36). Only every fourth remaining value
     * adds charge: remaining 40, 36 and 32 advance it, while 39 does not.
     */
    static void do__4(ServerPlayer player, ItemStack stack, int remaining) {
        ServerLevel level = player.level();
        ArenaSavedData state = ArenaSavedData.get(level.getServer());
        long now = level.getGameTime();
        BlockPos triggerPos = state.hasArena() ? ArenaLayout.spawnPos(state.getBaseY()) : null;
        if (triggerPos == null
            || ArenaCarver.isActive()
            || level.dimension() != Level.OVERWORLD
            || player.distanceToSqr(Vec3.atCenterOf(triggerPos)) > 36.0) {
            player.stopUsingItem();
            return;
        }
        // Same refusal as do__3: a running ritual or an existing boss ends the use with a warning.
        if (canSustain(level, state)) {
            warn(player, level, triggerPos, now);
            player.stopUsingItem();
            return;
        }
        
        // Stamping the current tick lets decayCharge see an active charger this tick, and clearing
        // charging stops any decay already in progress.
        chargingPlayers.put(player.getUUID(), now);
        lastUseTime = now;
        charging = false;
        if (remaining % 4 != 0) {
            return;
        }

        // Capped at 64; reaching 64 completes the ritual below.
        charge = Math.min(64, charge + 1);
        cycleBlock(level, triggerPos);
        playSoundNear(level, triggerPos, lIlII.SOUND_82, 1.0f);
        
        // A stage change is counted only when charge lands exactly on the end of the previous
        // segment in ArenaLayout's numbering; the variant sound is chosen by newStage - 1.
        int newStage = ArenaLayout.segmentOf(charge);
        boolean stageChanged = newStage > 0 && charge == ArenaLayout.segmentEnd(newStage - 1);
        if (stageChanged) {
            playSoundNear(level, triggerPos, lIlII.SOUND_VARIANTS[newStage - 1], 1.5f);
        }
        
        // This extra sound plays on the first point of charge and on every stage change except the
        // one that reaches STAGES.
        if (charge == 1 || (stageChanged && newStage < STAGES)) {
            playSoundNear(level, triggerPos, lIlII.SOUND_83, 1.0f);
        }
        if (charge >= 64) {
            complete(player, stack, level, state, now);
        }
    }

    /**
     * True if a ritual is running in memory or in the saved data, any boss exists, Carver reports
     * itself applied, or the l111 check passes; both entry points then refuse to charge.
     */
    private static boolean canSustain(ServerLevel level, ArenaSavedData state) {
        return ritualStartTime >= 0
            || state.getRitualStart() >= 0
            || !cyou.rimuru.mrityu.boss.IllI.allBosses().isEmpty()
            || Carver.isApplied()
            || cyou.rimuru.mrityu.boss.l111.do__21(level);
    }

    /**
     * Per-player cooldown: a warning within constant$4 ticks of the last one is dropped. Otherwise
     * it broadcasts a sound at pos and shows a translated overlay message.
     */
    private static void warn(ServerPlayer player, ServerLevel level, BlockPos pos, long now) {
        Long lastWarn = cooldowns.get(player.getUUID());
        if (lastWarn != null && now - lastWarn < constant$4()) {
            return;
        }
        cooldowns.put(player.getUUID(), now);
        playSound(level, pos, lIlII.SOUND_87, 1.0f);
        player.sendOverlayMessage(Component.translatable(constant$5()));
    }

    /**
     * Consumes one item unless the player can build instantly, then stops any other player who is
     * still charging with an lI11I item. It clears the charge, starts the ritual at now and
     * records its owner in the saved data.
     */
    private static void complete(ServerPlayer player, ItemStack stack, ServerLevel level, ArenaSavedData state, long now) {
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        for (UUID uuid : chargingPlayers.keySet()) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(uuid);
            if (p != null && p != player && p.isUsingItem()
                && p.getUseItem().getItem() instanceof lI11I) {
                p.stopUsingItem();
            }
        }
        player.stopUsingItem();
        chargingPlayers.clear();
        charge = 0;
        charging = false;
        ritualStartTime = now;
        bossSpawned = false;
        ritualBoss = null;
        // The arena stays loaded until now plus two fixed offsets from the constant$ accessors.
        endTime = now + constant$6() + constant$7();
        notifiedPlayers.clear();
        state.recordRitual(now, player.getUUID());
        // notifiedPlayers was just cleared, so every player in range receives the new start packet
        // at once.
        syncPlayers(level, state);
        MrityuDemo.LOGGER.info(constant$8(), player.getName().getString(), now);
    }

    /**
     * The order matters: the mask given to ArenaCarver reflects the state before this tick's decay
     * and ritual steps. hasBoss and the mask are computed again afterwards because tickRitual may
     * spawn a boss or end the ritual.
     */
    private static void onServerTick(MinecraftServer s) {
        // Covers the first tick and any tick from a server other than the stored one, for example
        // after a stop set the field to null.
        if (s != server) {
            reset(s);
        }
        ServerLevel level = s.overworld();
        ArenaSavedData state = ArenaSavedData.get(s);
        long now = level.getGameTime();

        // Runs once per server, after the start delay has passed.
        if (!initialized && s.getTickCount() >= startTick) {
            initialized = true;
            // When Carver.load returns true, each overworld boss within NEAR_RANGE gets a grounded
            // spawn position reserved for do__13.
            if (Carver.load(level)) {
                for (cyou.rimuru.mrityu.boss.II1l boss : cyou.rimuru.mrityu.boss.IllI.allBosses()) {
                    if (boss.getLevel() == level && ArenaLayout.insideRadius(boss.position(), NEAR_RANGE)) {
                        pendingSpawnPos.put(boss.getUuid(), groundedPos(level, boss.position()));
                    }
                }
            }
            // The saved data shows a ritual while memory does not, as after a restart. The boss is
            // spawned directly and the record cleared instead of replaying the timeline.
            if (state.getRitualStart() >= 0 && ritualStartTime < 0) {
                trySpawnBoss(level, state);
            }
        }

        boolean hasBoss = hasActiveBoss();
        ArenaCarver.do__3(level, state, now, hasBoss, ritualStartTime >= 0,
            computeMask(now, hasBoss));
        if (state.hasArena()) {
            // Runs every constant$9 ticks, as long as charge remains or now is before endTime.
            if (now % constant$9() == 0 && (charge > 0 || now < endTime)) {
                ArenaCarver.keepArenaLoaded(level);
            }
            decayCharge(level, state, now);
            tickRitual(level, state, now);
            hasBoss = hasActiveBoss();
        }

        int mask = computeMask(now, hasBoss);
        if (state.hasArena()) {
            // Lamp blocks are rewritten when the mask changes, and also every constant$10 ticks.
            updateBlocks(level, state.getBaseY(), mask, now % constant$10() == 0);
        }
        // The mask fills syncState's phase parameter and phaseOf's value fills skill, so packets
        // carry them in that order.
        syncState(level, state, now, mask, phaseOf(hasBoss));
    }

    /**
     * Spawns a boss only when no boss exists, at the arena base Y or, without an arena, at
     * ArenaLayout.ceilingY of the world's minimum Y. The saved ritual is cleared in every case, so
     * it is never retried.
     */
    private static void trySpawnBoss(ServerLevel level, ArenaSavedData state) {
        if (cyou.rimuru.mrityu.boss.IllI.allBosses().isEmpty()) {
            int posIndex = state.hasArena() ? state.getBaseY()
                : ArenaLayout.ceilingY(level.getMinY());
            cyou.rimuru.mrityu.boss.II1l pending = findBoss(level, posIndex);
            if (pending != null) {
                pendingSpawnPos.put(pending.getUuid(), groundedPos(level, pending.position()));
            }
        }
        state.clearRitual();
    }

    /**
     * Lifts y to at least two blocks above the top motion-blocking, non-leaf block. With y 60 and
     * ground 70 it returns y 72; with y 80 it keeps 80. x and z are unchanged.
     */
    private static Vec3 groundedPos(ServerLevel level, Vec3 pos) {
        int ground = level.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Mth.floor(pos.x),
            Mth.floor(pos.z));
        return new Vec3(pos.x, Math.max(pos.y, ground + HEIGHT_OFFSET), pos.z);
    }

    /**
     * An empty boss list, or one with only dead bosses, gives false.
     */
    private static boolean hasActiveBoss() {
        for (cyou.rimuru.mrityu.boss.II1l boss : cyou.rimuru.mrityu.boss.IllI.allBosses()) {
            if (boss.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private static void decayCharge(ServerLevel level, ArenaSavedData state, long now) {
        // Entries hold the game time of their charge call and cannot be later than now, so only
        // players who charged during this same tick survive.
        chargingPlayers.values().removeIf(startTime -> startTime < now);
        boolean inRitual = ritualStartTime >= 0;
        boolean canCharge = charge > 0 && !inRitual && chargingPlayers.isEmpty();
        // Decay needs charge, no ritual, no charger this tick, and at least constant$11 ticks
        // since the last use.
        if (!canCharge || now - lastUseTime < constant$11()) {
            return;
        }
        BlockPos triggerPos = ArenaLayout.spawnPos(state.getBaseY());

        // The first decay call plays a start sound and sets nextPulseTime to now, so the first
        // decrement happens in that same call.
        if (!charging) {
            charging = true;
            nextPulseTime = now;
            playSoundNear(level, triggerPos, lIlII.SOUND_85, 1.2f);
        }

        if (now < nextPulseTime) {
            return;
        }

        // After that, one point is lost every constant$12 ticks, and the grate is toggled on each
        // step.
        nextPulseTime = now + constant$12();
        int oldStage = ArenaLayout.segmentOf(charge);
        charge--;
        
        cycleBlock(level, triggerPos);
        
        int newStage = ArenaLayout.segmentOf(charge);
        // A sound marks the step that drops the charge into a lower segment.
        if (newStage < oldStage) {
            playSoundNear(level, triggerPos, lIlII.SOUND_84, 1.0f);
        }
        
        if (charge <= 0) {
            charge = 0;
            charging = false;
        }
    }

    /**
     * Elapsed ticks since the start drive every step. At constant$13 the ritual ends and its
     * fields are cleared. Once elapsed reaches constant$15 the boss is looked up a single time and
     * the saved record cleared. Carver.tick runs on each tick while elapsed is at most
     * constant$16, and from constant$17 ritualBoss is dropped.
     */
    private static void tickRitual(ServerLevel level, ArenaSavedData state, long now) {
        if (ritualStartTime < 0) {
            return;
        }
        long elapsed = now - ritualStartTime;
        if (elapsed >= constant$13()) {
            ritualStartTime = constant$14();
            ritualBoss = null;
            notifiedPlayers.clear();
            return;
        }
        // Repeated each tick so that players entering range during the ritual still get the start
        // packet once.
        syncPlayers(level, state);
        if (!bossSpawned && elapsed >= constant$15()) {
            bossSpawned = true;
            ritualBoss = findBoss(level, state.getBaseY());
            state.clearRitual();
        }
        if (bossSpawned && elapsed <= constant$16()) {
            Carver.tick(level, state.getBaseY(), elapsed, ritualBoss);
        }
        if (elapsed >= constant$17()) {
            ritualBoss = null;
        }
    }

    /**
     * Reference comparison with the current ritual boss; false whenever there is none.
     */
    public static boolean do__12(cyou.rimuru.mrityu.boss.II1l boss) {
        return ritualBoss != null && ritualBoss == boss;
    }

    /** Returns the reserved spawn position for a boss, or its arena position while the ritual runs. */
    public static Vec3 do__13(cyou.rimuru.mrityu.boss.II1l boss) {
        // Removing the entry makes the reserved position one-shot: a second call for the same boss
        // falls through to the checks below.
        Vec3 pos = pendingSpawnPos.remove(boss.getUuid());
        if (pos != null) {
            return pos;
        }
        if (do__12(boss) && ritualStartTime >= 0) {
            // The position comes from Carver for the elapsed ritual ticks; the method returns null
            // when neither case applies.
            return Carver.currentPosition(boss.getLevel().getGameTime() - ritualStartTime);
        }
        return null;
    }

    /**
     * Loads the 3x3 chunks around the arena centre before asking IllI to spawn. Shifting right by
     * 4 floors to chunk coordinates, so x -1 gives chunk -1 and x 37 gives chunk 2. The result is
     * logged and may be null.
     */
    private static cyou.rimuru.mrityu.boss.II1l findBoss(ServerLevel level, int posIndex) {
        Vec3 center = ArenaLayout.centerPos(posIndex);
        int chunkX = Mth.floor(center.x) >> 4;
        int chunkZ = Mth.floor(center.z) >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.getChunk(chunkX + dx, chunkZ + dz);
            }
        }
        cyou.rimuru.mrityu.boss.II1l boss = cyou.rimuru.mrityu.boss.IllI.do__7(level, center, ArenaLayout.defaultYaw());
        MrityuDemo.LOGGER.info(constant$18(), boss == null ? constant$19() : constant$20());
        return boss;
    }

    /**
     * The start packet is built at most once per call and shared. notifiedPlayers.add is true only
     * the first time, so each player in range gets it once per ritual.
     */
    private static void syncPlayers(ServerLevel level, ArenaSavedData state) {
        I11lI start = null;
        for (ServerPlayer player : level.players()) {
            if (!ArenaLayout.insideRadius(player.position(), do_)) {
                continue;
            }
            if (notifiedPlayers.add(player.getUUID())) {
                if (start == null) {
                    start = buildStartPacket(level, state);
                }
                RimuNet.send(player, start);
            }
        }
    }

    /**
     * The owner's entity id is -1 when no owner is recorded or the owner is offline. The packet
     * carries the arena centre, the marker position, the default yaw, the ritual start time and a
     * one-element array holding the base Y.
     */
    private static I11lI buildStartPacket(ServerLevel level, ArenaSavedData state) {
        int pos = state.getBaseY();
        UUID ownerId = state.getRitualOwner();
        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        Vec3 origin = ArenaLayout.centerPos(pos);
        Vec3 dir = ArenaLayout.markerPos(pos);
        return new I11lI(
            SkillSet.indexOf(cyou.rimuru.mrityu.boss.BossEventKind.catch_),
            owner == null ? -1 : owner.getId(),
            origin.x, origin.y, origin.z, dir.x, dir.y, dir.z,
            ArenaLayout.defaultYaw(), ritualStartTime, new int[]{pos}, 0, 1.0f, 1.0f);
    }

    /** Low STAGES bits drive the first marker group, the 8 bits from STAGE_BITS up the second one. */
    private static int computeMask(long now, boolean hasBoss) {
        // During a ritual, the inner group gains one bit per tick starting constant$21 ticks in,
        // and the outer group does the same starting constant$22 ticks in. When ritualElapsed -
        // constant$21 is 2, bits 0 to 2 are set, giving 7. With a live boss the fixed DEFAULT_MASK
        // is used. Otherwise the low segmentOf(charge) bits are set, so segment 3 gives 7 and
        // segment 0 gives 0.
        if (ritualStartTime >= 0) {
            long ritualElapsed = now - ritualStartTime;
            int inner = bitMask(ritualElapsed - constant$21(), STAGES);
            int outer = bitMask(ritualElapsed - constant$22(), 8) << STAGE_BITS;
            return inner | outer;
        }
        if (hasBoss) {
            return DEFAULT_MASK;
        }
        return (1 << ArenaLayout.segmentOf(charge)) - 1;
    }

    /**
     * Returns a mask of the low display + 1 bits, clamped to 0..max bits. Display -1 or less gives
     * 0, and display 2 gives 0b111. Any count of max or more gives all max bits, so max 8 gives
     * 255. The int cast is reached only when ticks is below max.
     */
    private static int bitMask(long display, int max) {
        long ticks = display + 1;
        if (ticks <= 0) {
            return 0;
        }
        if (ticks >= max) {
            return (1 << max) - 1;
        }
        return (1 << (int) ticks) - 1;
    }

    /**
     * Priority order: a running ritual gives 2, then a live boss 3, then any charge 1, and an idle
     * arena 0.
     */
    private static int phaseOf(boolean hasBoss) {
        if (ritualStartTime >= 0) {
            return 2;
        }
        if (hasBoss) {
            return 3;
        }
        return charge > 0 ? 1 : 0;
    }

    /**
     * Skips the work when the mask is unchanged, unless periodic forces a full pass. Otherwise it
     * sets the lit state of two lamp columns per segment and of the orb cells, one mask bit each.
     */
    private static void updateBlocks(ServerLevel level, int pos, int mask, boolean periodic) {
        if (mask == lastBlockMask && !periodic) {
            return;
        }
        lastBlockMask = mask;
        LongOpenHashSet changed = new LongOpenHashSet();
        cyou.rimuru.mrityu.boss.Il1I.runSuppressed(() -> {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int segment = 0; segment < 24; segment++) {
                // Shifting the segment right by one pairs the segments: 0 and 1 read bit 0, and 22
                // and 23 read bit 11.
                boolean active = (mask >> (segment >> 1) & 1) != 0;
                for (int half = 0; half < 2; half++) {
                    BlockPos base = ArenaLayout.cellPos(segment, half, 0, pos);
                    ChunkPos chunk = ChunkPositions.ofBlock(base);
                    // getChunkNow returns only chunks already loaded, so cells in unloaded chunks
                    // are skipped rather than loaded.
                    if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) {
                        continue;
                    }
                    // Chunks that do not tick need the block changes sent by hand.
                    List<ServerPlayer> observers = level.shouldTickBlocksAt(chunk.pack())
                        ? List.of() : level.getChunkSource().chunkMap.getPlayers(chunk, false);
                    // Each cell is checked for 45 blocks upward from its base.
                    for (int dy = 0; dy < 45; dy++) {
                        cursor.set(base.getX(), base.getY() + dy, base.getZ());
                        if (setMarker(level, cursor, ModBlocks.lampBright, active)) {
                            if (!observers.isEmpty()) {
                                ClientboundBlockUpdatePacket update = new ClientboundBlockUpdatePacket(
                                    cursor.immutable(), level.getBlockState(cursor));
                                for (ServerPlayer observer : observers) {
                                    observer.connection.send(update);
                                }
                                // A chunk is recorded only when packets were sent by hand; those
                                // chunks are relit once the loop finishes.
                                changed.add(chunk.pack());
                            }
                        }
                    }
                }
            }
            // The 8 orb sides read mask bits STAGE_BITS through STAGE_BITS + 7.
            for (int side = 0; side < 8; side++) {
                boolean active = (mask >> (STAGE_BITS + side) & 1) != 0;
                for (BlockPos border : ArenaLayout.orbCells(side, pos)) {
                    if (level.getChunkSource().getChunkNow(
                        border.getX() >> 4, border.getZ() >> 4) == null) {
                        continue;
                    }
                    setMarker(level, border, ModBlocks.lampDim, active);
                }
            }
        });
        if (!changed.isEmpty()) {
            ArenaCarver.relightChunks(level, changed.toLongArray());
        }
    }

    /**
     * Returns true only when the block is the expected lamp and its LIT value differs from active.
     * UPDATE_CLIENTS sends the change to clients without triggering neighbour updates.
     */
    private static boolean setMarker(ServerLevel level, BlockPos pos, Block expected, boolean active) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(expected)) {
            return false;
        }
        boolean current = state.getValue(ArenaLampBlock.LIT);
        if (current == active) {
            return false;
        }
        level.setBlock(pos, state.setValue(ArenaLampBlock.LIT, active), Block.UPDATE_CLIENTS);
        return true;
    }

    /**
     * Sends one shared packet of position, mask, charge and phase to players within do_ of the
     * arena. It does so when any of these differs from the cached values, on the periodic tick, or
     * for players new to the range. Pos is -1 when there is no arena.
     */
    private static void syncState(ServerLevel level, ArenaSavedData state, long now, int phase, int skill) {
        int pos = state.hasArena() ? state.getBaseY() : -1;
        boolean changed = pos != lastPos || phase != lastPhase
            || charge != lastCharge || skill != lastSkill;
        // Every constant$23 ticks, every player in range gets a resend even when nothing changed.
        boolean tick = now % constant$23() == 0;

        I11ll packet = null;
        Set<UUID> currentVisible = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (!ArenaLayout.insideRadius(player.position(), do_)) {
                continue;
            }
            currentVisible.add(player.getUUID());
            if (changed || tick || !visiblePlayers.contains(player.getUUID())) {
                if (packet == null) {
                    packet = new I11ll(pos, phase, charge, skill);
                }
                RimuNet.send(player, packet);
            }
        }

        // The set is replaced on each call, so a player who leaves the range and comes back is
        // treated as new.
        visiblePlayers.clear();
        visiblePlayers.addAll(currentVisible);
        lastPos = pos;
        lastPhase = phase;
        lastCharge = charge;
        lastSkill = skill;
    }

    /**
     * Protects only overworld players, only during the first constant$24 ticks of a ritual, and
     * only within NEAR_RANGE of the arena or inside the carved arena. A negative elapsed value is
     * excluded.
     */
    private static boolean blocksDamage(LivingEntity entity) {
        if (ritualStartTime < 0 || !(entity instanceof ServerPlayer player)
            || player.level().dimension() != Level.OVERWORLD) {
            return false;
        }
        long elapsed = player.level().getGameTime() - ritualStartTime;
        if (elapsed < 0 || elapsed >= constant$24()) {
            return false;
        }
        return ArenaLayout.insideRadius(player.position(), NEAR_RANGE)
            || ArenaCarver.isInArena(player.getX(), player.getZ());
    }

    /**
     * Cycles HAS_ITEM to its next value on the trigger grate; any other block is left alone.
     */
    private static void cycleBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.metalGrate)) {
            cyou.rimuru.mrityu.boss.Il1I.runSuppressed(() -> level.setBlock(pos,
                state.cycle(lI1II.HAS_ITEM), Block.UPDATE_CLIENTS));
        }
    }

    /**
     * With a null player, level.playSound sends the sound to everyone in range, including players
     * standing right beside it.
     */
    private static void playSound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume) {
        level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
            sound, SoundSource.BLOCKS, volume, 1.0f);
    }

    /** Sends the sound only to players inside its range but farther than MIN_SOUND_DIST. */
    private static void playSoundNear(ServerLevel level, BlockPos pos, SoundEvent sound, float volume) {
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        // Range comes from the sound's getRange for this volume and is compared squared against
        // each player's squared distance.
        double range = sound.getRange(volume);

        // One packet with one random seed is shared, so every recipient hears the same variation.
        ClientboundSoundPacket packet = new ClientboundSoundPacket(
            BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), SoundSource.BLOCKS,
            x, y, z, volume, 1.0f, level.getRandom().nextLong());

        for (ServerPlayer player : level.players()) {
            double dist = player.distanceToSqr(x, y, z);
            if (dist <= range * range && dist > MIN_SOUND_DIST * MIN_SOUND_DIST) {
                player.connection.send(packet);
            }
        }
    }

    /** Bootstrap that decodes the values handed out by the constant$ accessors. */
    private static Object i(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The XOR is applied after the addition, because ^ binds more loosely than + and *.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x2374d677;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // A linear congruential step per character; the high 16 bits of the seed are XORed
            // into the char, and the assignment keeps only 16 bits.
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        if (type == long.class) {
            // A long packs four 16-bit chars, high to low, and an int packs two; any other type
            // becomes an interned String.
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Reads cell 0. On a miss it runs the bootstrap through Linkage$.constant and keeps the value
     * or the LinkageError. compareAndSet in keep makes the first stored outcome win for all
     * threads, and get rethrows a stored error on every later call. The other constant$ accessors
     * follow the same pattern on their own cells.
     */
    private static long constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cached in cell 1. A reflective failure is turned into a LinkageError by failure, so it is
     * cached and rethrown like any other linkage error.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(lI1Il.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // The type is (Lookup, String, Class, String) returning Object, the shape
        // Linkage$.constant invokes with its four arguments.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as constant$0, on cell 2; each later accessor uses the cell one above its
     * number.
     */
    private static long constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * String variant: the bootstrap result passes through an identity handle for String, so a
     * result of any other type fails linkage.
     */
    private static String constant$5() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long constant$6() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$7() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$8() {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 10; the value sets the interval for the keep-loaded call in onServerTick.
     */
    private static long constant$9() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$10() {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$11() {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$12() {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 14; when elapsed ritual ticks reach this value, tickRitual ends the ritual.
     */
    private static long constant$13() {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$14() {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$15() {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$16() {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$17() {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$18() {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$19() {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$20() {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 22; the inner mask group starts filling this many ticks into the ritual.
     */
    private static long constant$21() {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$22() {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$23() {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 25; blocksDamage protects players only while elapsed ritual ticks stay below this
     * value.
     */
    private static long constant$24() {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Holds one linked outcome, either a value or a LinkageError. Once a cell is set it never
     * changes.
     */
    private static final class Linkage$ {
        /**
         * There are 26 cells: cell 0 for constant$0, cell 1 for handle$0, and cells 2 to 25 for
         * constant$1 to constant$24.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(26);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only if the cell is still empty, then returns whatever the cell holds, so racing
         * threads all end up with the same outcome.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link throws the same stored error on every call instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap that must return a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup; anything
         * else raises BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invoking the identity handle converts the Object result to the requested type.
                // For long.class a Long unboxes and any other type throws, which ends up wrapped
                // in BootstrapMethodError. The converted value is returned boxed as Object.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned unchanged. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors, and
         * anything else maps to IncompatibleClassChangeError. The cause is set to the original
         * cause, or to the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is unchecked at runtime, so any throwable, checked ones included, is
         * thrown without being declared. The RuntimeException return type lets a caller write
         * throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
