// Stand-in for Minecraft's ChatFormatting: the named chat colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    YELLOW(0xFFFF55);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
