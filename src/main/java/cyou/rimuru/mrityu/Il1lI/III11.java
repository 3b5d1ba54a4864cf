/*
 * Plays a timed ring strike on the client. Each tick, onTick fires sounds and particles at fixed
 * ticks: charge 9, pulse 29, warning 290, strike 322 and end 372. The render hooks turn the same
 * age into post-pass uniforms, screen effects and a title overlay. The ring center comes from the
 * spec's extras in eighths of a block. clampToRing and riseAt turn the camera position into the
 * tick at which the shockwave front reaches it, and onTick stores that tick in strikeTick for
 * covers and ageScreenEffects to read. Instances join a static map by id when built, and lazily
 * linked string constants name the pass, its uniforms and the title.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;
import cyou.rimuru.rimulib.client.sound.StretchedSound;
import cyou.rimuru.rimulib.client.text.Overlay;
import cyou.rimuru.rimulib.client.text.TessType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client choreography of the ring strike: the charge over the center, the warning, the strike
 * itself, the outward shockwave and the aftermath, with their sounds, particles, full-screen
 * post pass and title overlay.
 */
public final class III11 extends FightClockEffect {

    /**
     * Ticks counted from the effect's start; CUE_TICK falls between the opening sound at 0 and the
     * charge, and RISE_TICK is the 22-tick lead before STRIKE_TICK used for the darkening
     * vignette.
     */
    private static final int CHARGE_TICK = 9;
    private static final int PULSE_TICK = 29;
    private static final int WARN_TICK = 290;
    private static final int STRIKE_TICK = 322;
    private static final int CUE_TICK = 7;
    private static final int RISE_TICK = 22;

    /**
     * Tick of the closing sound; the aftermath keeps spawning past it, since spawnAftermath runs
     * for every t after the strike.
     */
    private static final int END_TICK = 372;
    /**
     * Packed 0xRRGGBB colors handed to dustOptions and used by the post pass and overlay.
     */
    private static final int GOLD = 0xFFB43C;
    private static final int AMBER = 0xFFC850;
    private static final int PALE_GOLD = 0xFFE08C;
    private static final int CRIMSON = 0xC8841C;
    private static final int DARK_VIGNETTE = 0x0A0806;
    /**
     * The title shows from age 326 for 40 ticks, so through age 366.
     */
    private static final float OVERLAY_START = 326F;
    private static final float OVERLAY_SPAN = 40f;

    /** Live instances keyed by id. */
    private static final Map<Integer, III11> INSTANCES = new HashMap<>();

    /**
     * Ring center in world coordinates, fixed at construction.
     */
    private final Vec3 center;

    /** Horizontal radius of the ring, in blocks. */
    private static final float RING_RADIUS = 200f;

    /** Tick at which the impact reached the local player; -1 until then. */
    private int strikeTick = -1;

    /**
     * Reads the center from extras slots 2 to 4 and registers this instance under the spec's key,
     * replacing any earlier entry for that key.
     */
    III11(I11lI spec) {
        super(spec);
        // Extras hold eighths of a block, so a stored 80 gives a coordinate of 10.0.
        this.center = new Vec3(dataAt(2) / 8.0, dataAt(3) / 8.0, dataAt(4) / 8.0);
        // A later instance with the same key overwrites this entry; setup only removes the entry
        // while it still points to this instance.
        INSTANCES.put(spec.if_(), this);
    }

    /**
     * Reads one extras slot, so a short extras array puts the center at 0 on the missing axes
     * instead of failing.
     */
    private int dataAt(int slot) {
        return slot < extras.length ? extras[slot] : 0;
    }

    /** Never less than 700, whatever the base value. */
    @Override
    public double range() {
        // A base range of 500 becomes 700, while a base range of 900 stays 900.
        return Math.max(super.range(), 700.0);
    }

    /**
     * True when there is no level or the level is the sanctum dimension; every hook returns early
     * on true.
     */
    private static boolean isWrongDimension(ClientLevel level) {
        return level == null || level.dimension() == cyou.rimuru.mrityu.boss.SanctumDimension.KEY;
    }

    /**
     * Nearest point to {@code p} within the ring's horizontal footprint, lifted by the player's
     * height above the center (at most 80 blocks).
     */
    private Vec3 clampToRing(Vec3 p) {
        // Works only in the horizontal plane; height is handled separately on the next return.
        Vec3 offset = new Vec3(p.x - center.x, 0, p.z - center.z);
        double dist = offset.length();
        // A camera almost directly over the center returns the center itself, which avoids
        // dividing by a near-zero distance.
        if (dist < 0.001) return center;
        // Example: camera 300 blocks out and 50 above gives scale 200/300, a point 200 blocks out
        // on the same bearing, lifted 50; 150 above would be lifted only 80, and below the center
        // gives no lift.
        return center.add(offset.scale(Math.min(dist, RING_RADIUS) / dist))
                .add(0, Math.min(Math.max(p.y - center.y, 0.0), 80.0), 0);
    }

