// Stand-in for Minecraft's GuiMetadataSection: the "gui" metadata of a sprite (its scaling).
package net.minecraft.client.resources.metadata.gui;

import net.minecraft.client.resources.metadata.MetadataSectionType;

public record GuiMetadataSection(GuiSpriteScaling scaling) {
    public static final GuiMetadataSection DEFAULT = new GuiMetadataSection(GuiSpriteScaling.DEFAULT);
    public static final MetadataSectionType<GuiMetadataSection> TYPE = new MetadataSectionType<>("gui");
}
