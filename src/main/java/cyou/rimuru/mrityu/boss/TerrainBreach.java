/*
 * Reshapes the terrain around a centre point in a timed sequence. A basin is carved through
 * CarveApi, the ring just outside it is lifted into seeded sectors of shelves and trenches, and
 * spire columns are stacked where their flights land. The constructor builds every sector shape
 * and segment from the cast seed and queues the ring chunks, farthest from the point quakeDir
 * first. start() keeps the area loaded, snapshots spire palettes and prepares a lazy carve. Each
 * tick() then pre-shapes ring chunks until QUAKE_TICKS, grows the carve radius, writes ring chunks
 * within a time budget and places the columns whose flights have ended; flush() forces all of that
 * to finish and stop() abandons it. Every block write goes through applyChanges in batches.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.lIII1;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.api.CarveApi;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Crater phase of the terrain cast: flattens a basin through {@link CarveApi#flatten}, reshapes the
 * ring around it chunk by chunk into sectors of raised shelves and trenches, and stands the landed
 * spire columns on the new surface. Every shape is seeded from the cast seed.
 */
public final class TerrainBreach {

    /** Radius of the flattened basin rim, blocks. */
    public static final double RIM_RADIUS = 268.0;

    /**
     * Read once during class initialisation through the cached link in loadDuration; if linking
     * fails, that error is kept and rethrown, so class initialisation fails with it.
     */
    public static final int DURATION = loadDuration();

    /** Extra blocks added to the chunk scan bounds. */
    private static final double CHUNK_MARGIN = 2.0;

    /** Outer reach of the ring reshaping, blocks from the centre. */
    public static final double REACH = 375.0;

    /**
     * Loaded the same way as DURATION, from link cell 2.
     */
    static final int WINDUP = loadWindup();

    /** Distance from a sector edge, blocks, within which the ring is cut into a trench. */
    private static final double CLEARANCE_BAND = 1.8;

    /**
     * Loaded from link cell 3 during class initialisation.
     */
    public static final int LAUNCH_TICK = loadLaunchTick();

    /**
     * Loaded from link cell 4; STAGGER_STEP below comes from cell 5.
     */
    static final int STAGGER_START = loadStaggerStart();

    static final int STAGGER_STEP = loadStaggerStep();

    /** Nearest landing distance of the inner primary spires. */
    static final double CLEARANCE = 54.0;

    /** Farthest landing distance of the inner primary spires. */
    static final double SPAN_BASE = 241.0;

    /** Nearest landing distance of the outer primary spires. */
    static final double OUTER_BASE = 386.0;

    /** Farthest landing distance of the outer primary spires. */
    public static final double LIMIT = 468.0;

    /** How far behind an origin the cleared path starts. */
    private static final double PATH_BEHIND = 14.0;

    /** How far ahead of an origin the cleared path reaches. */
    private static final double PATH_REACH = 36.0;

    /** Half width of the cleared path at its origin. */
    private static final double PATH_HALF_WIDTH = 12.0;

    /** How much the cleared path widens per block ahead. */
    private static final double RIM_BATTER = 0.35;

    /** Distance outside the path that still loses its leaves. */
    private static final double PATH_RIM_TAPER = 3.0;

    public static final double JITTER = 0.16;

    /**
     * Inner radius, in blocks: the carve's starting radius in tick(), the unit for a pad's start
     * delay and the minimum extra distance a secondary segment travels.
     */
    private static final double CORE_RADIUS = 71.0;

    /** Footprint offsets {x, layer, z} of a landed column. */
    private static final int[][] OFFSETS = buildOffsets();

    /** Primary segments; these are the ones that land as columns. */
    static final int SEG_COUNT = 143;

    /**
     * Appended after the primaries in buildSegments; start() plans only the first SEG_COUNT
     * entries, so these never become placed columns here.
     */
    private static final int SECONDARY_COUNT = 393;

    /** The last primaries, which land in the outer band. */
    private static final int INNER_COUNT = 72;

    /**
     * Largest extra distance, on top of radius + CORE_RADIUS, that a secondary segment flies.
     */
    private static final double PRIMARY_CASCADE_SPAN = 250.0;

    /**
     * Downward acceleration in blocks per tick squared used by segmentPoint; the launch speed
     * makes up for it so the flight still ends on target.
     */
    private static final double GRAVITY_PER_TICK = 0.08;

    /** Tick at which the basin starts to open. */
    private static final int QUAKE_TICKS = 122;

    /**
     * Carve radius. It is 8 blocks beyond RIM_RADIUS so the wavy rim can still reach it: where
     * ringOffset is -8, a point at r = 276 warps to 268 and lies exactly on the rim.
     */
    private static final double FLATTEN_RADIUS = 276.0;

    /**
     * Bowl depth below cy at the centre, where t = 0 in surfaceHeightAt.
     */
    private static final int QUAKE_DEPTH_BLOCKS = 86;

    /**
     * Radius of the chunk ticket around the centre chunk; 31 chunks is 496 blocks, past REACH and
     * LIMIT.
     */
    private static final int SEQUENCE_RADIUS_CHUNKS = 31;

    /**
     * The ticket is re-added every this many ticks until all work is done.
     */
    private static final int FORCED_LOAD_INTERVAL = 20;

    /**
     * Upper bound on ring chunks written per tick after the basin opens.
     */
    private static final int CHUNKS_PER_TICK = 64;

    /**
     * How far below the top block clearPath looks for leaves and logs.
     */
    private static final int PATH_CLEAR_DEPTH = 32;

    private final ServerLevel level;

    private final double cx;

    private final double cz;

    /**
     * Floor of the centre Y; the basin depth and the log line use it.
     */
    private final int cy;

    /**
     * Lowest build height, read once; shaping and carving stay a few blocks above it.
     */
    private final int minY;

    /**
     * Derived from the cast seed and passed to every LayoutHash call, so a given seed always
     * yields the same layout.
     */
    private final int salt;

    /**
     * May be null; tick() checks for that before asking for a label.
     */
    private final II1l boss;

    /** Sector boundaries around the rim; the last one repeats the first one turn later. */
    private final double[] rimAngles = new double[80];

    /**
     * Peak raise per sector in blocks, 12 to 30 for a hash in [0, 1).
     */
    private final double[] sectorLift = new double[79];

    /**
     * Slope across a sector, -0.45 to 0.45; multiplied by the across position in shapeColumn.
     */
    private final double[] sectorTilt = new double[79];

    /**
     * Distance of the shelf line beyond the rim, 25 to 43 blocks.
     */
    private final double[] sectorShelf = new double[79];

    /**
     * Share of the lift kept just past the shelf line, 0.3 to 0.7.
     */
    private final double[] sectorFalloff = new double[79];

    /**
     * Primaries first, then secondaries, as built by buildSegments.
     */
    private final Segment[] segments;

    /**
     * One Plan per primary segment, in segment order, so an index here also indexes placed and
     * segments.
     */
    private final List<Plan> columns = new ArrayList<>();

