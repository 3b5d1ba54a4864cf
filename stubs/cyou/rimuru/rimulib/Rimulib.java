// Stand-in for rimulib's Rimulib (the maker's library, not available): registers the mods built on it.
package cyou.rimuru.rimulib;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Rimulib {
    private static final Map<String, RimuMod> MODS = new LinkedHashMap<>();

    private Rimulib() {
    }

    /** Registers a mod under its name; a name can be registered once. */
    public static synchronized RimuMod register(String name, Class<?> modClass) {
        if (MODS.containsKey(name)) {
            throw new IllegalStateException("mod already registered: " + name);
        }
        RimuMod mod = new RimuMod(name, modClass);
        MODS.put(name, mod);
        return mod;
    }
}
