// Stand-in for rimulib's SoundApi (the maker's library, not available): routes sounds to the effects group; the
// stand-in plays nothing, so it has no groups and hands each sound back as it is.
package cyou.rimuru.rimulib.client.api;

import net.minecraft.client.resources.sounds.SoundInstance;

public final class SoundApi {
    private SoundApi() {}

    /** Routes the sound to the effects group and hands it back for playing. */
    public static SoundInstance effects(SoundInstance sound) {
        return sound;
    }
}
