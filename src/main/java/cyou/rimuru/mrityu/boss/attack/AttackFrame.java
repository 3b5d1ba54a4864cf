package cyou.rimuru.mrityu.boss.attack;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The frame an attack is laid out in: its centre, the yaw its local +Z faces, the scale of local
 * offsets and the ground under it. Local vectors turn into world ones by the yaw (the same
 * rotation as {@link Shape#do__12}) after scaling.
 */
public final class AttackFrame {

    /** Ground height of a column, NaN where it is not known. */
    public interface Ground {
        double at(int x, int z);
    }

    private final Vec3 centre;
    private final float yaw;
    private final double scale;
    private final double ground;
    private final Ground height;

    public AttackFrame(Vec3 centre, float yaw, double scale, double ground, Ground height) {
        this.centre = centre;
        this.yaw = yaw;
        this.scale = scale;
        this.ground = ground;
        this.height = height;
    }

    /** The ground under the centre: the column's height where known, else the recorded ground. */
    public Vec3 groundedCentre() {
        double y = height == null ? Double.NaN : height.at(Mth.floor(centre.x), Mth.floor(centre.z));
        return new Vec3(centre.x, Double.isNaN(y) ? ground : y, centre.z);
    }

    /** World position of a point given in the frame. */
    public Vec3 toWorld(Vec3 local) {
        return centre.add(directionToWorld(local.scale(scale)));
    }

    public Vec3 toWorld(double x, double y, double z) {
        return toWorld(new Vec3(x, y, z));
    }

    /** Yaw in degrees that faces from {@code from} toward {@code to}; 0 when they share a column. */
    public static float yawToward(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        return dx * dx + dz * dz < 1.0E-9 ? 0.0F : (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    public float yaw() {
        return yaw;
    }

    public double scale() {
        return scale;
    }

    /** A world position in the frame: relative to the centre, turned back by the yaw and unscaled. */
    public Vec3 toLocal(Vec3 world) {
        Vec3 local = Shape.do__12(world.subtract(centre), -Math.toRadians(yaw));
        return scale == 0 ? local : local.scale(1.0 / scale);
    }

    /** Horizontal unit vector the frame faces. */
    public Vec3 forward() {
        return Shape.do__11(Math.toRadians(yaw));
    }

    public double ground() {
        return ground;
    }

    /** A direction given in the frame, turned into the world. */
    public Vec3 directionToWorld(Vec3 local) {
        return Shape.do__12(local, Math.toRadians(yaw));
    }

    public Vec3 centre() {
        return centre;
    }
}
