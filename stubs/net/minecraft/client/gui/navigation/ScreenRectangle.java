// Stand-in for Minecraft's ScreenRectangle: a rectangle on the screen (used as a scissor area).
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
