// Stand-in for Fabric Loader's FabricLoader: keeps the mods the host loaded and the config folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Path configDir = Path.of("run", "config");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** Host side: records a loaded mod, as the real loader does when it reads fabric.mod.json. */
    public void addMod(ModContainer container) {
        mods.put(container.getMetadata().getId(), container);
    }
}
