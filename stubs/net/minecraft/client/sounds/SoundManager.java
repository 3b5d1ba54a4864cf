// Stand-in for Minecraft's SoundManager: keeps the sounds played and not yet stopped; outputs no audio.
package net.minecraft.client.sounds;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    // Sound definitions come from resource packs; the stand-in loads none.
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();
    private final Set<SoundSource> pausedExcept = new LinkedHashSet<>();
    private boolean paused;

    public WeighedSoundEvents getSoundEvent(Identifier location) {
        return registry.get(location);
    }

    /**
     * This only records the sound and always answers STARTED, whereas Minecraft passes it to the
     * sound engine, which can answer NOT_STARTED.
     */
    public SoundEngine.PlayResult play(SoundInstance sound) {
        playing.add(sound);
        return SoundEngine.PlayResult.STARTED;
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) {
            playing.remove(sound);
        }
        return playing.contains(sound);
    }

    public void pauseAllExcept(SoundSource... sources) {
        paused = true;
        pausedExcept.clear();
        pausedExcept.addAll(Arrays.asList(sources));
    }

    public void resume() {
        paused = false;
        pausedExcept.clear();
    }
}
