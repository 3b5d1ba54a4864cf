// Stand-in for rimulib's CutsceneKeys (the maker's library, not available): registers the key that skips a running cutscene.
package cyou.rimuru.rimulib.client;

import com.mojang.blaze3d.platform.InputConstants;
import cyou.rimuru.rimulib.client.platform.ClientPlatform;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class CutsceneKeys {
    /** SDL scancode of Space; the mod's own keys are SDL scancodes too. */
    private static final int SKIP_DEFAULT = 44;

    private static KeyMapping skip;

    private CutsceneKeys() {}

    public static void register() {
        if (skip != null) return;
        KeyMapping.Category category = KeyMapping.Category
                .register(Identifier.fromNamespaceAndPath("rimulib", "cutscene"));
        skip = ClientPlatform.get().registerKey(new KeyMapping("key.rimulib.skip_cutscene",
                InputConstants.Type.KEYBOARD, SKIP_DEFAULT, category, 0));
    }

    /** The skip key, or null before register(). */
    public static KeyMapping skip() {
        return skip;
    }
}
