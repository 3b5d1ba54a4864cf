/*
 * Wraps every server tick between BossForce.turnBegins and BossForce.turnEnds, so boss logic sees
 * all of a tick's level work between the two calls.
 */
package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.BossForce;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Each server tick (a turn) begins and ends with the pool system's tick. */
@Mixin(MinecraftServer.class)
abstract class MinecraftServerTurnMixin {

    /**
     * HEAD runs before any level is ticked in this server tick.
     */
    @Inject(method = "tickServer", at = @At("HEAD"))
    private void mrityu$turnBegins(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        BossForce.turnBegins(this);
    }

    /**
     * TAIL runs only when tickServer returns normally, so a throw during the tick skips turnEnds
     * for that turn.
     */
    @Inject(method = "tickServer", at = @At("TAIL"))
    private void mrityu$turnEnds(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        BossForce.turnEnds(this);
    }
}
