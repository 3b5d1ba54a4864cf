package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.Il1I;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A block state change on the server tells the rewind recorder when the block's chunk was last touched. */
@Mixin(ServerLevel.class)
abstract class ServerLevelBlockMixin {

    @Inject(method = "updatePOIOnBlockStateChange", at = @At("HEAD"))
    private void mrityu$chunkTouched(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        Il1I.onChunkTouched((ServerLevel) (Object) this, pos);
    }
}
