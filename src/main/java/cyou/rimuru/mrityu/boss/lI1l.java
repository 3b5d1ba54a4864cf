package cyou.rimuru.mrityu.boss;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** The sound the boss makes when a hit gets through. */
final class lI1l {
    private lI1l() {
    }

    static SoundEvent do_() {
        return SoundEvents.ENDER_DRAGON_HURT;
    }
}
