// Stand-in for Minecraft's BundleContents: the stacks inside a bundle.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public record BundleContents(List<ItemStack> items) {
    public Iterable<ItemStack> itemCopies() {
        return items.stream().map(ItemStack::copy).toList();
    }

    public BundleContents copyWithContents(Stream<ItemStack> contents) {
        return new BundleContents(contents.map(ItemStack::copy).toList());
    }
}
