/*
 * Hooks the start of SoundManager.play. When IlI1.suppressSound holds a sound back, play is
 * cancelled with NOT_STARTED before its own body runs, so the sound never starts.
 */
package cyou.rimuru.mrityu.client.mixin;

import cyou.rimuru.mrityu.client.boss.IlI1;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({SoundManager.class})
abstract class SoundManagerMixin {

    SoundManagerMixin() {
    }

    // Sounds the rewind glitch holds back are not started while it runs.
    @Inject(at = {@At("HEAD")}, method = {"play"}, cancellable = true)
    private void mrityu$holdSound(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        // Every sound passed to play is checked here; a sound that is not held back plays as
        // usual.
        if (IlI1.suppressSound(sound)) {
            cir.setReturnValue(SoundEngine.PlayResult.NOT_STARTED);
        }
    }
}