    /** Tick at which the shockwave front reaches horizontal distance `d` from the center. */
    private double baseRise(double d) {
        // Distance as a fraction of the ring radius, so the edge sits at 1.
        double t = Math.max(d, 0) / RING_RADIUS;
        // d=0 gives tick 322, d=100 gives about 333.3 (0.5^(5/3) is about 0.315, times 36), and
        // d=200 gives 358; the front starts slowly and speeds up.
        return STRIKE_TICK + 36 * Math.pow(t, 5.0 / 3.0);
    }

    /** Same curve, continued linearly (one tick per 17 blocks) beyond 260 blocks. */
    private double riseAt(double d) {
        // The power curve keeps steepening, so past this knee it is replaced by a straight line
        // that starts where the curve ends.
        double knee = 260.0;
        if (d <= knee) {
            return baseRise(d);
        }
        // baseRise(260) is about 377.75 (1.3^(5/3) is about 1.55), so a player 430 blocks out is
        // reached about 10 ticks later, near 387.75.
        return baseRise(knee) + (d - knee) / 17.0;
    }

    /** Surface sample from the motion-blocking heightmap; falls back to the center's height over the void. */
    private Vec3 surfaceAt(ClientLevel level, double x, double z) {
        // Heightmap lookup at the block column containing (x, z), ignoring leaves.
        int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
        // A height not above the world's minimum Y marks an empty column; using the center's Y
        // keeps particles near the fight instead of at the bottom of the world.
        return new Vec3(x, h > level.getMinY() ? h : center.y, z);
    }

    /** Positional playback with linear attenuation; the volume factor scales its range. */
    private static void playStretched(SoundEvent sound, Vec3 at, float volume) {
        // Volume is multiplied by 16, so 0.8 becomes 12.8 before being handed to the sound.
        Minecraft.getInstance().getSoundManager().play(new StretchedSound(1.0F,
                sound.location(), SoundSource.PLAYERS, volume * 16.0f, 1.0f,
                SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.LINEAR, at.x, at.y, at.z, false));
    }

