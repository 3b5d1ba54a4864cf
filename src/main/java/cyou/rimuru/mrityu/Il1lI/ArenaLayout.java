/*
 * Computes world positions and containment tests for a fixed arena: the horizontal centre is a
 * constant column, and each height is measured from a base Y that the caller passes in. Simple
 * helpers derive points directly from the constants. floorHeight reads a height table that is
 * sampled once from a StampTemplate. placed, markerPositions and orbCells build lists, keep them
 * in static fields and rebuild them when a different base Y is requested. Those methods are
 * synchronized on the class, so each shared cache is built and swapped under one lock. Template
 * and spec names come from private accessors that link the gD decoder through method handles once
 * and store either the result or the failure in a Linkage slot.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Fixed arena geometry around the column at ({@link #CENTER_X}, {@link #CENTER_Z}).
 * Every height is an offset from a per-run base Y.
 */
public final class ArenaLayout {
    public static final int CENTER_X = -32768;
    public static final int CENTER_Z = 32767;
    public static final int SLOT_COUNT = 24;
    public static final int ORB_SLOTS = 8;
    public static final int RING_SPACING = 16;
    public static final int RING_COUNT = 12;
    public static final int SEGMENTS = 24;
    public static final int SPAWN_HEIGHT = 45;
    public static final double DOUBLE_SIX = 6.0;
    public static final int UNSET = Integer.MIN_VALUE;
    private static final int CEILING_OFFSET = 23;
    private static final int SPAWN_Z = 52;
    private static final int SPAWN_PAD_Y = 7;
    private static final double ANCHOR_Y = 3.0;
    private static final double MARKER_OFFSET = 2.62;
    private static final double LABEL_TOP_OFFSET = 19.1;
    private static final double LABEL_MID_OFFSET = 18.11;
    private static final double LABEL_MID_Z = 0.63;
    private static final double LABEL_LOW_OFFSET = 14.73;
    private static final double LABEL_LOW_Z = 2.0;
    static final int ENTRY_RANGE = 15;
    /**
     * Evaluated during class initialisation, so if linking slot 0 fails, its LinkageError
     * propagates out of the initialiser and the class cannot be used afterwards.
     */
    static final String DEFAULT_KEY = stringConstant0();
    static final int CELL_BASE_Y = 40;
    private static final int TABLE_HALF_X = 16;
    private static final double ORB_RADIUS = 8.0;
    private static final double ORB_HEIGHT = 45.0;
    private static final int ORB_ROW_Z = 52;
    /**
     * Paired by index with CENTER_DY in do__13: entry i places a centre spec at dz CENTER_DZ[i]
     * and dy CENTER_DY[i].
     */
    private static final int[] CENTER_DZ = {-109, -77, -45};
    private static final int[] CENTER_DY = {40, 43, 46};
    private static final int SIDE_DX = 17;
    private static final int SIDE_DY = 46;
    private static final int SIDE_DZ = 35;
    private static final int WALL_DX = 37;
    private static final int WALL_DY = 36;
    static final int CEILING_HEIGHT = 64;

    /** Highest sampled block per (x, z) cell of the raised rear area, filled lazily. */
    private static int[] cellTable;
    /**
     * Holds the base Y that each cache was built for. A call with a different value rebuilds that
     * cache, so callers that alternate between two base Ys rebuild on every call.
     */
    private static int cachedOrbY = Integer.MIN_VALUE;
    private static List<List<BlockPos>> orbCellCache;
    private static List<Placed> placedCache;
    private static int cachedPlacedY = Integer.MIN_VALUE;
    private static List<Vec3> markerCache;
    private static int cachedMarkerY = Integer.MIN_VALUE;

    private ArenaLayout() {}

    public static int ceilingY(int baseY) {
        return baseY + CEILING_OFFSET;
    }

    public static BlockPos spawnPos(int baseY) {
        return new BlockPos(CENTER_X, baseY + SPAWN_PAD_Y, CENTER_Z + SPAWN_Z);
    }

    public static Vec3 centerPos(int baseY) {
        // Z is the literal 32791.5, which is CENTER_Z + 24.5, the middle of the rear square tested
        // by onFloor. Unlike the other points, it would not move if CENTER_Z changed.
        return new Vec3(CENTER_X + 0.5, baseY + ANCHOR_Y, 32791.5);
    }

    public static float defaultYaw() {
        return 180.0F;
    }

    public static Vec3 markerPos(int baseY) {
        return new Vec3(CENTER_X + 0.5, baseY + MARKER_OFFSET, CENTER_Z + 0.5);
    }

