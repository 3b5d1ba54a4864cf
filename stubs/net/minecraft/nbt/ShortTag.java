// Stand-in for Minecraft's ShortTag: one short value.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    @Override
    public Number box() {
        return value;
    }

    @Override
    public ShortTag copy() {
        return this;
    }
}
