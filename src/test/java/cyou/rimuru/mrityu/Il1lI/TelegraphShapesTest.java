package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * Draws AttackBeams and ParticleBursts through AttackRuntime.draw into a collector that renders
 * each submitted geometry on the spot and counts the vertices written, so the tests can see what a
 * draw emits. Beams are drawn once after they are submitted; particles are drawn for as long as
 * they live.
 */
class TelegraphShapesTest {

    /** Runs each submitted geometry at once and counts the vertices it writes. */
    private static final class Counting extends SubmitNodeCollector implements VertexConsumer {
        /**
         * Counts addVertex calls only; the setters return this so vertex chains still complete.
         */
        int vertices;

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            renderer.render(poseStack.last(), this);
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    }

    /**
     * A fresh collector is built for each call, so the count covers this one draw; the work budget
     * starts at ShapeRenderer.MAX_WORK so no limit below the maximum is applied.
     */
    private static int draw(AttackBeams beams, ParticleBursts particles) {
        Counting collector = new Counting();
        AttackRuntime.draw(beams, particles, new PoseStack(), collector, new Camera(), new int[] {ShapeRenderer.MAX_WORK},
                Double.NaN);
        return collector.vertices;
    }

    @Test
    void theBeamsOfAFrameAreDrawnOnceAfterItAndTheParticlesWhileTheyLive() {
        AttackBeams beams = new AttackBeams(null);
        // Submits one beam for the frame; nothing is drawn until draw runs.
        beams.beam(new Vec3(0, 64, 4), new Vec3(0, 70, 4), 0.2F, 0xFFFFFFFF, 0x40FFFFFF, EffectRenderState.BEAM).submit();
        // The first draw after submission emits the beam's vertices.
        assertTrue(draw(beams, null) > 0);
        // The second draw emits nothing, so a beam is consumed by the draw that follows its frame.
        assertEquals(0, draw(beams, null));
        ParticleBursts particles = new ParticleBursts();
        particles.addSeededBurst(new Vec3(0, 64, 4), 6, new Vector3f(0, 1, 0), 80F, 0.3F, 20F, 0.35F, 0xFF8A8378,
                ParticleBursts.ParticleKind.new_, EffectRenderState.TRANSLUCENT, 1L);
        // A fresh AttackBeams adds no beam vertices; six particles at four vertices each give 24.
        assertEquals(6 * 4, draw(new AttackBeams(null), particles));
    }
}
