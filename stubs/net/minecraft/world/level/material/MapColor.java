// Stand-in for Minecraft's MapColor: the map colour a block is drawn with (kept as an id only).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor SNOW = new MapColor(1);
    public static final MapColor METAL = new MapColor(2);
    public static final MapColor GOLD = new MapColor(3);
    public static final MapColor COLOR_BLACK = new MapColor(4);
    public static final MapColor CRIMSON_NYLIUM = new MapColor(5);
    public static final MapColor DEEPSLATE = new MapColor(6);

    public final int id;

    private MapColor(int id) {
        this.id = id;
    }
}