    public static Vec3 labelTop(int baseY) {
        // The three labels hang above centerPos in a stack; the lower two are pulled back toward
        // negative z, 0.63 and 2.0 blocks.
        return centerPos(baseY).add(0.0, LABEL_TOP_OFFSET, 0.0);
    }

    public static Vec3 labelMid(int baseY) {
        return centerPos(baseY).add(0.0, LABEL_MID_OFFSET, -LABEL_MID_Z);
    }

    public static Vec3 labelLow(int baseY) {
        return centerPos(baseY).add(0.0, LABEL_LOW_OFFSET, -LABEL_LOW_Z);
    }

    /** Horizontal distance check against the arena's centre column. */
    public static boolean insideRadius(Vec3 point, double radius) {
        // Adding 0.5 measures from the middle of the centre block column rather than from its
        // corner.
        double dx = point.x - (CENTER_X + 0.5);
        double dz = point.z - (CENTER_Z + 0.5);
        return dx * dx + dz * dz <= radius * radius;
    }

    /** Inside the arena box: above the floor, below the top, within the x/z span. */
    public static boolean inArena(Vec3 point, int baseY) {
        // Y must lie in [baseY + 1, baseY + 86). For example, with baseY 64 a point at y 65 passes
        // and a point at y 150 fails. X is measured from the block middle, but dz is measured from
        // the block edge, so z runs from CENTER_Z - 133 inclusive to CENTER_Z + 77 exclusive.
        if (!(point.y < baseY + 1) && !(point.y >= baseY + 85 + 1)) {
            double dz = point.z - CENTER_Z;
            return Math.abs(point.x - (CENTER_X + 0.5)) <= 47.5 && dz >= -133.0 && dz < 77.0;
        }
        return false;
    }

    public static double groundY(int baseY) {
        return baseY + 1.0;
    }

    /** True on the narrow central walkway or the square area behind it. */
    public static boolean onFloor(double x, double z) {
        double absDx = Math.abs(x - (CENTER_X + 0.5));
        double dz = z - CENTER_Z;
        // The walkway is 9 blocks wide (|dx| <= 4.5) and runs from dz -133 up to, but not
        // including, dz 9.
        if (dz >= -133.0 && dz < 9.0 && absDx <= 4.5) {
            return true;
        }
        // The square is centred on dz 24.5 with a half-width of 15.5, so it covers dz 9..40. It
        // starts exactly where the walkway ends.
        return absDx <= 15.5 && Math.abs(dz - 24.0 - 0.5) <= 15.5;
    }

    /**
     * Ceiling height for a block column, raised above sampled blocks in the rear
     * area; {@link Integer#MIN_VALUE} outside the arena footprint.
     */
    public static int floorHeight(int x, int z, int baseY) {
        int dx = x - CENTER_X;
        int dz = z - CENTER_Z;
        // Uses the same footprint as inPathBounds and noCells; change all three together.
        if (Math.abs(dx) <= 47 && dz >= -133 && dz <= 76) {
            int top = baseY + CEILING_HEIGHT;
            // Only the rear block dz >= 40, |dx| <= 16 is sampled. The table covers local z 0..36,
            // which is dz 40..76, the footprint's far edge. A column with no sample keeps baseY +
            // 64, because the sentinel plus baseY + 1 stays far below it.
            if (dz >= CELL_BASE_Y && Math.abs(dx) <= TABLE_HALF_X) {
                top = Math.max(top, baseY + cellValue(dx, dz) + 1);
            }
            return top;
        }
        return Integer.MIN_VALUE;
    }

    public static boolean inPathBounds(int x, int z) {
        int dx = x - CENTER_X;
        int dz = z - CENTER_Z;
        return Math.abs(dx) <= 47 && dz >= -133 && dz <= 76;
    }

    /** The arena footprint's block bounds, {minX, minZ, maxX, maxZ}, inclusive. */
    public static int[] noCells() {
        return new int[]{CENTER_X - 47, CENTER_Z - 133, CENTER_X + 47, CENTER_Z + 76};
    }

