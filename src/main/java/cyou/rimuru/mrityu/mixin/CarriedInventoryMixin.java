package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.BossForce;

import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The held item of a player the boss carries stays as it is: its selected hotbar slot does not change. */
@Mixin(Inventory.class)
abstract class CarriedInventoryMixin {

    @Inject(method = "setSelectedSlot", at = @At("HEAD"), cancellable = true)
    private void mrityu$selectSlot(CallbackInfo ci) {
        if (BossForce.carriedInventory(this)) {
            ci.cancel();
        }
    }
}
