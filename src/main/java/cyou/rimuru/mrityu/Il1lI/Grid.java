/*
 * Maps world x/z coordinates onto a square grid of fixed-size cells and builds square blocks of
 * neighboring cells. do_() snaps a point to the cell whose corner lies on a multiple of the size.
 * do__2() lays out a count-by-count square of cells around that cell. Cell answers center,
 * containment, edge-distance and key queries. Cell.key() also uses a long mask that keyMask() gets
 * by running a static bootstrap method through a method handle, caching the value or its
 * LinkageError in Grid.Linkage.cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.phys.Vec3;

public final class Grid {
    private Grid() {
    }

    /**
     * Floors, then floorDiv, so negative coordinates snap downward: x=-3.2 with size 16 gives
     * floor -4, floorDiv -1 and corner -16, a cell covering -16 to 0. A size of 0 throws
     * ArithmeticException.
     */
    public static Cell do_(double x, double z, int size) {
        return new Cell(
                Math.floorDiv((int) Math.floor(x), size) * size, Math.floorDiv((int) Math.floor(z), size) * size, size);
    }

    // Returns a count x count square of cells centered on the cell containing (x, z).
    public static List<Cell> do__2(double x, double z, int size, int count) {
        Cell center = do_(x, z, size);
        // count 5 gives margin 2, so the square spans two cells on each side. For an even count
        // such as 4, margin is 1, and the extra row and column fall on the positive side.
        int margin = (count - 1) / 2;
        int minX = center.getX() - margin * size;
        int minZ = center.getZ() - margin * size;

        // Rows step along z and columns along x, so index row*count+col gives the cell. A count of
        // zero or less yields an empty list.
        List<Cell> cells = new ArrayList<>(count * count);
        for (int row = 0; row < count; row++) {
            for (int col = 0; col < count; col++) {
                cells.add(new Cell(minX + col * size, minZ + row * size, size));
            }
        }
        return cells;
    }

    /**
     * getX, getZ and for_ return the same values as the record accessors x, z and size.
     */
    public record Cell(int x, int z, int size) {
        public double centerX() {
            return this.x + this.size * 0.5;
        }

        public double centerZ() {
            return this.z + this.size * 0.5;
        }

        public Vec3 centerAt(double y) {
            return new Vec3(this.centerX(), y, this.centerZ());
        }

        public boolean contains(double px, double pz) {
            // Half-open bounds: a point on the low edge is inside, one on the high edge belongs to
            // the neighboring cell.
            return px >= this.x && px < this.x + this.size && pz >= this.z && pz < this.z + this.size;
        }

        // Signed distance to the cell's edge; negative when the point lies inside.
        public double distanceTo(double px, double pz) {
            double dx = Math.max(this.x - px, px - (this.x + this.size));
            double dz = Math.max(this.z - pz, pz - (this.z + this.size));
            // Takes the larger per-axis gap, not a Euclidean distance. For a cell at 0..16, point
            // (20,8) gives 4 and (20,20) also gives 4; the center (8,8) gives -8.
            return Math.max(dx, dz);
        }

        public long key() {
            // The shift binds tightest and & binds tighter than ^, so the x grid index fills the
            // upper 32 bits. It is XORed with the z grid index, sign-extended to long and ANDed
            // with keyMask().
            return (long) Math.floorDiv(this.x, this.size) << 32 ^ Math.floorDiv(this.z, this.size) & keyMask();
        }

        public int getX() {
            return this.x;
        }

        public int getZ() {
            return this.z;
        }

        public int for_() {
            return this.size;
        }

        // Decodes an encoded constant into a long, an int or a string, depending on the requested type.
        private static Object bootstrap(MethodHandles.Lookup caller, String name, Class<?> type, String arg) {
            // Same decoding as in BossSoundPlayer, seeded from this class's name with a different
            // fixed value.
            int k = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x36A18AFC;
            char[] value = arg.toCharArray();
            for (int i = 0; i < value.length; i++) {
                k = k * 1103515245 + 12345;
                value[i] ^= k >>> 16;
            }
            if (type == long.class) {
                return (long) value[0] << 48 | (long) value[1] << 32 | (long) value[2] << 16 | value[3];
            }
            if (type == int.class) {
                return value[0] << 16 | value[1];
            }
            return new String(value).intern();
        }

        private static long keyMask() {
            // Slot 0 caches the long mask; the identity handle in Linkage.constant unboxes the
            // result, so a non-Long result fails as BootstrapMethodError.
            Linkage s = Linkage.cells.get(0);
            if (s == null) {
                try {
                    // Runs on every key() call, but once slot 0 is filled only the cached value is
                    // read.
                    s = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
                } catch (LinkageError e) {
                    s = Linkage.keep(0, null, e);
                }
            }
            return (long) s.get();
        }

        private static MethodHandle bootstrapHandle() {
            Linkage s = Linkage.cells.get(1);
            if (s == null) {
                try {
                    // The lookup searches Grid.Cell, and a failure is cached in slot 1 so every
                    // later keyMask() call rethrows it.
                    s = Linkage.keep(1, MethodHandles.lookup().findStatic(Grid.Cell.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException e) {
                    s = Linkage.keep(1, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    s = Linkage.keep(1, null, e);
                }
            }
            return (MethodHandle) s.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parts = { MethodHandles.Lookup.class, String.class, Class.class, String.class };
            return MethodType.methodType(Object.class, parts);
        }
    }

    // Caches each resolved value, or the error raised while resolving it.
    private static final class Linkage {
        /**
         * Two slots, shared with Grid.Cell: 0 holds the key mask and 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // Only the first stored Linkage survives a race; losing threads get the winner's value
            // or error.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                // The same error object is rethrown on each call, so a failed resolution is never
                // retried.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                // The target's type must equal the type passed as the third argument, or
                // WrongMethodTypeException is raised and wrapped.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle constant = MethodHandles.identity((Class<?>) args[2]);
                // A null or wrongly typed bootstrap result fails in the identity conversion and
                // comes out as BootstrapMethodError.
                return constant.invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError error) {
                return error;
            }
            // The checks run in order and each one overwrites the default, so only the matching
            // exception kind decides the error class.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Unchecked cast of the type variable lets a checked Throwable escape without a throws
         * clause for it.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
