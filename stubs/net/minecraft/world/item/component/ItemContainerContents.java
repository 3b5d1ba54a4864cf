// Stand-in for Minecraft's ItemContainerContents: the stacks stored in a container item (shulker box).
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        return new ItemContainerContents(items.stream().map(ItemStack::copy).toList());
    }

    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy);
    }

    @Override
    public boolean equals(Object other) {
        // The stacks are compared with ItemStack's own equals, which this stub leaves as identity,
        // whereas Minecraft compares item, count and components.
        return other instanceof ItemContainerContents contents && contents.items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
