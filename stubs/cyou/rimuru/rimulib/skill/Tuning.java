// Stand-in for rimulib's Tuning (the maker's library, not available): the tuning of one cast (power, charge
// step, speed, width), from the ranges the skill gives.
package cyou.rimuru.rimulib.skill;

public record Tuning(float power, float step, float speed, float width) {
    /** Playback speed of a cast: a quarter to four times normal speed. */
    public static final Power SPEED = new Power(0.25F, 4F, 1F);

    /** Bounds that a skill's ranges are narrowed to; NONE narrows nothing. */
    public enum Limits {
        NONE
    }

    /** The tuning a cast of the skill starts with: initial power and width, first step, normal speed. */
    public static Tuning initial(Skill skill) {
        Power power = skill.power();
        Power width = skill.width();
        return new Tuning(power == null ? 1F : power.initial(), skill.steps()[0], SPEED.initial(),
                width == null ? 1F : width.initial());
    }

    /** The skill's power range, or null when its power is not tuned. */
    public static Power power(Skill skill, Limits limits) {
        return skill.power();
    }

    /** The skill's width range, or null when its width is not tuned. */
    public static Power width(Skill skill, Limits limits) {
        return skill.width();
    }

    /** The skill's charge steps, lowest first. */
    public static float[] steps(Skill skill, Limits limits) {
        return skill.steps().clone();
    }
}
