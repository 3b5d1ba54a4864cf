package cyou.rimuru.mrityu.boss.attack;

import cyou.rimuru.mrityu.boss.lI1I;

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
 * of timed event ({@link lI1I}) beside them, weighted by their priority and seeded per boss, keeps
 * each out of reach until its cooldown has passed (a move's by its id, a kind's by its name),
 * can plan the next move ahead in a queue, and remembers the last events the boss saw so that a
 * move can answer the latest one.
 */
public final class II1I {

    /** Ticks an event stays the one a move answers. */
    private static final int EVENT_WINDOW = 200;

    private final Random random;
    private final ToIntFunction<String> priority;
    private final Map<Object, Long> readyAt = new HashMap<>();
    private final Map<IlII.Illl, Long> events = new EnumMap<>(IlII.Illl.class);
    private final ArrayDeque<IIII> queue = new ArrayDeque<>();

    public II1I(long seed, ToIntFunction<String> priority) {
        this.random = new Random(seed);
        this.priority = priority;
    }

    /** Remembers that the boss saw an event. */
    public void do__5(IlII.Illl event, long gameTime) {
        events.put(event, gameTime);
    }

    /** Forgets events that are too old. */
    public void do__6(long gameTime) {
        events.values().removeIf(seen -> gameTime - seen > EVENT_WINDOW);
    }

    /** Marks a move as used now. */
    public void do__12(IlII attack, long gameTime) {
        readyAt.put(attack.int_, gameTime + cooldownOf(attack));
    }

    /** Picks the next move and queues it; null when none can run. */
    public III1 do__13(IIll request) {
        IIII use = pick(request);
        if (use == null) {
            return null;
        }
        queue.addLast(use);
        return new III1(use);
    }

    /** Puts a used move's cooldown in force and drops it from the queue. */
    public void do__16(IIll request, III1 result, long gameTime, int cooldown) {
        if (result == null || result.do_() == null) {
            return;
        }
        queue.remove(result.do_());
        readyAt.put(keyOf(result.do_()), gameTime + Math.max(0, cooldown));
    }

    /** Ticks before the move of a use may run again. */
    public int do__18(IIII use) {
        return use.do__3() != null ? cooldownOf(use.do__3()) : Math.max(0, priority.applyAsInt(use.if_()));
    }

    /** The move to start now: the first queued one that can still run, else a new pick; null when none can. */
    public III1 if__2(IIll request) {
        while (!queue.isEmpty()) {
            IIII queued = queue.pollFirst();
            if (usable(queued, request)) {
                return new III1(queued);
            }
        }
        IIII use = pick(request);
        return use == null ? null : new III1(use);
    }

    private IIII pick(IIll request) {
        if (request.locked()) {
            return null;
        }
        IlII.Illl latest = latestEvent();
        List<IIII> offered = new ArrayList<>();
        for (IlII move : AttackRegistry.getAvailableFor(request.stage())) {
            IlII phase = move.do__15(request.stage());
            offered.add(new IIII(phase, latest, phase.do__2));
        }
        for (lI1I kind : lI1I.values()) {
            offered.add(new IIII(null, latest, kind.name()));
        }
        List<IIII> candidates = new ArrayList<>();
        int total = 0;
        for (IIII use : offered) {
            if (usable(use, request)) {
                candidates.add(use);
                total += weightOf(use);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        int roll = random.nextInt(total);
        for (IIII use : candidates) {
            roll -= weightOf(use);
            if (roll < 0) {
                return use;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    private boolean usable(IIII use, IIll request) {
        if (request.locked() || use.do__3() != null && !use.do__3().do__4(request.stage())) {
            return false;
        }
        Long ready = readyAt.get(keyOf(use));
        return (ready == null || request.gameTime() >= ready)
                && (request.canUse() == null || request.canUse().test(use));
    }

    private int weightOf(IIII use) {
        return Math.max(1, priority.applyAsInt(use.if_()));
    }

    private IlII.Illl latestEvent() {
        IlII.Illl latest = IlII.Illl.do_;
        long when = Long.MIN_VALUE;
        for (Map.Entry<IlII.Illl, Long> entry : events.entrySet()) {
            if (entry.getValue() > when) {
                latest = entry.getKey();
                when = entry.getValue();
            }
        }
        return latest;
    }

    private static Object keyOf(IIII use) {
        return use.do__3() != null ? use.do__3().int_ : use.if_();
    }

    private static int cooldownOf(IlII attack) {
        return attack.new_ + attack.for_();
    }

    /** A move the boss may use: its phase for the stage (null for a kind), the event it answers and its name. */
    public record IIII(IlII do__3, IlII.Illl do__6, String if_) {
    }

    /** A picked move. */
    public record III1(IIII do_) {
    }

    /**
     * What the boss asks for: its stage and phase, its state flags ({@code locked}: no moves at
     * all), the time and which uses it accepts (null: all).
     */
    public record IIll(int stage, int phase, boolean flagged, boolean locked, long gameTime,
            Predicate<IIII> canUse) {
    }
}
