package cyou.rimuru.mrityu.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;

import cyou.rimuru.mrityu.Il1lI.II1ll;
import cyou.rimuru.mrityu.boss.II1l;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

// Draws the bosses the client holds after the level's entities: each is posed by I1II.prepareState
// from a fresh I1lI and handed to I1II.submit at its place relative to the camera.
public final class BossModelRenderer {
    private static final int FULL_BRIGHT = 15728880;

    private BossModelRenderer() {
    }

    public static void register() {
        LevelRenderEvents.AFTER_ENTITIES.register(context -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) {
                return;
            }
            float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            Vec3 camera = minecraft.gameRenderer.mainCamera().position();
            PoseStack poseStack = context.poseStack();
            for (II1l boss : II1ll.do_(minecraft)) {
                I1lI state = stateOf(boss, partialTick, camera);
                if (state.do__3) {
                    continue;
                }
                I1II.prepareState(boss, state, partialTick);
                poseStack.pushPose();
                poseStack.translate(state.x - camera.x, state.y - camera.y, state.z - camera.z);
                I1II.submit(state, poseStack, context.submitNodeCollector());
                poseStack.popPose();
            }
        });
    }

    static I1lI stateOf(II1l boss, float partialTick, Vec3 camera) {
        I1lI state = new I1lI();
        Vec3 position = boss.do__12(partialTick);
        state.do__2 = boss.else_();
        state.ageInTicks = boss.catch_ + partialTick;
        state.x = position.x;
        state.y = position.y;
        state.z = position.z;
        state.do_ = Mth.rotLerp(partialTick, boss.enum_, boss.else_);
        state.do__3 = boss.try_();
        state.if_ = boss.class_;
        state.if__2 = FULL_BRIGHT;
        state.for_ = (float) position.distanceTo(camera);
        state.int_ = Float.NaN;
        return state;
    }
}
