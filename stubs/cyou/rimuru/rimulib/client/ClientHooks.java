// Stand-in for rimulib's ClientHooks (the maker's library, not available): keeps the camera, input and hand hooks the mod registers; the stand-in host has no camera, input or hand to apply them to.
package cyou.rimuru.rimulib.client;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public final class ClientHooks {

    @FunctionalInterface
    public interface Shake {
        void apply(PoseStack pose, float partialTick);
    }

    /** Rewrites a mouse turn (yaw, pitch deltas); null leaves it as it is. */
    @FunctionalInterface
    public interface TurnLimiter {
        double[] limit(double dyaw, double dpitch);
    }

    /** A direction the view should look along; null while the hook does not steer. */
    @FunctionalInterface
    public interface Look {
        Vec3 look(float partialTick);
    }

    public interface InputRemap {
        boolean active();

        Input keys(Input raw);

        Vec2 move(Input keys);
    }

    private static final List<Shake> SHAKES = new ArrayList<>();
    private static final List<BooleanSupplier> HOLD_INPUT = new ArrayList<>();
    private static final List<BooleanSupplier> FREEZE_TURN = new ArrayList<>();
    private static final List<BooleanSupplier> HIDE_HAND = new ArrayList<>();
    private static final List<TurnLimiter> TURN_LIMITERS = new ArrayList<>();
    private static final List<Look> LOOKS = new ArrayList<>();
    private static final List<InputRemap> REMAPS = new ArrayList<>();

    private ClientHooks() {}

    public static void shake(Shake hook) { SHAKES.add(hook); }

    public static void holdInput(BooleanSupplier hook) { HOLD_INPUT.add(hook); }

    public static void freezeTurn(BooleanSupplier hook) { FREEZE_TURN.add(hook); }

    public static void hideHand(BooleanSupplier hook) { HIDE_HAND.add(hook); }

    public static void limitTurn(TurnLimiter hook) { TURN_LIMITERS.add(hook); }

    public static void look(Look hook) { LOOKS.add(hook); }

    public static void remapInput(InputRemap hook) { REMAPS.add(hook); }
}