    /**
     * Set once a column's placement succeeds or is given up for an empty palette, so placePending
     * never handles it twice.
     */
    private final boolean[] placed = new boolean[SEG_COUNT];

    /**
     * Sorted once in the constructor; both early preparation and writing walk it in that order.
     */
    private final List<ChunkWork> chunkQueue = new ArrayList<>();

    /**
     * Number of leading queue entries prepared before the basin opens; it stops at the first
     * unloaded chunk.
     */
    private int earlyLoaded;

    /**
     * Index of the next queue entry to write; stop() jumps it to the end.
     */
    private int chunksLoaded;

    /**
     * Null until start() runs; tick() treats a null carve as already finished.
     */
    private CarveApi.Cut cut;

    /**
     * Running count of planned ring block changes handed to a batch; it only feeds the summary
     * log.
     */
    private int columnsQueued;

    /**
     * Blocks put into change maps by placePlan, for the log.
     */
    private int placedBlocks;

    /**
     * Columns marked as placed; compared with columns.size() to decide when the sequence is done.
     */
    private int spiresDone;

    /**
     * Distinct blocks queued for air by the latest clearPath call, added to earlier calls.
     */
    private int clearedBlocks;

    /**
     * Makes sure the summary is logged only once.
     */
    private boolean logged;

