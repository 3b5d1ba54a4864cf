// Stand-in for Minecraft's PalettedContainerFactory: the codecs for a world's section containers.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PalettedContainerFactory {
    private PalettedContainerFactory() {
    }

    public static PalettedContainerFactory create(RegistryAccess registries) {
        return new PalettedContainerFactory();
    }

    // A block-state container as the list of its 4096 state ids, in x, then z, then y order.
    public Codec<PalettedContainer<BlockState>> blockStatesContainerCodec() {
        return Codec.INT.listOf().xmap(ids -> {
            PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
            for (int index = 0; index < ids.size() && index < 4096; index++) {
                states.set(index & 15, index >> 8 & 15, index >> 4 & 15, Block.stateById(ids.get(index)));
            }
            return states;
        }, states -> {
            List<Integer> ids = new ArrayList<>(4096);
            for (int index = 0; index < 4096; index++) {
                ids.add(Block.getId(states.get(index & 15, index >> 8 & 15, index >> 4 & 15)));
            }
            return ids;
        });
    }
}
