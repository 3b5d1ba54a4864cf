package cyou.rimuru.mrityu.Il1lI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

// The beams an attack draws in the current frame, in world space or in the attack's frame, and the shape
// renderer that draws them in that frame.
public final class AttackBeams {
    /** One beam from a to b, fading from the start colour to the end colour. */
    public final class Beam {
        final Vec3 from;
        final Vec3 to;
        final float width;
        final int startColor;
        final int endColor;
        final EffectRenderState state;

        Beam(Vec3 from, Vec3 to, float width, int startColor, int endColor, EffectRenderState state) {
            this.from = from;
            this.to = to;
            this.width = width;
            this.startColor = startColor;
            this.endColor = endColor;
            this.state = state;
        }

        /** Adds the beam to this frame's beams. */
        public void submit() {
            beams.add(this);
        }
    }

    final ClientAttackFrame frame;
    final List<Beam> beams = new ArrayList<>();
    final ShapeRenderer shapes;

    AttackBeams(ClientAttackFrame frame) {
        this.frame = frame;
        this.shapes = new ShapeRenderer(frame);
    }

    /** A beam from a to b, drawn once its submit() is called. */
    public Beam beam(Vec3 from, Vec3 to, float width, int startColor, int endColor, EffectRenderState state) {
        return new Beam(from, to, width, startColor, endColor, state == null ? EffectRenderState.TRANSLUCENT : state);
    }

    /** The beams of the frame that ended; the list starts empty for the next one. */
    List<Beam> drain() {
        List<Beam> drawn = List.copyOf(beams);
        beams.clear();
        return drawn;
    }
}
