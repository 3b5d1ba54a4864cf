package cyou.rimuru.mrityu.client.mixin;

import cyou.rimuru.mrityu.client.boss.IlII;

import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin({Inventory.class})
abstract class InventorySlotMixin {

    InventorySlotMixin() {
    }

    // During a boss fight a hotbar slot past the fight's limit can't be selected (IlII.clampSlot).
    @ModifyVariable(at = @At("HEAD"), method = {"setSelectedSlot"}, argsOnly = true)
    private int mrityu$lockedSlots(int slot) {
        return IlII.isActive() ? IlII.clampSlot(slot, Inventory.getSelectionSize()) : slot;
    }
}
