package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.world.phys.Vec3;

// Resolves the named positions of a running attack in its frame: the centre, its first point and the
// entity it follows.
public final class PositionResolver {
    /** Named positions: do_ the frame's centre, if_ the first point, for_ the followed entity. */
    public enum NamedPosition { do_, if_, for_ }

    /** A named position, or one of the attack's points when index is not negative. */
    public record PositionReference(NamedPosition kind, int index) {
    }

    private final IlIl attack;

    PositionResolver(IlIl attack) {
        this.attack = attack;
    }

    /** The named position in the attack's frame. */
    public Vec3 framePosition(NamedPosition kind) {
        return switch (kind) {
            case do_ -> Vec3.ZERO;
            case if_ -> attack.transform.toFrame(attack.getPoint(0));
            case for_ -> attack.transform.toFrame(attack.getEntityPosition());
        };
    }

    /** The world position of the reference. */
    public Vec3 worldPosition(PositionReference reference) {
        return reference.index() >= 0 ? attack.getPoint(reference.index()) : attack.transform.toWorld(framePosition(reference.kind()));
    }
}
