// Stand-in for Minecraft's LevelChunkSection: the block states of one 16x16x16 cube (biomes are carried, not used).
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<?> biomes;
    /**
     * Only non-air blocks are counted, whereas Minecraft's section also counts randomly ticking
     * blocks and fluid states.
     */
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<?> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    // An all-air section.
    LevelChunkSection() {
        this(new PalettedContainer<>(Blocks.AIR.defaultBlockState()), new PalettedContainer<>(null));
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState previous = states.getAndSet(x, y, z, state);
        if (!previous.isAir()) {
            nonEmptyBlockCount--;
        }
        if (!state.isAir()) {
            nonEmptyBlockCount++;
        }
        return previous;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public void recalcBlockCounts() {
        int count = 0;
        for (Map.Entry<Object, Integer> entry : states.palette().entrySet()) {
            if (!((BlockState) entry.getKey()).isAir()) {
                count += entry.getValue();
            }
        }
        nonEmptyBlockCount = count;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainer<?> getBiomes() {
        return biomes;
    }
}
