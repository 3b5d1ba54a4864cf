/*
 * Defines one two-phase boss move and adds it to the registry. register configures each phase on a
 * MoveBuilder, and buildLayer then adds, for both bands, a deferred hit and a carve step for every
 * segment in that phase's layer. When those steps run, makeRing builds a line shape aimed from the
 * context's centre toward the first of its positions, turned by the segment's angle offset.
 * spawnColumns carves two opposite beams from that same position. NAME, SLOT, the icon, the text
 * keys and the builder string come from lazily cached bootstrap constants held in seven Linkage
 * slots.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import cyou.rimuru.mrityu.Il1lI.IIll;
import cyou.rimuru.mrityu.boss.attack.AttackRegistry;
import cyou.rimuru.mrityu.boss.attack.Shape;
import cyou.rimuru.mrityu.boss.attack.TargetPoint;
import cyou.rimuru.mrityu.boss.attack.IIIl;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import net.minecraft.world.phys.Vec3;

public final class RingAttack {

    /**
     * Both constants are resolved during class initialization, so a LinkageError here stops the
     * class from loading.
     */
    public static final String NAME = stringConstant0();
    public static final int SLOT = intConstant1();
    /**
     * RADIUS is used both as a Shape.Line dimension and as the radius passed to carveBeamChecked.
     */
    public static final double RADIUS = 4.5;
    public static final double WIDTH = 2.25;
    public static final double BASE_Y = -96.0;
    private static final double HEIGHT = 36.0;
    private static final double THICKNESS = 1.0;
    private static final double DEPTH = 3.0;
    private static final double LENGTH = 192.0;

    /**
     * SEGMENTS, ANGLES and SIZES are parallel arrays indexed [layer][segment] and must keep
     * matching shapes. Layer 0 has one segment (value 0, angle 0, size 17). Layer 1 has two
     * (values 0 and 12, angles 0 and π/3, size 8.5 each, halving the single size of 17).
     */
    private static final int[][] SEGMENTS = {{0}, {0, 12}};

    private static final double[][] ANGLES = {
            {0.0},
            {0.0, Math.PI / 3.0},
    };

    private static final float[][] SIZES = {{17.0F}, {8.5F, 8.5F}};

    private RingAttack() {
    }

    /**
     * Layer 0 is added after the first phase's settings (windup 30, duration 60) and layer 1 after
     * builder.phase(2) with windup 26.
     */
    public static void register(AttackRegistry registry) {
        MoveDefinition.MoveBuilder builder = MoveDefinition.builder(MoveDefinition.MoveKind.if_, 12, stringConstant5())
                .textKeys(stringConstant3(), stringConstant4())
                .icon(stringConstant2())
                .windup(30)
                .duration(60)
                .point(TargetPoint.target(-24, 0.0F));
        buildLayer(builder, 0);

        builder.phase(2)
                .windup(26)
                .duration(60)
                .point(TargetPoint.target(-24, 0.0F));
        buildLayer(builder, 1);

        // AttackRegistry.register stores the move only while AttackRegistry.get() is building on
        // this thread; called at any other time, this has no effect.
        registry.register(builder.forAllPhases()
                .stages(3, 4)
                .int__2()
                .everyone()
                .byte_()
                .area());
    }

    /**
     * Both bands get the same segments, so layer 1 adds 2 bands × 2 segments = 4 deferred hits and
     * 4 carve steps.
     */
    private static void buildLayer(MoveDefinition.MoveBuilder builder, int layer) {
        for (int side = 0; side < 2; side++) {
            if (side == 0) {
                builder.firstBand();
            } else {
                builder.secondBand();
            }
            for (int i = 0; i < SEGMENTS[layer].length; i++) {
                // The angle is copied into a final local because the lambdas cannot capture the
                // changing loop index.
                final double offset = ANGLES[layer][i];
                builder.deferredHit(SEGMENTS[layer][i], 156, context -> makeRing(context, offset), SIZES[layer][i], 0.0, 0);
                builder.carve(SEGMENTS[layer][i], context -> spawnColumns(context, offset));
            }
        }
    }

    private static Shape makeRing(MoveDefinition.StepContext context, double offset) {
        Vec3 to = firstPosition(context);
        // With no position the yaw is just the segment offset; otherwise it is the heading from
        // centre to position plus the offset.
        double yaw = to == null ? offset : angleBetween(context.do__2().centre(), to) + offset;
        return new Shape.Line(
                0,
                yaw,
                RADIUS, THICKNESS, DEPTH, WIDTH, BASE_Y, 1, HEIGHT
        );
    }

    private static void spawnColumns(MoveDefinition.StepContext context, double offset) {
        Vec3 to = firstPosition(context);
        // Unlike makeRing, which still builds a shape, nothing is carved when there is no
        // position.
        if (to == null) {
            return;
        }
        double yaw = angleBetween(context.do__2().centre(), to) + offset;
        // Rounds the position down to block x and z, then sets the floor two blocks below the
        // surface height returned there; a surface of 64 gives floorY 62.
        int floorY = IIll.surfaceY(
                context.do_(),
                net.minecraft.util.Mth.floor(to.x),
                net.minecraft.util.Mth.floor(to.z)
        ) + 1 - 3;
        // Two columns, facing opposite ways.
        IIIl.carveBeamChecked(context.do_(), to, yaw, LENGTH, RADIUS, floorY, true);
        // The second beam uses yaw + π, so the two beams run LENGTH blocks each way from the same
        // point.
        IIIl.carveBeamChecked(context.do_(), to, yaw + Math.PI, LENGTH, RADIUS, floorY, true);
    }

    private static Vec3 firstPosition(MoveDefinition.StepContext context) {
        Vec3[] positions = context.do__3();
        // A null or empty array yields null, which both step callbacks handle.
        return positions == null || positions.length <= 0 ? null : positions[0];
    }

    /**
     * Only x and z are used. From the origin to (1, 0, 0): dx = 1, dz = 0, atan2(-1, 0) = -π/2,
     * plus π/2 gives 0. Toward (0, 0, 1) the result is π/2.
     */
    public static double angleBetween(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // Points closer than 0.001 horizontally (squared distance below 1.0E-6) get base 0, so the
        // result is π/2 rather than an atan2 of near-zero values.
        double yaw = dx * dx + dz * dz < 1.0E-6 ? 0.0 : Math.atan2(-dx, dz);
        return yaw + Math.PI / 2.0;
    }

    public static double angleFor(MoveDefinition move, int segment) {
        // phaseNumber is clamped to 1..2 before picking the row, so phase 3 uses row 1 and phase 0
        // uses row 0. Phase 2 with segment 1 gives π/3, and an out-of-range segment gives 0.0.
        double[] angles = ANGLES[Math.max(0, Math.min(ANGLES.length - 1, move.phaseNumber - 1))];
        return segment >= 0 && segment < angles.length ? angles[segment] : 0.0;
    }

    // Decodes an encoded constant, keyed by the calling class and the constant's name.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, Class type, String info) {
        // Same scheme as AttackRegistry's bootstrap but with a different xor mask.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x1887d7de;
        char[] chars = info.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        if (type == long.class) {
            return ((long) chars[0] << 48)
                    | ((long) chars[1] << 32)
                    | ((long) chars[2] << 16)
                    | chars[3];
        }
        if (type == int.class) {
            return (chars[0] << 16) | chars[1];
        }
        return new String(chars).intern();
    }

    private static String stringConstant0() {
        // Slot 0 holds NAME; each helper below follows the same pattern with its own slot and
        // caches a failure just as it caches a value.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    0,
                    Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that every constant helper fetches before resolving
        // its own slot.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                        RingAttack.class, "", bootstrapType()
                    ),
                    null
                );
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
            Object.class,
            MethodHandles.Lookup.class, String.class, Class.class, String.class
        );
    }

    private static int intConstant1() {
        // Slot 2 holds SLOT, then slot 3 the icon value, slots 4 and 5 the text keys, and slot 6
        // the string passed to MoveDefinition.builder.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    2,
                    Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", int.class,
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String stringConstant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    3,
                    Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    4,
                    Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    5,
                    Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    6,
                    Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", String.class,
                        ""
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static final class Linkage {
        /**
         * Seven slots, one per constant helper plus the handle; this cache belongs to RingAttack
         * alone, so its slot numbers do not clash with AttackRegistry's.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // Only the first stored result for a slot is kept; racing threads all get that one
            // back.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals arguments[2];
         * non-Error throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(
            MethodHandle bootstrap,
            MethodHandles.Lookup caller,
            String name,
            Class type,
            String encoded
        ) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(caller, name, type, encoded);
                // Adapting the identity handle to (Object)Object rejects a result of the wrong
                // type with ClassCastException, which the catch below wraps.
                return MethodHandles.identity(type).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Maps a reflective exception to the LinkageError of the same kind, keeping an
            // existing LinkageError cause as it is.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
