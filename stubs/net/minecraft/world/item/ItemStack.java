// Stand-in for Minecraft's ItemStack: an item, a count and the stack's components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    /** Writes a stack as its item id and count; its components are not written. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) return DataResult.error("Unregistered item in stack");
            return DataResult.success(ops.createMap(Map.of("id", ops.createString(id.toString()),
                    "count", ops.createInt(stack.getCount()))));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                // Minecraft's codec lets count be left out (reading it as 1), limits it to 1 to 99
                // and rejects air, but this stub needs count and takes any number and any
                // registered item.
                if (!fields.containsKey("id") || !fields.containsKey("count")) return DataResult.error("Missing id or count");
                return ops.getStringValue(fields.get("id")).flatMap(name -> {
                    int colon = name.indexOf(':');
                    Identifier id = colon < 0 ? Identifier.withDefaultNamespace(name)
                            : Identifier.fromNamespaceAndPath(name.substring(0, colon), name.substring(colon + 1));
                    return BuiltInRegistries.ITEM.get(ResourceKey.create(Registries.ITEM, id))
                            .map(item -> ops.getNumberValue(fields.get("count"))
                                    .map(count -> new ItemStack(item.value(), count.intValue())))
                            .orElseGet(() -> DataResult.error("Unknown item " + id));
                });
            });
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, new HashMap<>(item.components));
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new HashMap<>(components));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public Component getHoverName() {
        // The name here always comes from the item's translated name, whereas Minecraft's stack
        // first uses a custom name or item name component when one is set.
        return Component.translatable(getItem().getDescriptionId());
    }

    /** Items carry no durability in the stand-in, so nothing wears out. */
    public void hurtAndBreak(int amount, LivingEntity owner, EquipmentSlot slot) {
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) return first.isEmpty() && second.isEmpty();
        return first.item == second.item && first.components.equals(second.components);
    }
}
