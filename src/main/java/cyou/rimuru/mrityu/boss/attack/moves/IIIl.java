/*
 * Registers one three-phase move with the registry given to do_, and builds its hits and terrain
 * carving from four parallel per-layer tables. Each phase adds target points, then buildLayer
 * walks the row for that phase's layer in each of two bands, emitting a hit per entry and, for
 * entries without the half-step flag, a carve callback that calls spawnAt. Hit shapes come from
 * createSegments: eight radial lines at angleFor directions, plus a centre circle when not
 * half-stepped. The move's strings come from constant0 to constant4, which run bootstrap once per
 * cell and cache the result or the linking error in Linkage.cells.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import cyou.rimuru.mrityu.Il1lI.IIll;
import cyou.rimuru.mrityu.boss.attack.Shape;
import cyou.rimuru.mrityu.boss.attack.TargetPoint;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.AttackRegistry;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class IIIl {
   /**
    * Set to a quarter of pi in the static block, so angleFor covers a full turn over i = 0..7.
    */
   private static final double ANGLE_STEP;
   private static final double SPEED = 0.75D;
   private static final double DURATION = 10.0D;
   private static final double RADIUS = 1.5D;
   private static final double THICKNESS = 1.0D;
   private static final double HEIGHT = 3.0D;
   private static final double LIMIT = 192.0D;
   /**
    * Set once during class initialisation from constant0.
    */
   public static final String do_;
   /**
    * Row = layer index 0..2, column = entry; SLOTS gives the first hit and carve argument,
    * OTHER_SLOTS the target-point index, HALF_STEPS the flag and SIZES the last hit argument.
    * Every row must be as long as its SLOTS row, since buildLayer indexes all four tables by
    * SLOTS[layer].length.
    */
   private static final int[][] SLOTS;
   private static final int[][] OTHER_SLOTS;
   private static final boolean[][] HALF_STEPS;
   private static final float[][] SIZES;

   public static void do_(AttackRegistry builder) {
      // Phase 1 adds one target point, so layer 0 refers only to point index 0.
      MoveDefinition.MoveBuilder il1 = MoveDefinition.builder(MoveDefinition.MoveKind.if_, 8, constant4()).textKeys(constant2(), constant3()).icon(constant1()).windup(24).duration(48).point(TargetPoint.target(-24, 0.0F));
      buildLayer(il1, 0);
      // Phase 2 adds two points, matching OTHER_SLOTS row 1, which uses indices 0 and 1; phase 3
      // adds three for row 2.
      il1.phase(2).windup(24).duration(58).point(TargetPoint.target(-24, 0.0F)).point(TargetPoint.target(-24, 1.0F));
      buildLayer(il1, 1);
      il1.phase(3).windup(24).duration(64).point(TargetPoint.target(-24, 0.0F)).point(TargetPoint.target(-24, 1.0F)).point(TargetPoint.target(-24, -0.6F));
      buildLayer(il1, 2);
      builder.register(il1.forAllPhases().stages(2, 3, 4).byte_().area());
   }

   private static void buildLayer(MoveDefinition.MoveBuilder builder, int layer) {
      // Both bands receive the same entries: layer 2 yields 12 hits and, from its three full-step
      // entries, 6 carves.
      for(int pass = 0; pass < 2; ++pass) {
         if (pass == 0) {
            builder.firstBand();
         } else {
            builder.secondBand();
         }

         for(int i = 0; i < SLOTS[layer].length; ++i) {
            // Copied into a per-iteration local so the carve lambda captures this entry's point
            // index.
            int slotIndex = OTHER_SLOTS[layer][i];
            boolean half = HALF_STEPS[layer][i];
            builder.hit(SLOTS[layer][i], 10, createSegments(slotIndex, half), SIZES[layer][i]);
            // Half-step entries only hit; terrain is carved only along full-step directions.
            if (!half) {
               builder.carve(SLOTS[layer][i], (ctx) -> {
                  spawnAt(ctx, slotIndex);
               });
            }
         }
      }

   }

   private static Shape createSegments(int slot, boolean half) {
      // Index 8 is filled only for full-step shapes, so a half-step composite holds exactly the
      // eight lines.
      Shape[] parts = new Shape[half ? 8 : 9];

      for(int i = 0; i < 8; ++i) {
         // The numeric arguments are literals equal to SPEED, THICKNESS, HEIGHT and DURATION.
         parts[i] = new Shape.Line(slot, angleFor(i, half), 0.75D, 1.0D, 3.0D, 0.0D, 0.0D, 1, 10.0D);
      }

      if (!half) {
         parts[8] = new Shape.Circle(slot, 1.5D);
      }

      return new Shape.Composite(parts);
   }

   // Eight directions a quarter of pi apart, shifted by half a step when requested.
   private static double angleFor(int i, boolean half) {
      // Example: angleFor(2, true) = 2.5 × pi/4.
      return ((double)i + (half ? 0.5D : 0.0D)) * ANGLE_STEP;
   }

   private static void spawnAt(MoveDefinition.StepContext target, int index) {
      Vec3[] points = target.do__3();
      // Returns without carving when there is no array, the index is past its end, or the entry is
      // null; for example, index 2 with only two points.
      if (points != null && index < points.length && points[index] != null) {
         Vec3 point = points[index];
         // Works out to one below the surface value: 64 gives 63. Mth.floor rounds toward negative
         // infinity, so x = -3.2 becomes -4.
         int groundY = IIll.surfaceY(target.do_(), Mth.floor(point.x), Mth.floor(point.z)) + 1 - 2;

         // Always uses the eight full-step directions, even when the matching hit shape is used.
         for(int k = 0; k < 8; ++k) {
            cyou.rimuru.mrityu.boss.attack.IIIl.carveBeam(target.do_(), point, angleFor(k, false), 192.0D, 0.75D, groundY);
         }

      }
   }

   private IIIl() {
   }

   static {
      // constant0 runs here, so a linking failure while decoding do_ fails initialisation of the
      // class.
      ANGLE_STEP = 0.7853981633974483D;
      do_ = constant0();
      SLOTS = new int[][]{{0, 10}, {0, 8, 10, 18}, {0, 8, 10, 16, 18, 26}};
      OTHER_SLOTS = new int[][]{{0, 0}, {0, 1, 0, 1}, {0, 1, 0, 2, 1, 2}};
      HALF_STEPS = new boolean[][]{{false, true}, {false, false, true, true}, {false, false, true, false, true, true}};
      SIZES = new float[][]{{9.0F, 8.0F}, {4.5F, 4.0F, 4.5F, 4.0F}, {3.0F, 3.0F, 3.0F, 3.0F, 2.5F, 2.5F}};
   }

    // Caches each linked constant or the error raised while linking it.
    private static final class Linkage {
        /**
         * Cell 0 holds constant0, cell 1 the bootstrap handle, and cells 2 to 5 hold constant1 to
         * constant4.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored entry survives; a thread that loses the race gets the winner's
            // entry, so every caller sees one value per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every call and is never retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle lookup, Object... args) {
            try {
                Object result = lookup.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle lookup, Object... args) {
            try {
                MethodType mt = lookup.type();
                // Rejects handles whose first parameter is not a Lookup.
                if (mt.parameterCount() < 2 || mt.parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // args[2] is the requested type; the identity handle checks the bootstrap result
                // against that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(lookup.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already wrapped as the cause is returned as is; otherwise the later
            // instanceof checks override the default IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Two threads may both decode on first use; keep makes them return the same stored entry.
     */
    private static String constant0() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object v = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linkage = Linkage.keep(0, v, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        return (String) linkage.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Failures are cached in cell 1, so every later constant lookup rethrows the same
                // error.
                MethodHandle handle = MethodHandles.lookup().findStatic(IIIl.class, "", bootstrapType());
                linkage = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list of bootstrap: Lookup, name, type, encoded argument.
        Class<?>[] param = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, param);
    }

    private static String constant1() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                Object v = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linkage = Linkage.keep(2, v, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (String) linkage.get();
    }

    private static String constant2() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object v = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linkage = Linkage.keep(3, v, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        return (String) linkage.get();
    }

    private static String constant3() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Object v = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linkage = Linkage.keep(4, v, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (String) linkage.get();
    }

    private static String constant4() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                Object v = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linkage = Linkage.keep(5, v, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        return (String) linkage.get();
    }

    // Decodes an encoded constant with a key derived from the caller class and the constant name.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, Class<?> type, String arg) {
        // Addition binds tighter than ^, so the constant is XORed with hash × 31 + name hash. The
        // key depends on the fully qualified class name, so moving or renaming the class changes
        // every decoded value.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x47a998cb;
        char[] data = arg.toCharArray();
        for (int i = 0; i < data.length; i++) {
            key = key * 1103515245 + 12345;
            // The key is advanced before each character; the compound XOR narrows to char, so bits
            // 16 to 31 of the key are used.
            data[i] ^= key >>> 16;
        }
        if (type == long.class) {
            // Packs the first four characters big-endian, so the argument needs at least four
            // characters; the int case needs two.
            return (long) data[0] << 48 | (long) data[1] << 32 | (long) data[2] << 16 | data[3];
        }
        if (type == int.class) {
            return data[0] << 16 | data[1];
        }
        return new String(data).intern();
    }
}
