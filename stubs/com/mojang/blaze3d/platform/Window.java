// Stand-in for Minecraft's Window: sizes and GUI scale of a window that is never opened (no native handle).
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.platform.cursor.CursorType;

public final class Window {
    private final int screenWidth;
    private final int screenHeight;
    private final int width;
    private final int height;
    private final int guiScale;
    private CursorType cursor = CursorType.DEFAULT;

    public Window(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.width = width;
        this.height = height;
        // Automatic GUI scale: the largest that leaves at least 320x240 scaled pixels.
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        this.guiScale = scale;
    }

    /** The native window handle; 0, as no native window exists. */
    public long handle() {
        return 0L;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }

    public void selectCursor(CursorType cursor) {
        this.cursor = cursor;
    }
}
