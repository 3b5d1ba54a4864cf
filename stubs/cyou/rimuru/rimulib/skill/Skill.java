// Stand-in for rimulib's Skill (the maker's library, not available): a skill with an id and a length in ticks;
// a skill may give the tuning ranges that Tuning reads, and has none by default.
package cyou.rimuru.rimulib.skill;

public interface Skill {
    String id();

    int duration();

    /** The skill's power range, or null when its power is not tuned. */
    default Power power() {
        return null;
    }

    /** The skill's width range, or null when its width is not tuned. */
    default Power width() {
        return null;
    }

    /** The skill's charge steps, lowest first. */
    default float[] steps() {
        return new float[] {1F};
    }
}
