package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.III1.III1_2;

import java.util.EnumMap;
import java.util.Map;

// The attack stages shown in the current frame: for each stage kind the strongest strength asked for,
// by effects or by emitters. An emitter counts while its owner, a boss, is in the client's level, and
// fades with its distance from the camera, to nothing at EMITTER_RANGE blocks. The frame token changes
// each time a frame starts (do_).
public final class IIll1 {
    private static final Map<III1_2, Float> strengths = new EnumMap<>(III1_2.class);
    private static long frame;
    static final double EMITTER_RANGE = 64.0D;

    private IIll1() {
    }

    /** Starts a new frame. */
    public static void do_() {
        strengths.clear();
        frame++;
    }

    /** Token of the current frame. */
    public static long do__2() {
        return frame;
    }

    /** The stage's strength, or its share of all stages' strength when shared is set. */
    public static float do__3(III1_2 kind, boolean shared) {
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
    public static void do__4(III1_2 kind, float strength, float weight) {
        strengths.merge(kind, Math.max(0F, strength * weight), Math::max);
    }

    /** Asks for the stage from an emitter of this owner at a position. */
    public static void do__5(III1_2 kind, int owner, net.minecraft.world.phys.Vec3 at, float strength) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (II1ll.do__3(minecraft, owner) == null) {
            return;
        }
        double distance = at.distanceTo(minecraft.gameRenderer.mainCamera().position());
        do__4(kind, strength, (float) Math.max(0.0D, 1.0D - distance / EMITTER_RANGE));
    }

    /** The strongest stage. */
    public static float do__6() {
        float strongest = 0F;
        for (float value : strengths.values()) {
            strongest = Math.max(strongest, value);
        }
        return strongest;
    }

    /** Strength of the first, second and third stage kind. */
    public static float if_() {
        return strengths.getOrDefault(III1_2.values()[0], 0F);
    }

    public static float for_() {
        return strengths.getOrDefault(III1_2.values()[1], 0F);
    }

    public static float int_() {
        return strengths.getOrDefault(III1_2.values()[2], 0F);
    }
}
