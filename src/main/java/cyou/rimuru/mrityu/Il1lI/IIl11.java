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
public final class IIl11 {
    static final int MAX_STREAKS = 65536;
    private static final Map<Object, IIl11> buffers = new IdentityHashMap<>();
    private static final List<IIl11> shown = new ArrayList<>();

    /** The streak data, twelve floats each. */
    float[] do__5 = new float[12 * 64];
    /** Number of streaks. */
    int new_;
    /** Whether the data changed since the last upload. */
    boolean if__3 = true;
    /** The uploaded texture and its rows. */
    int try__2;
    int byte__2;
    /** Origin of the streak positions. */
    double do__7;
    double if__4;
    double for__3;
    /** Colour, brightness and glow width. */
    float char_ = 1F;
    float else_ = 1F;
    float enum_ = 1F;
    float long_ = 1F;
    float glow;
    /** Whether the streaks face the camera. */
    boolean do__6;
    /** Quad size. */
    float try_ = 1F;
    float byte_ = 1F;
    /** Offset of the streaks' drawing. */
    float if__2;
    float for__2;
    float int__2;
    /** The time shown this frame, in seconds, and the scale it is shown at. */
    float new__2;
    float goto_;

    private IIl11() {
    }

    /** The buffer of this key. */
    public static IIl11 do_(Object key) {
        return buffers.computeIfAbsent(key, k -> new IIl11());
    }

    /** Starts a new frame: no buffer is shown yet. */
    public static void if_() {
        shown.clear();
    }

    /** Whether a buffer is shown this frame. */
    public static boolean do__12() {
        return !shown.isEmpty();
    }

    /** The buffers shown this frame. */
    public static List<IIl11> do__13() {
        return shown;
    }

    /** Brightness of the overlay: the strongest shown buffer. */
    public static float do__14() {
        float strongest = 0F;
        for (IIl11 buffer : shown) {
            strongest = Math.max(strongest, buffer.long_ * buffer.goto_);
        }
        return strongest;
    }

    /** Drops every streak. */
    public void do__8() {
        new_ = 0;
        if__3 = true;
    }

    /** Sets the origin of the streak positions. */
    public void do__2(Vec3 origin) {
        do__7 = origin.x;
        if__4 = origin.y;
        for__3 = origin.z;
        if__3 = true;
    }

    /** Colour and glow width. */
    public IIl11 do__3(float red, float green, float blue, float glowWidth) {
        char_ = red;
        else_ = green;
        enum_ = blue;
        glow = glowWidth;
        return this;
    }

    /** Whether the streaks face the camera. */
    public IIl11 do__4(boolean facing) {
        do__6 = facing;
        return this;
    }

    /** Quad size. */
    public IIl11 do__5(float width, float height) {
        try_ = width;
        byte_ = height;
        return this;
    }

    /** Brightness. */
    public IIl11 do__6(float brightness) {
        long_ = brightness;
        return this;
    }

    /** Offset of the streaks' drawing. */
    public IIl11 do__7(float x, float y, float z) {
        if__2 = x;
        for__2 = y;
        int__2 = z;
        return this;
    }

    /** Adds a streak from a (at time ta) to b (at time tb); false when the buffer is full. */
    public boolean do__10(double ax, double ay, double az, float ta, double bx, double by, double bz, float tb,
            float fade, float length, float speed, int kind) {
        if (new_ >= MAX_STREAKS) {
            return false;
        }
        if ((new_ + 1) * 12 > do__5.length) {
            do__5 = Arrays.copyOf(do__5, Math.min(MAX_STREAKS, new_ * 2 + 1) * 12);
        }
        int o = new_ * 12;
        do__5[o] = (float) (ax - do__7);
        do__5[o + 1] = (float) (ay - if__4);
        do__5[o + 2] = (float) (az - for__3);
        do__5[o + 3] = ta;
        do__5[o + 4] = (float) (bx - do__7);
        do__5[o + 5] = (float) (by - if__4);
        do__5[o + 6] = (float) (bz - for__3);
        do__5[o + 7] = tb;
        do__5[o + 8] = fade;
        do__5[o + 9] = length;
        do__5[o + 10] = speed;
        do__5[o + 11] = kind;
        new_++;
        if__3 = true;
        return true;
    }

    /** Shows the buffer this frame at this time, in seconds, and scale. */
    public void do__11(float seconds, float scale) {
        new__2 = seconds;
        goto_ = scale;
        if (!shown.contains(this)) {
            shown.add(this);
        }
    }
}
