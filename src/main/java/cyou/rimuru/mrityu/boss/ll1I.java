/*
 * Maps an integer kind id, or an BossEventKind value, to a tier, base values and a damage scale, and
 * converts damage between raw and scaled forms with a per-kind multiplier. The primary, secondary,
 * tertiary and fallback tables feed roundScaled, so each rounded method returns the table value
 * times multiplier(kindId), rounded. Four public int constants are filled while the class
 * initialises, by running the private bootstrap decoder through a method handle. Each result, or
 * the LinkageError that stopped it, is kept in a shared LinkCell slot, and all loaders share slot
 * 1, which holds the bootstrap handle and is filled on first use.
 */
package cyou.rimuru.mrityu.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

public final class ll1I {
    private ll1I() {
        // utility class
    }

    /**
     * Ids at or below 1, negatives included, give tier 3; id 2 gives 4, id 3 gives 5, and any id
     * above 3 gives 0.
     */
    public static int tierOf(int kindId) {
        return kindId <= 1 ? 3 : kindId == 2 ? 4 : kindId == 3 ? 5 : 0;
    }

    /**
     * Gives the same tiers keyed by enum constant; a null kind returns 0 before the switch, which
     * would otherwise throw NullPointerException.
     */
    public static int do__2(BossEventKind kind) {
        if (kind == null) {
            return 0;
        }
        return switch (kind) {
            case true_ -> 3;
            case void_ -> 4;
            case break_ -> 5;
            default -> 0;
        };
    }

    /**
     * Only ids 3 and 5 have a base; every other id yields 0.
     */
    public static int scaledBase(int kindId) {
        return switch (kindId) {
            case 3 -> 300;
            case 5 -> 450;
            default -> 0;
        };
    }

    /**
     * Ids 4 and 5 are left unscaled at 1.0, and every other id uses SCALE, so for those other ids
     * the two-argument conversions match the single-argument ones.
     */
    public static float multiplier(int kindId) {
        return kindId == 4 || kindId == 5 ? 1.0F : SCALE;
    }

    /**
     * Applies SCALE to every value, so 100 gives Math.round(100 * 1.4F) = 140.
     */
    public static int roundScaled(float baseDamage) {
        return Math.round(baseDamage * SCALE);
    }

    /**
     * With kind 3, a value of 76 gives Math.round(106.4) = 106; with kind 4 or 5, 122 stays 122.
     */
    public static int roundScaled(int kindId, float scaledDamage) {
        return Math.round(scaledDamage * multiplier(kindId));
    }

    /**
     * Undoes the single-argument roundScaled without rounding, so 140 gives about 100.
     */
    public static float unscale(float scaledDamage) {
        return scaledDamage / SCALE;
    }

    /**
     * Divides by the same per-kind multiplier, so values for ids 4 and 5 come back unchanged.
     */
    public static float unscale(int kindId, float scaledDamage) {
        return scaledDamage / multiplier(kindId);
    }

    /**
     * Kind 3 gives round(76 * 1.4) = 106, kind 4 gives 122, and every other id gives 0 because its
     * table value is 0.
     */
    public static int roundedPrimary(int kindId) {
        return roundScaled(kindId, primaryValue(kindId));
    }

    /**
     * Kind 3 gives round(132 * 1.4) = 185, and kind 4 gives 149.
     */
    public static int roundedSecondary(int kindId) {
        return roundScaled(kindId, secondaryValue(kindId));
    }

    /**
     * Kind 3 gives round(148 * 1.4) = 207, and kind 4 gives 88.
     */
    public static int roundedTertiary(int kindId) {
        return roundScaled(kindId, tertiaryValue(kindId));
    }

    /**
     * Holds raw, unscaled values; like the next two tables, it has entries only for ids 3 and 4.
     */
    public static int primaryValue(int kindId) {
        return switch (kindId) {
            case 3 -> 76;
            case 4 -> 122;
            default -> 0;
        };
    }

    public static int secondaryValue(int kindId) {
        return switch (kindId) {
            case 3 -> 132;
            case 4 -> 149;
            default -> 0;
        };
    }

    public static int tertiaryValue(int kindId) {
        return switch (kindId) {
            case 3 -> 148;
            case 4 -> 88;
            default -> 0;
        };
    }

    /**
     * Kind 4 uses 230 instead of its tertiary 88; every other id falls back to tertiaryValue, so
     * kind 3 gives 148.
     */
    public static int fallbackValue(int kindId) {
        return kindId == 4 ? 230 : tertiaryValue(kindId);
    }

    /**
     * Kind 4 gives 230 because its multiplier is 1.0; kind 3 gives round(148 * 1.4) = 207.
     */
    public static int roundedFallback(int kindId) {
        return roundScaled(kindId, fallbackValue(kindId));
    }

    /**
     * Tests the raw id 3, which tierOf maps to tier 5.
     */
    public static boolean isTierThree(int kindId) {
        return kindId == 3;
    }

    public static final float SCALE = 1.4F;
    /**
     * Static fields initialise in declaration order; if decoding fails, the stored LinkageError is
     * thrown from here and the class fails to initialise.
     */
    public static final int firstConstant = loadFirstConstant();
    public static final int secondConstant = loadSecondConstant();
    public static final int thirdConstant = loadThirdConstant();
    public static final int fourthConstant = loadFourthConstant();
    
