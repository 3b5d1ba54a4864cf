// Stand-in for Minecraft's Item: an item kind with its stack size, rarity and default components, and the use hooks the mod overrides.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class Item {
    private final int maxStackSize;
    private final Rarity rarity;
    private final ResourceKey<JukeboxSong> jukeboxSong;
    private final String descriptionPrefix;
    final Map<DataComponentType<?>, Object> components;

    /**
     * Minecraft's Item constructor throws unless the properties were given an item id, but this
     * stub needs no id and looks its key up in the registry only when asked.
     */
    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
        this.jukeboxSong = properties.jukeboxSong;
        this.descriptionPrefix = properties.descriptionPrefix;
        this.components = Map.copyOf(properties.components);
    }

    /** The components every stack of this item starts with. */
    public DataComponentMap components() {
        return new DataComponentMap(components);
    }

    public String getDescriptionId() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? descriptionPrefix + ".unregistered" : descriptionPrefix + "." + key.toLanguageKey();
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseTicks) {
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltipAdder, TooltipFlag flag) {
    }

    /** What tooltips are built against. */
    public interface TooltipContext {
    }

    public static class Properties {
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;
        private ResourceKey<JukeboxSong> jukeboxSong;
        private String descriptionPrefix = "item";
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties jukeboxPlayable(ResourceKey<JukeboxSong> song) {
            this.jukeboxSong = song;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.descriptionPrefix = "block";
            return this;
        }
    }
}
