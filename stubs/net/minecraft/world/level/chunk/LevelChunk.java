// Stand-in for Minecraft's LevelChunk: a 16-wide column of sections and its block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    // An all-air chunk.
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[getSectionIndexFromSectionY(level.getMaxY() >> 4) + 1];
        for (int index = 0; index < sections.length; index++) {
            sections[index] = new LevelChunkSection();
        }
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionIndex(int y) {
        return getSectionIndexFromSectionY(y >> 4);
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (level.getMinY() >> 4);
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + (level.getMinY() >> 4);
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    // Returns the state that was there, or null when nothing changed; a changed block loses its block entity.
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return null;
        }
        // Unlike Minecraft, no placement or removal callbacks run and no block entity is made for
        // the new state, so one appears only through getBlockEntity with IMMEDIATE or through
        // addAndRegisterBlockEntity.
        BlockState previous = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (previous == state) {
            return null;
        }
        if (previous.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
        }
        return previous;
    }

    // The y of the column's top block counted by the type, or one below the world when there is none.
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(cursor.set(x & 15, y, z & 15)))) {
                return y;
            }
        }
        return level.getMinY() - 1;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return getBlockEntity(pos, EntityCreationType.CHECK);
    }

    // IMMEDIATE makes the block entity when the block should hold one and none is there yet.
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity == null && creationType == EntityCreationType.IMMEDIATE) {
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock block) {
                blockEntity = block.newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    addAndRegisterBlockEntity(blockEntity);
                }
            }
        }
        return blockEntity;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /**
     * The entity is stored as given, without Minecraft's check that the block at its position
     * holds block entities and without setting up its level or ticker.
     */
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    public enum EntityCreationType {
        IMMEDIATE,
        CHECK
    }
}