    // decodes a constant keyed by the calling class name and the constant name
    private static Object bootstrap(MethodHandles.Lookup caller, String name, Class<?> type, String data) {
        // Mixes the caller class name hash with the constant name hash and a fixed mask, so the
        // same data decodes differently in another class or under another name; by precedence this
        // is (classHash * 31 + nameHash) ^ mask.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xE784EBFB;
        char[] decoded = data.toCharArray();
        
        for (int i = 0; i < decoded.length; i++) {
            // Steps the key by a linear congruential update before each character, then XORs the
            // character with the key's upper 16 bits, so the result depends on position.
            key = key * 1103515245 + 12345;
            decoded[i] = (char) (decoded[i] ^ (key >>> 16));
        }
        
        // A long needs four decoded chars, taken high to low at 16 bits each; shorter data throws
        // ArrayIndexOutOfBoundsException.
        if (type == long.class) {
            return ((long) decoded[0] << 48)
                 | ((long) decoded[1] << 32)
                 | ((long) decoded[2] << 16)
                 | decoded[3];
        }
        
        if (type == int.class) {
            // The first char becomes the upper 16 bits and the second the lower, and each loader
            // passes exactly two chars.
            return (decoded[0] << 16) | decoded[1];
        }
        
        // Any other type gets an interned string of every decoded char.
        return new String(decoded).intern();
    }
    
    /**
     * Checks slot 0 first so a repeated call reuses the stored result; on a miss it decodes
     * through the bootstrap handle and stores either the value or the LinkageError.
     */
    private static int loadFirstConstant() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                // constant invokes bootstrap with (lookup, name, int.class, data) and passes the
                // result through an int identity handle, which unboxes it.
                cell = LinkCell.keep(0, LinkCell.constant(lookupBootstrap(), MethodHandles.lookup(), "Iy", int.class, "\u705d" + "\u066a"), null);
            } catch (LinkageError problem) {
                cell = LinkCell.keep(0, null, problem);
            }
        }
        // Rethrows a stored failure on every call, so a failed decode never quietly yields 0.
        return (int)cell.get();
    }
    
    /**
     * Slot 1 caches the handle for bootstrap; a failed lookup is stored as a LinkageError and
     * rethrown to every later caller.
     */
    private static MethodHandle lookupBootstrap() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(ll1I.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException problem) {
                // failure turns reflective exceptions into the matching linkage error before they
                // are stored.
                cell = LinkCell.keep(1, null, LinkCell.failure(problem));
            } catch (LinkageError problem) {
                cell = LinkCell.keep(1, null, problem);
            }
        }
        return (MethodHandle)cell.get();
    }
    
    /**
     * Must match bootstrap exactly, taking (Lookup, String, Class, String) and returning Object,
     * or findStatic throws NoSuchMethodException.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {
            MethodHandles.Lookup.class, String.class, Class.class, String.class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }
    
    /**
     * Follows the same pattern as loadFirstConstant, using slot 2 with its own name and data; the
     * next two loaders use slots 3 and 4.
     */
    private static int loadSecondConstant() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, LinkCell.constant(lookupBootstrap(), MethodHandles.lookup(), "ToIv", int.class, "\uf048" + "\u50e2"), null);
            } catch (LinkageError problem) {
                cell = LinkCell.keep(2, null, problem);
            }
        }
        return (int)cell.get();
    }
    
    private static int loadThirdConstant() {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.constant(lookupBootstrap(), MethodHandles.lookup(), "oua", int.class, "\u8f43" + "\u1b0b"), null);
            } catch (LinkageError problem) {
                cell = LinkCell.keep(3, null, problem);
            }
        }
        return (int)cell.get();
    }
    
    private static int loadFourthConstant() {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, LinkCell.constant(lookupBootstrap(), MethodHandles.lookup(), "Jbyv", int.class, "\ub8ff" + "\u4bfa"), null);
            } catch (LinkageError problem) {
                cell = LinkCell.keep(4, null, problem);
            }
        }
        return (int)cell.get();
    }
    
    /**
     * Holds one resolved value or the error that prevented it; instances never change after
     * construction and are shared through cells.
     */
    private static final class LinkCell
    {
        /**
         * Five slots: 0, 2, 3 and 4 for the int constants, and 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkCell> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        
        final Object value;
        final LinkageError error;
        
        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static LinkCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first cell stored in a slot; a thread that loses the
            // race gets the winner's cell back, so every caller sees one result.
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }
        
        Object get() {
            // An error takes precedence over value, which is null in that case.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a handle with fewer than two parameters or whose first parameter isn't
                // Lookup; Errors pass through unchanged, and any other Throwable is wrapped in
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] is the requested type, and invoking the identity handle casts or unboxes
                // the Object result to it; a mismatch becomes a wrapped ClassCastException.
                MethodHandle converter = MethodHandles.identity((Class<?>) args[2]);
                Object result = bootstrap.invokeWithArguments(args);
                return converter.invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException problem) {
            // A LinkageError cause is returned as is; otherwise the last matching check wins, the
            // default is IncompatibleClassChangeError, and the cause chain is kept.
            if (problem.getCause() instanceof LinkageError) {
                return (LinkageError) problem.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(problem.getMessage());
            if (problem instanceof IllegalAccessException) {
                result = new IllegalAccessError(problem.getMessage());
            }
            if (problem instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(problem.getMessage());
            }
            if (problem instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(problem.getMessage());
            }
            result.initCause(problem.getCause() != null ? problem.getCause() : problem);
            return result;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
