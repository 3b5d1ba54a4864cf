// Stand-in for Minecraft's StringTag: one string value.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override
    public StringTag copy() {
        return this;
    }
}
