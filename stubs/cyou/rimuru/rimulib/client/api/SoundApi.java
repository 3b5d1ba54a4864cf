// Stand-in for rimulib's SoundApi (the maker's library, not available): marks sounds as belonging to the effects group.
package cyou.rimuru.rimulib.client.api;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.client.resources.sounds.SoundInstance;

public final class SoundApi {
    private static final Set<SoundInstance> EFFECTS = Collections.newSetFromMap(new WeakHashMap<>());

    private SoundApi() {}

    /** Routes the sound to the effects group and hands it back for playing. */
    public static SoundInstance effects(SoundInstance sound) {
        EFFECTS.add(sound);
        return sound;
    }

    public static boolean isEffect(SoundInstance sound) {
        return EFFECTS.contains(sound);
    }
}
