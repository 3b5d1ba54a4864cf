/*
 * Drives a client-side screen post effect and its sound cues around bosses whose phase is
 * BossEventKind.int_. tick advances the shared tick counter, plays two one-shot sounds as each
 * such boss's phase ages, keeps the local start clock, and runs a timed random effect roulette.
 * addPasses then fills the shared fxParams and fxVectors arrays and inserts postPass at the front
 * of the pass list; its bindUniforms callback uploads those arrays. With the local effect on, the
 * ring follows the nearest boss and random distortions are layered onto ScreenFx. Otherwise a boss
 * in the matching phase drives an expanding ring rebuilt from its synced phase tick.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.boss.BossEventKind;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;
import cyou.rimuru.rimulib.client.render.Uniforms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class II11I {

    /**
     * Tilt angles used by fillAngleParams to build three direction vectors in fxVectors[32..43].
     * ANGLE_ROTATE turns the horizontal heading by 30 degrees in setDirection.
     */
    private static final double ANGLE_A = Math.toRadians(1.2);
    private static final double ANGLE_ROTATE = Math.toRadians(30.0);
    private static final float FLOAT_30 = 30.0f;
    private static final float FLOAT_3_6 = (float) 3.6;
    private static final float FLOAT_0_8 = (float) 0.8;
    private static final double ANGLE_B = Math.toRadians(6.0);
    private static final double ANGLE_C = Math.atan(0.10666666666666667) * FLOAT_3_6;
    private static final float FLOAT_1_6 = (float) 1.6;

    /**
     * FLOAT_8 caps collectNearby at eight slots. FLOAT_64 is 64, so players count within 64 blocks
     * (squared limit 64*64) and bosses within 128 blocks (squared limit 64*64*4).
     */
    private static final float FLOAT_8 = 8.0f;
    /**
     * Ring radius in addBossPass once intensity reaches 1.
     */
    private static final float FAR_DISTANCE = 2400.0f;
    private static final double FLOAT_64 = FLOAT_8 * FLOAT_8;

    /**
     * Client tick counter that all effect timing is measured against; shader time is (tickCount +
     * partialTick) / 20, in seconds.
     */
    private static int tickCount;
    /**
     * -1 while the local effect is off; otherwise the tickCount on which it was first seen active,
     * used for the fade-in in addPasses.
     */
    private static int startTick = -1;
    /**
     * Latch so dirX/dirZ are computed once per activation and the ring keeps a fixed heading until
     * tick clears it.
     */
    private static boolean directionSet;
    private static double dirX;
    private static double dirZ;
    /**
     * Effect codes shared by startEffect, applyEffects and effectVariant; 0 in effectType means no
     * effect is running.
     */
    private static final int EFFECT_ABERRATION_HEAVY = 1;
    private static final int EFFECT_ABERRATION_LIGHT = 2;
    private static final int EFFECT_GRAIN = 3;
    private static final int EFFECT_REWIND = 4;
    private static final int EFFECT_STEP = 5;
    private static final int EFFECT_COMBO = 6;
    private static final int SECOND_CUE_TICK = 18;
    /**
     * Fraction of combo progress at which effectVariant switches from 1 to 3 and effectBlend
     * restarts from 0.
     */
    private static final float PHASE_SPLIT = 0.4f;

    // random effect roulette
    private static int nextTriggerIn = Math.min(240, SECOND_CUE_TICK * SECOND_CUE_TICK);
    /**
     * The first roulette roll comes 240 ticks in (the lesser of 240 and 18*18 = 324). effectStart
     * and effectLength give the running effect's window in ticks.
     */
    private static int effectType;
    private static int effectStart;
    private static int effectLength;

    // pauses the random effect trigger
    public static boolean triggerLocked;

    /**
     * fxParams holds four vec4 rows. fxVectors holds 16 vec4: entries 0-31 are up to eight
     * nearby-entity slots and 32-43 are the angle vectors; 44-63 are not written here and stay
     * zero.
     */
    private static final float[] fxParams = new float[16];
    private static final float[] fxVectors = new float[64];
    /**
     * Built at class initialisation, so passName resolves its cached constant the first time this
     * class loads.
     */
    private static final PostPass postPass = new PostPass(passName(), II11I::bindUniforms);
    // last seen boss ages, per entity id
    private static final Map<Integer, Integer> lastHitTicks = new HashMap<>();

    private II11I() {
    }

    public static boolean isLocalActive() {
        return AttackRuntime.isFlatWorld();
    }

    /**
     * Returns the first boss in registry order whose phase is int_, or null if there is none.
     */
    static II1l findTargetBoss(Minecraft client) {
        for (II1l candidate : BossRegistry.all(client)) {
            if (candidate.getPhase() == BossEventKind.int_) {
                return candidate;
            }
        }
        return null;
    }

    public static boolean isAnyActive() {
        return isLocalActive() || findTargetBoss(Minecraft.getInstance()) != null;
    }

    public static void tick(Minecraft client) {
        tickCount++;
        // one-shot cues on the boss: the first one tick in, the second 18 ticks in
        if (client.level != null) {
            // Ids of bosses still in the phase this tick; entries for any others are dropped at
            // the end of the loop.
            Set<Integer> alive = new HashSet<>();
            for (II1l boss : BossRegistry.all(client)) {
                if (boss.getPhase() != BossEventKind.int_) {
                    continue;
                }
                alive.add(boss.getId());
                // Ticks since this boss entered its current phase, from the world game time.
                int age = (int) (client.level.getGameTime() - boss.getLastPhaseTick());
                // -1 for a boss not seen in the previous tick, so both thresholds below count as
                // not yet crossed.
                int prev = lastHitTicks.getOrDefault(boss.getId(), -1);
                Vec3 at = boss.position().add(0, 9, 0);
                // Edge detection: each cue fires only on the tick where the age first reaches its
                // threshold. A boss first seen with age 30 plays both cues at once, because prev
                // is -1.
                if (prev < 1 && age >= 1) {
                    playSound(client, lIlII.SOUND_57, at, 0.9f);
                }
                if (prev < SECOND_CUE_TICK && age >= SECOND_CUE_TICK) {
                    playSound(client, lIlII.SOUND_58, at, 1.0f);
                }
                lastHitTicks.put(boss.getId(), age);
            }
            // Pruning keeps the map to bosses in phase, so a boss that leaves and re-enters the
            // phase starts at -1 and replays its cues.
            lastHitTicks.keySet().retainAll(alive);
        }
        // start the clock when the local effect begins
        if (!isLocalActive()) {
            // Clearing to -1 makes the next activation restart the fade-in in addPasses.
            startTick = -1;
        } else if (startTick < 0) {
            startTick = tickCount;
        }
        // The heading is released only when neither the local effect nor a boss in phase is
        // present, so switching between the two modes keeps the same direction.
        if (!isAnyActive()) {
            directionSet = false;
        }
        // timed effects and the random roulette
        updateCountdown(client);
    }

    /**
     * nearest boss position to the eye, or the eye itself when there is none
     */
    static Vec3 nearestBossPos(Minecraft client, Vec3 eye) {
        // Considers every registered boss regardless of phase; a strict < means ties keep the
        // earlier one.
        II1l best = null;
        for (II1l boss : BossRegistry.all(client)) {
            if (best == null || boss.position().distanceToSqr(eye) < best.position().distanceToSqr(eye)) {
                best = boss;
            }
        }
        // no boss: fall back to the eye position
        return best == null ? eye : best.position();
    }

    private static void playSound(Minecraft client, SoundEvent event, Vec3 at, float pitch) {
        // Positional hostile sound at volume 6 with linear attenuation at the given world point,
        // not relative to the listener.
        client.getSoundManager().play(new SimpleSoundInstance(event.location(), SoundSource.HOSTILE, 6.0f, pitch,
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.LINEAR, at.x, at.y, at.z, false));
    }

    /**
     * starts an effect for at least one tick:
     * 1/2=heavy/light aberration, 3=grain, 4=rewind, 5=stepped frames, 6=combo
     */
    public static void startEffect(int effect, int length) {
        // Replaces any running effect outright; timing starts from the current tickCount, and a
        // length below 1 becomes 1.
        effectType = effect;
        effectStart = tickCount;
        effectLength = Math.max(length, 1);
    }

    /**
     * starts the combo effect and holds off the roulette for at least 78 ticks
     */
    public static void forceComboEffect() {
        startEffect(EFFECT_COMBO, SECOND_CUE_TICK);
        // Taking the max keeps a longer wait already pending, so the combo never shortens the
        // roulette delay.
        nextTriggerIn = Math.max(nextTriggerIn, 78);
    }

    private static void updateCountdown(Minecraft client) {
        // Expiry is checked before the lock test, so a running effect still ends while the
        // roulette is frozen. Example: start 100, length 10 clears at tick 110.
        if (effectType != 0 && tickCount - effectStart >= effectLength) {
            effectType = 0;
        }
        if (!isLocalActive() || triggerLocked) {
            // inactive or locked: keep the countdown frozen
            return;
        }
        // The countdown decrements only while active and unlocked, and rolls on the tick it
        // reaches zero.
        if (--nextTriggerIn <= 0) {
            RandomSource random = client.level == null ? null : client.level.getRandom();
            // Without a level the roll is 0, which always selects the heavy aberration.
            int roll = random == null ? 0 : random.nextInt(100);
            // Rolls 0-33 give heavy aberration (34%), 34-55 light (22%), 56-71 stepped frames
            // (16%), 72-87 grain (16%), and 88-99 rewind (12%).
            int effect = roll < 34 ? EFFECT_ABERRATION_HEAVY
                    : roll < 56 ? EFFECT_ABERRATION_LIGHT
                    : roll < 72 ? EFFECT_STEP
                    : roll < 88 ? EFFECT_GRAIN
                    : EFFECT_REWIND;
            // Rewind lasts 18 ticks, stepped frames 14 and grain 8. Aberrations last 10 plus the
            // roll's low three bits: roll 20 gives 20 & 7 = 4, so 14 ticks.
            startEffect(effect, effect == EFFECT_REWIND ? SECOND_CUE_TICK
                    : effect == EFFECT_STEP ? 14
                    : effect == EFFECT_GRAIN ? 8
                    : 10 + (roll & 7));
            // The next roll comes 200 to 439 ticks later (200, the lesser of 200 and 324, plus
            // nextInt(240)); without a level it is exactly 200.
            nextTriggerIn = Math.min(200, SECOND_CUE_TICK * SECOND_CUE_TICK) + (random == null ? 0 : random.nextInt(240));
        }
    }

    private static float effectProgress(float partialTick) {
        // Fraction of the effect window elapsed, clamped to 0..1. Example: length 10, five ticks
        // in, partialTick 0 gives 0.5.
        return effectType == 0 ? 0.0f : Mth.clamp((tickCount - effectStart + partialTick) / effectLength, 0.0f, 1.0f);
    }

    private static void applyEffects(ScreenFx fx, float partialTick) {
        // constant tape look and light grain
        fx.tape = Math.max(fx.tape, 1.0f);
        fx.grain = Math.max(fx.grain, 0.08f);
        if (effectType == 0) {
            return;
        }
        float progress = effectProgress(partialTick);
        // Rises from 0 to 1 at mid-effect and back to 0. At progress 0.5 the heavy aberration
        // peaks at 0.5.
        float pulse = (float) Math.sin(Math.PI * progress);
        switch (effectType) {
            // Each field is combined with max, so a stronger value set elsewhere on the same
            // ScreenFx is kept.
            case EFFECT_ABERRATION_HEAVY -> fx.aberration = Math.max(fx.aberration, 0.5f * pulse);
            case EFFECT_ABERRATION_LIGHT -> fx.aberration = Math.max(fx.aberration, 0.25f * pulse);
            case EFFECT_GRAIN -> fx.grain = Math.max(fx.grain, 0.3f * pulse);
            case EFFECT_REWIND -> {
                // Written only when fx.rewind is negative, so a non-negative rewind already
                // present is left as it is; rewind then ramps linearly to 1.4.
                if (fx.rewind < 0.0f) {
                    fx.rewind = 1.4f * progress;
                    fx.rewindTear = 0.35f + 0.25f * pulse;
                    fx.tapeStyle = 0.0f;
                    fx.tapeProgram = tapeProgramName();
                }
            }
            case EFFECT_STEP -> {
                // Lower stepFps wins: an existing positive rate is capped at 7, and a non-positive
                // one is replaced by 7.
                fx.stepFps = fx.stepFps > 0.0f ? Math.min(fx.stepFps, 7.0f) : 7.0f;
            }
            case EFFECT_COMBO -> {
                // aberration and shake fall off quadratically, grain linearly
                float decay = (1.0f - progress) * (1.0f - progress);
                fx.aberration = Math.max(fx.aberration, 1.1f * decay);
                fx.grain = Math.max(fx.grain, 0.5f * (1.0f - progress));
                fx.shake = Math.max(fx.shake, 0.35f * decay);
                // stepped frames during the first half
                if (progress < 0.5f) {
                    fx.stepFps = fx.stepFps > 0.0f ? Math.min(fx.stepFps, 9.0f) : 9.0f;
                }
            }
            default -> {
            }
        }
    }

    /**
     * variant passed to the shader: the effect type for effects 1-3,
     * 1 then 3 across the phase split for the combo, otherwise 0
     */
    private static float effectVariant(float partialTick) {
        // The combo reports variant 1 before 40% of its length and 3 after; types 1-3 pass through
        // as themselves, and every other type gives 0.
        if (effectType == EFFECT_COMBO) {
            return effectProgress(partialTick) < PHASE_SPLIT ? 1.0f : 3.0f;
        }
        return effectType == EFFECT_ABERRATION_HEAVY
                || effectType == EFFECT_ABERRATION_LIGHT
                || effectType == EFFECT_GRAIN ? effectType : 0.0f;
    }

    // progress passed to the shader; the combo restarts it after the phase split
    private static float effectBlend(float partialTick) {
        float progress = effectProgress(partialTick);
        if (effectType != EFFECT_COMBO) {
            return progress;
        }
        // Before the split the combo maps 0..0.4 onto 0.5..1; after it, 0.4..1 maps onto 0..1.
        // Example: progress 0.2 gives 0.75, and 0.7 gives 0.5.
        return progress < PHASE_SPLIT
                ? 0.5f + 0.5f * progress / PHASE_SPLIT
                : (progress - PHASE_SPLIT) / (1.0f - PHASE_SPLIT);
    }

    private static void setDirection(Minecraft client, Vec3 eye, Vec3 target) {
        // Once latched, later calls ignore new targets until tick clears directionSet.
        if (directionSet) {
            return;
        }
        double dx = target.x - eye.x;
        double dz = target.z - eye.z;
        double length = Math.hypot(dx, dz);
        // When the target is under a block away horizontally, the player's facing is used instead:
        // -sin(yaw), cos(yaw) is a unit vector, so length is set to 1.
        if (length < 1.0 && client.player != null) {
            float yaw = client.player.getYRot();
            dx = -Math.sin(Math.toRadians(yaw));
            dz = Math.cos(Math.toRadians(yaw));
            length = 1.0;
        }
        // Normalising before the rotation keeps dirX/dirZ a unit vector, which fillAngleParams
        // relies on for its unit-length vectors.
        dx /= length;
        dz /= length;
        double cos = Math.cos(ANGLE_ROTATE);
        double sin = Math.sin(ANGLE_ROTATE);
        // A standard 2D rotation of (dx, dz) by 30 degrees.
        dirX = dx * cos - dz * sin;
        dirZ = dz * cos + dx * sin;
        directionSet = true;
    }

    private static void fillAngleParams() {
        double cosA = Math.cos(ANGLE_A);
        // Slots 32-34 hold the heading raised 1.2 degrees above the horizon, still unit length
        // because cos and sin share ANGLE_A; 35 carries 30.
        fxVectors[32] = (float) (dirX * cosA);
        fxVectors[33] = (float) Math.sin(ANGLE_A);
        fxVectors[34] = (float) (dirZ * cosA);
        fxVectors[35] = FLOAT_30;
        double cosC = Math.cos(ANGLE_C);
        double sinC = Math.sin(ANGLE_C);
        fxVectors[36] = FLOAT_3_6;
        fxVectors[37] = FLOAT_0_8;
        // Slots 38-39 hold the heading rotated by -ANGLE_C in the horizontal plane, next to the
        // scalars 3.6 and 0.8.
        fxVectors[38] = (float) (dirX * cosC + dirZ * sinC);
        fxVectors[39] = (float) (dirZ * cosC - dirX * sinC);
        double cosB = Math.cos(ANGLE_B);
        double sinB = Math.sin(ANGLE_B);
        // Slots 40-42 hold a unit vector tipped 6 degrees from straight up, away from the heading;
        // 43 carries 1.6.
        fxVectors[40] = (float) (-dirX * sinB);
        fxVectors[41] = (float) cosB;
        fxVectors[42] = (float) (-dirZ * sinB);
        fxVectors[43] = FLOAT_1_6;
    }

    private static void collectNearby(Minecraft client, Vec3 eye, double centerY) {
        // Clears all eight slots first, so entities that have left range are not kept from the
        // previous frame.
        Arrays.fill(fxVectors, 0, 32, 0.0f);
        int slot = 0;
        for (II1l boss : BossRegistry.all(client)) {
            // Bosses count only within 3 blocks of centerY and under 128 blocks away; once eight
            // slots are filled, everything else is skipped.
            if (slot >= FLOAT_8 || Math.abs(boss.getY() - centerY) >= 3.0
                    || boss.position().distanceToSqr(eye) >= FLOAT_64 * FLOAT_64 * 4) {
                continue;
            }
            slot = storeEntry(slot, boss.getX() - eye.x, boss.getZ() - eye.z, 1.4f, boss.getId());
        }
        if (client.level != null) {
            for (Player player : client.level.players()) {
                // Players use a tighter band: within 1.5 blocks of centerY and at most 64 blocks
                // away, with spectators left out. They fill the slots left after the bosses.
                if (slot >= FLOAT_8 || player.isSpectator() || Math.abs(player.getY() - centerY) > 1.5
                        || player.position().distanceToSqr(eye) > FLOAT_64 * FLOAT_64) {
                    continue;
                }
                // Horizontal speed times 4, capped at 1. Example: 0.1 blocks per tick gives 0.4,
                // so the strength is 0.55 + 0.24 = 0.79.
                float speed = (float) Math.min(1.0, player.getDeltaMovement().horizontalDistance() * 4.0);
                slot = storeEntry(slot, player.getX() - eye.x, player.getZ() - eye.z,
                        (float) 0.55 + (float) 0.6 * speed, player.getId());
            }
        }
    }

    private static int storeEntry(int slot, double relativeX, double relativeZ, float strength, int id) {
        fxVectors[slot * 4] = (float) relativeX;
        fxVectors[slot * 4 + 1] = (float) relativeZ;
        fxVectors[slot * 4 + 2] = strength;
        // Each slot is x, z, strength and a per-id angle wrapped by 6.2832 (about 2π). Example: id
        // 3 gives 7.197 % 6.2832 ≈ 0.914.
        fxVectors[slot * 4 + 3] = id * 2.399f % 6.2832f;
        return slot + 1;
    }

    private static void bindUniforms(Uniforms uniforms) {
        // Called by postPass when it binds. The four rows carry fxParams in order, followed by all
        // 64 floats of fxVectors as one vec4 array.
        uniforms.f4(uniformRowA(), fxParams[0], fxParams[1], fxParams[2], fxParams[3]);
        uniforms.f4(uniformRowB(), fxParams[4], fxParams[5], fxParams[6], fxParams[7]);
        uniforms.f4(uniformRowC(), fxParams[8], fxParams[9], fxParams[10], fxParams[11]);
        uniforms.f4(uniformRowD(), fxParams[12], fxParams[13], fxParams[14], fxParams[15]);
        uniforms.vec4s(vecArrayName(), fxVectors);
        uniforms.texture(textureName(), textureSlot());
    }

    // boss mode: without a local effect, the dissolve is rebuilt from the
    // synced boss state
    private static void addBossPass(RenderContext context, List<PostPass> passes, ScreenFx fx, II1l boss) {
        Minecraft client = context.minecraft();
        // ease in over 56 ticks after an 18-tick delay
        float inZone = Mth.clamp((client.level.getGameTime() - boss.getLastPhaseTick()
                + context.partialTick() - 18.0f) / 56.0f, 0.0f, 1.0f);
        if (inZone <= 0.0f) {
            return;
        }
        // Smoothstep of inZone: 0.5 gives 0.5 * 0.5 * (3 - 1) = 0.5.
        float intensity = inZone * inZone * (3.0f - 2.0f * inZone);
        Vec3 center = boss.position();
        // the ring sits at the terrain height under the boss
        int floor = client.level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(center.x), (int) Math.floor(center.z));
        float axisY = (float) (floor - context.camera().y);
        // Only the x and z of this transformed point go into fxParams slots 5 and 6.
        Vec3 centerNdc = context.transform(center);
        // the radius grows to just past the camera, then out to the far distance
        float horizDist = (float) Math.hypot(context.camera().x - center.x, context.camera().z - center.z);
        // Always at least 40 and 20 past the camera. Example: camera 30 blocks away gives max(40,
        // 50) = 50.
        float minRadius = Math.max(40.0f, horizDist + 20.0f);
        // Linear growth to minRadius at intensity 0.6, then quadratic growth to 2400 at 1. With
        // minRadius 50 and intensity 0.5, the radius is 50 * 0.5 / 0.6 ≈ 41.7.
        float radius = intensity <= 0.6f
                ? minRadius * intensity / 0.6f
                : minRadius + (FAR_DISTANCE - minRadius) * (float) Math.pow((intensity - 0.6f) / 0.4f, 2.0);
        // fade in as the ring crosses the camera
        float matter = Mth.clamp((radius - horizDist) / 24.0f, 0.0f, 1.0f);
        float t = (tickCount + context.partialTick()) / 20.0f;
        setDirection(client, context.camera(), center);
        fillAngleParams();
        collectNearby(client, context.camera(), floor);
        // Boss mode sends zeros for slots 3 and 7-9 and 0 for spin; slots 12-15 are set after this
        // call.
        setCommonParams(t, 1.0f, 0.0f,
                axisY, centerNdc, 0.0f, 0.0f, 0.0f, 0.0f);
        // Slot 12 is the ring radius, 13 is fixed at 6.0, 14 is the crossing fade, and 15 is 1 as
        // the boss-mode flag (local mode writes 0).
        fxParams[12] = radius;
        fxParams[13] = (float) 4.5 + (float) 1.5;
        fxParams[14] = matter;
        fxParams[15] = 1.0f;
        // Inserted at index 0 so this pass comes before any passes already in the list.
        passes.add(0, postPass);
        // a touch of bloom and grain
        fx.bloom = Math.max(fx.bloom, 0.35f + 0.25f * matter);
        fx.grain = Math.max(fx.grain, 0.08f * matter);
    }

    private static void setCommonParams(float t, float strength, float radius, float axisY,
            Vec3 centerNdc, float condensation, float coreMix, float identity, float spin) {
        fxParams[0] = t;
        fxParams[1] = 0.37f;
        fxParams[2] = strength;
        fxParams[3] = radius;
        fxParams[4] = axisY;
        fxParams[5] = (float) centerNdc.x;
        fxParams[6] = (float) centerNdc.z;
        fxParams[7] = condensation;
        fxParams[8] = coreMix;
        fxParams[9] = identity;
        fxParams[10] = 1.0f;
        fxParams[11] = spin;
    }

    public static void addPasses(RenderContext context, List<PostPass> passes, ScreenFx fx) {
        // Boss mode is used only when the local effect is off, and only when a level exists to
        // read game time and terrain from.
        if (!isLocalActive()) {
            II1l target = findTargetBoss(context.minecraft());
            if (target != null && context.minecraft().level != null) {
                addBossPass(context, passes, fx, target);
            }
            return;
        }
        Minecraft client = context.minecraft();
        float partialTick = context.partialTick();
        float t = (tickCount + partialTick) / 20.0f;
        Vec3 target = nearestBossPos(client, context.camera());
        Vec3 targetNdc = context.transform(target);
        // offset of the ring plane at y = 65 from the camera
        float axisY = (float) (65 - context.camera().y);
        setDirection(client, context.camera(), target);
        fillAngleParams();
        collectNearby(client, context.camera(), 65);
        // Elements 0-2 are read, so the array must hold at least three values. They land in slot
        // 11 (element 0), slot 3 (element 1) and slot 7 (element 2).
        float[] identity = AttackRuntime.playerIdentity();
        // Slots 8 and 9 receive effectVariant and effectBlend, so the shader sees the current
        // random effect.
        setCommonParams(t, 1.0f, identity[1], axisY,
                targetNdc, identity[2], effectVariant(partialTick), effectBlend(partialTick),
                identity[0]);
        fxParams[12] = 0.0f;
        fxParams[13] = 0.0f;
        // fades in over 8 ticks, starting 2 ticks after the local effect began
        fxParams[14] = startTick < 0 ? 0.0f
                : Mth.clamp((tickCount - startTick + partialTick - 2) / 8.0f, 0.0f, 1.0f);
        fxParams[15] = 0.0f;
        passes.add(0, postPass);
        fx.bloom = Math.max(fx.bloom, 0.6f);
        applyEffects(fx, partialTick);
    }

    // bootstrap for the constants below; the key depends on the class and constant names
    private static Object L(MethodHandles.Lookup lookup, String text, Class<?> type, String encoded) {
        // Bootstrap shaped like bootstrapType. The seed mixes the lookup class's name hash and the
        // text hash ((a*31 + b) XOR constant, since + binds tighter than ^), so the same input
        // decodes differently under another class or text.
        int key = lookup.lookupClass().getName().hashCode() * 31 + text.hashCode() ^ 0x750c270c;
        char[] value = encoded.toCharArray();
        for (int i = 0; i < value.length; i++) {
            // A linear congruential step per character; the upper 16 bits of each new key are
            // XORed into that char.
            key = key * 1103515245 + 12345;
            value[i] ^= key >>> 16;
        }
        if (type == long.class) {
            // For long, four chars are packed from high to low 16 bits; for int, two chars; any
            // other type yields the decoded chars as an interned String.
            return (long) value[0] << 48 | (long) value[1] << 32 | (long) value[2] << 16 | (long) value[3];
        }
        if (type == int.class) {
            return value[0] << 16 | value[1];
        }
        return new String(value).intern();
    }

    private static String passName() {
        // Each accessor owns one Linkage cell: it resolves on first use and stores either the
        // value or the LinkageError, and later calls return or rethrow that stored result without
        // resolving again.
        Linkage value = Linkage.cells.get(0);
        if (value == null) {
            try {
                value = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(0, null, error);
            }
        }
        return (String) value.get();
    }

    /**
     * Cell 1 caches the static bootstrap handle shared by the other accessors. Reflective failures
     * are converted into matching LinkageErrors by failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage value = Linkage.cells.get(1);
        if (value == null) {
            try {
                value = Linkage.keep(1, MethodHandles.lookup().findStatic(II11I.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                value = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                value = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2 holds the program name that applyEffects puts in fx.tapeProgram for the rewind
     * effect.
     */
    private static String tapeProgramName() {
        Linkage value = Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(2, null, error);
            }
        }
        return (String) value.get();
    }

    /**
     * Cells 3-6 hold the names of the four uniform rows that bindUniforms fills from fxParams.
     */
    private static String uniformRowA() {
        Linkage value = Linkage.cells.get(3);
        if (value == null) {
            try {
                value = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(3, null, error);
            }
        }
        return (String) value.get();
    }

    private static String uniformRowB() {
        Linkage value = Linkage.cells.get(4);
        if (value == null) {
            try {
                value = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(4, null, error);
            }
        }
        return (String) value.get();
    }

    private static String uniformRowC() {
        Linkage value = Linkage.cells.get(5);
        if (value == null) {
            try {
                value = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(5, null, error);
            }
        }
        return (String) value.get();
    }

    private static String uniformRowD() {
        Linkage value = Linkage.cells.get(6);
        if (value == null) {
            try {
                value = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(6, null, error);
            }
        }
        return (String) value.get();
    }

    /**
     * Cell 7 holds the name of the uniform array that receives all of fxVectors.
     */
    private static String vecArrayName() {
        Linkage value = Linkage.cells.get(7);
        if (value == null) {
            try {
                value = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(7, null, error);
            }
        }
        return (String) value.get();
    }

    /**
     * Cells 8 and 9 hold the texture name and slot passed to Uniforms.texture.
     */
    private static String textureName() {
        Linkage value = Linkage.cells.get(8);
        if (value == null) {
            try {
                value = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(8, null, error);
            }
        }
        return (String) value.get();
    }

    private static String textureSlot() {
        Linkage value = Linkage.cells.get(9);
        if (value == null) {
            try {
                value = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(9, null, error);
            }
        }
        return (String) value.get();
    }

    private static final class Linkage {
        /**
         * Ten slots, one per accessor index 0-9; null means not yet resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result. A racing thread gets that winner back
            // rather than its own, so every caller sees the same value or error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown on every call, so a failed resolution fails each use
            // the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap whose type does not start with a Lookup parameter. Errors
                // are rethrown as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the requested type (arguments[2]) casts
                // it to that type, failing if it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned directly. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
