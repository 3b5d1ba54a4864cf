package cyou.rimuru.mrityu.boss;

import cyou.rimuru.rimulib.skill.Skill;

/**
 * The kinds of timed boss event (TimedBossEvent), also the boss's phases: each is a hidden skill with a
 * length in ticks ({@link #durationTicks}) and a colour ({@link #color}). The ordinal is what is sent.
 */
public enum BossEventKind implements Skill {
    null_(200),
    true_(400),
    void_(400),
    break_(446),
    char_(180),
    const_(140),
    byte_(64),
    goto_(200),
    long_(104),
    if_(20),
    else_(92),
    enum_(230),
    try_(60),
    int_(240),
    class_(100),
    case_(100),
    new_(80),
    catch_(386),
    /** Kinds that the client effect (BossFx) names; each lasts its effect's life less the effect's 20-tick tail. */
    durge(50),
    attack(140),
    ascend(600),
    /** The tamper boss event (TamperBossEvent). */
    TAMPER_BOSS(200);

    /** Length in ticks. */
    public final int durationTicks;
    /** Colour of the kind. */
    public final int color;
    /** Label of the kind on the boss bar. */
    public final String label;

    BossEventKind(int duration) {
        this.durationTicks = duration;
        this.color = 0xB8A8FF;
        this.label = name();
    }

    /** Whether the kind is the defeat phase: the boss's cues stop and its bar shows no label. */
    public boolean isDefeatPhase() {
        return this == if_;
    }

    /** The kind with this ordinal, or null for any other number (-1 is "none"). */
    public static BossEventKind byOrdinal(int ordinal) {
        BossEventKind[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
    }

    @Override
    public String id() {
        return name();
    }

    @Override
    public int duration() {
        return durationTicks;
    }

    /** Timeline of the grid battle: wall start ticks, and the ring spread at its key ticks. */
    public static final class GridTimeline {
        /** Ticks at which walls rise. */
        public static final int[] WALL_START_TICKS = {140, 220};
        /** Key ticks of the ring spread. */
        public static final int[] SPREAD_KEY_TICKS = {54, 76, 92};
        /** Spread at each key tick. */
        public static final float[] SPREAD_VALUES = {0.0F, 0.6F, 1.0F};

        private GridTimeline() {
        }

        /** The spread at tick {@code f}, linear between the key ticks and held beyond the ends. */
        public static float spreadAt(float f) {
            if (f <= SPREAD_KEY_TICKS[0]) {
                return SPREAD_VALUES[0];
            }
            for (int i = 1; i < SPREAD_KEY_TICKS.length; i++) {
                if (f <= SPREAD_KEY_TICKS[i]) {
                    float t = (f - SPREAD_KEY_TICKS[i - 1]) / (SPREAD_KEY_TICKS[i] - SPREAD_KEY_TICKS[i - 1]);
                    return SPREAD_VALUES[i - 1] + (SPREAD_VALUES[i] - SPREAD_VALUES[i - 1]) * t;
                }
            }
            return SPREAD_VALUES[SPREAD_VALUES.length - 1];
        }
    }
}