    /** Non-positional playback relative to the listener, capped at full volume. */
    private static void playGlobal(SoundEvent sound, float gain) {
        // Relative to the listener with no attenuation, so distance falls off only through the
        // gain the caller computes.
        Minecraft.getInstance()
            .getSoundManager()
            .play(new StretchedSound(
                1.0F,
                sound.location(),
                SoundSource.PLAYERS,
                Math.min(1.0f, gain),
                1.0f,
                SoundInstance.createUnseededRandom(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0,
                0,
                0,
                true));
    }

    /** Spawns the particle only when it is at least {@code minDistance} blocks from the camera. */
    private static void spawnIfFar(ClientLevel level, double minDistance, ParticleOptions type,
                                   Vec3 p, double vx, double vy, double vz) {
        // Compares squared distances, so a minimum of 8 rejects points closer than 64 squared
        // blocks and skips a square root.
        if (IIIlI.getCameraPos().distanceToSqr(p) < minDistance * minDistance) return;
        spawnParticle(level, type, p, vx, vy, vz);
    }

    /**
     * Called once per tick with t, the tick count since the start. Fires one-shot cues on exact
     * ticks and per-tick spawns over ranges, and records strikeTick the first tick the front
     * passes the camera's horizontal distance.
     */
    @Override
    protected void onTick(Minecraft client, ClientLevel level, cyou.rimuru.mrityu.client.boss.BossCasts.Cast boss, int t) {
        // No sounds, particles or strike timing happen outside a valid dimension, so strikeTick
        // stays -1 there.
        if (isWrongDimension(level)) return;
        // Opening cues sound at the effect's current position, while later cues use the clamped
        // ring point nearest the player.
        Vec3 home = currentPosition(level);
        Vec3 player = IIIlI.getCameraPos();
        Vec3 hit = clampToRing(player);
        // Horizontal distance only, which matches how riseAt and covers measure the front.
        double dist = Math.hypot(player.x - center.x, player.z - center.z);
        // Gates the warning and strike sounds; players 2000 or more blocks out hear only the
        // impact.
        boolean near = dist < 2000;

        // opening cues, then the ring ignites
        if (t == 0) playStretched(lIlII.SOUND_61, home, 0.8f);
        // Seven ticks after the first cue and two before the charge.
        if (t == CUE_TICK) playStretched(lIlII.SOUND_62, home, 0.9f);
        if (t == CHARGE_TICK) {
            playStretched(lIlII.SOUND_63, hit, 1.0f);
            // ring ignites — burst from the center
            for (int i = 0; i < 50; i++) {
                // Every third spark is pale gold and the rest gold, thrown mostly upward with a
                // small sideways spread.
                spawnIfFar(level, 8, dustOptions(i % 3 == 0 ? PALE_GOLD : GOLD, 1.0F), center.add(0, 0.2, 0),
                        gaussian(0.3), 0.1 + random.nextDouble() * 0.5, gaussian(0.3));
            }
        }
        if (t == PULSE_TICK) {
            playStretched(lIlII.SOUND_64, hit, 1.0f);
        }
        // gold motes rise off the ring center while the charge builds
        if (t >= CHARGE_TICK && t < STRIKE_TICK) {
            // Three motes per tick from tick 9 through 321, the first pale and the others gold.
            for (int i = 0; i < 3; i++) {
                spawnIfFar(
                    level,
                    8,
                    dustOptions(i == 0 ? PALE_GOLD : GOLD, 0.6f + random.nextFloat() * 0.5f),
                    center.add(gaussian(0.25), 0.1, gaussian(0.25)),
                    gaussian(0.08),
                    0.05 + random.nextDouble() * 0.25,
                    gaussian(0.08));
            }
        }
        // The warning at WARN_TICK; gain is about 1.2 minus dist/2000, clamped: full at the
        // center, 0.7 at 1000 blocks, 0.3 at 1800 and beyond.
        if (t == 290) {
            if (near) {
                playGlobal(lIlII.SOUND_65, (float) Mth.clamp(1.2 - dist / 2000, 0.3, 1.0));
            }
        }
        // ground dust rising across the ring in the last 40 ticks before the strike, growing
        // denser as it nears; surface-sampled so terrain never buries it
        if (t > STRIKE_TICK - 40 && t < STRIKE_TICK) {
            // Runs 0 to 1 across ticks 283 to 321: at 283 it is 0.025 and spawns nothing, at 321
            // it is 0.975 and spawns 24 motes.
            float intensity = (t - STRIKE_TICK + 40) / 40F;
            // The squared intensity makes the count grow slowly, then quickly, as the strike
            // nears.
            for (int i = 0; i < (int) (26 * intensity * intensity); i++) {
                double a = random.nextDouble() * Math.PI * 2;
                // Taking the square root of the random value spreads points evenly over the disc's
                // area instead of crowding them at the center.
                double rr = Math.sqrt(random.nextDouble()) * RING_RADIUS;
                Vec3 g = surfaceAt(level, center.x + Math.cos(a) * rr, center.z + Math.sin(a) * rr);
                spawnIfFar(level, 16, dustOptions(0x8A7A66, 1.4F),
                        g.add(0, 0.4, 0), 0, 0.2 + random.nextDouble() * 0.4, 0);
            }
        }
        // the strike: boom and a burst of sparks from the center
        if (t == STRIKE_TICK) {
            // Beyond 2000 blocks the boom is skipped, but the sparks still spawn.
            if (near) {
                playGlobal(lIlII.SOUND_66, 0.8F);
            }
            // Sparks start in a blob near the center up to 8 blocks high and fly outward in random
            // directions, cycling pale gold, amber and crimson.
            for (int i = 0; i < 300; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double lift = 1.0 + random.nextDouble() * 4.0;
                double spread = 0.5 + random.nextDouble() * 2.0;
                // The minimum distance of 24 keeps these large, fast sparks out of the camera's
                // face.
                spawnIfFar(level, 24, dustOptions(i % 3 == 0 ? PALE_GOLD : i % 3 == 1 ? AMBER : CRIMSON,
                        2f + random.nextFloat() * 2f), center.add(gaussian(3.0), random.nextDouble() * 8.0, gaussian(3.0)),
                    Math.cos(a) * spread,
                    lift,
                    Math.sin(a) * spread);
            }

        }
        // the shockwave front tearing up the ground as it travels outward
        if (t >= STRIKE_TICK
            && t < STRIKE_TICK + 56) {
            // Runs from tick 322 through 377; spawnCollapse also stops once the front passes 280
            // blocks.
            spawnCollapse(level, t);
        }
        // the impact hits the player once the front has reached their distance
        if (strikeTick < 0 && t >= STRIKE_TICK && t >= riseAt(dist) && dist < 4000) {
            strikeTick = t;
            // About 1.3 minus dist/1600, clamped to 0.35..1: full within 480 blocks, 0.675 at
            // 1000, the floor from 1520 on; it scales both the sound and the shake.
            float falloff = (float) Mth.clamp(1.3 - dist / 1600, 0.35, 1.0);
            playGlobal(lIlII.SOUND_67, falloff);
            IIIlI.addShake(player, 2.4F * falloff, 4000);
        }
        if (strikeTick >= 0 && t == strikeTick + 2) {
            // A follow-up two ticks after the impact that fades faster with distance: full within
            // 180 blocks, and the 0.2 floor from 900 on.
            playGlobal(lIlII.SOUND_68, (float) Mth.clamp(1.2 - dist / 900, 0.2, 1.0));
        }
        // closing cue above the center, at the player's height (at most 300 blocks up)
        if (t == END_TICK) {
            // The player's height clamped between the center's height and 300 above it.
            Vec3 tip = new Vec3(center.x, Math.min(Math.max(player.y, center.y), center.y + 300.0), center.z);
            playStretched(lIlII.SOUND_69, tip, 0.9F);
        }
        if (t > STRIKE_TICK) {
            // Runs on every tick after the strike, including past END_TICK, with the amount
            // thinning over time.
            spawnAftermath(level, t);
        }
    }

    /** Debris and dust thrown up along the expanding shockwave front. */
    private void spawnCollapse(ClientLevel level, int t) {
        // Front radius from the shared expansion curve, taking ticks since the strike.
        double boundaryR = cyou.rimuru.mrityu.boss.IIlII.expandRadius(t - STRIKE_TICK);
        // Past 280 blocks the front is left without debris.
        if (boundaryR > 280) return;
        Vec3 player = IIIlI.getCameraPos();
        double playerAngle = Math.atan2(player.z - center.z, player.x - center.x);
        // The first strike tick spawns 60 pieces, and later ticks spawn 90.
        int pieces = t == STRIKE_TICK ? 60 : 90;
        for (int i = 0; i < pieces; i++) {
            // one piece in three lands anywhere on the front; the rest bunch toward the player
            double ang = i % 3 == 0
                ? random.nextDouble() * Math.PI * 2
                : playerAngle + gaussian(0.5);
            // Pieces land between 0.96 and 1.02 times the front radius, a thin band around it.
            double rr = boundaryR * (0.96 + random.nextDouble() * 0.06);
            Vec3 face = surfaceAt(level, center.x + Math.cos(ang) * rr, center.z + Math.sin(ang) * rr);
            // Samples the block half a block below the surface point, which is the top solid
            // block, and uses its texture for the debris.
            BlockState block = level.getBlockState(BlockPos.containing(face.x, face.y - 0.5, face.z));
            double speed = 0.8 + random.nextDouble() * 1.4;
            // Only even-numbered pieces over non-air blocks add block debris; every piece adds
            // dust.
            if (!block.isAir() && i % 2 == 0) {
                spawnIfFar(level, 12, new BlockParticleOption(ParticleTypes.BLOCK, block),
                    face.add(0, 0.4, 0), Math.cos(ang) * speed, 0.3 + random.nextDouble() * 0.9,
                    Math.sin(ang) * speed);
            }
            // dark dust rises from the fracture line
            spawnIfFar(
                level,
                40,
                dustOptions(random.nextFloat() < 0.25f ? 0x9A8A70 : 0x4A4038, 2.2f + random.nextFloat() * 1.6f),
                face.add(0, random.nextDouble() * 4.0, 0),
                Math.cos(ang) * speed * 0.7,
                0.05 + random.nextDouble() * 0.25,
                Math.sin(ang) * speed * 0.7);
        }
    }

    /**
     * After the strike: falling gold motes for a while, sparse dark dust around the column and
     * gold sparks shed from its corners, thinning out over time.
     */
    private void spawnAftermath(ClientLevel level, int t) {
        // Falls from about 1 just after the strike by 1/800 per tick, reaching 0.85 at t=442 and 0
        // at t=1122.
        float pulse = 1F - (t - STRIKE_TICK) / 800F;
        // Radius of the central column, shared with the post pass bands.
        double registeredRadius = cyou.rimuru.mrityu.boss.IIlII.CORE_RADIUS;
        // Motes fall for the first 120 ticks after the strike, for example 59 at t=323 and 51 at
        // t=441.
        if (t < STRIKE_TICK + 120) {
            // Truncation to int drops fractions, so a pulse of 0.99875 still gives 59.
            int motes = (int) (60 * pulse);
            for (int i = 0; i < motes; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double rr = Math.sqrt(random.nextDouble()) * RING_RADIUS * 0.6;
                Vec3 p = new Vec3(center.x + Math.cos(a) * rr, center.y + 40 + random.nextDouble() * 120,
                        center.z + Math.sin(a) * rr);
                spawnIfFar(level, 16, dustOptions(random.nextBoolean() ? GOLD : AMBER,
                        0.6f + random.nextFloat() * 0.5f), p, gaussian(0.05), -0.2 - random.nextDouble() * 0.3,
                    gaussian(0.05));
            }
        }
        // sparse dark motes rise around the column long after the impact
        int residue = (int) (10 * pulse) + 1;
        for (int i = 0; i < residue; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // An annulus from 2 blocks outside the column out to about 44 blocks; with a column
            // radius of 10 that is 12 to 44. The max(1, …) keeps the band at least one block wide
            // for wide columns.
            double rr = registeredRadius + 2 + random.nextDouble() * Math.max(1, 44 - registeredRadius - 2);
            Vec3 g = surfaceAt(level, center.x + Math.cos(a) * rr, center.z + Math.sin(a) * rr);
            spawnIfFar(level, 16, dustOptions(0x2A2622, 2.6f + random.nextFloat() * 1.4f), g.add(0, 0.5, 0),
                gaussian(0.02), 0.08 + random.nextDouble() * 0.12, gaussian(0.02));
        }
        // gold sparks shed outward from one of the column's corners
        if (t % 3 == 0) {
            double h = center.y + random.nextDouble() * 260.0;
            // One of the four diagonals at 45, 135, 225 or 315 degrees, the corners of a square
            // column around the center block.
            double ang = random.nextInt(4) * Math.PI * 0.5 + Math.PI * 0.25;
            // Slightly inside the column radius so the sparks start on its surface.
            double br = registeredRadius - 0.2;
            // Measured from the middle of the block holding the center, not from the exact center,
            // to match the block-aligned column.
            Vec3 bp = new Vec3(Mth.floor(center.x) + 0.5 + Math.cos(ang) * br, h,
                    Mth.floor(center.z) + 0.5 + Math.sin(ang) * br);
            for (int k = 0; k < 6; k++) {
                spawnIfFar(level, 8, dustOptions(k % 2 == 0 ? AMBER : GOLD, 0.5F),
                    bp, Math.cos(ang) * 0.15 + gaussian(0.05), gaussian(0.05),
                    Math.sin(ang) * 0.15 + gaussian(0.05));
            }
        }
    }

    /**
     * True from the warning (age 290) until the impact reaches the player or age 522, only in a
     * valid dimension and within 2000 blocks horizontally of the center. Once strikeTick is set it
     * stays false.
     */
    @Override
    boolean covers(Vec3 point) {
        float age = age(1F);
        return !Float.isNaN(age) && age >= WARN_TICK && strikeTick < 0
                && age < STRIKE_TICK + 200
                && !isWrongDimension(Minecraft.getInstance().level) && Math.hypot(point.x - center.x, point.z - center.z) < 2000;
    }

    /** Builds the full-screen post pass from the effect's timeline. */
    @Override
    protected void agePostPasses(RenderContext pose, List<PostPass> out, cyou.rimuru.mrityu.client.boss.BossCasts.Cast boss, float age) {
        ClientLevel level = pose.minecraft().level;
        // Nothing is emitted before age 8, one tick before the charge.
        if (isWrongDimension(level) || age < CHARGE_TICK - 1F) return;
        float charge = smoothWindow(age, CHARGE_TICK, CHARGE_TICK + 1.5F, 300F, 318F);
        // 0 before 300, then rising linearly to nearly 1 at the strike; for example, age 311 gives
        // 0.5.
        float priming = age >= 300F && age < STRIKE_TICK ? (age - 300F) / 22F : 0F;
        // -1 marks "before the strike"; afterwards it counts seconds since the strike, so 342
        // gives 1.
        float fate = age < STRIKE_TICK ? -1F : (age - STRIKE_TICK) / 20F;
        float riseRadius = (float) cyou.rimuru.mrityu.boss.IIlII.expandRadius(age - STRIKE_TICK);
        float post = smoothWindow(age, STRIKE_TICK + 1F, STRIKE_TICK + 6F, 522F, 642F);
        float dread = smoothWindow(age, CHARGE_TICK, CHARGE_TICK + 12F, 292F, 300F);
        float tail = (float) tailCurve(age);
        // Zero before the strike, then a 3-tick ramp multiplied by a slow decay that halves about
        // every 485 ticks.
        float ceiling = age < STRIKE_TICK ? 0F : (float) Math.exp(-(age - STRIKE_TICK) / 700.0)
                * smoothStep((age - STRIKE_TICK) / 3F);
        float glow = age < 325F ? 0F : smoothWindow(age, 325F, 352F, 1142F, 1222F);
        // Like the ceiling term but with a 4-tick ramp and a faster decay that halves about every
        // 111 ticks.
        float storm = age < STRIKE_TICK ? 0F : smoothStep((age - STRIKE_TICK) / 4F)
                * (float) Math.exp(-(age - STRIKE_TICK) / 160.0);
        float phaseTwo = smoothWindow(age, 324F, 342F, 822F, 1122F);
        float flickerA = age < STRIKE_TICK ? 0F : smoothWindow(age, STRIKE_TICK, STRIKE_TICK + .5F, 1142F, 1222F);
        float flickerB = age < STRIKE_TICK ? 0F : smoothWindow(age, STRIKE_TICK, STRIKE_TICK + .5F, 392F, 432F);
        float flickerC = age < STRIKE_TICK ? 0F : smoothWindow(age, STRIKE_TICK + .4F, STRIKE_TICK + 1.6F, 338F, 352F);
        // Center moved into the render context's space; its Y is also packed into the dread group.
        Vec3 anchor = pose.transform(center);
        double cameraY = pose.camera().y;
        // Heights of the world top, the floor under the center and the world bottom + 2, each
        // relative to the camera so the shader can compare them with view-space positions.
        float skyY = (float) (level.getMaxY() - cameraY);
        float stormRiseY = (float) (cyou.rimuru.mrityu.boss.IIlII.floorBelow(center.y) - cameraY);
        float impactY = (float) (level.getMinY() + 2 - cameraY);
        // Age in seconds, with the effect's speed passed alongside as the shake term.
        float storyTime = age / 20F, shake = speed;
        // Filled as two groups of four floats and sent with vec4s: sky and impact heights, column
        // radius and a constant 1, then the three flickers and a constant 0.5.
        float[] bands = newBuffer(2);
        bands[0] = skyY;
        bands[1] = impactY;
        bands[2] = (float) cyou.rimuru.mrityu.boss.IIlII.CORE_RADIUS;
        bands[3] = 1.0F;
        bands[4] = flickerA;
        bands[5] = flickerB;
        bands[6] = flickerC;
        bands[7] = 0.5F;
        // The pass id and every uniform name come from the lazily decoded constants; the five
        // groups must stay in this order of name and value.
        out.add(new PostPass(constant0(), pass -> {
            pass.v3(constant3(), anchor);
            pass.f4(constant4(), storyTime, shake, charge, priming);
            pass.f4(constant5(), fate, riseRadius, RING_RADIUS, post);
            pass.f4(constant6(), dread, tail, (float) anchor.y, ceiling);
            pass.f4(constant7(), glow, storm, stormRiseY, phaseTwo);
            pass.vec4s(constant8(), bands);
        }));
    }

    /**
     * Ramp over the seconds between the pulse and the warning: a linear base plus a cubic
     * acceleration, holding its value after the warning.
     */
    private static double tailCurve(double age) {
        // The curve is 0 before the pulse, and u is capped at the warning, so it stays level
        // afterwards.
        if (age < PULSE_TICK) return 0;
        // Seconds from pulse to warning: (290 - 29) / 20 = 13.05, so s runs from 0 to 1.
        double span = 13.05;
        double u = Math.min(age - PULSE_TICK, WARN_TICK - PULSE_TICK) / 20.0;
        double s = u / span;
        // The slope is 0.6 + 3.4*s*s per second, rising from 0.6 to 4.0; at the warning the value
        // is 7.83 + 14.79 = 22.62.
        return 0.6 * u + 3.4 * span * s * s * s / 3.0;
    }

    /**
     * Screen effects, weighted by the camera's distance to the ring: a darkening vignette
     * before the strike, bloom at the strike, and shake, vignette and grain when the impact
     * reaches the player.
     */
    @Override
    protected void ageScreenEffects(RenderContext pose, ScreenFx fx, cyou.rimuru.mrityu.client.boss.BossCasts.Cast boss, float age) {
        ClientLevel level = pose.minecraft().level;
        if (isWrongDimension(level)) return;
        // Distance from the camera to the nearest ring point, so anyone inside the footprint and
        // within 80 blocks above it counts as 0.
        double casterDist = pose.camera().distanceTo(clampToRing(pose.camera()));
        // Full weight at 0, 0.5 at 600 blocks, and the 0.2 floor from 960 blocks on, so distant
        // players still feel some effect.
        float weight = (float) Mth.clamp(1.0 - casterDist / 1200, 0.2, 1.0);

        // the screen darkens into a tunnel just before the strike
        if (age > STRIKE_TICK - RISE_TICK && age < STRIKE_TICK) {
            // Ramps across ages 300 to 322 to a peak of 0.55 times weight.
            fx.addVignette(DARK_VIGNETTE, smoothStep((age - STRIKE_TICK + 22F) / 22.0F) * 0.55F * weight);
        }
        // bloom flares at the strike and fades
        float ribbonAge = (age - STRIKE_TICK) / 20.F;
        if (ribbonAge >= 0F && ribbonAge < 6F) {
            // Uses the maximum rather than a sum, so this and the afterglow never add up past the
            // larger of the two.
            fx.bloom = Math.max(fx.bloom, 0.7f * smoothWindow(ribbonAge, 0, .1f, 2f, 5f));
            fx.bloomRadius = Math.max(fx.bloomRadius, 1f + .6f * smoothWindow(ribbonAge, 0, .1f, 1f, 3f));
        }
        // the impact: shake, vignette and grain
        if (strikeTick >= 0) {
            // Seconds since the impact reached this player, which can be well after the strike for
            // distant players.
            float since = (age - strikeTick) / 20.F;
            if (since >= 0F && since < 8F) {
                fx.shake = Math.max(fx.shake, smoothWindow(since, 0, .02f, .8f, 3.5f) * 2.4f * weight);
                // Drives both the darker vignette and the grain, so they fade in and out together.
                float blackout = smoothWindow(since, 0.2f, 1.f, 4f, 8f);
                fx.addVignette(0x1A140C, blackout * .45f * weight);
                fx.grain = Math.max(fx.grain, 0.25f * blackout * weight);
            }
        }
        // a lingering soft bloom after the strike
        if (ribbonAge >= 0F) {
            // A long, weak bloom that outlasts the first 6-second flare.
            float afterglow = smoothWindow(ribbonAge, 0.5F, 3F, 20F, 40F);
            fx.bloom = Math.max(fx.bloom, 0.4F * afterglow);
        }
    }

    /**
     * Draws the title overlay between ages 326 and 366, using the partial tick for smooth fades.
     */
    @Override
    public void do__11(GuiGraphicsExtractor g, RenderContext pose) {
        float age = age(pose.partialTick());
        if (Float.isNaN(age) || isWrongDimension(pose.minecraft().level)) return;
        float alert = age - OVERLAY_START;
        if (alert < 0F || alert > OVERLAY_SPAN) return;
        float cx = Overlay.width(g) / 2F;
        // Centered horizontally and 64 pixels above the screen's middle.
        float cy = Overlay.height(g) / 2F - 64F;
        drawTitle(g, constant1(), constant2(), cx, cy, age, alert, OVERLAY_SPAN);
    }

    /**
     * Centered title over a backing veil, with an underline growing out from the middle and a
     * subtitle fading in beneath it. Colors ride a slow sine — the title shimmers rather than
     * sitting flat.
     */
    private static void drawTitle(GuiGraphicsExtractor g, String title, String sub, float cx, float cy, float age,
                                  float alert, float hold) {
        // Fades in over the first 6 ticks and out over the last 5 of the span, so 35 to 40 when
        // the span is 40.
        float opacity = window(alert, 0F, 6F, hold - 5F, hold);
        // Skips all drawing once the title is nearly invisible.
        if (opacity <= 0.01F) return;
        // Runs 0 to 1 over the first 10 ticks and drives the title scale.
        float shimmer = smoothStep(alert / 10.F);
        TessType.Paint plate = paintFor(age);
        // the title starts large and settles over 10 ticks
        float scale = Mth.lerp(shimmer, 9F, 5.5F);
        // The veil is 160 wider on each side than the title at its current scale, 52 high and at
        // most 40% opaque.
        TessType.veil(g, cx, cy + 4F, TessType.width(g, TessType.Face.DISPLAY, title, 2.2F, scale) * .5F + 160,
                52F, opacity * .40F);
        // The rule's half-width is half the drawn title width, grown in from 0 between alert 2 and
        // 12.
        float halfWidth = TessType.draw(g, TessType.Face.DISPLAY, title, cx, cy, 0.5f, 2.2f, scale, plate,
                opacity, 2f)
            * .5F * smoothStep((alert - 2F) / 10F);
        // the underline grows out from the center
        TessType.rule(g, cx - halfWidth, cx + halfWidth, cy + 9F, .75F, plate, opacity * .8F);
        // The subtitle fades in from alert 4 to 10, a flat pale gold under the title.
        TessType.draw(g, TessType.Face.MONO, sub, cx, cy + 24F, 0.5f, 0.85f, 0.4f,
                TessType.Paint.flat(0xD8FFE08C),
            opacity * smoothStep((alert - 4F) / 6F), 1f);
    }

    /** Gold<->amber shimmer shared by the title and its rule. */
    private static TessType.Paint paintFor(float age) {
        // Per-glyph color: the sine phase shifts with vertical position, so the shimmer ripples
        // down the text.
        return (vertical, units) -> {
            // Stays within 0.14 to 0.42.
            float pulse = .28f + .14f * Mth.sin(age * .12f + vertical * 3F);
            // Red stays 255 while green and blue move toward amber; at 0.28, green is 211 and blue
            // 117, in opaque ARGB.
            return 0xFF000000
                    | (int) Mth.lerp(pulse, 255F, 255F) << 16
                    | (int) Mth.lerp(pulse, 224F, 180F) << 8
                    | (int) Mth.lerp(pulse, 140F, 60F);
        };
    }

    /** A multiply-mask 0->1 hold used for both fade-in and fade-out edges. */
    private static float window(float age, float in0, float in1, float out0, float out1) {
        // A rising edge from in0 to in1 multiplied by a falling edge from out0 to out1.
        return smoothStep((age - in0) / (in1 - in0)) * (1.0f - smoothStep((age - out0) / (out1 - out0)));
    }

    /**
     * Unregisters this instance, but only if the map still holds this very object under the key,
     * so a newer instance under the same key stays.
     */
    @Override
    protected void setup() {
        super.setup();
        if (INSTANCES.get(entityId()) == this) INSTANCES.remove(entityId());
    }

    /** Bootstrap decoding the class's string constants; keyed by the class name. */
    private static Object e(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The seed mixes the calling class's name hash and the requested name's hash (multiply,
        // then add, then XOR), so the same encoded text decodes differently in another class or
        // under another name.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xa47e5ac0;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // A linear congruential step per character; the XOR uses the top 16 bits of the state,
            // which are better mixed than the low bits.
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        // A long takes the first four decoded chars as 16-bit pieces, high to low; an int takes
        // the first two.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Post pass id. Links once into cell 0 through the bootstrap handle; later calls read the
     * cached cell.
     */
    private static String constant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads race, keep lets the first stored result win, and both return that
                // one.
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cached handle in cell 1 for the static bootstrap of this class with bootstrapType's
     * signature, shared by every constant.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(III11.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError, so callers see
                // only errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, type and encoded text, returning Object; this is the same parameter list
        // as e.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Title text for the overlay, cached in cell 2.
     */
    private static String constant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Subtitle text for the overlay, cached in cell 3.
     */
    private static String constant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Uniform name for the anchor vec3, cached in cell 4.
     */
    private static String constant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Uniform name for the time, shake, charge and priming group, cached in cell 5.
     */
    private static String constant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Uniform name for the fate, radius and post group, cached in cell 6.
     */
    private static String constant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Uniform name for the dread, tail, anchor Y and ceiling group, cached in cell 7.
     */
    private static String constant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Uniform name for the glow, storm, storm height and phase group, cached in cell 8.
     */
    private static String constant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Uniform name for the bands vec4 array, cached in cell 9.
     */
    private static String constant8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    /** Lazily linked values (or their linkage failures), one cell each. */
    private static final class Linkage {
        /**
         * Ten cells: 0 and 2 to 9 hold string constants, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        /**
         * Exactly one of value and error carries the outcome; a null error means success.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Sets the cell only while it is still empty, then returns whatever the cell holds,
            // which may be another thread's earlier result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Rethrows the stored error on every call.
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap that must return a CallSite whose target type equals the third
         * argument; any other result fails.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters, the first a Lookup, before calling.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the requested class casts it, so a value
                // of the wrong type fails here and is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // exception: access, missing method, missing field, or a general class-change error.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause when there is one, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any throwable, checked ones included, be thrown without
         * being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
