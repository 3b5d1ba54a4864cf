// Stand-in for Minecraft's FloatTag: one float value.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    @Override
    public Number box() {
        return value;
    }

    @Override
    public FloatTag copy() {
        return this;
    }
}