    /**
     * Uses quakeDir as a point in the world, not as a direction: it is subtracted from the centre
     * and measured against chunk middles.
     */
    TerrainBreach(ServerLevel level, Vec3 center, Vec3 quakeDir, long castSeed, II1l boss) {
        this.level = level;
        this.cx = center.x;
        this.cz = center.z;
        this.cy = Mth.floor(center.y);
        this.minY = level.getMinY();
        this.salt = cyou.rimuru.mrityu.boss.attack.LayoutHash.seedSalt(castSeed);
        this.boss = boss;
        // Runs to 79 inclusive so rimAngles[79] closes the loop; sector is i % 79, so entry 79
        // gets the same jitter as entry 0, shifted by a full turn.
        for (int i = 0; i <= 79; i++) {
            int sector = i % 79;
            // Each boundary sits at i / 79 of a turn starting from -PI, moved by at most 0.175 of
            // a sector width, so boundaries stay in order (neighbours at least 0.65 of a sector
            // apart) and every sector is non-empty.
            rimAngles[i] = Math.PI * 2.0 * (i + 0.35 * (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(sector, 2, salt, 0x7A7E) - 0.5)) / 79.0 - Math.PI;
        }
        for (int i = 0; i < 79; i++) {
            // Each profile value uses its own hash channel (3 to 6), so lift, tilt, shelf and
            // falloff vary independently per sector.
            sectorLift[i] = 12.0 + 18.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 3, salt, 0x7A7E);
            sectorTilt[i] = (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 4, salt, 0x7A7E) - 0.5) * 0.9;
            sectorShelf[i] = 25.0 + 18.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 5, salt, 0x7A7E);
            sectorFalloff[i] = 0.3 + 0.4 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 6, salt, 0x7A7E);
        }
        // Horizontal vector from the point quakeDir to the centre; if the two coincide it falls
        // back to +Z so normalize never divides by zero.
        Vec3 backward = new Vec3(center.x - quakeDir.x, 0.0, center.z - quakeDir.z);
        Vec3 outward = backward.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : backward.normalize();
        // buildSegments aims its secondaries along minus this vector, which is the side facing
        // quakeDir.
        this.segments = buildSegments(castSeed, cx, cz, outward.x, outward.z);
        // Bounds in chunk coordinates: floor and then an arithmetic shift by 4 rounds toward minus
        // infinity. For cx = 0 this gives chunks -24 to 23.
        int minCx = Mth.floor(cx - REACH - CHUNK_MARGIN) >> 4;

        int maxCx = Mth.floor(cx + REACH + CHUNK_MARGIN) >> 4;

        int minCz = Mth.floor(cz - REACH - CHUNK_MARGIN) >> 4;

        int maxCz = Mth.floor(cz + REACH + CHUNK_MARGIN) >> 4;

        for (int ix = minCx; ix <= maxCx; ix++) {

            for (int iz = minCz; iz <= maxCz; iz++) {

                // Skip chunks lying wholly beyond reach or wholly within 252 blocks of the centre.
                double nx = net.minecraft.util.Mth.clamp(cx, ix * 16.0, ix * 16.0 + 16.0);
                // nx and nz are the point of this chunk nearest the centre; fx and fz below
                // measure to its farthest corner.
                double nz = net.minecraft.util.Mth.clamp(cz, iz * 16.0, iz * 16.0 + 16.0);
                double dx = nx - cx;
                double dz = nz - cz;
                // The distance from the chunk middle plus half a chunk is the distance to the far
                // edge on that axis.
                double fx = Math.abs(ix * 16.0 + 8.0 - cx) + 8.0;
                double fz = Math.abs(iz * 16.0 + 8.0 - cz) + 8.0;
                // Even the nearest point lies past REACH, so no column here is ever shaped.
                if (Math.sqrt(dx * dx + dz * dz) > REACH) {
                    continue;
                }
                // prepareChunk only shapes columns with r at least the rim, and the rim never
                // comes closer than 268 - 13.5 = 254.5, so a chunk whose farthest corner is within
                // 252 has nothing to do.
                if (Math.sqrt(fx * fx + fz * fz) < 252.0) {
                    continue;
                }
                chunkQueue.add(new ChunkWork(new ChunkPos(ix, iz)));
            }
        }
        // Comparing z before a sorts in descending order, so chunks farthest from the point
        // quakeDir come first.
        chunkQueue.sort((a, z) -> Double.compare(distSq(z.pos, quakeDir), distSq(a.pos, quakeDir)));
    }

    /**
     * Squared horizontal distance from a chunk's middle block to a point; it only serves the
     * ordering, so the root is skipped.
     */
    private static double distSq(ChunkPos pos, Vec3 dir) {
        double dx = pos.getMiddleBlockX() - dir.x;
        double dz = pos.getMiddleBlockZ() - dir.z;
        return dx * dx + dz * dz;
    }

    /**
     * Seeded spire plan: {@link #SEG_COUNT} primary segments spread around the ring, followed by
     * secondary ones, half of which are aimed roughly along {@code -dir}.
     */
    public static Segment[] buildSegments(long castSeed, double cx, double cz, double dirX, double dirZ) {
        // Same salt as the constructor, so static callers rebuild the exact layout an instance
        // uses.
        int salt = cyou.rimuru.mrityu.boss.attack.LayoutHash.seedSalt(castSeed);
        Segment[] segments = new Segment[SEG_COUNT + SECONDARY_COUNT];

        // Bearing of minus dir, which is where half of the secondaries are clustered.
        double angle0 = Math.atan2(-dirZ, -dirX);
        for (int i = 0; i < segments.length; i++) {
            boolean primary = i < SEG_COUNT;
            double angle;
            double radius;
            double target;
            int duration;
            int sizeX;
            int height;
            int sizeZ;
            if (primary) {

                // Primaries are spread evenly, i / 143 of a turn each, and pushed ahead by up to
                // 0.8 of a slot, so their order around the ring never changes.
                angle = 6.283185307179586 * (i + 0.8 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 1, salt, 0x7780)) / SEG_COUNT;
                // Pads sit 196 to 259 blocks from the centre for a hash in [0, 1), inside the rim.
                radius = 196.0 + 63.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 2, salt, 0x7780);
                double span = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 3, salt, 0x7780);
                // Indices below 71 land 54 to 241 blocks out, inside the basin; the last 72
                // (INNER_COUNT) land 386 to 468 blocks out, beyond REACH.
                target = i < SEG_COUNT - INNER_COUNT ? CLEARANCE + (SPAN_BASE - CLEARANCE) * span : OUTER_BASE + 82.0 * span;

                // Flight of 8 to 12 ticks; the footprint and height below are 2 or 3 blocks each.
                duration = 8 + (int) (5.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 4, salt, 0x7780));

                sizeX = 2 + (int) (2.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 5, salt, 0x7780));

                height = 2 + (int) (2.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 6, salt, 0x7780));

                sizeZ = 2 + (int) (2.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 7, salt, 0x7780));
            } else {

                // About half are aimed within 1.1 radians of angle0; the rest get any bearing.
                angle = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 1, salt, 0x7780) < 0.5 ? angle0 + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 8, salt, 0x7780) - 0.5) * 2.2 : 6.283185307179586 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 9, salt, 0x7780);
                // Secondary pads sit 80 to 264 blocks out; their flights are 9 to 17 ticks and
                // their footprints 1 or 2 blocks.
                radius = 80.0 + 184.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 2, salt, 0x7780);

                // Each target is at least CORE_RADIUS beyond its pad and at most 321 blocks beyond
                // it.
                target = radius + CORE_RADIUS + PRIMARY_CASCADE_SPAN * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 3, salt, 0x7780);

                duration = 9 + (int) (9.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 4, salt, 0x7780));

                sizeX = 1 + (int) (2.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 5, salt, 0x7780));

                height = 1 + (int) (2.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 6, salt, 0x7780));

                sizeZ = 1 + (int) (2.0 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 7, salt, 0x7780));
            }

            // The landing bearing differs from the pad bearing by at most 0.06 radians, so flights
            // run almost straight outward.
            double targetAngle = angle + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 10, salt, 0x7780) - 0.5) * 0.12;

            // srcX and srcZ are the footprint's minimum corner. The start tick below adds (radius
            // - 71) / 71 rounded down: radius 80 gives 123, 196 gives 124 and 259 gives 125.
            int srcX = Mth.floor(cx + Math.cos(angle) * radius);

            int srcZ = Mth.floor(cz + Math.sin(angle) * radius);

            // Pads farther from the centre start a little later.
            int startTick = 123 + (int) ((radius - CORE_RADIUS) / CORE_RADIUS);

            // Random unit axis for the tumble.
            float azimuth = (float) (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 11, salt, 0x7780) - 0.5);
            // The three components are centred on zero before being normalised, so the axis can
            // point any way.
            float tilt = (float) (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 12, salt, 0x7780) - 0.5);
            float twist = (float) (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 13, salt, 0x7780) - 0.5);
            // The small constant keeps the division finite when all three hashes land on 0.5.
            float len = (float) Math.sqrt(azimuth * azimuth + tilt * tilt + twist * twist) + 1.0e-4f;
            // Tumble strength between 0.08 and 0.30.
            float tumble = (float) (0.08 + 0.22 * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i, 14, salt, 0x7780));

            // The axis is stored divided by len, so it is unit length up to that small constant.
            segments[i] = new Segment(srcX, srcZ, sizeX, height, sizeZ, startTick, duration, cx + Math.cos(targetAngle) * target, cz + Math.sin(targetAngle) * target, primary, azimuth / len, tilt / len, twist / len, tumble);
        }
        return segments;
    }

    /** Top block Y at {@code (x, z)}, ignoring leaves. */
    public static int surfaceY(LevelReader level, int x, int z) {
        // The heightmap gives the first free Y above the column, so one is subtracted to get the
        // top block.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    }

    /** Position of a column at tick {@code t} of its flight between the two heights, under gravity. */
    public static Vec3 segmentPoint(Segment seg, double startY, double endY, double t) {

        // The flight is tracked at the centre of the footprint, not at its corner.
        double sx = seg.x() + seg.sizeX() * 0.5;

        // Starts with the middle of the column sunk into the pad, just under startY + 1.
        double sy = startY + 1.0 - seg.height() * 0.5;

        double sz = seg.z() + seg.sizeZ() * 0.5;
        // Ends with the column's middle half its height above the top of endY, so its base rests
        // on the surface.
        double ty = endY + 1.0 + seg.height() * 0.5;

        double dur = seg.duration();

        double vx = (seg.targetX() - sx) / dur;

        double vz = (seg.targetZ() - sz) / dur;

        // The gravity term is added to the launch speed so the parabola comes back to ty at t =
        // dur: with dur 10 and GRAVITY_PER_TICK 0.08, that is 0.8 extra per tick up front and 8
        // blocks of drop at the end.
        double vy = (ty - sy) / dur + GRAVITY_PER_TICK * dur;
        return new Vec3(sx + vx * t, sy + vy * t - GRAVITY_PER_TICK * t * t, sz + vz * t);
    }

    /** Smooth periodic value noise over an angle, -1..1, with {@code lat} cells per turn. */
    private double noise1d(double ang, int lat, int lon) {
        // Maps any angle, negative ones too, to [0, 1) of a turn and then to cell units; the
        // double modulo undoes Java's negative remainder.
        double u = ((ang / (Math.PI * 2.0)) % 1.0 + 1.0) % 1.0 * lat;
        int i = (int) Math.floor(u);
        double f = u - i;
        // Smoothstep weight, so the slope is zero at each cell boundary.
        double w = f * f * (3.0 - 2.0 * f);
        // Cell indices wrap modulo lat, so the last cell blends back into cell 0 and the noise is
        // seamless across the -PI/PI seam; lon picks an independent hash channel.
        double h0 = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i % lat, lon, salt, 0x51AB);
        double h1 = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash((i + 1) % lat, lon, salt, 0x51AB);
        // Scales the blended hash from [0, 1] to [-1, 1].
        return (h0 + (h1 - h0) * w) * 2.0 - 1.0;
    }

    /**
     * Rim wobble of up to 13.5 blocks: one broad wave of 7 cells per turn plus a finer one of 19.
     * The basin and the ring both use it, so they meet at the same warped rim.
     */
    private double ringOffset(double ang) {
        return 9.0 * noise1d(ang, 7, 11) + 4.5 * noise1d(ang, 19, 13);
    }

    /**
     * Bilinear value noise (one octave of it), roughly -1..1: the crater floor's height
     * texture, so divots and hummocks are a continuous surface, not per-cell speckle.
     */
    private double noise2d(int x, int z) {
        // Cells are 10 blocks wide.
        double fx = x / 10.0;
        double fz = z / 10.0;

        int ix = Mth.floor(fx);

        int iz = Mth.floor(fz);
        double tx = fx - ix;
        double tz = fz - iz;
        // Smoothstep weights on both axes soften the grid of the bilinear blend.
        double wx = tx * tx * (3.0 - 2.0 * tx);
        double wz = tz * tz * (3.0 - 2.0 * tz);
        double n00 = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(ix, iz, salt, 0x2A6F);
        double n10 = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(ix + 1, iz, salt, 0x2A6F);
        double n01 = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(ix, iz + 1, salt, 0x2A6F);
        // The bilinear blend of the four corner hashes, written out in expanded form, mapped to
        // about -1..1.
        return (n00 + (n10 - n00) * wx + (n01 - n00) * wz + (n00 - n10 - n01 + cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(ix + 1, iz + 1, salt, 0x2A6F)) * wx * wz) * 2.0 - 1.0;
    }

    /**
     * Target surface height of the flattened basin at {@code (x, z)}: a parabolic bowl with
     * noisy sides and a wavy rim. Outside the rim or the carve radius the carve's marker values
     * are returned instead.
     */
    int surfaceHeightAt(int x, int z) {

        // Measured from the block's centre.
        double dx = x + 0.5 - this.cx;

        double dz = z + 0.5 - this.cz;
        double r = Math.sqrt(dx * dx + dz * dz);

        // Beyond the carve radius the carve's out-of-range marker is returned.
        if (r > FLATTEN_RADIUS) {
            return outOfRange();
        }
        // Rim noise is added to the radius, so the edge test and the depth profile follow the wavy
        // rim.
        double warped = r + ringOffset(Math.atan2(dz, dx));
        if (warped >= RIM_RADIUS) {
            return beyondRadius();
        }
        // t is 0 at the centre and approaches 1 at the rim.
        double t = warped / RIM_RADIUS;

        // Parabolic bowl plus a noise term that vanishes at the centre and the rim and peaks at t
        // = 0.5 as plus or minus 2 blocks. For example t = 0.5 gives 86 * 0.75 = 64.5 blocks down,
        // give or take 2.
        double floor = QUAKE_DEPTH_BLOCKS * (1.0 - t * t) + 2.0 * noise2d(x, z) * 4.0 * t * (1.0 - t);
        // Never carves lower than six blocks above the world's bottom.
        return Math.max(minY + 6, this.cy - (int) Math.round(floor));
    }

    /** Replacement for a carved block, or null to leave it as it is. */
    BlockState replacementFor(int x, int y, int z, BlockState previous) {
        // Air, anything holding fluid and protected blocks are left alone.
        if (previous.isAir() || !previous.getFluidState().isEmpty() || isProtected(previous)) {
            return null;
        }
        double dx = x + 0.5 - this.cx;
        double dz = z + 0.5 - this.cz;
        // The new face block depends on the horizontal distance, so obsidian is densest near the
        // centre.
        return crustBlock(x, z, Math.sqrt(dx * dx + dz * dz));
    }

    /** Blocks the carve never touches: bedrock, {@code lIII1.INVISIBLE_BLOCK} and anything with a block entity. */
    private static boolean isProtected(BlockState state) {
        // A block is protected if any of the three checks holds; setBlock, clearPath and palette
        // collection all skip such blocks.
        return state.is(net.minecraft.world.level.block.Blocks.BEDROCK) || state.is(lIII1.INVISIBLE_BLOCK) || state.hasBlockEntity();
    }

    /**
     * The crater's exposed face: mostly blackstone with a sprinkling of basalt and obsidian,
     * the obsidian thinning out toward the rim.
     */
    private BlockState crustBlock(int x, int z, double r) {
        // A stable per-column roll in 0 to 100.
        double h = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(x, z, salt, 0x3C0E) * 100.0;
        // Obsidian share is 3 percent up to 36 blocks out and falls linearly to 0 at 143; at r =
        // 89.5 it is 1.5 percent.
        double obsidian = 3.0 * (1.0 - Mth.clamp((r - 36.0) / 107.0, 0.0, 1.0));
        if (h < obsidian) {
            return net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState();
        }
        // Basalt always takes the next 3 percent; the rest is blackstone.
        if (h < obsidian + 3.0) {
            return net.minecraft.world.level.block.Blocks.BASALT.defaultBlockState();
        }
        return net.minecraft.world.level.block.Blocks.BLACKSTONE.defaultBlockState();
    }

    /** Loads the area, snapshots each primary spire's palette and prepares the basin carve. */
    void start() {
        // The ticket comes first so pad chunks can be loaded; palettes of pads whose chunks are
        // not loaded stay empty and are retried each tick before the quake.
        addTicket();
        for (int i = 0; i < SEG_COUNT; i++) {
            Segment seg = segments[i];
            columns.add(new Plan(seg, collectPalette(seg)));
        }
        // The two methods are handed over as callbacks for target height and replacement. Nothing
        // is carved here; tick() advances the carve with a growing radius.
        cut = CarveApi.flatten(level, new Vec3(cx, cy, cz), FLATTEN_RADIUS, this::surfaceHeightAt, this::replacementFor)
                .named(cutName()).keepBlocks().lazy().perTick(64).prepare();
    }

    private void addTicket() {
        // Ticket centred on the centre chunk with SEQUENCE_RADIUS_CHUNKS.
        level.getChunkSource().addTicketWithRadius(SanctumDimension.SEQUENCE_TICKET, new ChunkPos(Mth.floor(cx) >> 4, Mth.floor(cz) >> 4), SEQUENCE_RADIUS_CHUNKS);
    }

    /**
     * Per-tick step: before the basin opens, takes the spire palettes whose chunks were not loaded
     * at start and pre-shapes ring chunks; then grows the basin, writes
     * the ring chunks and places the landed columns.
     */
    void tick(int tick) {
        // The basin counts as ready once the quake tick has passed and the carve reports done, or
        // when there is no carve at all.
        boolean basinReady = cut == null || (tick > QUAKE_TICKS && cut.done());
        // The ticket is no longer refreshed once the basin, every ring chunk and every column are
        // finished.
        boolean releaseTicket = basinReady && chunksLoaded >= chunkQueue.size() && spiresDone >= columns.size();
        if (!releaseTicket && tick % FORCED_LOAD_INTERVAL == 0) {
            addTicket();
        }
        // Every time budget in this tick is measured from here.
        long start = System.nanoTime();
        // Before the quake, nothing is changed in the world: palettes are retried and ring chunks
        // are only planned.
        if (tick < QUAKE_TICKS) {
            for (Plan column : columns) {
                if (column.palette().isEmpty()) {
                    column.palette().addAll(collectPalette(column.segment()));
                }
            }
            // Prepares in queue order within frameBudget and stops at the first unloaded chunk, so
            // earlyLoaded always covers a prepared prefix.
            while (earlyLoaded < chunkQueue.size() && System.nanoTime() - start < frameBudget() && prepareChunk(chunkQueue.get(earlyLoaded))) {
                earlyLoaded++;
            }
            return;
        }

        if (cut != null && !cut.done()) {
            // The carve radius grows from 71 to 276 over the 9 ticks after QUAKE_TICKS along u to
            // the power 1.5. Tick 126 gives u = 0.444 and a radius of about 131.7; tick 131
            // reaches the full 276.
            double u = Mth.clamp((tick - QUAKE_TICKS) / 9.0, 0.0, 1.0);
            cut.tick(CORE_RADIUS + 205.0 * u * Math.sqrt(u));
        }
        // Ring chunks are written only from the tick after the basin starts to open.
        if (tick > QUAKE_TICKS) {
            loadChunks(CHUNKS_PER_TICK, start);
        }
        placePending(tick, false);
        // Logs once when the basin and ring chunks are done, and either every column is placed or
        // tick 230 is reached, even with columns still pending.
        if (!logged && basinReady && chunksLoaded >= chunkQueue.size() && (spiresDone >= columns.size() || tick >= 230)) {
            logged = true;
            // The boss's description is used only when a boss exists and Il1I.isTracking allows
            // it; otherwise the default label.
            String color = boss != null && Il1I.isTracking(level) ? Il1I.do_(boss).describe() : defaultLabel();
            MrityuDemo.LOGGER.info(logFormat(), (int) cx, cy, (int) cz, tick, (int) RIM_RADIUS, QUAKE_DEPTH_BLOCKS, chunkQueue.size(), columnsQueued, spiresDone, placedBlocks, clearedBlocks, color);
        }
    }

    /** Cancels the basin carve and drops the ring chunks not yet written. */
    void stop() {
        if (cut != null) {
            cut.cancel();
        }
        // Marks every ring chunk as written so loadChunks and flush stop; their planned changes
        // are never applied.
        chunksLoaded = chunkQueue.size();
    }

    /** Finishes the basin, writes every remaining ring chunk and places all pending columns. */
    void flush() {
        // Carve work left is handed to cut.start() rather than advanced by radius.
        if (cut != null && !cut.done()) {
            cut.start();
        }
        // Writes chunks in batches until the queue is used up.
        while (chunksLoaded < chunkQueue.size()) {
            int before = chunksLoaded;
            loadChunks(chunkQueue.size(), flushStart());
            // An unloaded, unprepared chunk makes loadChunks stop without progress; skipping it
            // here keeps the loop from spinning forever, at the cost of that chunk's changes.
            if (chunksLoaded == before) {
                chunksLoaded++;
            }
        }
        // Placement in flush mode ignores the carve-progress check, so every column whose chunks
        // are loaded is placed.
        placePending(flushTick(), true);
    }

    /**
     * Clears leaves, and logs inside the corridor, along a widening path from each origin toward
     * the centre, down to the first solid block of every column.
     */
    void clearPath(List<Vec3> origins) {
        // All origins add to one map, so overlapping corridors count each block once and are
        // written in a single batch.
        Map<BlockPos, BlockState> changes = new HashMap<>();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Half size of the square scanned around each origin: ceil(36 + 3) + 1 = 40 blocks.
        int reach = (int) Math.ceil(PATH_REACH + PATH_RIM_TAPER) + 1;
        int clearedBefore = clearedBlocks;
        for (Vec3 origin0 : origins) {

            // The corridor points from the origin toward the centre.
            double ox = cx - origin0.x;

            double oz = cz - origin0.z;
            double dist = Math.sqrt(ox * ox + oz * oz);

            // Within one block of the centre there is no usable direction, so that origin is
            // skipped.
            if (dist < 1.0) {
                continue;
            }
            double offX = ox / dist;
            double offZ = oz / dist;

            int x0 = Mth.floor(origin0.x);

            int z0 = Mth.floor(origin0.z);

            // Scans a square around the origin; the distance test below trims it to the corridor.
            for (int dx = x0 - reach; dx <= x0 + reach; dx++) {

                for (int dz = z0 - reach; dz <= z0 + reach; dz++) {
                    double px = dx + 0.5 - origin0.x;
                    double pz = dz + 0.5 - origin0.z;
                    // Project on the line AND across it.
                    double along = px * offX + pz * offZ;

                    // along is the distance toward the centre; across is the side offset from the
                    // axis, from the cross product of the offset with the unit direction.
                    double across = Math.abs(pz * offX - px * offZ);
                    // Signed distance outside the corridor.
                    double out = Math.max(Math.max(-PATH_BEHIND - along, along - PATH_REACH), across - PATH_HALF_WIDTH - RIM_BATTER * Math.max(along, 0.0));
                    // Up to PATH_RIM_TAPER outside the corridor, leaves are still cleared but logs
                    // are not.
                    if (out > PATH_RIM_TAPER) {
                        continue;
                    }
                    // Unloaded columns are skipped rather than loaded.
                    if (!level.hasChunk(dx >> 4, dz >> 4)) {
                        continue;
                    }

                    // MOTION_BLOCKING counts leaves, so the walk starts at the canopy top.
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, dx, dz) - 1;
                    for (int y = top; y > top - PATH_CLEAR_DEPTH && y > minY; y--) {
                        BlockState state = level.getBlockState(mutable.set(dx, y, dz));
                        // Leaves go everywhere in the band, logs only inside the corridor; both
                        // keep the walk going downward.
                        if (state.is(BlockTags.LEAVES) || (out <= 0.0 && state.is(BlockTags.LOGS))) {
                            if (!isProtected(state)) {
                                // mutable is reused for each Y, so an immutable copy has to be
                                // stored.
                                changes.put(mutable.immutable(), air);
                            }
                            continue;
                        }
                        // The first solid block ends the walk for this column; the depth limit
                        // also stops it.
                        if (isSolid(state, mutable)) {
                            break;
                        }
                    }
                }
            }
        }
        // Adds the number of distinct positions, not the number of hits.
        clearedBlocks = clearedBefore + changes.size();
        applyChanges(changes);
    }

    /**
     * Writes queued ring chunks from chunksLoaded onward into one batch and then paints it.
     */
    private void loadChunks(int budget, long start) {
        Map<BlockPos, BlockState> batch = new HashMap<>();
        // The first chunk is always allowed, so each call makes some progress even when the budget
        // is already spent; after that the batch time limit applies.
        for (int count = 0; chunksLoaded < chunkQueue.size() && count < budget && (count == 0 || System.nanoTime() - start < batchBudget()); count++) {
            ChunkWork work = chunkQueue.get(chunksLoaded);
            // Chunks not yet prepared are planned now; if one is still unloaded, writing stops and
            // resumes at that same chunk next time, keeping the queue order.
            if (!work.processed && !prepareChunk(work)) {
                break;
            }
            drainChunk(work, batch);
            chunksLoaded++;
        }
        // One paint per call for every chunk drained in it.
        applyChanges(batch);
    }

    private void placePending(int tick, boolean flushPlacement) {
        Map<BlockPos, BlockState> changes = new HashMap<>();
        for (int index = 0; index < columns.size(); index++) {
            Plan column = columns.get(index);
            // A column is placed only once its flight has ended, at startTick + duration.
            if (placed[index] || tick < column.segment().startTick() + column.segment().duration()) {
                continue;
            }
            // A false result means it waits for chunks or the carve and is tried again next call.
            if (placePlan(index, column, changes, flushPlacement)) {
                placed[index] = true;
                spiresDone++;
            }
        }
        applyChanges(changes);
    }

    /**
     * Players in range are lifted out of any terrain they are stuck in; nearer ones also have
     * their fall distance reset and are passed to {@code IlII.markFallProtected}.
     */
    void guardPlayers() {
        // 476 reaches just past LIMIT. Everyone within it is unstuck; within 391 they are also
        // kept from fall damage.
        double reach = 476.0;
        double inner = 391.0;
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator()) {
                double dx = player.getX() - cx;
                double dz = player.getZ() - cz;
                double distSq = dx * dx + dz * dz;
                if (distSq > reach * reach) {
                    continue;
                }
                // Fall protection applies only inside the inner radius.
                if (distSq <= inner * inner) {
                    player.resetFallDistance();
                    IlII.markFallProtected(player);
                }
                unstick(player);
            }
        }
    }

    /** Moves a player straight up to the first free spot within 64 blocks. */
    private void unstick(ServerPlayer player) {
        // Nothing happens if the current box is already free.
        AABB box = player.getBoundingBox();
        if (level.noCollision(player, box)) {
            return;
        }
        // Tries each whole block up to 64; if none is free the player stays where they are.
        for (int dy = 1; dy <= 64; dy++) {
            if (level.noCollision(player, box.move(0.0, dy, 0.0))) {
                // Velocity and fall distance are cleared so the move does not leave a fall in
                // progress.
                player.teleportTo(player.getX(), player.getY() + dy, player.getZ());
                player.setDeltaMovement(Vec3.ZERO);
                player.resetFallDistance();
                return;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Working chunk and columns
    // ------------------------------------------------------------------------------------------

    private int sectorAt(double angle) {
        // Linear search for the sector whose lower boundary is at or below the angle and whose
        // upper boundary is above it.
        for (int i = 0; i < 79; i++) {
            if (angle >= rimAngles[i] && angle < rimAngles[i + 1]) {
                return i;
            }
        }
        // Angles outside the boundary span, below the jittered first boundary or at or past the
        // last one, wrap to sector 78 or sector 0.
        return angle < rimAngles[0] ? 78 : 0;
    }

    /** Plans the ring changes of a loaded chunk; false if the chunk is not loaded yet. */
    private boolean prepareChunk(ChunkWork work) {
        // Returns false without touching the work, so callers can retry the chunk later.
        if (!level.hasChunk(work.pos.x(), work.pos.z())) {
            return false;
        }
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Scratch buffer for the top six blocks of each column, reused by shapeColumn.
        BlockState[] column = new BlockState[6];
        for (int x = work.pos.getMinBlockX(); x <= work.pos.getMaxBlockX(); x++) {
            for (int z = work.pos.getMinBlockZ(); z <= work.pos.getMaxBlockZ(); z++) {
                double dx = x + 0.5 - cx;
                double dz = z + 0.5 - cz;
                double r = Math.sqrt(dx * dx + dz * dz);
                double angle = Math.atan2(dz, dx);
                // Same wobble as surfaceHeightAt, seen from the other side: r + offset reaches
                // RIM_RADIUS exactly where r reaches this rim, so the ring starts where the basin
                // stops.
                double rim = RIM_RADIUS - ringOffset(angle);
                // Only columns with r from the rim to REACH inclusive are shaped.
                if (!(r < rim) && !(r > REACH)) {
                    shapeColumn(work, mutable, column, x, z, r, angle, rim);
                }
            }
        }
        // Marked prepared even if it produced no changes, so it is never planned twice.
        work.processed = true;
        return true;
    }

    /**
     * Reshapes one ring column: the ground is lifted by its sector's shelf profile, or cut into a
     * trench along sector edges and the shelf line, and the exposed top may get a crust block.
     */
    private void shapeColumn(ChunkWork work, BlockPos.MutableBlockPos mutable, BlockState[] column, int x, int z, double r,
            double angle, double rim) {
        // The walk starts at the top motion-blocking block, which may be leaves.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        int ground;
        // Steps down past air, fluid, logs and leaves for at most 40 blocks, staying above minY +
        // 7.
        for (ground = top; ground > minY + 5 + 2 && top - ground < 40 && !isSolid(level.getBlockState(mutable.set(x, ground, z)), mutable); ground--) {}
        // No solid ground within reach, or too close to the bottom: the column is left unchanged.
        if (!isSolid(level.getBlockState(mutable.set(x, ground, z)), mutable) || ground <= minY + 5 + 2) {
            return;
        }
        // Snapshot of ground down to ground - 5; if any of these blocks is protected, the whole
        // column is left as it is.
        for (int i = 0; i <= 5; i++) {
            column[i] = level.getBlockState(mutable.set(x, ground - i, z));
            if (isProtected(column[i])) {
                return;
            }
        }
        // The angle is nudged by up to 0.03 radians with noise along the radius, 12 cells per 107
        // blocks, so sector edges wander instead of running straight outward.
        double warped = angle + 0.03 * noise1d(r / 107.0 * Math.PI * 2.0, 12, 17);
        int sector = sectorAt(warped);
        double lo = rimAngles[sector];
        double hi = rimAngles[sector + 1];
        // Angular distance to the nearer edge times r gives roughly the arc length in blocks: at r
        // = 300, 0.005 radians is 1.5 blocks, inside CLEARANCE_BAND, so it becomes a trench.
        double edge = Math.min(warped - lo, hi - warped) * r;
        // 0 at the rim, 1 at REACH.
        double outward = Mth.clamp((r - rim) / (REACH - rim), 0.0, 1.0);
        // Position across the sector, from -1 at the lower edge to 1 at the upper edge.
        double across = ((warped - lo) / (hi - lo) - 0.5) * 2.0;
        // Shelf line radius, moved by up to 5 blocks of its own noise.
        double shelf = rim + sectorShelf[sector] + 5.0 * noise1d(warped, 23, 19);
        double lift;
        if (r < shelf) {
            // Inside the shelf line the lift falls linearly from the full sector lift at the rim
            // to 45 percent at the shelf.
            lift = sectorLift[sector] * (1.0 - 0.55 * Mth.clamp((r - rim) / Math.max(shelf - rim, 1.0), 0.0, 1.0));
        } else {
            // Past the shelf it restarts at lift times falloff and eases to 0 at REACH with a
            // power of 1.3.
            lift = sectorLift[sector] * sectorFalloff[sector]
                    * Math.pow(1.0 - Mth.clamp((r - shelf) / Math.max(REACH - shelf, 1.0), 0.0, 1.0), 1.3);
        }
        // The tilt raises one side of the sector and lowers the other: lift 20, tilt 0.4 and
        // across 1 give 28, while across -1 gives 12.
        int raise = (int) Math.round(lift * (1.0 + sectorTilt[sector] * across));
        // Sector edges and a band of 0.9 blocks either side of the shelf line become trenches.
        boolean trench = edge < CLEARANCE_BAND || Math.abs(r - shelf) < 0.9;
        // Crust chance is 80 percent at the rim and falls to 20 percent at REACH.
        boolean crust = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(x, z, salt, 0x3C0F) < 0.8 - 0.6 * outward;
        // Whatever stood above the ground, such as leaves, logs or fluid, is planned as air first.
        for (int y = ground + 1; y <= top; y++) {
            setBlock(work, mutable, x, y, z, Blocks.AIR.defaultBlockState());
        }
        if (!trench && raise > 0) {
            // The gap is filled with the sixth block when it is solid and dry, otherwise with
            // stone.
            BlockState fill = !column[5].isAir() && column[5].getFluidState().isEmpty() ? column[5]
                    : Blocks.STONE.defaultBlockState();
            // The top five blocks move up intact; the gap below is filled from the sixth.
            for (int i = 4; i >= 0; i--) {
                // Block i moves from ground - i to ground - i + raise; only the new top may become
                // crust.
                setBlock(work, mutable, x, ground - i + raise, z, i == 0 && crust ? crustBlock(x, z, r) : column[i]);
            }
            // Fills ground - 4 up to ground - 5 + raise, the blocks left empty after the shift.
            for (int y = ground - 5 + 1; y < ground - 5 + 1 + raise; y++) {
                setBlock(work, mutable, x, y, z, fill);
            }
            return;
        }
        if (trench) {
            // A trench removes the top two blocks and puts crust on the one below.
            setBlock(work, mutable, x, ground, z, Blocks.AIR.defaultBlockState());
            setBlock(work, mutable, x, ground - 1, z, Blocks.AIR.defaultBlockState());
            setBlock(work, mutable, x, ground - 2, z, crustBlock(x, z, r));
        } else if (crust) {
            setBlock(work, mutable, x, ground, z, crustBlock(x, z, r));
        }
    }

    /** Solid, collidable ground that is neither a log nor leaves. */
    private boolean isSolid(BlockState state, BlockPos pos) {
        // Logs and leaves count as not solid, so the ground searches look through trees.
        return !state.isAir() && state.getFluidState().isEmpty() && !state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES) && !state.getCollisionShape(level, pos).isEmpty();
    }

    private void setBlock(ChunkWork work, BlockPos.MutableBlockPos mutable, int x, int y, int z, BlockState desired) {
        // Writes at minY or at the build limit and above are dropped.
        if (y <= minY || y >= level.getMaxY()) {
            return;
        }
        BlockState current = level.getBlockState(mutable.set(x, y, z));
        // Block states are shared instances, so the identity check finds no-op writes; protected
        // blocks are never planned.
        if (current == desired || isProtected(current)) {
            return;
        }
        work.add(x, y, z, desired);
    }

    private void drainChunk(ChunkWork work, Map<BlockPos, BlockState> out) {
        // Empty work, or a chunk that has gone unloaded, is skipped and nothing is cleared.
        if (work.count == 0 || !level.hasChunk(work.pos.x(), work.pos.z())) {
            return;
        }
        for (int i = 0; i < work.count; i++) {
            // Later entries for the same position overwrite earlier ones in the batch map.
            out.put(BlockPos.of(work.positions[i]), work.states[i]);
        }
        // Counts planned entries, including ones a later entry in this batch overwrites.
        columnsQueued += work.count;
        // The arrays are replaced with empty ones so the planned data can be freed once written.
        work.positions = new long[0];
        work.states = new BlockState[0];
        work.count = 0;
    }

    private List<BlockState> collectPalette(Segment seg) {
        List<BlockState> palette = new ArrayList<>();
        // Empty if the pad's chunk is not loaded; the caller treats an empty palette as not yet
        // collected.
        if (!level.hasChunk(seg.x() >> 4, seg.z() >> 4)) {
            return palette;
        }
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        // Reads from the top block down through height layers, over the footprint from the pad
        // corner, so the palette lists the top layer first.
        int top = surfaceY(level, seg.x(), seg.z());
        for (int y = top; y > top - seg.height(); y--) {

            for (int x = seg.x(); x < seg.x() + seg.sizeX(); x++) {

                for (int z = seg.z(); z < seg.z() + seg.sizeZ(); z++) {
                    BlockState state = level.getBlockState(mutable.set(x, y, z));
                    // Only solid, dry, unprotected blocks with a collision shape make it into the
                    // palette.
                    if (!state.isAir() && state.getFluidState().isEmpty() && !isProtected(state) && !state.getCollisionShape(level, mutable).isEmpty()) {
                        palette.add(state);
                    }
                }
            }
        }
        return palette;
    }

    /** Column footprint offsets {x, layer, z}: three layers, each narrower than the one below. */
    private static int[][] buildOffsets() {
        List<int[]> out = new ArrayList<>();
        // Limits on x squared plus z squared per layer. Within a 5 by 5 grid they give 21 cells
        // (the square minus its four corners), then 9 (a 3 by 3 square), then 1: 31 offsets in
        // all.
        int[] shoulderRadius = {5, 2, 0};
        for (int y = 0; y < shoulderRadius.length; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    if (x * x + z * z <= shoulderRadius[y]) {
                        out.add(new int[] {x, y, z});
                    }
                }
            }
        }
        return out.toArray(new int[0][]);
    }

    /**
     * Stacks a spire's palette onto the ground at its landing point; some outer base cells are
     * left out at random.
     */
    private boolean placePlan(int index, Plan column, Map<BlockPos, BlockState> out, boolean flush) {
        Segment seg = column.segment();

        // The landing cell is the target rounded down; the footprint spans two blocks either way.
        int x = Mth.floor(seg.targetX());

        int z = Mth.floor(seg.targetZ());
        // Nothing to place: counted as done so it is not retried every tick.
        if (column.palette().isEmpty()) {
            return true;
        }
        // Checking the chunks of two opposite footprint corners covers every chunk the 5 by 5
        // footprint can touch.
        if (!level.hasChunk(x - 2 >> 4, z - 2 >> 4) || !level.hasChunk(x + 2 >> 4, z + 2 >> 4)) {
            return false;
        }
        // While the carve is still running, outside a flush, it waits until surfaceHeightAt at the
        // landing cell returns the postCarve() value.
        if (!flush && cut != null && !cut.done() && surfaceHeightAt(x, z) != postCarve()) {
            return false;
        }
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int index0 = 0;
        for (int i = 0; i < OFFSETS.length; i++) {
            int[] offset = OFFSETS[i];
            // Outer base cells, those with x squared plus z squared above 2 (12 of the 21), are
            // each dropped with a 35 percent chance; the roll depends on the column index and
            // offset, so it is the same every time.
            if (offset[1] == 0 && offset[0] * offset[0] + offset[2] * offset[2] > 2 && cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(index, i, salt, 0x6D0D) < 0.35) {
                continue;
            }
            int qx = x + offset[0];

            int qz = z + offset[2];

            // Each cell is stacked on the current world surface plus its layer; writes pending in
            // the map are not seen, so layers sit on the ground rather than on each other.
            int y = surfaceY(level, qx, qz) + 1 + offset[1];
            BlockState state = level.getBlockState(mutable.set(qx, y, qz));
            // Only air or replaceable blocks are overwritten.
            if (state.isAir() || state.canBeReplaced()) {
                // The palette is cycled in order: with 4 palette blocks, cell 5 gets entry 0
                // again.
                out.put(new BlockPos(qx, y, qz), column.palette().get(index0 % column.palette().size()));

                index0++;
            }
        }
        // index0 counts only cells actually written.
        placedBlocks += index0;
        return true;
    }

    private void applyChanges(Map<BlockPos, BlockState> changes) {
        if (changes.isEmpty()) {
            return;
        }
        // Remembers which sections were already reported, so each one is reported once per call.
        LongOpenHashSet sections = new LongOpenHashSet();

        for (BlockPos pos : changes.keySet()) {
            // Only chunks already in memory are looked at; positions in other chunks are still
            // painted, just not reported.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk != null) {
                int sectionIndex = chunk.getSectionIndex(pos.getY());
                // Heights outside the chunk's sections are skipped.
                if (sectionIndex >= 0 && sectionIndex < chunk.getSections().length && sections.add(SectionPos.asLong(pos.getX() >> 4, sectionIndex, pos.getZ() >> 4))) {
                    Il1I.onSectionChanged(chunk, sectionIndex);
                }
            }
        }
        // All changes go to CarveApi.paint in one call, run through Il1I.runSuppressed.
        Il1I.runSuppressed(() -> CarveApi.paint(level, changes));
    }

    /** Bootstrap that decodes the constants loaded below. */
    private static Object s(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // The key starts from the hash of the class name and of the requested name, so the same
        // text gives different constants under different names.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x5dfb5745;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // A linear congruential step per character; its upper 16 bits are XORed into that
            // character.
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        // A long is built from four 16-bit characters and an int from two; any other type gets the
        // characters back as an interned String.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    private static int loadDuration() {
        // Cell 0 caches the result. The first call runs the bootstrap through Linkage.constant; a
        // LinkageError is cached too and rethrown on every get().
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Unboxes the cached value.
        return (int) linked.get();
    }

    private static MethodHandle decoder() {
        // Cell 1 holds the method handle of the bootstrap, looked up once with the signature from
        // decoderType.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TerrainBreach.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError and cached like
                // any other link error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        // Lookup, String, Class and String, returning Object, the same shape as s above.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int loadWindup() {
        // Same cached pattern as loadDuration, using cell 2 for WINDUP.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loadLaunchTick() {
        // Cell 3, for LAUNCH_TICK.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loadStaggerStart() {
        // Cell 4 feeds STAGGER_START; loadStaggerStep below uses cell 5.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loadStaggerStep() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int outOfRange() {
        // Cell 6 holds the value surfaceHeightAt returns for points beyond FLATTEN_RADIUS.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int beyondRadius() {
        // Cell 7 holds the value surfaceHeightAt returns once the warped radius reaches the rim.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String cutName() {
        // Cell 8 holds the name given to the carve in start().
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long frameBudget() {
        // Cell 9 holds the nanosecond limit on early chunk preparation in each pre-quake tick.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String defaultLabel() {
        // Cell 10 holds the label logged when no boss description is used.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String logFormat() {
        // Cell 11 holds the logger format, which receives twelve arguments.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long flushStart() {
        // Cell 12 holds the start time flush() gives loadChunks instead of the current clock.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int flushTick() {
        // Cell 13 holds the tick flush() uses for placement, which decides which flights count as
        // ended.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long batchBudget() {
        // Cell 14 holds the nanosecond limit for one loadChunks batch after its first chunk.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int postCarve() {
        // Cell 15 holds the surfaceHeightAt value that lets a column land while the carve is still
        // running.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * x and z are the pad's minimum corner; targetX and targetZ are the landing point; the cascade
     * fields are the unit tumble axis and tumbleAmount its strength.
     */
    public record Segment(
        int x, int z, int sizeX, int height, int sizeZ,
        int startTick, int duration,
        double targetX, double targetZ, boolean primary,
        float cascadeX, float cascadeY, float cascadeZ,
        float tumbleAmount
    ) {}

    /**
     * The palette list is filled in place by tick() when the pad chunk loads late, so it has to
     * stay mutable.
     */
    private record Plan(Segment segment, List<BlockState> palette) {}

    /** Ring changes planned for one chunk, written once the basin has opened. */
    private static final class ChunkWork {

        /**
         * The chunk whose columns this work covers.
         */
        final ChunkPos pos;

        /**
         * Packed BlockPos longs, parallel to states; only the first count entries are valid.
         */
        long[] positions = new long[512];

        BlockState[] states = new BlockState[512];

        /**
         * Number of planned changes; zeroed when drained.
         */
        int count;

        /**
         * Set by prepareChunk, so a chunk planned early is not planned again when it is written.
         */
        boolean processed;

        ChunkWork(ChunkPos pos) {
            this.pos = pos;
        }

        void add(int x, int y, int z, BlockState state) {

            // Capacity doubles when full: 512, then 1024, and so on.
            if (count == positions.length) {
                positions = java.util.Arrays.copyOf(positions, count * 2);
                states = java.util.Arrays.copyOf(states, count * 2);
            }
            positions[count] = BlockPos.asLong(x, y, z);
            states[count] = state;
            count++;
        }
    }

 /**
  * Caches one link result per numbered cell, 16 in all. keep() stores a value or error only if the
  * cell is empty and returns whatever the cell holds, so concurrent first calls agree on one
  * result. get() rethrows a stored error. constant() checks that the bootstrap takes a Lookup
  * first, invokes it with the arguments and passes the result through an identity handle of the
  * requested type from args[2], wrapping other throwables in BootstrapMethodError. failure() turns
  * reflection exceptions into the matching LinkageError.
  */
 private static final class Linkage { static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(16); final Object value; final LinkageError error; Linkage(Object value, LinkageError error) { this.value = value; this.error = error; } static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); } Object get() { if (error != null) { throw error; } return value; } static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) { try { Object made = bootstrap.invokeWithArguments(args); if (!(made instanceof java.lang.invoke.CallSite)) { throw new ClassCastException(); } if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) { throw new java.lang.invoke.WrongMethodTypeException(); } return made; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } } static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } } static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); } LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); } if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); } if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); } error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error; } static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; } }
}
