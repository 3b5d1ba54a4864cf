package cyou.rimuru.mrityu.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;

import cyou.rimuru.mrityu.Il1lI.BossRegistry;
import cyou.rimuru.mrityu.boss.II1l;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

// Draws the bosses the client holds after the level's entities: each is posed by I1II.prepareState
// from a fresh BossRenderState, lit by the level at its middle, with the glow of its last hit (DamageNumbers.addDamage hands
// every hit over), and handed to I1II.submit at its place relative to the camera.
public final class BossModelRenderer {
    /** Ticks a hit lights the model: as long as the wave of Il1lI.DawnRings.do__5 lasts. */
    private static final float HIT_GLOW_TICKS = 120F;
    /** Per boss id: game time of its last hit and where it landed in the model's space, x, y, z. */
    private static final Int2ObjectOpenHashMap<double[]> HITS = new Int2ObjectOpenHashMap<>();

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
            for (II1l boss : BossRegistry.all(minecraft)) {
                BossRenderState state = stateOf(boss, partialTick, camera);
                if (state.removed) {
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

    /** Keeps the last hit on the boss, landed at the given place, in the space of its model as it stands now. */
    static void hit(int bossId, Vec3 at) {
        Minecraft minecraft = Minecraft.getInstance();
        II1l boss = BossRegistry.find(minecraft, bossId);
        if (boss != null) {
            hit(bossId, minecraft.level.getGameTime(), at, boss.position(), boss.else_);
        }
    }

    /** Keeps a hit landed at the given place on a boss standing at this position and yaw. */
    static void hit(int bossId, long gameTime, Vec3 at, Vec3 position, float yaw) {
        Vector3d local = new Vector3d(at.x - position.x, at.y - position.y, at.z - position.z)
                .rotateY(Math.toRadians(yaw)).div(BossAnchors.UNIT);
        HITS.put(bossId, new double[] {gameTime, local.x, local.y - BossAnchors.LIFT, local.z});
    }

    static BossRenderState stateOf(II1l boss, float partialTick, Vec3 camera) {
        BossRenderState state = new BossRenderState();
        Vec3 position = boss.getPosition(partialTick);
        state.bossId = boss.getId();
        state.ageInTicks = boss.catch_ + partialTick;
        state.x = position.x;
        state.y = position.y;
        state.z = position.z;
        state.yaw = Mth.rotLerp(partialTick, boss.enum_, boss.else_);
        state.removed = boss.isRemoved();
        state.hurtTime = boss.class_;
        BlockPos middle = BlockPos.containing(boss.getBoundingBox().getCenter());
        state.packedLight = LightCoordsUtil.pack(boss.getLevel().getBrightness(LightLayer.BLOCK, middle),
                boss.getLevel().getBrightness(LightLayer.SKY, middle));
        state.cameraDistance = (float) position.distanceTo(camera);
        hitGlow(state, boss.getLevel().getGameTime(), partialTick);
        return state;
    }

    /** Ticks since the boss's last hit and where it landed in the model's space, NaN once it has faded. */
    static void hitGlow(BossRenderState state, long gameTime, float partialTick) {
        double[] hit = HITS.get(state.bossId);
        float ticks = hit == null ? Float.NaN : (float) (gameTime - hit[0]) + partialTick;
        if (!(ticks >= 0F && ticks < HIT_GLOW_TICKS)) {
            HITS.remove(state.bossId);
            state.ticksSinceHit = Float.NaN;
            return;
        }
        state.ticksSinceHit = ticks;
        state.hitOrigin = new double[] {hit[1], hit[2], hit[3]};
    }
}
