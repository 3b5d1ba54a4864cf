// Stand-in for rimulib's ClientPlatform (the maker's library, not available): keeps the key mappings the mod registers.
package cyou.rimuru.rimulib.client.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;

public final class ClientPlatform {
    private static final ClientPlatform INSTANCE = new ClientPlatform();

    private final List<KeyMapping> keys = new ArrayList<>();

    private ClientPlatform() {}

    public static ClientPlatform get() {
        return INSTANCE;
    }

    public KeyMapping registerKey(KeyMapping key) {
        keys.add(key);
        return key;
    }

    public List<KeyMapping> keys() {
        return Collections.unmodifiableList(keys);
    }
}
