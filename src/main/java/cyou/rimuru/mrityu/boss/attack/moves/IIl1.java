/*
 * Registers one single-stage move whose hit is a composite of circles, one at each target point.
 * do_ adds a point for each OFFSETS entry, then emits the same hit in both bands from createParts.
 * That method sizes its composite from OFFSETS, so the circles and the points stay in step. The
 * move's strings come from constant0 to constant4, each decoded through bootstrap once and cached
 * per cell in Linkage.cells.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import cyou.rimuru.mrityu.boss.attack.Shape;
import cyou.rimuru.mrityu.boss.attack.TargetPoint;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.AttackRegistry;

public final class IIl1 {
   /**
    * Equal to the radius literal that createParts passes to each circle.
    */
   public static final double do__2 = 1.5D;
   /**
    * One target point per entry; createParts builds one circle per entry, so adding an offset adds
    * both.
    */
   private static final float[] OFFSETS = new float[]{0.0F, 0.6F, 1.2F};
   private static final float RANGE = 10.0F;
   public static final String do_;

   private IIl1() {
   }

   public static void do_(AttackRegistry builder) {
      // Names, text keys and icon are fetched in the order constant4, constant2, constant3,
      // constant1; each is decoded on first call.
      MoveDefinition.MoveBuilder il1 = MoveDefinition.builder(MoveDefinition.MoveKind.do_, 14, constant4()).textKeys(constant2(), constant3()).icon(constant1()).windup(18).duration(32);
      float[] offsets = OFFSETS;
      int count = offsets.length;

      for(int i = 0; i < count; ++i) {
         float offset = offsets[i];
         // All three points share the first argument -12 and differ only by offset.
         il1.point(TargetPoint.target(-12, offset));
      }

      // Two passes emit one identical hit each, one per band.
      for(int layer = 0; layer < 2; ++layer) {
         if (layer == 0) {
            il1.firstBand();
         } else {
            il1.secondBand();
         }

         // The 10.0F argument is a literal equal to RANGE.
         il1.hit(0, 5, createParts(), 10.0F, 0.0D, 0);
      }

      builder.register(il1.forAllPhases().stages(4).byte_().area());
   }

   private static Shape createParts() {
      Shape[] parts = new Shape[OFFSETS.length];

      for(int i = 0; i < OFFSETS.length; ++i) {
         // Circle i is built with index i, lining up with the i-th point added in do_.
         parts[i] = new Shape.Circle(i, 1.5D);
      }

      return new Shape.Composite(parts);
   }

   static {
      // A decoding failure here propagates out of class initialisation.
      do_ = constant0();
   }

    // Caches each linked constant or the error raised while linking it.
    private static final class Linkage {
        /**
         * Cell 0 is do_'s string, cell 1 the bootstrap handle, cells 2 to 5 the other four
         * strings.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The compare-and-set keeps the first entry stored for a cell; later callers read that
            // one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Failure is permanent for the cell: each get throws the same stored error.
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
                if (mt.parameterCount() < 2 || mt.parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // The bootstrap result passes through an identity handle of the type in args[2],
                // String here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(lookup.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // The more specific linkage error wins over the generic IncompatibleClassChangeError
            // default.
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
                // Looked up in this class with the signature from bootstrapType, and cached in
                // cell 1.
                MethodHandle handle = MethodHandles.lookup().findStatic(IIl1.class, "", bootstrapType());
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
        // Same scheme as the sibling class, but with a different XOR constant, so the same encoded
        // text yields different output here.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xb564e384;
        char[] data = arg.toCharArray();
        for (int i = 0; i < data.length; i++) {
            key = key * 1103515245 + 12345;
            // Each character is XORed with bits 16 to 31 of the freshly advanced key.
            data[i] ^= key >>> 16;
        }
        if (type == long.class) {
            // Longs need four characters and ints two; any other type returns the interned decoded
            // string.
            return (long) data[0] << 48 | (long) data[1] << 32 | (long) data[2] << 16 | data[3];
        }
        if (type == int.class) {
            return data[0] << 16 | data[1];
        }
        return new String(data).intern();
    }
}
