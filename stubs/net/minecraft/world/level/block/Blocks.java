// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, with plain properties.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().air());
    public static final Block WATER = new Block(BlockBehaviour.Properties.of().liquid());
    public static final Block STONE = plain();
    public static final Block DEEPSLATE = plain();
    public static final Block COBBLED_DEEPSLATE = plain();
    public static final Block TUFF = plain();
    public static final Block BASALT = plain();
    public static final Block BLACKSTONE = plain();
    public static final Block GILDED_BLACKSTONE = plain();
    public static final Block OBSIDIAN = plain();
    public static final Block BEDROCK = plain();
    public static final Block DIRT = plain();
    public static final Block COARSE_DIRT = plain();
    /**
     * The sand, gravel and concrete powder blocks are plain blocks here, not FallingBlock ones as
     * in Minecraft, so an instanceof FallingBlock check fails for them.
     */
    public static final Block SAND = plain();
    public static final Block RED_SAND = plain();
    public static final Block SUSPICIOUS_SAND = plain();
    public static final Block GRAVEL = plain();
    public static final Block SUSPICIOUS_GRAVEL = plain();
    public static final Block SANDSTONE = plain();
    public static final Block RED_SANDSTONE = plain();
    /**
     * SNOW is a full plain block here with no layers property, unlike Minecraft's layered snow.
     */
    public static final Block SNOW = plain();
    public static final Block SNOW_BLOCK = plain();
    public static final Block BAMBOO = new Block(BlockBehaviour.Properties.of().noOcclusion());
    public static final Block MUSHROOM_STEM = plain();
    public static final Block BROWN_MUSHROOM_BLOCK = plain();
    public static final Block RED_MUSHROOM_BLOCK = plain();
    public static final Block BARRIER = new Block(BlockBehaviour.Properties.of().noOcclusion());
    public static final Block STRUCTURE_VOID = new Block(BlockBehaviour.Properties.of().noCollision());
    public static final Dyed CONCRETE = new Dyed();
    public static final Dyed CONCRETE_POWDER = new Dyed();

    private Blocks() {
    }

    private static Block plain() {
        return new Block(BlockBehaviour.Properties.of());
    }

    // The spawn rule that lets no entity spawn on a block.
    public static boolean never(BlockState state, BlockGetter level, BlockPos pos, EntityType<?> type) {
        return false;
    }

    // One block per dye colour.
    public static final class Dyed {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        private Dyed() {
            for (DyeColor color : DyeColor.values()) {
                blocks.put(color, plain());
            }
        }

        public Block pick(DyeColor color) {
            return blocks.get(color);
        }
    }
}
