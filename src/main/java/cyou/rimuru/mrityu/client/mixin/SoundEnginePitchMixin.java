package cyou.rimuru.mrityu.client.mixin;

import cyou.rimuru.mrityu.client.boss.TimeWarpAudio;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({SoundEngine.class})
abstract class SoundEnginePitchMixin {

    SoundEnginePitchMixin() {
    }

    // The pitch a sound starts with, and a ticking sound's every tick, bent by the rewind's warp.
    @Inject(at = {@At("RETURN")}, method = {"calculatePitch"}, cancellable = true)
    private void mrityu$warpPitch(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(cir.getReturnValue() * TimeWarpAudio.pitchFactor());
    }
}
