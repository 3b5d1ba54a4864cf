// Stand-in for rimulib's EffectProblems (the maker's library, not available): keeps the effect failures reported to it.
package cyou.rimuru.rimulib.client.render;

import java.util.ArrayList;
import java.util.List;

public final class EffectProblems {

    public record Problem(String effect, String what, String detail) {
    }

    private static final List<Problem> PROBLEMS = new ArrayList<>();

    private EffectProblems() {}

    public static void report(String effect, String what, String detail) {
        PROBLEMS.add(new Problem(effect, what, detail));
    }
}
