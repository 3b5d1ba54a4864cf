// Stand-in for Minecraft's MetadataSectionType: the name of a metadata section and the type read from it.
package net.minecraft.client.resources.metadata;

public record MetadataSectionType<T>(String name) {
}
