package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.AttackFrame;

import net.minecraft.world.phys.Vec3;

// The frame a running attack is drawn in on the client: its pose (centre, yaw, scale, ground) and the
// conversions between that frame and the world.
public final class ClientAttackFrame {
    /** The attack's pose. */
    public final AttackFrame pose;
    /** Scale of the frame's offsets. */
    public final double scale;

    ClientAttackFrame(AttackFrame pose) {
        this.pose = pose;
        this.scale = pose.scale();
    }

    /** The attack's centre. */
    public Vec3 center() {
        return pose.centre();
    }

    /** World position of a point of the frame. */
    public Vec3 toWorld(double x, double y, double z) {
        return pose.toWorld(x, y, z);
    }

    /** World position of a position of the frame. */
    public Vec3 toWorld(Vec3 local) {
        return pose.toWorld(local);
    }

    /** A world position in the frame. */
    public Vec3 toFrame(Vec3 world) {
        return pose.toLocal(world);
    }

    /** A direction of the frame in the world. */
    public Vec3 directionToWorld(Vec3 local) {
        return pose.directionToWorld(local);
    }

    /** A world direction in the frame. */
    public Vec3 directionToFrame(Vec3 world) {
        return pose.toLocal(pose.centre().add(world));
    }
}
