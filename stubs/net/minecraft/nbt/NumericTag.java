// Stand-in for Minecraft's NumericTag: a tag that holds one number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
