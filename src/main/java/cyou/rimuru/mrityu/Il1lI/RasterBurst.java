package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.render.ScreenFx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

// A raster burst the server starts with an RasterBurstPayload, outside the local effect too: for LENGTH ticks the
// screen gets the look of II11I's combo effect, aberration and shake falling off quadratically, grain
// linearly, and stepped frames during the first half.
public final class RasterBurst {
    private static final int LENGTH = 18;
    private static int age = -1;

    private RasterBurst() {
    }

    /** Starts the burst again from its beginning. */
    public static void start(RasterBurstPayload payload) {
        age = 0;
    }

    public static void tick(Minecraft mc) {
        if (mc.level == null || age >= LENGTH) {
            age = -1;
        } else if (age >= 0) {
            age++;
        }
    }

    public static boolean isActive() {
        return age >= 0;
    }

    public static void apply(ScreenFx fx, float partialTick) {
        if (age < 0) {
            return;
        }
        float progress = Mth.clamp((age + partialTick) / LENGTH, 0.0F, 1.0F);
        float decay = (1.0F - progress) * (1.0F - progress);
        fx.tape = Math.max(fx.tape, 1.0F);
        fx.aberration = Math.max(fx.aberration, 1.1F * decay);
        fx.grain = Math.max(fx.grain, 0.5F * (1.0F - progress));
        fx.shake = Math.max(fx.shake, 0.35F * decay);
        if (progress < 0.5F) {
            fx.stepFps = fx.stepFps > 0.0F ? Math.min(fx.stepFps, 9.0F) : 9.0F;
        }
    }
}
