// Stand-in for rimulib's FxTextures (the maker's library, not available): no textures are loaded, so every name gives GL id 0 (none).
package cyou.rimuru.rimulib.client.render;

import net.minecraft.resources.Identifier;

public final class FxTextures {
    private FxTextures() {}

    public static Identifier qualify(String namespace, String name) {
        return Identifier.fromNamespaceAndPath(namespace, name);
    }

    public static int get(Identifier texture) {
        return 0;
    }
}
