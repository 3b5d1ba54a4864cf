package cyou.rimuru.mrityu.Il1lI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

// A buffer of streaks drawn on the GPU (IIl1l) as instanced quads: each streak is twelve floats (its
// two ends with their times, the fade time, its length, speed and kind), relative to the buffer's
// origin. Renderers keep one buffer per key, refill it when their attack changes and show it in the
// frames it should be drawn; the texture fields belong to the uploader.
public final class StreakBuffer {
    static final int MAX_STREAKS = 65536;
    private static final Map<Object, StreakBuffer> buffers = new IdentityHashMap<>();
    private static final List<StreakBuffer> shown = new ArrayList<>();

    /** The streak data, twelve floats each. */
    float[] data = new float[12 * 64];
    /** Number of streaks. */
    int count;
    /** Whether the data changed since the last upload. */
    boolean dirty = true;
    /** The uploaded texture and its rows. */
    int texture;
    int textureRows;
    /** Origin of the streak positions. */
    double originX;
    double originY;
    double originZ;
    /** Colour, brightness and glow width. */
    float colorRed = 1F;
    float colorGreen = 1F;
    float colorBlue = 1F;
    float intensity = 1F;
    float glow;
    /** Whether the streaks face the camera. */
    boolean facingCamera;
    /** Quad size. */
    float quadWidth = 1F;
    float quadHeight = 1F;
    /** Offset of the streaks' drawing. */
    float offsetX;
    float offsetY;
    float offsetZ;
    /** The time shown this frame, in seconds, and the scale it is shown at. */
    float shownTime;
    float shownScale;

    private StreakBuffer() {
    }

    /** The buffer of this key. */
    public static StreakBuffer forKey(Object key) {
        return buffers.computeIfAbsent(key, k -> new StreakBuffer());
    }

    /** Starts a new frame: no buffer is shown yet. */
    public static void beginFrame() {
        shown.clear();
    }

    /** Whether a buffer is shown this frame. */
    public static boolean anyShown() {
        return !shown.isEmpty();
    }

    /** The buffers shown this frame. */
    public static List<StreakBuffer> shownBuffers() {
        return shown;
    }

    /** Brightness of the overlay: the strongest shown buffer. */
    public static float overlayBrightness() {
        float strongest = 0F;
        for (StreakBuffer buffer : shown) {
            strongest = Math.max(strongest, buffer.intensity * buffer.shownScale);
        }
        return strongest;
    }

    /** Drops every streak. */
    public void clear() {
        count = 0;
        dirty = true;
    }

    /** Sets the origin of the streak positions. */
    public void setOrigin(Vec3 origin) {
        originX = origin.x;
        originY = origin.y;
        originZ = origin.z;
        dirty = true;
    }

    /** Colour and glow width. */
    public StreakBuffer setColor(float red, float green, float blue, float glowWidth) {
        colorRed = red;
        colorGreen = green;
        colorBlue = blue;
        glow = glowWidth;
        return this;
    }

    /** Whether the streaks face the camera. */
    public StreakBuffer setFacing(boolean facing) {
        facingCamera = facing;
        return this;
    }

    /** Quad size. */
    public StreakBuffer setQuadSize(float width, float height) {
        quadWidth = width;
        quadHeight = height;
        return this;
    }

    /** Brightness. */
    public StreakBuffer setBrightness(float brightness) {
        intensity = brightness;
        return this;
    }

    /** Offset of the streaks' drawing. */
    public StreakBuffer setOffset(float x, float y, float z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
        return this;
    }

    /** Adds a streak from a (at time ta) to b (at time tb); false when the buffer is full. */
    public boolean addStreak(double ax, double ay, double az, float ta, double bx, double by, double bz, float tb,
            float fade, float length, float speed, int kind) {
        if (count >= MAX_STREAKS) {
            return false;
        }
        if ((count + 1) * 12 > data.length) {
            data = Arrays.copyOf(data, Math.min(MAX_STREAKS, count * 2 + 1) * 12);
        }
        int o = count * 12;
        data[o] = (float) (ax - originX);
        data[o + 1] = (float) (ay - originY);
        data[o + 2] = (float) (az - originZ);
        data[o + 3] = ta;
        data[o + 4] = (float) (bx - originX);
        data[o + 5] = (float) (by - originY);
        data[o + 6] = (float) (bz - originZ);
        data[o + 7] = tb;
        data[o + 8] = fade;
        data[o + 9] = length;
        data[o + 10] = speed;
        data[o + 11] = kind;
        count++;
        dirty = true;
        return true;
    }

    /** Shows the buffer this frame at this time, in seconds, and scale. */
    public void show(float seconds, float scale) {
        shownTime = seconds;
        shownScale = scale;
        if (!shown.contains(this)) {
            shown.add(this);
        }
    }
}
