// Stand-in for rimulib's Tuning (the maker's library, not available): the tuning of one cast (power, charge
// step, speed, width), with the skill's ranges narrowed to the caller's limits.
package cyou.rimuru.rimulib.skill;

public record Tuning(float power, float step, float speed, float width) {
    /** Playback speed of a cast: a quarter to four times normal speed. */
    public static final Power SPEED = new Power(0.25F, 4F, 1F);

    /** Bounds that a skill's ranges and steps are held within. */
    public record Limits(float min, float max) {
        public static final Limits NONE = new Limits(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);

        float clamp(float value) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /** The tuning a cast of the skill starts with: initial power and width, first step, normal speed. */
    public static Tuning initial(Skill skill) {
        Power power = power(skill, Limits.NONE);
        Power width = width(skill, Limits.NONE);
        return new Tuning(power == null ? 1F : power.initial(), steps(skill, Limits.NONE)[0], SPEED.initial(),
                width == null ? 1F : width.initial());
    }

    /** The skill's power range within the limits, or null when its power is not tuned. */
    public static Power power(Skill skill, Limits limits) {
        return limit(skill.power(), limits);
    }

    /** The skill's width range within the limits, or null when its width is not tuned. */
    public static Power width(Skill skill, Limits limits) {
        return limit(skill.width(), limits);
    }

    /** The skill's charge steps, each held within the limits. */
    public static float[] steps(Skill skill, Limits limits) {
        float[] steps = skill.steps().clone();
        for (int i = 0; i < steps.length; i++) {
            steps[i] = limits.clamp(steps[i]);
        }
        return steps;
    }

    private static Power limit(Power range, Limits limits) {
        if (range == null) {
            return null;
        }
        return new Power(limits.clamp(range.min()), limits.clamp(range.max()), limits.clamp(range.initial()));
    }
}
