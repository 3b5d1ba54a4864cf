// Stand-in for Minecraft's SoundType: a block's sound set (the stand-in plays no sound).
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/**
 * Keeps its five sounds in private fields with no getters, unlike Minecraft's SoundType, which
 * returns each through a getter such as getBreakSound.
 */
public class SoundType {
    public static final SoundType STONE = silent();
    public static final SoundType METAL = silent();
    public static final SoundType GLASS = silent();
    public static final SoundType WOOL = silent();
    public static final SoundType CHAIN = silent();
    public static final SoundType LANTERN = silent();
    public static final SoundType NETHERITE_BLOCK = silent();
    public static final SoundType DEEPSLATE = silent();
    public static final SoundType DEEPSLATE_BRICKS = silent();
    public static final SoundType DEEPSLATE_TILES = silent();
    public static final SoundType POLISHED_DEEPSLATE = silent();

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    // The vanilla sets carry no sound events here: nothing in the stand-in plays them.
    private static SoundType silent() {
        return new SoundType(1.0F, 1.0F, null, null, null, null, null);
    }
}
