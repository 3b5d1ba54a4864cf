// Stand-in for Minecraft's WeighedSoundEvents: the sound files defined for one sound event.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

public class WeighedSoundEvents {
    private final Identifier location;

    public WeighedSoundEvents(Identifier location) {
        this.location = location;
    }
}