    /**
     * The table is built on first use and is never rebuilt. It holds no base Y, because the
     * template offsets are already relative to it. It has 33 x columns (dx -16..16) times 37 local
     * z rows, giving 1221 cells. A null template leaves every cell at the sentinel.
     */
    private static synchronized int cellValue(int dx, int dz) {
        if (cellTable == null) {
            int[] table = new int[1221];
            // Cells with no sample read as far below any floor.
            Arrays.fill(table, -1073741824);
            StampTemplate store = StampTemplate.byName(stringConstant1());
            if (store != null) {
                for (int index = 0; index < store.size(); index++) {
                    // Entries with code 0 are skipped. For the remaining entries, offset[0] is
                    // read as dx, offset[1] as height and offset[2] as local z.
                    if (store.codeAt(index) != 0) {
                        int[] block = store.offsetAt(index);
                        int localZ = block[2];
                        if (Math.abs(block[0]) <= TABLE_HALF_X && localZ >= 0 && localZ <= 36) {
                            // Column-major indexing: (dx + 16) * 37 + localZ. For example, dx -16
                            // with z 0 gives 0, and dx 16 with z 36 gives 32 * 37 + 36 = 1220, the
                            // last cell. Several blocks in one cell keep the highest.
                            int slot = (block[0] + TABLE_HALF_X) * 37 + localZ;
                            table[slot] = Math.max(table[slot], block[1]);
                        }
                    }
                }
            }
            cellTable = table;
        }
        int localZ = dz - CELL_BASE_Y;
        if (Math.abs(dx) <= TABLE_HALF_X && localZ >= 0 && localZ <= 36) {
            return cellTable[(dx + TABLE_HALF_X) * 37 + localZ];
        }
        return -1073741824;
    }

    /**
     * Builds a fresh list of 17 specs on each call: 3 centre specs with weight 1.0, 2 mirrored
     * side specs with weight 0.7, and 12 wall specs with weight 0.45. The wall specs come from
     * rows 0, 2 … 10 on each side, so dz runs from -109 to 51 in steps of 32.
     */
    static List<Spec> do__13() {
        List<Spec> list = new ArrayList<>();
        for (int index = 0; index < CENTER_DZ.length; index++) {
            list.add(new Spec(stringConstant2(), 0, CENTER_DY[index], CENTER_DZ[index], 1.0));
        }
        for (int side = -1; side <= 1; side += 2) {
            list.add(new Spec(stringConstant3(), side * SIDE_DX, SIDE_DY, SIDE_DZ, 0.7));
        }
        for (int side = -1; side <= 1; side += 2) {
            for (int row = 0; row < 11; row += 2) {
                list.add(new Spec(stringConstant4(), side * WALL_DX, WALL_DY, -117 + row * RING_SPACING + 8, 0.45));
            }
        }
        return list;
    }

    /** World positions of every spec, cached until the base Y changes. */
    public static synchronized List<Placed> placed(int baseY) {
        // The cached list is unmodifiable and shared. Each rebuild calls anchorOffset again for
        // every spec and so looks each template up again.
        if (placedCache == null || cachedPlacedY != baseY) {
            List<Placed> list = new ArrayList<>();
            for (Spec spec : do__13()) {
                Vec3 position = new Vec3(CENTER_X + spec.dx() + 0.5, baseY + spec.dy() + 0.5,
                        CENTER_Z + spec.dz() + 0.5);
                // The spec point is already a block middle, so adding the template's mean anchor
                // offset moves it onto the structure's anchor.
                list.add(new Placed(position.add(anchorOffset(spec.name())), spec.weight()));
            }
            placedCache = Collections.unmodifiableList(list);
            cachedPlacedY = baseY;
        }
        return placedCache;
    }

    /** Mean position of the structure's anchor blocks (code 8), or a fixed drop when it has none. */
    private static Vec3 anchorOffset(String name) {
        StampTemplate store = StampTemplate.byName(name);
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        int count = 0;
        if (store != null) {
            for (int index = 0; index < store.size(); index++) {
                if (store.codeAt(index) == 8) {
                    int[] block = store.offsetAt(index);
                    x += (double) block[0];
                    y += (double) block[1];
                    z += (double) block[2];
                    count++;
                }
            }
        }
        // Averages raw block offsets without adding 0.5; the caller supplies the block-middle
        // shift. A missing template and a template with no code-8 blocks both fall back to
        // dropping the point 4 blocks.
        return count == 0 ? new Vec3(0.0, -4.0, 0.0) : new Vec3(x / count, y / count, z / count);
    }

