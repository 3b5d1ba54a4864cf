package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Dust thrown up from the ground where an attack lands, coloured by the kind of ground.
public final class GroundDust {
    private GroundDust() {
    }

    /** Dust colour of the kind of ground. */
    public static int colorOf(GroundKind kind) {
        return switch (kind) {
            case if_ -> 0xFFD8C48E;
            case for_ -> 0xFFF2F6FA;
            case int_ -> 0xFF9CC4E0;
            default -> 0xFF8A8378;
        };
    }

    /** A ring of dust of this radius around the centre, added to the attack's particles. */
    public static void spawnRing(IlIl attack, Vec3 center, GroundKind kind, float radius, long seed) {
        int count = Math.max(6, Math.round(radius * 6F));
        attack.getTimeline().addSeededBurst(center, count, new Vector3f(0F, 1F, 0F), 80F, radius / 10F, 20F, 0.35F,
                colorOf(kind), ParticleBursts.ParticleKind.new_, EffectRenderState.TRANSLUCENT, seed);
    }
}
