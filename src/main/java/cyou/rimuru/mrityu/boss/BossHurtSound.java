package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.lIlII;

import net.minecraft.sounds.SoundEvent;

/** The sound the boss makes when a hit gets through: the first of the mod's own sounds. */
final class BossHurtSound {
    private BossHurtSound() {
    }

    static SoundEvent sound() {
        return lIlII.SOUND_0;
    }
}
