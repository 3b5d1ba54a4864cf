package cyou.rimuru.mrityu.client.boss;

// What one frame of a boss model is drawn from: filled by BossModelRenderer, posed by
// I1II.prepareState and drawn by I1II.submit.
final class I1lI {
    /** Boss id. */
    int do__2;
    float ageInTicks;
    /** World position. */
    double x;
    double y;
    double z;
    /** Facing, degrees. */
    float do_;
    /** True draws nothing. */
    boolean do__3;
    /** Above 0 draws the hurt overlay. */
    float if_;
    /** Packed light. */
    int if__2;
    /** Distance from the camera; the model dissolves with it. */
    float for_;
    /** Ticks since the last hit, NaN without one. */
    float int_;
    /** Where the last hit landed, in the model's space. */
    double[] for__2;
    /** Alpha of the energy layer. */
    float new_ = 1.0F;
    /** Part transforms, 12 per part, or null when the model is not loaded. */
    double[] do__4;
    /** Transforms of the cubes that move on their own, 12 per cube. */
    double[] if__3;
}
