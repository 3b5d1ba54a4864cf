// Stand-in for rimulib's Power (the maker's library, not available): a tunable value's range and start value.
package cyou.rimuru.rimulib.skill;

public record Power(float min, float max, float initial) {
    /** The value held within this range. */
    public float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }
}
