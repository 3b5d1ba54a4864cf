/*
 * Adds one to the stored game time at the head of each client level tick when the tick rate
 * manager is not running normally and either the boss effect is active or ClockState reports
 * frozen. The level data is shadowed so its game time can be read and written directly.
 */
package cyou.rimuru.mrityu.client.mixin;

import cyou.rimuru.mrityu.client.boss.ClockState;
import cyou.rimuru.mrityu.client.boss.llIl;

import java.util.function.BooleanSupplier;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({ClientLevel.class})
abstract class ClientLevelClockMixin {

    @Shadow
    @Final
    private ClientLevel.ClientLevelData clientLevelData;

    ClientLevelClockMixin() {
    }

    // Keeps the game time advancing while ticking is frozen and a boss effect is running.
    @Inject(at = {@At("HEAD")}, method = {"tick"})
    private void mrityu$clockRuns(BooleanSupplier frozenTicking, CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        if (!level.tickRateManager().runsNormally() && (llIl.isActive() || ClockState.isFrozen())) {
            this.clientLevelData.setGameTime(this.clientLevelData.getGameTime() + 1);
        }
    }
}
