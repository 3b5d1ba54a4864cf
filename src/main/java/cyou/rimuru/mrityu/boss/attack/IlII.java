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
 * wind-up ({@link #new_}). The move's first phase holds the others ({@link #do__15(int)}).
 */
public final class IlII {

    public final int int_;
    public final String do__2;
    /** Whether the boss uses the move in its rotation. */
    public final IIl1 do__3;
    public final String if__2;
    public final String for__2;
    public final String icon;
    public final IllI do__7;
    public final IIll do__10;
    /** Phase number, from 1. */
    public final int long_;
    /** Wind-up ticks before tick 0. */
    public final int new_;
    /** Hits test the shapes' footprint only, not their height. */
    public final boolean case__2;
    /** Every player inside a striking shape may answer it, not only the target. */
    public final boolean new__3;
    /** Set by the builder's {@code int__2()}, {@code try_()} and {@code byte_()}. */
    public final boolean int__3;
    public final boolean try__3;
    public final boolean byte__2;
    public final String tag;

    private final int duration;
    private final int weight;
    private final int[] stages;
    private final float[] params;
    private final List<cyou.rimuru.mrityu.boss.attack.IIII> slots;
    private final List<IIII>[] groups;
    private final List<II1l> actions;
    private final List<III1> carves;
    private IlII[] phases;

    private IlII(IIIl builder, Phase phase) {
        this.int_ = builder.id;
        this.do__2 = builder.name;
        this.do__3 = builder.stages.length > 0 ? IIl1.do_ : IIl1.else_;
        this.if__2 = builder.title;
        this.for__2 = builder.text;
        this.icon = builder.icon;
        this.do__7 = builder.kind;
        this.do__10 = builder.special;
        this.long_ = phase.number;
        this.new_ = phase.windup;
        this.case__2 = builder.area;
        this.new__3 = builder.everyone;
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
        List<IIII>[] built = new List[2];
        for (int band = 0; band < 2; band++) {
            List<IIII> list = new ArrayList<>();
            for (IIII group : phase.groups[band]) {
                list.add(new IIII(group.do_(), group.do__2(), group.do__3(), group.do__4(), group.do__5(),
                        group.if_(), group.for_(), knownAt(group.do__2())));
            }
            built[band] = List.copyOf(list);
        }
        this.groups = built;
        this.actions = List.copyOf(phase.actions);
        this.carves = List.copyOf(phase.carves);
    }

    /** Starts a move of the given kind. */
    public static IIIl do__21(IllI kind, int id, String name) {
        return new IIIl(kind, id, name);
    }

    /** Whether the move belongs to the given boss stage. */
    public boolean do__4(int stage) {
        for (int listed : stages) {
            if (listed == stage) {
                return true;
            }
        }
        return false;
    }

    /** Number of hit groups in a band. */
    public int do__7(boolean second) {
        return groups[second ? 1 : 0].size();
    }

    public IIII do__8(boolean second, int index) {
        return groups[second ? 1 : 0].get(index);
    }

    public int do__9() {
        return actions.size();
    }

    public II1l do__10(int index) {
        return actions.get(index);
    }

    public III1 do__11(int index) {
        return carves.get(index);
    }

    /** The phase with the given number; the last one for a larger number. */
    public IlII do__12(int number) {
        return phases[Math.max(0, Math.min(phases.length - 1, number - 1))];
    }

    /** The move's reach class, named as its kind: {@code for_} moves cover the whole arena. */
    public IlIl do__13() {
        return IlIl.values()[do__7.ordinal()];
    }

    public cyou.rimuru.mrityu.boss.attack.IIII do__14(int index) {
        return slots.get(index);
    }

    /** The phase the move runs at a boss stage: the n-th listed stage runs phase n. */
    public IlII do__15(int stage) {
        for (int i = 0; i < stages.length; i++) {
            if (stages[i] == stage) {
                return do__12(i + 1);
            }
        }
        return do__12(1);
    }

    /** A parameter of the move's special behaviour, rounded. */
    public int do__16(int index) {
        return Math.round(do__17(index));
    }

    public float do__17(int index) {
        return do__18(index, 0.0F);
    }

    /** A parameter of the move's special behaviour, or {@code fallback} where it has none. */
    public float do__18(int index, float fallback) {
        return index >= 0 && index < params.length ? params[index] : fallback;
    }

    /** Tick from which every target point a group's shape reads is fixed. */
    public int do__19(IIII group) {
        return group.int_();
    }

    /** Ticks the move runs after the wind-up. */
    public int for_() {
        return duration;
    }

    /** Whether the move has a second band to pick. */
    public boolean if_() {
        return !groups[1].isEmpty() || actions.stream().anyMatch(II1l::do__2)
                || carves.stream().anyMatch(III1::do__2);
    }

    public int if__2() {
        return carves.size();
    }

    /** Number of target points. */
    public int new_() {
        return slots.size();
    }

    public int try_() {
        return weight;
    }

    private int knownAt(cyou.rimuru.mrityu.boss.attack.Shape shape) {
        int mask = shape == null ? -1 : cyou.rimuru.mrityu.boss.attack.Shape.do__18(shape);
        int known = -new_;
        for (int i = 0; i < slots.size(); i++) {
            if (i >= 31 ? mask == -1 : (mask & 1 << i) != 0) {
                known = Math.max(known, slots.get(i).do__6());
            }
        }
        return known;
    }

    /** Builds a shape or an effect from a running step. */
    public interface Maker<T> {
        T make(II11 context);
    }

    /** A terrain carve run from a step. */
    public interface Carver {
        void carve(II11 context);
    }

    /**
     * A timed hit group: from {@code do_} it strikes a shape (given, or made by {@code do__5} once
     * its points are fixed at {@code int_}) for {@code if_} steps, or the shape's own motion when
     * that is 0, with damage, knockback and effect flags.
     */
    public record IIII(int do_, cyou.rimuru.mrityu.boss.attack.Shape do__2, float do__3, double do__4,
            Maker<cyou.rimuru.mrityu.boss.attack.Shape> do__5, int if_, int for_, int int_) {
    }

    /** An effect made at a tick, in one band. */
    public record II1l(int do_, boolean do__2, Maker<cyou.rimuru.mrityu.Il1lI.IIIl> do__3) {
    }

    /** A terrain carve run at a tick, in one band. */
    public record III1(int do_, boolean do__2, Carver do__3) {
    }

    /** What a running step sees. */
    public record II11(ServerLevel do_, IIlI do__2, Vec3[] do__3, boolean do__4,
            cyou.rimuru.mrityu.Il1lI.IIl1[] do__5, Random do__6, long do__7, Map<String, Object> do__8) {
    }

    /** Kinds of move; they pick the telegraph timings and how hits push. */
    public enum IllI {
        do_, if_, for_, new_, int_
    }

    /** Whether the boss uses a move in its rotation. */
    public enum IIl1 {
        do_, else_
    }

    /** Special behaviour a move runs beside its hits. */
    public enum IIll {
        do_, if_, for_, int_
    }

    /** Reach classes of moves. */
    public enum IlIl {
        do_, if_, for_, new_, int_
    }

    /** Events the boss's attack controller reacts to. */
    public enum Illl {
        do_, if_, for_, new_, int_, byte_, try_, char_, else_
    }

    private static final class Phase {
        final int number;
        int windup;
        int duration;
        final List<cyou.rimuru.mrityu.boss.attack.IIII> slots = new ArrayList<>();
        @SuppressWarnings("unchecked")
        final List<IIII>[] groups = new List[] {new ArrayList<IIII>(), new ArrayList<IIII>()};
        final List<II1l> actions = new ArrayList<>();
        final List<III1> carves = new ArrayList<>();

        Phase(int number, int windup, int duration) {
            this.number = number;
            this.windup = windup;
            this.duration = duration;
        }
    }

    /**
     * Lays out a move. Target points, hit groups, effects and carves go to the current phase
     * ({@link #for_(int)} starts the next one) and to the current band ({@link #for__2()} first,
     * {@link #if__2()} second); after {@link #do__7()} they go to every phase.
     */
    public static final class IIIl {
        private final IllI kind;
        private final int id;
        private final String name;
        private String title;
        private String text;
        private String icon;
        private String tag;
        private int weight;
        private int[] stages = new int[0];
        private IIll special = IIll.do_;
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

        IIIl(IllI kind, int id, String name) {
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
        public IIIl do__2(String title, String text) {
            this.title = title;
            this.text = text;
            return this;
        }

        public IIIl do__3(String icon) {
            this.icon = icon;
            return this;
        }

        /** Wind-up ticks. */
        public IIIl do__4(int ticks) {
            for (Phase phase : targets()) {
                phase.windup = ticks;
            }
            return this;
        }

        /** Adds a target point. */
        public IIIl do__5(cyou.rimuru.mrityu.boss.attack.IIII point) {
            for (Phase phase : targets()) {
                phase.slots.add(point);
            }
            return this;
        }

        /** From here on everything goes to every phase. */
        public IIIl do__7() {
            allPhases = true;
            return this;
        }

        public IIIl do__10(int tick, int steps, cyou.rimuru.mrityu.boss.attack.Shape shape, float damage) {
            return do__11(tick, steps, shape, damage, 0.0, 0);
        }

        public IIIl do__11(int tick, int steps, cyou.rimuru.mrityu.boss.attack.Shape shape, float damage,
                double knockback, int flags) {
            return group(new IIII(tick, shape, damage, knockback, null, steps, flags, tick));
        }

        public IIIl do__12(int tick, int steps, Maker<cyou.rimuru.mrityu.boss.attack.Shape> shape, float damage,
                double knockback, int flags) {
            return group(new IIII(tick, null, damage, knockback, shape, steps, flags, tick));
        }

        private IIIl group(IIII group) {
            for (Phase phase : targets()) {
                phase.groups[band].add(group);
            }
            return this;
        }

        public IIIl do__13(int tick, Maker<cyou.rimuru.mrityu.Il1lI.IIIl> effect) {
            for (Phase phase : targets()) {
                phase.actions.add(new II1l(tick, band == 1, effect));
            }
            return this;
        }

        public IIIl do__14(int tick, Carver carve) {
            for (Phase phase : targets()) {
                phase.carves.add(new III1(tick, band == 1, carve));
            }
            return this;
        }

        /** The special behaviour and its parameters. */
        public IIIl do__17(IIll special, float... params) {
            this.special = special;
            this.params = params.clone();
            return this;
        }

        /** Builds every phase; the first is returned and holds the others. */
        public IlII do__19() {
            IlII[] built = new IlII[phases.size()];
            for (int i = 0; i < built.length; i++) {
                built[i] = new IlII(this, phases.get(i));
            }
            for (IlII phase : built) {
                phase.phases = built;
            }
            return built[0];
        }

        /** Ticks the move runs after the wind-up. */
        public IIIl if_(int ticks) {
            for (Phase phase : targets()) {
                phase.duration = ticks;
            }
            return this;
        }

        /** Selects the second band. */
        public IIIl if__2() {
            band = 1;
            return this;
        }

        public IIIl if__3(String tag) {
            this.tag = tag;
            return this;
        }

        /** The boss stages the move belongs to, in phase order. */
        public IIIl if__4(int... stages) {
            this.stages = stages.clone();
            return this;
        }

        /** Starts phase {@code number}, keeping the wind-up and duration of the one before. */
        public IIIl for_(int number) {
            current = new Phase(number, current.windup, current.duration);
            phases.add(current);
            allPhases = false;
            return this;
        }

        /** Selects the first band. */
        public IIIl for__2() {
            band = 0;
            return this;
        }

        public IIIl int__2() {
            intFlag = true;
            return this;
        }

        public IIIl new_() {
            everyone = true;
            return this;
        }

        public IIIl try_() {
            tryFlag = true;
            return this;
        }

        public IIIl try__2(int weight) {
            this.weight = weight;
            return this;
        }

        public IIIl byte_() {
            byteFlag = true;
            return this;
        }

        public IIIl case_() {
            area = true;
            return this;
        }
    }
}
