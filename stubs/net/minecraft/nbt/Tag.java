// Stand-in for Minecraft's Tag: one node of a saved-data tree (the kinds below, a list or a compound).
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
