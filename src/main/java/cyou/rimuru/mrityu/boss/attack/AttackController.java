package cyou.rimuru.mrityu.boss.attack;

import cyou.rimuru.mrityu.boss.BossEventKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * One boss's attack controller. It picks moves of the boss's stage from the registry, and the kinds
 * of timed event ({@link BossEventKind}) beside them, weighted by their priority and seeded per boss, keeps
 * each out of reach until its cooldown has passed (a move's by its id, a kind's by its name),
 * can plan the next move ahead in a queue, and remembers the last events the boss saw so that a
 * move can answer the latest one.
 */
public final class AttackController {

    /** Ticks an event stays the one a move answers. */
    private static final int EVENT_WINDOW = 200;

    private final Random random;
    private final ToIntFunction<String> priority;
    private final Map<Object, Long> readyAt = new HashMap<>();
    private final Map<MoveDefinition.FightEvent, Long> events = new EnumMap<>(MoveDefinition.FightEvent.class);
    private final ArrayDeque<MoveOption> queue = new ArrayDeque<>();

    public AttackController(long seed, ToIntFunction<String> priority) {
        this.random = new Random(seed);
        this.priority = priority;
    }

    /** Remembers that the boss saw an event. */
    public void recordEvent(MoveDefinition.FightEvent event, long gameTime) {
        events.put(event, gameTime);
    }

    /** Forgets events that are too old. */
    public void forgetOldEvents(long gameTime) {
        events.values().removeIf(seen -> gameTime - seen > EVENT_WINDOW);
    }

    /** Marks a move as used now. */
    public void markUsed(MoveDefinition attack, long gameTime) {
        readyAt.put(attack.id, gameTime + cooldownOf(attack));
    }

    /** Picks the next move and queues it; null when none can run. */
    public PickedMove queueNext(MoveRequest request) {
        MoveOption use = pick(request);
        if (use == null) {
            return null;
        }
        queue.addLast(use);
        return new PickedMove(use);
    }

    /** Puts a used move's cooldown in force and drops it from the queue. */
    public void applyCooldown(MoveRequest request, PickedMove result, long gameTime, int cooldown) {
        if (result == null || result.do_() == null) {
            return;
        }
        queue.remove(result.do_());
        readyAt.put(keyOf(result.do_()), gameTime + Math.max(0, cooldown));
    }

    /** Ticks before the move of a use may run again. */
    public int cooldownTicks(MoveOption use) {
        return use.do__3() != null ? cooldownOf(use.do__3()) : Math.max(0, priority.applyAsInt(use.if_()));
    }

    /** The move to start now: the first queued one that can still run, else a new pick; null when none can. */
    public PickedMove next(MoveRequest request) {
        while (!queue.isEmpty()) {
            MoveOption queued = queue.pollFirst();
            if (usable(queued, request)) {
                return new PickedMove(queued);
            }
        }
        MoveOption use = pick(request);
        return use == null ? null : new PickedMove(use);
    }

    private MoveOption pick(MoveRequest request) {
        if (request.locked()) {
            return null;
        }
        MoveDefinition.FightEvent latest = latestEvent();
        List<MoveOption> offered = new ArrayList<>();
        for (MoveDefinition move : AttackRegistry.getAvailableFor(request.stage())) {
            MoveDefinition phase = move.phaseForStage(request.stage());
            offered.add(new MoveOption(phase, latest, phase.name));
        }
        for (BossEventKind kind : BossEventKind.values()) {
            offered.add(new MoveOption(null, latest, kind.name()));
        }
        List<MoveOption> candidates = new ArrayList<>();
        int total = 0;
        for (MoveOption use : offered) {
            if (usable(use, request)) {
                candidates.add(use);
                total += weightOf(use);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        int roll = random.nextInt(total);
        for (MoveOption use : candidates) {
            roll -= weightOf(use);
            if (roll < 0) {
                return use;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    private boolean usable(MoveOption use, MoveRequest request) {
        if (request.locked() || use.do__3() != null && !use.do__3().hasStage(request.stage())) {
            return false;
        }
        Long ready = readyAt.get(keyOf(use));
        return (ready == null || request.gameTime() >= ready)
                && (request.canUse() == null || request.canUse().test(use));
    }

    private int weightOf(MoveOption use) {
        return Math.max(1, priority.applyAsInt(use.if_()));
    }

    private MoveDefinition.FightEvent latestEvent() {
        MoveDefinition.FightEvent latest = MoveDefinition.FightEvent.do_;
        long when = Long.MIN_VALUE;
        for (Map.Entry<MoveDefinition.FightEvent, Long> entry : events.entrySet()) {
            if (entry.getValue() > when) {
                latest = entry.getKey();
                when = entry.getValue();
            }
        }
        return latest;
    }

    private static Object keyOf(MoveOption use) {
        return use.do__3() != null ? use.do__3().id : use.if_();
    }

    private static int cooldownOf(MoveDefinition attack) {
        return attack.windup + attack.duration();
    }

    /** A move the boss may use: its phase for the stage (null for a kind), the event it answers and its name. */
    public record MoveOption(MoveDefinition do__3, MoveDefinition.FightEvent do__6, String if_) {
    }

    /** A picked move. */
    public record PickedMove(MoveOption do_) {
    }

    /**
     * What the boss asks for: its stage and phase, its state flags ({@code locked}: no moves at
     * all), the time and which uses it accepts (null: all).
     */
    public record MoveRequest(int stage, int phase, boolean flagged, boolean locked, long gameTime,
            Predicate<MoveOption> canUse) {
    }
}
