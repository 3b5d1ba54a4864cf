// Stand-in for Minecraft's DoubleTag: one double value.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    @Override
    public Number box() {
        return value;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }
}
