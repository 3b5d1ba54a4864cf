// Stand-in for Minecraft's CursorTypes: the standard cursor shapes.
package com.mojang.blaze3d.platform.cursor;

public final class CursorTypes {
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");
    public static final CursorType NOT_ALLOWED = new CursorType("not_allowed");

    private CursorTypes() {
    }
}
