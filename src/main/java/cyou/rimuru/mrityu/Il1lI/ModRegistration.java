/*
 * Adds items and blocks to the built-in registries. Each method first builds the object by
 * applying the factory to the given properties, then registers it under the key's identifier and
 * returns the registered instance.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

// Registers the mod's items and blocks under their keys: the factory builds each from its properties.
public final class ModRegistration {
    /**
     * The private constructor keeps the class a holder of static helpers.
     */
    private ModRegistration() {
    }

    public static Item registerItem(ResourceKey<Item> key, Function<Item.Properties, Item> factory, Item.Properties properties) {
        // The factory runs before registration, so the properties must be complete when passed in.
        return Registry.register(BuiltInRegistries.ITEM, key.identifier(), factory.apply(properties));
    }

    public static Block registerBlock(ResourceKey<Block> key, Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties properties) {
        // Blocks follow the same path as items, but go into the block registry.
        return Registry.register(BuiltInRegistries.BLOCK, key.identifier(), factory.apply(properties));
    }
}
