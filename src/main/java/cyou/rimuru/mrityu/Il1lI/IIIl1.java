package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.TerrainBreach;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

// The column effect's part in the world: its seeded layout (TerrainBreach's segments) and, from the column's
// late stage on, how near the player stands to the column's foot.
final class IIIl1 {
    private final III1I owner;
    private final TerrainBreach.Segment[] layout;
    private double distance = Double.NaN;

    IIIl1(III1I owner, TerrainBreach.Segment[] layout) {
        this.owner = owner;
        this.layout = layout;
    }

    /** Updates the part for this tick: the column's foot and the player's position. */
    void update(ClientLevel level, Vec3 origin, Vec3 player) {
        distance = level == null ? Double.NaN : Math.hypot(player.x - origin.x, player.z - origin.z);
    }

    /** Ends the part. */
    void end() {
        distance = Double.NaN;
    }
}
