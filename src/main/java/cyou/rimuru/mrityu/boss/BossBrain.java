package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.lI1Il;
import cyou.rimuru.mrityu.Il1lI.ActiveSkills;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The boss's brain: it keeps the boss's targets and the threat each attacker built up, runs the
 * fight's encounter ({@link BossEncounter}), marks the arena's restore point for each tier, picks
 * the next attack through the boss's attack controller ({@link IIl1}) and starts it as a timed
 * event, and answers the entity's questions about the hits it takes.
 */
final class BossBrain {
    /** Ticks between the end of one attack and the start of the next. */
    private static final long ATTACK_GAP = 40L;
    /** Ticks a charging boss ignores further hits after one got through. */
    private static final long CHARGE_LOCK = 10L;
    /** Ticks a captured player is not captured again. */
    private static final long CAPTURE_LOCK = 100L;
    /** Ticks over which an attacker's threat halves. */
    private static final double THREAT_HALF_LIFE = 200.0D;
    /** The kinds whose event the brain starts itself ({@link #startKind}). */
    private static final Set<BossEventKind> STARTED = EnumSet.of(BossEventKind.break_, BossEventKind.true_, BossEventKind.byte_, BossEventKind.long_, BossEventKind.char_);

    private final II1l boss;
    private TargetTracker targets;
    /** The encounter of the fight: started with the players the boss tracks before its first attack, ticked while it runs. */
    private final BossEncounter encounter;
    private boolean encountering;
    private final HitBook hits = new HitBook();
    /** Threat per attacker, and the tick it was last set. */
    private final Map<UUID, Float> threat = new HashMap<>();
    private final Map<UUID, Long> threatTicks = new HashMap<>();
    /** Events this brain started that may still run. */
    private final List<TimedBossEvent> running = new ArrayList<>();
    private long nextAttackTick;
    /** Hits are deflected until this tick: the wind-up of the attack being started. */
    private long busyUntil;
    private long chargeLockUntil;
    /** Tier whose restore point was marked last; 0 before the first. */
    private int markedTier;
    private UUID preferred;
    private LivingEntity focus;
    private int attackCount;
    /** The fight has started: the boss has picked an attack at least once. */
    private boolean started;
    /** The boss's barrier was broken. */
    private boolean broken;
    /** The defeat of the boss has begun. */
    private boolean defeated;

    BossBrain(II1l boss) {
        this.boss = boss;
        this.targets = new TargetTracker(boss);
        this.encounter = new BossEncounter(boss);
    }

    /** Whether the alternate variant of an attack is used against this entity: it is in the air. */
    static boolean isAirborne(LivingEntity entity) {
        return !entity.onGround() || entity instanceof Player player && player.getAbilities().flying;
    }

    /** Whether the boss is immune to damage while an event of this kind runs: the arena legs that hold it. */
    static boolean isImmuneDuring(BossEventKind kind) {
        return kind == BossEventKind.break_ || kind == BossEventKind.true_;
    }

    /** The hit book of this boss. */
    HitBook hitBook() {
        return hits;
    }

    /** Runs once a boss tick while the boss is not defeated. */
    void tick(ServerLevel level) {
        long now = level.getGameTime();
        // The altar keeps a place for the boss: where it stood before a restart, or its spot in the ritual's lift.
        Vec3 reserved = lI1Il.do__13(boss);
        if (reserved != null) {
            boss.knockbackTo(reserved);
        }
        running.removeIf(TimedBossEvent::isEnded);
        Il1I recorder = Il1I.do_(boss);
        recorder.tick(boss);
        int tier = boss.getTier();
        if (tier != markedTier) {
            recorder.markRestorePoint(boss, tier);
            markedTier = tier;
        }
        targets.tick(level, now);
        if (encountering) {
            encountering = encounter.tick(level, now);
        } else if (!started) {
            encounter.start(targets.getPlayers().stream().map(Player::getUUID).toList());
            encountering = encounter.isActive();
        }
        if (focus != null && !targets.isTracked(focus)) {
            focus = null;
        }
        targets.sendUpdates(level, now, focus != null ? focus : targets.findFirstValid());
        if (running.isEmpty() && !defeated && !boss.isCharging() && now >= nextAttackTick) {
            pickAttack(level, now);
        }
    }

    private void pickAttack(ServerLevel level, long now) {
        cyou.rimuru.mrityu.boss.attack.AttackController.PickedMove result = IIl1.startAttack(boss, now,
                use -> {
                    BossEventKind kind = kindOf(use.if_());
                    return kind == null || STARTED.contains(kind) && IIl1.canUse(boss, kind);
                });
        if (result == null) {
            return;
        }
        Player target = IIl1.resolvePlayer(boss, result.do_(), level);
        if (target == null) {
            target = chooseTarget(now);
        }
        if (target == null) {
            return;
        }
        cyou.rimuru.mrityu.boss.attack.MoveDefinition def = result.do_().do__3();
        TimedBossEvent event = def != null ? tryStartAttack(def, target) : startKind(kindOf(result.do_().if_()), target, now);
        if (event == null) {
            return;
        }
        started = true;
        IIl1.applyCooldowns(boss, result, now);
    }

