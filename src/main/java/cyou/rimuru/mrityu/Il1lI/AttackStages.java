package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow;

import java.util.EnumMap;
import java.util.Map;

// The attack stages shown in the current frame: for each stage kind the strongest strength asked for,
// by effects or by emitters. An emitter counts while its owner, a boss, is in the client's level, and
// fades with its distance from the camera, to nothing at EMITTER_RANGE blocks. The frame token changes
// each time a frame starts (beginFrame).
public final class AttackStages {
    private static final Map<TimingRow, Float> strengths = new EnumMap<>(TimingRow.class);
    private static long frame;
    static final double EMITTER_RANGE = 64.0D;

    private AttackStages() {
    }

    /** Starts a new frame. */
    public static void beginFrame() {
        strengths.clear();
        frame++;
    }

    /** Token of the current frame. */
    public static long frameToken() {
        return frame;
    }

    /** The stage's strength, or its share of all stages' strength when shared is set. */
    public static float strength(TimingRow kind, boolean shared) {
        float strength = strengths.getOrDefault(kind, 0F);
        if (!shared) {
            return strength;
        }
        float total = 0F;
        for (float value : strengths.values()) {
            total += value;
        }
        return total <= 0F ? 0F : strength / total;
    }

    /** Asks for the stage at strength times weight. */
    public static void request(TimingRow kind, float strength, float weight) {
        strengths.merge(kind, Math.max(0F, strength * weight), Math::max);
    }

    /** Asks for the stage from an emitter of this owner at a position. */
    public static void requestFromEmitter(TimingRow kind, int owner, net.minecraft.world.phys.Vec3 at, float strength) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (BossRegistry.find(minecraft, owner) == null) {
            return;
        }
        double distance = at.distanceTo(minecraft.gameRenderer.mainCamera().position());
        request(kind, strength, (float) Math.max(0.0D, 1.0D - distance / EMITTER_RANGE));
    }

    /** The strongest stage. */
    public static float strongest() {
        float strongest = 0F;
        for (float value : strengths.values()) {
            strongest = Math.max(strongest, value);
        }
        return strongest;
    }

    /** Strength of the first, second and third stage kind. */
    public static float firstStrength() {
        return strengths.getOrDefault(TimingRow.values()[0], 0F);
    }

    public static float secondStrength() {
        return strengths.getOrDefault(TimingRow.values()[1], 0F);
    }

    public static float thirdStrength() {
        return strengths.getOrDefault(TimingRow.values()[2], 0F);
    }
}
