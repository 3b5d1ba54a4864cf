// Stand-in for rimulib's StretchedSound (the maker's library, not available): a sound played slower or faster by a stretch factor at unchanged pitch; it keeps the factor for the sound engine.
package cyou.rimuru.rimulib.client.sound;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class StretchedSound extends SimpleSoundInstance {
    /** Playback length factor: 1 plays as recorded, 2 takes twice as long. */
    public final float stretch;

    public StretchedSound(float stretch, Identifier location, SoundSource source, float volume, float pitch,
            RandomSource random, boolean looping, int delay, SoundInstance.Attenuation attenuation, double x,
            double y, double z, boolean relative) {
        super(location, source, volume, pitch, random, looping, delay, attenuation, x, y, z, relative);
        this.stretch = stretch;
    }
}
