package cyou.rimuru.mrityu.boss.attack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * One boss move as the builder ({@link IIIl}) lays it out, for one of its phases: the target
 * points it fixes, and per band (the boss picks the second band against an airborne target) the
 * timed hit groups, the effects and the terrain carves it runs. Ticks count from the end of the
 * wind-up ({@link #windup}). The move's first phase holds the others ({@link #phaseForStage(int)}).
 */
public final class MoveDefinition {

    public final int id;
    public final String name;
    /** Whether the boss uses the move in its rotation. */
    public final Availability availability;
    public final String title;
    public final String text;
    public final String icon;
    public final MoveKind kind;
    public final Special special;
    /** Phase number, from 1. */
    public final int phaseNumber;
    /** Wind-up ticks before tick 0. */
    public final int windup;
    /** Hits test the shapes' footprint only, not their height. */
    public final boolean area;
    /** Every player inside a striking shape may answer it, not only the target. */
    public final boolean everyone;
    /** Set by the builder's {@code int__2()}, {@code try_()} and {@code byte_()}. */
    public final boolean int__3;
    public final boolean try__3;
    public final boolean byte__2;
    public final String tag;

    private final int duration;
    private final int weight;
    private final int[] stages;
    private final float[] params;
    private final List<cyou.rimuru.mrityu.boss.attack.TargetPoint> slots;
    private final List<HitGroup>[] groups;
    private final List<TimedEffect> actions;
    private final List<TimedCarve> carves;
    private MoveDefinition[] phases;

    private MoveDefinition(MoveBuilder builder, Phase phase) {
        this.id = builder.id;
        this.name = builder.name;
        this.availability = builder.stages.length > 0 ? Availability.do_ : Availability.else_;
        this.title = builder.title;
        this.text = builder.text;
        this.icon = builder.icon;
        this.kind = builder.kind;
        this.special = builder.special;
        this.phaseNumber = phase.number;
        this.windup = phase.windup;
        this.area = builder.area;
        this.everyone = builder.everyone;
        this.int__3 = builder.intFlag;
        this.try__3 = builder.tryFlag;
        this.byte__2 = builder.byteFlag;
        this.tag = builder.tag;
        this.duration = phase.duration;
        this.weight = builder.weight;
        this.stages = builder.stages;
        this.params = builder.params;
        this.slots = List.copyOf(phase.slots);
        @SuppressWarnings("unchecked")
        List<HitGroup>[] built = new List[2];
        for (int band = 0; band < 2; band++) {
            List<HitGroup> list = new ArrayList<>();
            for (HitGroup group : phase.groups[band]) {
                list.add(new HitGroup(group.do_(), group.do__2(), group.do__3(), group.do__4(), group.do__5(),
                        group.if_(), group.for_(), knownAt(group.do__2())));
            }
            built[band] = List.copyOf(list);
        }
        this.groups = built;
        this.actions = List.copyOf(phase.actions);
        this.carves = List.copyOf(phase.carves);
    }

    /** Starts a move of the given kind. */
    public static MoveBuilder builder(MoveKind kind, int id, String name) {
        return new MoveBuilder(kind, id, name);
    }

    /** Whether the move belongs to the given boss stage. */
    public boolean hasStage(int stage) {
        for (int listed : stages) {
            if (listed == stage) {
                return true;
            }
        }
        return false;
    }

    /** Number of hit groups in a band. */
    public int groupCount(boolean second) {
        return groups[second ? 1 : 0].size();
    }

    public HitGroup group(boolean second, int index) {
        return groups[second ? 1 : 0].get(index);
    }

    public int effectCount() {
        return actions.size();
    }

    public TimedEffect effect(int index) {
        return actions.get(index);
    }

    public TimedCarve carve(int index) {
        return carves.get(index);
    }

    /** The phase with the given number; the last one for a larger number. */
    public MoveDefinition phase(int number) {
        return phases[Math.max(0, Math.min(phases.length - 1, number - 1))];
    }

    /** The move's reach class, named as its kind: {@code for_} moves cover the whole arena. */
    public ReachClass reachClass() {
        return ReachClass.values()[kind.ordinal()];
    }

    public cyou.rimuru.mrityu.boss.attack.TargetPoint point(int index) {
        return slots.get(index);
    }

    /** The phase the move runs at a boss stage: the n-th listed stage runs phase n. */
    public MoveDefinition phaseForStage(int stage) {
        for (int i = 0; i < stages.length; i++) {
            if (stages[i] == stage) {
                return phase(i + 1);
            }
        }
        return phase(1);
    }

    /** A parameter of the move's special behaviour, rounded. */
    public int intParam(int index) {
        return Math.round(param(index));
    }

    public float param(int index) {
        return param(index, 0.0F);
    }

    /** A parameter of the move's special behaviour, or {@code fallback} where it has none. */
    public float param(int index, float fallback) {
        return index >= 0 && index < params.length ? params[index] : fallback;
    }

    /** Tick from which every target point a group's shape reads is fixed. */
    public int fixedFrom(HitGroup group) {
        return group.int_();
    }

    /** Ticks the move runs after the wind-up. */
    public int duration() {
        return duration;
    }

    /** Whether the move has a second band to pick. */
    public boolean hasSecondBand() {
        return !groups[1].isEmpty() || actions.stream().anyMatch(TimedEffect::do__2)
                || carves.stream().anyMatch(TimedCarve::do__2);
    }

    public int carveCount() {
        return carves.size();
    }

    /** Number of target points. */
    public int pointCount() {
        return slots.size();
    }

    public int try_() {
        return weight;
    }

    private int knownAt(cyou.rimuru.mrityu.boss.attack.Shape shape) {
        int mask = shape == null ? -1 : cyou.rimuru.mrityu.boss.attack.Shape.do__18(shape);
        int known = -windup;
        for (int i = 0; i < slots.size(); i++) {
            if (i >= 31 ? mask == -1 : (mask & 1 << i) != 0) {
                known = Math.max(known, slots.get(i).fixedAt());
            }
        }
        return known;
    }

    /** Builds a shape or an effect from a running step. */
    public interface Maker<T> {
        T make(StepContext context);
    }

    /** A terrain carve run from a step. */
    public interface Carver {
        void carve(StepContext context);
    }

    /**
     * A timed hit group: from {@code do_} it strikes a shape (given, or made by {@code do__5} once
     * its points are fixed at {@code int_}) for {@code if_} steps, or the shape's own motion when
     * that is 0, with damage, knockback and effect flags.
     */
    public record HitGroup(int do_, cyou.rimuru.mrityu.boss.attack.Shape do__2, float do__3, double do__4,
            Maker<cyou.rimuru.mrityu.boss.attack.Shape> do__5, int if_, int for_, int int_) {
    }

    /** An effect made at a tick, in one band. */
    public record TimedEffect(int do_, boolean do__2, Maker<cyou.rimuru.mrityu.Il1lI.TerrainEdit> do__3) {
    }

    /** A terrain carve run at a tick, in one band. */
    public record TimedCarve(int do_, boolean do__2, Carver do__3) {
    }

    /** What a running step sees. */
    public record StepContext(ServerLevel do_, AttackFrame do__2, Vec3[] do__3, boolean do__4,
            cyou.rimuru.mrityu.Il1lI.GroundKind[] do__5, Random do__6, long do__7, Map<String, Object> do__8) {
    }

    /** Kinds of move; they pick the telegraph timings and how hits push. */
    public enum MoveKind {
        do_, if_, for_, new_, int_
    }

    /** Whether the boss uses a move in its rotation. */
    public enum Availability {
        do_, else_
    }

    /** Special behaviour a move runs beside its hits. */
    public enum Special {
        do_, if_, for_, int_
    }

    /** Reach classes of moves. */
    public enum ReachClass {
        do_, if_, for_, new_, int_
    }

    /** Events the boss's attack controller reacts to. */
    public enum FightEvent {
        do_, if_, for_, new_, int_, byte_, try_, char_, else_
    }

    private static final class Phase {
        final int number;
        int windup;
        int duration;
        final List<cyou.rimuru.mrityu.boss.attack.TargetPoint> slots = new ArrayList<>();
        @SuppressWarnings("unchecked")
        final List<HitGroup>[] groups = new List[] {new ArrayList<HitGroup>(), new ArrayList<HitGroup>()};
        final List<TimedEffect> actions = new ArrayList<>();
        final List<TimedCarve> carves = new ArrayList<>();

        Phase(int number, int windup, int duration) {
            this.number = number;
            this.windup = windup;
            this.duration = duration;
        }
    }

    /**
     * Lays out a move. Target points, hit groups, effects and carves go to the current phase
     * ({@link #phase(int)} starts the next one) and to the current band ({@link #firstBand()} first,
     * {@link #secondBand()} second); after {@link #forAllPhases()} they go to every phase.
     */
    public static final class MoveBuilder {
        private final MoveKind kind;
        private final int id;
        private final String name;
        private String title;
        private String text;
        private String icon;
        private String tag;
        private int weight;
        private int[] stages = new int[0];
        private Special special = Special.do_;
        private float[] params = new float[0];
        private boolean area;
        private boolean everyone;
        private boolean intFlag;
        private boolean tryFlag;
        private boolean byteFlag;
        private final List<Phase> phases = new ArrayList<>();
        private Phase current;
        private boolean allPhases;
        private int band;

        MoveBuilder(MoveKind kind, int id, String name) {
            this.kind = kind;
            this.id = id;
            this.name = name;
            this.current = new Phase(1, 0, 0);
            phases.add(current);
        }

        private List<Phase> targets() {
            return allPhases ? phases : List.of(current);
        }

        /** The two text keys. */
        public MoveBuilder textKeys(String title, String text) {
            this.title = title;
            this.text = text;
            return this;
        }

        public MoveBuilder icon(String icon) {
            this.icon = icon;
            return this;
        }

        /** Wind-up ticks. */
        public MoveBuilder windup(int ticks) {
            for (Phase phase : targets()) {
                phase.windup = ticks;
            }
            return this;
        }

        /** Adds a target point. */
        public MoveBuilder point(cyou.rimuru.mrityu.boss.attack.TargetPoint point) {
            for (Phase phase : targets()) {
                phase.slots.add(point);
            }
            return this;
        }

        /** From here on everything goes to every phase. */
        public MoveBuilder forAllPhases() {
            allPhases = true;
            return this;
        }

        public MoveBuilder hit(int tick, int steps, cyou.rimuru.mrityu.boss.attack.Shape shape, float damage) {
            return hit(tick, steps, shape, damage, 0.0, 0);
        }

        public MoveBuilder hit(int tick, int steps, cyou.rimuru.mrityu.boss.attack.Shape shape, float damage,
                double knockback, int flags) {
            return group(new HitGroup(tick, shape, damage, knockback, null, steps, flags, tick));
        }

        public MoveBuilder deferredHit(int tick, int steps, Maker<cyou.rimuru.mrityu.boss.attack.Shape> shape, float damage,
                double knockback, int flags) {
            return group(new HitGroup(tick, null, damage, knockback, shape, steps, flags, tick));
        }

        private MoveBuilder group(HitGroup group) {
            for (Phase phase : targets()) {
                phase.groups[band].add(group);
            }
            return this;
        }

        public MoveBuilder effect(int tick, Maker<cyou.rimuru.mrityu.Il1lI.TerrainEdit> effect) {
            for (Phase phase : targets()) {
                phase.actions.add(new TimedEffect(tick, band == 1, effect));
            }
            return this;
        }

        public MoveBuilder carve(int tick, Carver carve) {
            for (Phase phase : targets()) {
                phase.carves.add(new TimedCarve(tick, band == 1, carve));
            }
            return this;
        }

        /** The special behaviour and its parameters. */
        public MoveBuilder special(Special special, float... params) {
            this.special = special;
            this.params = params.clone();
            return this;
        }

        /** Builds every phase; the first is returned and holds the others. */
        public MoveDefinition build() {
            MoveDefinition[] built = new MoveDefinition[phases.size()];
            for (int i = 0; i < built.length; i++) {
                built[i] = new MoveDefinition(this, phases.get(i));
            }
            for (MoveDefinition phase : built) {
                phase.phases = built;
            }
            return built[0];
        }

        /** Ticks the move runs after the wind-up. */
        public MoveBuilder duration(int ticks) {
            for (Phase phase : targets()) {
                phase.duration = ticks;
            }
            return this;
        }

        /** Selects the second band. */
        public MoveBuilder secondBand() {
            band = 1;
            return this;
        }

        public MoveBuilder tag(String tag) {
            this.tag = tag;
            return this;
        }

        /** The boss stages the move belongs to, in phase order. */
        public MoveBuilder stages(int... stages) {
            this.stages = stages.clone();
            return this;
        }

        /** Starts phase {@code number}, keeping the wind-up and duration of the one before. */
        public MoveBuilder phase(int number) {
            current = new Phase(number, current.windup, current.duration);
            phases.add(current);
            allPhases = false;
            return this;
        }

        /** Selects the first band. */
        public MoveBuilder firstBand() {
            band = 0;
            return this;
        }

        public MoveBuilder int__2() {
            intFlag = true;
            return this;
        }

        public MoveBuilder everyone() {
            everyone = true;
            return this;
        }

        public MoveBuilder try_() {
            tryFlag = true;
            return this;
        }

        public MoveBuilder try__2(int weight) {
            this.weight = weight;
            return this;
        }

        public MoveBuilder byte_() {
            byteFlag = true;
            return this;
        }

        public MoveBuilder area() {
            area = true;
            return this;
        }
    }
}