    private static BossEventKind kindOf(String id) {
        try {
            return id == null ? null : BossEventKind.valueOf(id);
        } catch (IllegalArgumentException notKind) {
            return null;
        }
    }

    /** The remembered attacker if it is still a target, else the tracked player with the most threat. */
    private Player chooseTarget(long now) {
        Player best = null;
        float bestThreat = -1.0F;
        for (Player player : targets.getPlayers()) {
            if (!targets.isTarget(player) || now < hits.deadlines.getOrDefault(player.getUUID(), Long.MIN_VALUE)) {
                continue;
            }
            if (player.getUUID().equals(preferred)) {
                return player;
            }
            float value = threatAt(player.getUUID(), now);
            if (value > bestThreat) {
                bestThreat = value;
                best = player;
            }
        }
        return best;
    }

    /** Starts the event of a kind that is not an attack definition; null if the kind has none. */
    private TimedBossEvent startKind(BossEventKind kind, Player target, long now) {
        if (kind == null) {
            return null;
        }
        long seed = boss.getRandom().nextLong();
        TimedBossEvent event = switch (kind) {
            case break_ -> new IIlII(boss, seed);
            case true_ -> new IIl1l(boss, seed);
            case byte_ -> III11.create(boss, target, 45, boss.getRandom());
            // The value is the roll the players' screens make (IlII1): kind 2 rolls in and back out over the 104 ticks the event sends.
            case long_ -> new PlayerNoticeEvent(boss, new ArrayList<>(targets.getPlayers()), 2, now);
            case char_ -> new IIll1(boss, markedTier, now);
            default -> null;
        };
        return event != null && begin(event, now, 0) ? event : null;
    }

    /** Starts the event; the boss's phase becomes the event's kind, which the boss's sync carries to clients. */
    private boolean begin(TimedBossEvent event, long now, int windUp) {
        if (!ActiveSkills.add(event)) {
            return false;
        }
        running.add(event);
        boss.setPhase((BossEventKind) event.skill);
        BossAgency.setActing(boss.getUuid(), event);
        busyUntil = now + windUp;
        nextAttackTick = now + ATTACK_GAP;
        return true;
    }

    /** Whether hits are deflected at this tick: the wind-up of an attack is running. */
    boolean deflectsHitsAt(long now) {
        return now < busyUntil;
    }

    /** The rage ended: the deflecting wind-up ends and the next attack may start at once. */
    void onRageEnded() {
        busyUntil = 0L;
        nextAttackTick = 0L;
    }

    /** A hit got through the charge: the player, if any, gains threat and the charge ignores hits for a moment. */
    void onChargeHit(ServerPlayer player) {
        long now = boss.getLevel().getGameTime();
        if (player != null) {
            addThreat(player.getUUID(), 1.0F, now);
        }
        chargeLockUntil = now + CHARGE_LOCK;
    }

    /** Whether a charging boss ignores hits at this tick. */
    boolean ignoresChargeHitsAt(long now) {
        return now < chargeLockUntil;
    }

    /** An entity hit the boss: a living attacker becomes the preferred target. */
    void onHitBy(Entity source) {
        if (source instanceof LivingEntity living && living.isAlive()) {
            preferred = living.getUUID();
            focus = living;
        }
    }

    /** The boss's barrier broke: the running events stop. */
    void onBarrierBroken(ServerLevel level) {
        broken = true;
        stopEvents(level);
    }

    /** The defeat of the boss began: the running events stop. */
    void onDefeatBegun() {
        defeated = true;
        if (boss.getLevel() instanceof ServerLevel level) {
            stopEvents(level);
        }
    }

    /** Whether the defeat of the boss has begun. */
    boolean isDefeated() {
        return defeated;
    }

    /** Takes back a defeat that the boss's state does not carry. */
    void undoDefeat() {
        defeated = false;
    }

    /** The boss is gone after its defeat: events, target syncs and threat are dropped. */
    void onGone() {
        if (boss.getLevel() instanceof ServerLevel level) {
            stopEvents(level);
            targets.clearSent(level);
        }
        threat.clear();
        threatTicks.clear();
        hits.deadlines.clear();
        BossAgency.stopActing(boss.getUuid());
    }

    private void stopEvents(ServerLevel level) {
        UUID id = boss.getUuid();
        ActiveSkills.cancelMatching(level, running::contains);
        running.clear();
        BossAgency.stopActing(id);
    }

