// Stand-in for Minecraft's CursorType: a named mouse cursor shape.
package com.mojang.blaze3d.platform.cursor;

public final class CursorType {
    public static final CursorType DEFAULT = new CursorType("default");

    private final String name;

    public CursorType(String name) {
        this.name = name;
    }
}
