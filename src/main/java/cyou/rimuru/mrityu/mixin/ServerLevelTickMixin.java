/*
 * Passes each server level to IllI.tickServerOf at the start of that level's tick.
 */
package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.IllI;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The boss registry binds to the server from the first level tick. */
@Mixin(ServerLevel.class)
abstract class ServerLevelTickMixin {

    /**
     * This runs once for each level on every server tick, so several dimensions mean several calls
     * per tick.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void mrityu$bindRegistry(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        IllI.tickServerOf((ServerLevel) (Object) this);
    }
}
