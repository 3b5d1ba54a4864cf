/*
 * Builds and configures one timed boss event for a player, and resolves a set of integer constants
 * when the class loads. create() clamps the requested duration, draws a random mode and, for mode
 * 1, a four-slot derangement, a variant number and an optional signed angle. It passes these to
 * the constructor, which appends them to the inherited do__10 list. Each constant reader resolves
 * its value once through the XL bootstrap handle and caches the result or the failure in a shared
 * Linkage cell, so later reads return or rethrow the same outcome.
 */
package cyou.rimuru.mrityu.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

final class III11 extends TimedBossEvent {

    /**
     * Initialised in declaration order; the first reader also fills cell 1 with the bootstrap
     * handle that the other readers reuse.
     */
    static final int CONST_0 = readConstant0();
    static final int CONST_1 = readConstant1();
    static final int CONST_2 = readConstant2();
    static final int CONST_3 = readConstant3();
    static final int CONST_4 = readConstant4();
    static final int CONST_5 = readConstant5();
    static final int CONST_6 = readConstant6();

    private final int case_;

    /**
     * Appends player id, duration, mode, packed permutation, variant and angle to do__10 in that
     * fixed order, so the list layout depends on this sequence.
     */
    private III11(final II1l level, final Player player, final int case_, final int first, final int second, final int third, final int fourth, final long seed) {
        super(BossEventKind.byte_, level, level.position(), player.position(), seed);
        this.case_ = case_;
        this.extraInts.add(player.getId());
        this.extraInts.add(case_);
        this.extraInts.add(first);
        this.extraInts.add(second);
        this.extraInts.add(third);
        this.extraInts.add(fourth);
    }

    static III11 create(final II1l level, final Player player, final int case_, final RandomSource random) {
        // The duration is forced into 30..60, so a request of 10 becomes 30 and one of 90 becomes
        // 60.
        final int clamped = Mth.clamp(case_, 30, 60);
        // Mode 0 is drawn with probability 0.45 and mode 1 otherwise.
        final int first = (random.nextFloat() < 0.45F) ? 0 : 1;
        final int second;
        final int third;
        final int fourth;
        if (first == 0) {
            // Mode 0 uses a fixed packed value and leaves variant and angle at zero.
            second = 0b01001110;
            third = 0;
            fourth = 0;
        } else {
            final int[] values = {0, 1, 2, 3};
            // Fisher-Yates shuffle: each slot from the end swaps with a random slot at or before
            // it, giving a uniform permutation.
            for (int i = 3; i > 0; i--) {
                final int swap = random.nextInt(i + 1);
                final int temp = values[i];
                values[i] = values[swap];
                values[swap] = temp;
            }
            // Reshuffle until no slot keeps its own index
            while (values[0] == 0
                    || values[1] == 1
                    || values[2] == 2
                    || values[3] == 3) {
                for (int i = 3; i > 0; i--) {
                    final int swap = random.nextInt(i + 1);
                    final int temp = values[i];
                    values[i] = values[swap];
                    values[swap] = temp;
                }
            }
            // Pack the permutation into 2 bits per slot
            second = values[0] | (values[1] << 2) | (values[2] << 4) | (values[3] << 6);
            // The variant is uniform over 1..4.
            third = 1 + random.nextInt(4);
            // Only variant 4 gets an angle, stored in thousandths of a radian with magnitude
            // between 0.35π and 0.75π; for example a draw of 0.5 gives 0.55π, which is about
            // 1.7279 and is stored as 1728 or -1728.
            fourth = third == 4
                    ? (int) Math.round((random.nextBoolean() ? 1 : -1) * (Math.PI * (0.35 + 0.4 * random.nextDouble())) * 1000.0)
                    : 0;
        }
        return new III11(level, player, clamped, first, second, third, fourth, random.nextLong());
    }

    @Override
    protected boolean hasRunCourse() {
        // Becomes true four ticks of long_ past the duration, so a duration of 30 reports true
        // once long_ reaches 35.
        return this.ticksRun > this.case_ + 4;
    }

    @Override
    public int priority() {
        return 0;
    }

    @Override
    protected void runTick(final int case_) {
    }

    // Decodes a constant keyed by the calling class and the constant's name
    private static Object XL(final MethodHandles.Lookup lookup, final String name, final Class type, final String encoded) {
        // Because + binds tighter than ^, the XOR is applied to the whole sum of the class-name
        // and name hashes.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xc074d4b0;
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // A linear congruential step advances the key before every char, so each position gets
            // a different mask taken from the key's upper 16 bits.
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        // A long is built from four chars and an int from two, high char first; any other type
        // becomes an interned string.
        return type == long.class
                ? (((long) chars[0]) << 48) | (((long) chars[1]) << 32) | (((long) chars[2]) << 16) | chars[3]
                : type == int.class ? (chars[0] << 16) | chars[1] : new String(chars).intern();
    }

    private static int readConstant0() {
        // Cell 0 is read first, so the resolution below runs only while the cell is still empty.
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "PC", int.class, "\ua158\u5460"), null);
            } catch (final LinkageError cause) {
                // The error is cached in the cell, so every later read rethrows this same error
                // instead of retrying.
                link = Linkage.keep(0, null, cause);
            }
        }
        return (int) link.get();
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is looked up once and shared through cell 1 by all the constant
        // readers.
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(III11.class, "XL", bootstrapType()), null);
            } catch (final ReflectiveOperationException cause) {
                // Reflective lookup failures are converted into the matching LinkageError before
                // being cached.
                link = Linkage.keep(1, null, Linkage.failure(cause));
            } catch (final LinkageError cause) {
                link = Linkage.keep(1, null, cause);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class});
    }

    private static int readConstant1() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "Qin", int.class, "\u186f\u355e"), null);
            } catch (final LinkageError cause) {
                link = Linkage.keep(2, null, cause);
            }
        }
        return (int) link.get();
    }

    private static int readConstant2() {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "lU", int.class, "\u1250\ud53c"), null);
            } catch (final LinkageError cause) {
                link = Linkage.keep(3, null, cause);
            }
        }
        return (int) link.get();
    }

    private static int readConstant3() {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "vrB", int.class, "\u5a35\u3119"), null);
            } catch (final LinkageError cause) {
                link = Linkage.keep(4, null, cause);
            }
        }
        return (int) link.get();
    }

    private static int readConstant4() {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "ajI", int.class, "\uf703\u5f37"), null);
            } catch (final LinkageError cause) {
                link = Linkage.keep(5, null, cause);
            }
        }
        return (int) link.get();
    }

    private static int readConstant5() {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "hF", int.class, "\uce1f\ud8a8"), null);
            } catch (final LinkageError cause) {
                link = Linkage.keep(6, null, cause);
            }
        }
        return (int) link.get();
    }

    private static int readConstant6() {
        Linkage link = Linkage.cells.get(7);
        if (link == null) {
            try {
                link = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "us", int.class, "\uaf77\u17d0"), null);
            } catch (final LinkageError cause) {
                link = Linkage.keep(7, null, cause);
            }
        }
        return (int) link.get();
    }

    private static final class Linkage {

        /**
         * Slot 1 holds the bootstrap handle and slots 0 and 2 to 7 hold the seven constants.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first result stored in a slot win, so racing threads all
         * return the same Linkage.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts the result only if it is a CallSite whose target type equals arguments[2];
         * Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, the shape
                // that XL has.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of the requested type casts or
                // unboxes it, so a wrong result type fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // A LinkageError cause is reused directly; otherwise the error type mirrors the
            // exception, defaulting to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked throwable be rethrown without being declared; the
         * method always throws and never returns.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
