package cyou.rimuru.mrityu.Il1lI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// The particle bursts of one running attack: each burst throws its particles from an origin into a cone
// around a direction; they fly for their lifetime, fading out, and are drawn as camera-facing quads with
// the shape renderer's emitter, one stream per render state.
public final class ParticleBursts {
    /** Particle kinds: try_ rise and slow down, new_ keep their speed. */
    public enum ParticleKind { try_, new_ }

    /** The particles of one render state, drawn in one batch. */
    static final class ParticleStream {
        final EffectRenderState state;
        final List<Burst> bursts = new ArrayList<>();

        ParticleStream(EffectRenderState state) {
            this.state = state;
        }

        /** Emits every live particle as a quad facing the camera. */
        void render(ShapeRenderer.Emitter emitter, boolean mirrored) {
            emitter.begin(state, mirrored);
            Vector3f right = emitter.axisX();
            Vector3f up = emitter.axisY();
            float[] u = {0F, 1F, 1F, 0F};
            float[] v = {0F, 0F, 1F, 1F};
            long now = System.nanoTime();
            for (Burst burst : bursts) {
                float age = (now - burst.start) / 5.0E7F;
                if (age >= burst.lifetime) {
                    continue;
                }
                float fade = 1F - age / burst.lifetime;
                int color = ArgbColors.withAlpha(burst.color, ArgbColors.alphaOf(burst.color) / 255F * fade);
                for (int i = 0; i < burst.directions.length; i++) {
                    Vec3 p = burst.position(i, age);
                    double s = burst.size * (0.5 + 0.5 * fade);
                    Vec3 r = new Vec3(right.x * s, right.y * s, right.z * s);
                    Vec3 w = new Vec3(up.x * s, up.y * s, up.z * s);
                    emitter.addQuad(p.subtract(r).subtract(w), p.add(r).subtract(w), p.add(r).add(w), p.subtract(r).add(w),
                            u, v, new int[]{color, color, color, color}, true);
                }
            }
        }
    }

    private static final class Burst {
        final Vec3 origin;
        final Vec3[] directions;
        final float speed;
        final float lifetime;
        final float size;
        final int color;
        final ParticleKind kind;
        final long start = System.nanoTime();

        Burst(Vec3 origin, Vec3[] directions, float speed, float lifetime, float size, int color, ParticleKind kind) {
            this.origin = origin;
            this.directions = directions;
            this.speed = speed;
            this.lifetime = lifetime;
            this.size = size;
            this.color = color;
            this.kind = kind;
        }

        Vec3 position(int i, float age) {
            float travel = kind == ParticleKind.try_ ? speed * lifetime * (1F - (1F - age / lifetime) * (1F - age / lifetime)) / 2F
                    : speed * age;
            return origin.add(directions[i].scale(travel));
        }
    }

    private final List<ParticleStream> streams = new ArrayList<>();

    public ParticleBursts() {
    }

    /** Throws count particles from origin into a cone of coneDegrees around direction. */
    public void addSeededBurst(Vec3 origin, int count, Vector3f direction, float coneDegrees, float speed, float lifetime,
            float size, int color, ParticleKind kind, EffectRenderState state, long seed) {
        Random random = new Random(seed);
        Vec3 axis = new Vec3(direction.x, direction.y, direction.z).normalize();
        Vec3 side = Math.abs(axis.y) < 0.9 ? axis.cross(new Vec3(0, 1, 0)).normalize() : axis.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 other = axis.cross(side);
        double maxAngle = Math.toRadians(coneDegrees);
        Vec3[] directions = new Vec3[count];
        for (int i = 0; i < count; i++) {
            double tilt = maxAngle * Math.sqrt(random.nextDouble());
            double turn = random.nextDouble() * Math.PI * 2.0;
            directions[i] = axis.scale(Math.cos(tilt))
                    .add(side.scale(Math.sin(tilt) * Math.cos(turn)))
                    .add(other.scale(Math.sin(tilt) * Math.sin(turn)));
        }
        EffectRenderState resolved = state == null ? EffectRenderState.TRANSLUCENT : state;
        streamFor(resolved).bursts.add(new Burst(origin, directions, speed, lifetime, size, color, kind));
    }

    /** Throws count particles from origin, spreading by spread of a half turn, for lifetime ticks. */
    public void addBurst(Vec3 origin, Vector3f direction, int count, float spread, float lifetime, float size, int color,
            ParticleKind kind, EffectRenderState state) {
        addSeededBurst(origin, count, direction, spread * 180F, spread, lifetime, size, color, kind, state, System.nanoTime());
    }

    private ParticleStream streamFor(EffectRenderState state) {
        for (ParticleStream stream : streams) {
            if (stream.state == state) {
                return stream;
            }
        }
        ParticleStream stream = new ParticleStream(state);
        streams.add(stream);
        return stream;
    }

    /** Ground height at or below y in the column of x and z (within 64 blocks), or far below when unknown. */
    public static double groundHeight(double x, double y, double z) {
        ClientLevel level = Minecraft.getInstance().level;
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        if (level == null || !level.hasChunk(bx >> 4, bz >> 4)) {
            return y - 64.0;
        }
        return Math.min(y, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz));
    }

    /** Drops bursts whose particles are all gone and adds the live streams to the frame's batches. */
    void collectBatches(Map<RenderType, List<Object>> batches) {
        long now = System.nanoTime();
        Iterator<ParticleStream> it = streams.iterator();
        while (it.hasNext()) {
            ParticleStream stream = it.next();
            stream.bursts.removeIf(burst -> (now - burst.start) / 5.0E7F >= burst.lifetime);
            if (stream.bursts.isEmpty()) {
                it.remove();
            } else {
                batches.computeIfAbsent(stream.state.renderType(), type -> new ArrayList<>()).add(stream);
            }
        }
    }
}
