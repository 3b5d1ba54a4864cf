// Stand-in for rimulib's ShaderWarmup (the maker's library, not available): keeps the warm-up hooks the mod registers.
package cyou.rimuru.rimulib.client.render;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class ShaderWarmup {
    private static final Map<String, Predicate<String>> HOOKS = new LinkedHashMap<>();

    private ShaderWarmup() {}

    public static void register(String id, Predicate<String> warm) {
        HOOKS.put(id, warm);
    }
}