    public static synchronized List<Vec3> markerPositions(int baseY) {
        if (markerCache == null || cachedMarkerY != baseY) {
            List<Vec3> list = new ArrayList<>();
            // Floor markers come first: for each of the 12 rings, one marker at |dx| 16 and one at
            // |dx| 30 on both sides. That gives 48 markers at ring dz -117 … 59.
            for (int ring = 0; ring < RING_COUNT; ring++) {
                int dz = -117 + ring * RING_SPACING;
                for (int side = -1; side <= 1; side += 2) {
                    list.add(new Vec3(CENTER_X + side * 16 + 0.5, baseY + 0.5, CENTER_Z + dz + 0.5));
                    list.add(new Vec3(CENTER_X + side * 30 + 0.5, baseY + 0.5, CENTER_Z + dz + 0.5));
                }
            }
            // Wall markers come next: 13 rows from ring -1 to ring 11, offset 8 from the ring
            // lines (dz -125 … 67), at x ±48, one marker per entry of ArenaTemplate.MARKER_HEIGHTS
            // and per side. Each sits at baseY + height + 11.5.
            for (int ring = -1; ring <= 11; ring++) {
                int dz = -117 + ring * RING_SPACING + 8;
                for (int height : ArenaTemplate.MARKER_HEIGHTS) {
                    for (int side = -1; side <= 1; side += 2) {
                        list.add(new Vec3(CENTER_X + side * 48 + 0.5, baseY + height + 11 + 0.5, CENTER_Z + dz + 0.5));
                    }
                }
            }
            markerCache = Collections.unmodifiableList(list);
            cachedMarkerY = baseY;
        }
        return markerCache;
    }

    public static int segmentEnd(int segment) {
        // Splits 0..64 into 12 half-open spans of 5 or 6 using integer division of (segment + 1) *
        // 128 + 12 by 24. For example, segment 0 ends at 140 / 24 = 5, segment 1 at 268 / 24 = 11,
        // and segment 11 at 1548 / 24 = 64.
        return ((segment + 1) * 64 * 2 + 12) / SEGMENTS;
    }

    public static int segmentStart(int segment) {
        // Segment s covers [segmentEnd(s - 1), segmentEnd(s)), so consecutive segments share
        // boundaries with no gaps. Any segment <= 0 starts at 0.
        return segment <= 0 ? 0 : segmentEnd(segment - 1);
    }

    /** Index of the first segment whose end lies past {@code pos}. */
    public static int segmentOf(int pos) {
        int segment;
        // Linear scan. A negative pos gives 0 and any pos >= 64 gives RING_COUNT (12), one past
        // the last segment. For example, pos 5 fails against end 5 but passes against end 11,
        // giving 1.
        for (segment = 0; segment < RING_COUNT && pos >= segmentEnd(segment); segment++) {}
        return segment;
    }

    /** Cell block for a slot: even slots on the west wall, odd on the east, two per ring. */
    public static BlockPos cellPos(int index, int side, int lift, int baseY) {
        // floorMod wraps any index into 0..23, so -1 maps to slot 23. slot >> 1 picks ring 0..11.
        // For example, index 5 lies on the +23 wall at ring 2, dz -85, and side 1 moves it to -83.
        int slot = Math.floorMod(index, SLOT_COUNT);
        int dx = (slot & 1) == 0 ? -23 : 23;
        // Only side 0 counts as the near side; every other value, including negative ones, takes
        // +2.
        int dz = side == 0 ? -2 : 2;
        return new BlockPos(CENTER_X + dx, baseY + SPAWN_PAD_Y + lift,
                CENTER_Z + (-117 + (slot >> 1) * RING_SPACING + dz));
    }

    public static Vec3 cellCenter(int index, int side, int baseY) {
        BlockPos cell = cellPos(index, side, 0, baseY);
        // Y stays at the block's bottom face. Z lands on the near face for side 0 (dz - 2) and on
        // the far face for other sides (dz + 3), so both points sit 2.5 blocks from the ring
        // line's block middle.
        return new Vec3(cell.getX() + 0.5, cell.getY(), side == 0 ? cell.getZ() : cell.getZ() + 1.0);
    }

    /** Centre of an orb's blocks, or a point on a circle above the spawn when none are loaded. */
    public static Vec3 orbCenter(int index, int baseY) {
        int slot = Math.floorMod(index, ORB_SLOTS);
        List<BlockPos> cells = orbCells(slot, baseY);
        if (cells.isEmpty()) {
            // Fallback points lie on a circle of radius 8 in the x–y plane at z CENTER_Z + 52.5,
            // with sin on x and cos on y. For example, slot 0 sits straight up at baseY + 53, and
            // slot 2 (angle π/2) sits at x + 8, baseY + 45.
            double angle = slot * Math.PI * 2.0 / ORB_SLOTS;
            return new Vec3(CENTER_X + 0.5 + Math.sin(angle) * ORB_RADIUS,
                    baseY + ORB_HEIGHT + Math.cos(angle) * ORB_RADIUS, CENTER_Z + ORB_ROW_Z + 0.5);
        }
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (BlockPos pos : cells) {
            x += pos.getX() + 0.5;
            y += pos.getY() + 0.5;
            z += pos.getZ() + 0.5;
        }
        // The mean of the block middles of every cell in the slot. Cells are non-empty here, so
        // the division is safe.
        return new Vec3(x / cells.size(), y / cells.size(), z / cells.size());
    }

