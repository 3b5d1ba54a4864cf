package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

// The rings the dawn sends out from the arena centre: MARKERS markers on a circle at the ground, one
// after another, each riding a wave that spreads at SPEED blocks a tick; the same wave lights models by
// their distance from a hit.
public final class DawnRings {
    static final int MARKERS = 9;
    static final float SPEED = 0.8F;
    static final float STAGGER = 6F;
    static final float WIDTH = 2.5F;
    static final float FADE = 120F;

    private static Vec3 center;
    private static float yaw;
    private static int groundY;
    private static long startTick;

    private DawnRings() {
    }

    /** Starts the rings around the centre, the first marker facing yaw, at the ground height. */
    public static void start(Vec3 origin, float facing, int ground) {
        Minecraft minecraft = Minecraft.getInstance();
        center = origin;
        yaw = facing;
        groundY = ground;
        startTick = minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    /** Stops the rings. */
    public static void stop() {
        center = null;
    }

    private static float time(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0F : minecraft.level.getGameTime() - startTick + partialTick;
    }

    /** The markers' positions, or null without rings. */
    public static Vec3[] markerPositions(float partialTick) {
        if (center == null) {
            return null;
        }
        float t = time(partialTick);
        Vec3[] markers = new Vec3[MARKERS];
        for (int i = 0; i < MARKERS; i++) {
            float age = t - i * STAGGER;
            if (age < 0F) {
                continue;
            }
            double angle = Math.toRadians(yaw) + i * Math.PI * 2.0 / MARKERS;
            double radius = age * SPEED;
            markers[i] = new Vec3(center.x - Math.sin(angle) * radius, groundY + 1.0, center.z + Math.cos(angle) * radius);
        }
        return markers;
    }

    /** The markers' fades, or null without rings. */
    public static float[] markerFades(float partialTick) {
        if (center == null) {
            return null;
        }
        float t = time(partialTick);
        float[] fades = new float[MARKERS];
        for (int i = 0; i < MARKERS; i++) {
            float age = t - i * STAGGER;
            fades[i] = age < 0F ? 0F : Easing.smoothStep(age / 10F) * (1F - Easing.smoothStep(age / FADE));
        }
        return fades;
    }

    /** Light of the wave at this distance from its start, this many ticks after it. */
    public static float waveLight(double distance, float ticks) {
        if (ticks < 0F) {
            return 0F;
        }
        double front = ticks * SPEED;
        float band = (float) Math.max(0.0, 1.0 - Math.abs(distance - front) / WIDTH);
        return band * (1F - Easing.smoothStep(ticks / FADE));
    }
}