    /** Whether the boss takes no damage: an event that makes it immune is running. */
    boolean isImmune() {
        for (TimedBossEvent event : running) {
            if (!event.isEnded() && event.skill instanceof BossEventKind kind && isImmuneDuring(kind)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the attack on the player; null if it could not start. */
    IIlI tryStartAttack(cyou.rimuru.mrityu.boss.attack.MoveDefinition attack, Player player) {
        if (attack == null || player == null || !(boss.getLevel() instanceof ServerLevel level)) {
            return null;
        }
        long now = level.getGameTime();
        IIlI instance = new IIlI(boss, attack, player, boss.getRandom().nextLong(), null, ++attackCount);
        if (!begin(instance, now, Math.max(0, attack.windup))) {
            return null;
        }
        // An attack's phase also names the attack, by the id the boss bar looks it up by.
        boss.setPendingPhase(attack.id);
        focus = player;
        IIl1.markUsed(boss, attack, now);
        return instance;
    }

    /** Starts the attack on the player. */
    void startAttack(cyou.rimuru.mrityu.boss.attack.MoveDefinition attack, Player player) {
        tryStartAttack(attack, player);
    }

    /** Whether the boss counts the player as one it fights: near it and not spectating. */
    boolean isOpponent(Player player) {
        return !player.isSpectator() && IlII.do__5(boss, player);
    }

    /** Threat of each attacker at this tick, for saving. */
    Map<UUID, Float> threatSnapshot(long now) {
        Map<UUID, Float> out = new HashMap<>();
        for (UUID id : threat.keySet()) {
            float value = threatAt(id, now);
            if (value > 0.0F) {
                out.put(id, value);
            }
        }
        return out;
    }

    /** Sets an attacker's threat, as loaded. */
    void loadThreat(UUID id, float value) {
        threat.put(id, value);
        threatTicks.put(id, boss.getLevel().getGameTime());
    }

    private float threatAt(UUID id, long now) {
        Float value = threat.get(id);
        if (value == null) {
            return 0.0F;
        }
        long since = Math.max(0L, now - threatTicks.getOrDefault(id, now));
        return (float) (value * Math.pow(0.5D, since / THREAT_HALF_LIFE));
    }

    private void addThreat(UUID id, float amount, long now) {
        float value = threatAt(id, now) + amount;
        threat.put(id, value);
        threatTicks.put(id, now);
    }

    /** The level instance of the boss was replaced: the target list is rebuilt there. */
    void onLevelReplaced() {
        targets = new TargetTracker(boss);
        focus = null;
    }

    /** The player over the boss after it was brought back: it becomes the preferred target. */
    void preferTarget(UUID player) {
        preferred = player;
    }

    /** Whether the fight stands: it started and the defeat has not begun. */
    boolean isFightStanding() {
        return started && !defeated;
    }

    /** Whether the fight had started, for the saved record. */
    boolean hasStarted() {
        return started;
    }

    /** Whether the barrier was broken, for the saved record. */
    boolean isBarrierBroken() {
        return broken;
    }

    /** Tier whose restore point was marked last, for the saved record. */
    int getMarkedTier() {
        return markedTier;
    }

    /** Restores the saved flags of the fight. */
    void restoreFlags(boolean started, boolean broken) {
        this.started = started;
        this.broken = broken;
    }

    /** The arena was rewound to the restore point of a tier: the fight resumes there, threat forgotten. */
    void onRewound(int tier, long now) {
        markedTier = tier;
        running.clear();
        threat.clear();
        threatTicks.clear();
        hits.deadlines.clear();
        preferred = null;
        focus = null;
        busyUntil = 0L;
        nextAttackTick = now + ATTACK_GAP;
    }

    /** What the boss took from each attacker: threat from hits and deflections, and the players caught by its strikes. */
    final class HitBook {
        /** Tick until which each player caught by a strike is not caught or picked again. */
        private final Map<UUID, Long> deadlines = new HashMap<>();

        /** An entity's hit took {@code loss} off the barrier. */
        void onBarrierHit(Entity source, float loss) {
            if (source != null) {
                addThreat(source.getUUID(), loss, boss.getLevel().getGameTime());
            }
        }

        /** The boss deflected an entity's hit at this tick: the attacker gains threat and becomes the preferred target. */
        void onDeflected(Entity source, long now) {
            if (source instanceof LivingEntity living) {
                addThreat(living.getUUID(), 1.0F, now);
                preferred = living.getUUID();
            }
        }

        /**
         * A strike of {@code attack} caught the player {@code distance} from its centre: the player
         * is held from further captures and gets a timed event that lasts longer the closer the
         * catch, the longest when the strike carried the player along.
         */
        void onStrikeCaught(Player player, Vec3 origin, long now, BossEventKind kind, double distance, boolean carrying, IIlI attack) {
            if (now < deadlines.getOrDefault(player.getUUID(), Long.MIN_VALUE) || defeated) {
                return;
            }
            deadlines.put(player.getUUID(), now + CAPTURE_LOCK);
            int duration = carrying ? 60 : (int) Math.round(60.0D - distance * 12.0D);
            TimedBossEvent event = III11.create(boss, player, duration, boss.getRandom());
            if (ActiveSkills.add(event)) {
                running.add(event);
            }
        }

        /** Capture deadlines by player, for saving. */
        Map<UUID, Long> captureDeadlines() {
            return deadlines;
        }

        /** Sets a player's capture deadline, as loaded. */
        void setCaptureDeadline(UUID player, long deadline) {
            deadlines.put(player, deadline);
        }
    }
}