    /** Orb blocks grouped by slot (codes 32..39), cached until the base Y changes. */
    static synchronized List<BlockPos> orbCells(int slot, int baseY) {
        // The returned inner list is the cached ArrayList itself, not a copy. Changing it changes
        // what orbCenter and later callers see until the next rebuild.
        if (orbCellCache == null || cachedOrbY != baseY) {
            List<List<BlockPos>> groups = new ArrayList<>();
            for (int group = 0; group < ORB_SLOTS; group++) {
                groups.add(new ArrayList<>());
            }
            StampTemplate store = StampTemplate.byName(stringConstant5());
            if (store != null) {
                for (int index = 0; index < store.size(); index++) {
                    int code = store.codeAt(index);
                    // Codes 32..39 map to groups 0..7; other codes are ignored.
                    if (code >= 32 && code < 40) {
                        int[] block = store.offsetAt(index);
                        // Z offsets start from 32807, which is CENTER_Z + 40 (the CELL_BASE_Y
                        // line), while x starts from CENTER_X itself.
                        groups.get(code - 32).add(new BlockPos(CENTER_X + block[0], baseY + block[1], 32807 + block[2]));
                    }
                }
            }
            orbCellCache = groups;
            cachedOrbY = baseY;
        }
        return orbCellCache.get(Math.floorMod(slot, ORB_SLOTS));
    }

    /** Bootstrap that decodes the class's string constants. */
    private static Object gD(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The seed mixes the caller class name, the constant's name and a per-class constant.
        // Because + binds tighter than ^, the XOR applies to the whole sum. Each character is then
        // XORed with the top bits of a linear congruential step.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x98524379;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        if (type == long.class) {
            // A long is packed from the first four decoded characters, high to low, and an int
            // from the first two. Any other type yields the interned decoded string.
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Slot 0 caches this constant. The first caller links it through decoder(), and keep publishes
     * whichever Linkage wins the race, so every caller sees the same value or the same stored
     * error.
     */
    private static String stringConstant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 1 holds the handle to the decoder method. A reflective lookup failure is converted into
     * a LinkageError by failure, so it is stored and rethrown like any other link error.
     */
    private static MethodHandle decoder() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ArenaLayout.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        // Must match gD's parameter list exactly; constant also requires that the first parameter
        // be a Lookup.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2; this is the template name that cellValue samples.
     */
    private static String stringConstant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 3; the name given to the centre specs.
     */
    private static String stringConstant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 4; the name given to the two side specs.
     */
    private static String stringConstant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 5; the name given to the wall specs.
     */
    private static String stringConstant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 6; the template name whose coded blocks orbCells groups.
     */
    private static String stringConstant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    public record Placed(Vec3 position, double weight) {
    }

    /**
     * The extra accessors return the same components as name, dx, dy and dz.
     */
    record Spec(String name, int dx, int dy, int dz, double weight) {
        String do_() { return name; }
        int do__2() { return dx; }
        int if_() { return dy; }
        int for_() { return dz; }
    }

    /** Lazily linked constants; a failed link is remembered and rethrown. */
    private static final class Linkage {
        /**
         * Seven slots: 0 and 2..6 for the string constants and 1 for the decoder handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // Only the first Linkage stored in a slot survives. A caller that loses the race gets
            // the winner's entry, and its own is discarded.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // Rethrows the same stored error instance on every call, so the link is never
                // retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected type. The site is rejected unless its target's type
                // matches it exactly.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Passing the result through an identity handle of type arguments[2] casts it to that
         * type. A mismatch becomes a BootstrapMethodError, while Errors from the bootstrap pass
         * through unchanged.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                                != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as is. Otherwise the exception type picks
            // the error: NoSuchMethodException becomes NoSuchMethodError, with the exception
            // itself as cause when it has none.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(
                    thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any Throwable, checked or not, leaves without being
         * declared. The return type lets a caller write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T {
            throw (T) thrown;
        }
    }
}
