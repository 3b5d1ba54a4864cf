package cyou.rimuru.mrityu.mixin;

import cyou.rimuru.mrityu.boss.Il1I;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Before a block of a chunk is written, the rewind recorder captures the section that holds it. */
@Mixin(LevelChunk.class)
abstract class ChunkSectionMixin {

    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void mrityu$section(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> cir) {
        Il1I.onChunkSection((LevelChunk) (Object) this, pos.getX(), pos.getY(), pos.getZ());
    }
}
