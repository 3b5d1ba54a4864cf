package cyou.rimuru.mrityu.Il1lI;

// Easing curves over a 0..1 ramp, for effect timelines.
public final class Easing {
    private Easing() {
    }

    private static float clamp(float t) {
        return t < 0F ? 0F : t > 1F ? 1F : t;
    }

    /** Smooth step of the clamped ramp. */
    public static float smoothStep(float t) {
        t = clamp(t);
        return t * t * (3F - 2F * t);
    }

    /** Curve of this kind over the clamped ramp: 0 smooth step, 1 ease in, 2 ease out, 3 ease in and out. */
    public static float curve(int kind, float t) {
        t = clamp(t);
        return switch (kind) {
            case 1 -> t * t;
            case 2 -> 1F - (1F - t) * (1F - t);
            case 3 -> t < 0.5F ? 4F * t * t * t : 1F - (float) Math.pow(-2F * t + 2F, 3) / 2F;
            default -> t * t * (3F - 2F * t);
        };
    }

    /** A pulse at start: 1 there, falling along the curve of this kind to 0 over length ticks; 0 before start. */
    public static float pulse(int kind, float time, float start, float length) {
        return time < start ? 0F : 1F - curve(kind, (time - start) / length);
    }

    /** Linear ramp for the time elapsed since start, over length ticks. */
    public static float ramp(float time, float start, float length) {
        return clamp((time - start) / length);
    }

    /** Rises smoothly from start to peak, then falls smoothly to end. */
    public static float riseAndFall(float time, float start, float peak, float end) {
        return smoothStep((time - start) / (peak - start)) * (1F - smoothStep((time - peak) / (end - peak)));
    }
}
