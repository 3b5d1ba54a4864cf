package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.IIlI;

import net.minecraft.world.phys.Vec3;

// The frame a running attack is drawn in on the client: its pose (centre, yaw, scale, ground) and the
// conversions between that frame and the world.
public final class I11l {
    /** The attack's pose. */
    public final IIlI do__4;
    /** Scale of the frame's offsets. */
    public final double new_;

    I11l(IIlI pose) {
        this.do__4 = pose;
        this.new_ = pose.do__6();
    }

    /** The attack's centre. */
    public Vec3 do__2() {
        return do__4.for__2();
    }

    /** World position of a point of the frame. */
    public Vec3 do__5(double x, double y, double z) {
        return do__4.do__3(x, y, z);
    }

    /** World position of a position of the frame. */
    public Vec3 int_(Vec3 local) {
        return do__4.do__2(local);
    }

    /** A world position in the frame. */
    public Vec3 new_(Vec3 world) {
        return do__4.if_(world);
    }

    /** A direction of the frame in the world. */
    public Vec3 try_(Vec3 local) {
        return do__4.for_(local);
    }

    /** A world direction in the frame. */
    public Vec3 byte_(Vec3 world) {
        return do__4.if_(do__4.for__2().add(world));
    }
}
