package cyou.rimuru.mrityu.client.boss;

// What one frame of a boss model is drawn from: filled by BossModelRenderer, posed by
// I1II.prepareState and drawn by I1II.submit.
final class BossRenderState {
    /** Boss id. */
    int bossId;
    float ageInTicks;
    /** World position. */
    double x;
    double y;
    double z;
    /** Facing, degrees. */
    float yaw;
    /** True draws nothing. */
    boolean removed;
    /** Above 0 draws the hurt overlay. */
    float hurtTime;
    /** Packed light. */
    int packedLight;
    /** Distance from the camera; the model dissolves with it. */
    float cameraDistance;
    /** Ticks since the last hit, NaN without one. */
    float ticksSinceHit;
    /** Where the last hit landed, in the model's space. */
    double[] hitOrigin;
    /** Alpha of the energy layer. */
    float energyAlpha = 1.0F;
    /** Part transforms, 12 per part, or null when the model is not loaded. */
    double[] transforms;
    /** Transforms of the cubes that move on their own, 12 per cube. */
    double[] cubeTransforms;
}
