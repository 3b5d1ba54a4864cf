/*
 * Registers a fixed set of sound events in the game's built-in sound registry when the class is
 * initialized, and exposes each one as a public constant. Every resource path, and the namespace,
 * comes from a small accessor that resolves an encoded constant once through a method handle to J.
 * The accessor then caches either the result or the failure in a shared atomic array of Linkage
 * cells. Cell 1 holds that handle; cell 0 and cells 2 to 88 hold the 88 sound paths, cell 89 the
 * prefix for twelve numbered variants, and cell 90 the namespace. Static initializers run top to
 * bottom, so sounds are registered in field order, with the variant array between SOUND_79 and
 * SOUND_80.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

@SuppressWarnings("unused")
public final class lIlII {
    /**
     * Each initializer resolves its own path and registers at once. If resolving throws a
     * LinkageError, that error leaves class initialization unchanged, because it is already an
     * Error, and any later use of the class fails with NoClassDefFoundError.
     */
    public static final SoundEvent SOUND_0 = register(resourceName0());
    public static final SoundEvent SOUND_1 = register(resourceName1());
    public static final SoundEvent SOUND_2 = register(resourceName2());
    public static final SoundEvent SOUND_3 = register(resourceName3());
    public static final SoundEvent SOUND_4 = register(resourceName4());
    public static final SoundEvent SOUND_5 = register(resourceName5());
    public static final SoundEvent SOUND_6 = register(resourceName6());
    public static final SoundEvent SOUND_7 = register(resourceName7());
    public static final SoundEvent SOUND_8 = register(resourceName8());
    public static final SoundEvent SOUND_9 = register(resourceName9());
    public static final SoundEvent SOUND_10 = register(resourceName10());
    public static final SoundEvent SOUND_11 = register(resourceName11());
    public static final SoundEvent SOUND_12 = register(resourceName12());
    public static final SoundEvent SOUND_13 = register(resourceName13());
    public static final SoundEvent SOUND_14 = register(resourceName14());
    public static final SoundEvent SOUND_15 = register(resourceName15());
    public static final SoundEvent SOUND_16 = register(resourceName16());
    public static final SoundEvent SOUND_17 = register(resourceName17());
    public static final SoundEvent SOUND_18 = register(resourceName18());
    public static final SoundEvent SOUND_19 = register(resourceName19());
    public static final SoundEvent SOUND_20 = register(resourceName20());
    public static final SoundEvent SOUND_21 = register(resourceName21());
    public static final SoundEvent SOUND_22 = register(resourceName22());
    public static final SoundEvent SOUND_23 = register(resourceName23());
    public static final SoundEvent SOUND_24 = register(resourceName24());
    public static final SoundEvent SOUND_25 = register(resourceName25());
    public static final SoundEvent SOUND_26 = register(resourceName26());
    public static final SoundEvent SOUND_27 = register(resourceName27());
    public static final SoundEvent SOUND_28 = register(resourceName28());
    public static final SoundEvent SOUND_29 = register(resourceName29());
    public static final SoundEvent SOUND_30 = register(resourceName30());
    public static final SoundEvent SOUND_31 = register(resourceName31());
    public static final SoundEvent SOUND_32 = register(resourceName32());
    public static final SoundEvent SOUND_33 = register(resourceName33());
    public static final SoundEvent SOUND_34 = register(resourceName34());
    public static final SoundEvent SOUND_35 = register(resourceName35());
    public static final SoundEvent SOUND_36 = register(resourceName36());
    public static final SoundEvent SOUND_37 = register(resourceName37());
    public static final SoundEvent SOUND_38 = register(resourceName38());
    public static final SoundEvent SOUND_39 = register(resourceName39());
    public static final SoundEvent SOUND_40 = register(resourceName40());
    public static final SoundEvent SOUND_41 = register(resourceName41());
    public static final SoundEvent SOUND_42 = register(resourceName42());
    public static final SoundEvent SOUND_43 = register(resourceName43());
    public static final SoundEvent SOUND_44 = register(resourceName44());
    public static final SoundEvent SOUND_45 = register(resourceName45());
    public static final SoundEvent SOUND_46 = register(resourceName46());
    public static final SoundEvent SOUND_47 = register(resourceName47());
    public static final SoundEvent SOUND_48 = register(resourceName48());
    public static final SoundEvent SOUND_49 = register(resourceName49());
    public static final SoundEvent SOUND_50 = register(resourceName50());
    public static final SoundEvent SOUND_51 = register(resourceName51());
    public static final SoundEvent SOUND_52 = register(resourceName52());
    public static final SoundEvent SOUND_53 = register(resourceName53());
    public static final SoundEvent SOUND_54 = register(resourceName54());
    public static final SoundEvent SOUND_55 = register(resourceName55());
    public static final SoundEvent SOUND_56 = register(resourceName56());
    public static final SoundEvent SOUND_57 = register(resourceName57());
    public static final SoundEvent SOUND_58 = register(resourceName58());
    public static final SoundEvent SOUND_59 = register(resourceName59());
    public static final SoundEvent SOUND_60 = register(resourceName60());
    public static final SoundEvent SOUND_61 = register(resourceName61());
    public static final SoundEvent SOUND_62 = register(resourceName62());
    public static final SoundEvent SOUND_63 = register(resourceName63());
    public static final SoundEvent SOUND_64 = register(resourceName64());
    public static final SoundEvent SOUND_65 = register(resourceName65());
    public static final SoundEvent SOUND_66 = register(resourceName66());
    public static final SoundEvent SOUND_67 = register(resourceName67());
    public static final SoundEvent SOUND_68 = register(resourceName68());
    public static final SoundEvent SOUND_69 = register(resourceName69());
    public static final SoundEvent SOUND_70 = register(resourceName70());
    public static final SoundEvent SOUND_71 = register(resourceName71());
    public static final SoundEvent SOUND_72 = register(resourceName72());
    public static final SoundEvent SOUND_73 = register(resourceName73());
    public static final SoundEvent SOUND_74 = register(resourceName74());
    public static final SoundEvent SOUND_75 = register(resourceName75());
    public static final SoundEvent SOUND_76 = register(resourceName76());
    public static final SoundEvent SOUND_77 = register(resourceName77());
    public static final SoundEvent SOUND_78 = register(resourceName78());
    public static final SoundEvent SOUND_79 = register(resourceName79());
    /**
     * This line sits between SOUND_79 and SOUND_80, so the twelve variants are registered after
     * the first eighty named sounds and before the last eight; moving the line changes that
     * registration order.
     */
    public static final SoundEvent[] SOUND_VARIANTS = registerVariants();
    /**
     * Registration resumes here with the remaining eight named sounds, SOUND_80 to SOUND_87.
     */
    public static final SoundEvent SOUND_80 = register(resourceName80());
    public static final SoundEvent SOUND_81 = register(resourceName81());
    public static final SoundEvent SOUND_82 = register(resourceName82());
    public static final SoundEvent SOUND_83 = register(resourceName83());
    public static final SoundEvent SOUND_84 = register(resourceName84());
    public static final SoundEvent SOUND_85 = register(resourceName85());
    public static final SoundEvent SOUND_86 = register(resourceName86());
    public static final SoundEvent SOUND_87 = register(resourceName87());
    // The signal effect's (client.boss.llIl) start, loop and end sounds: the first run of exactly three
    // unread sounds (SOUND_53..55 is the other one).
    public static final SoundEvent START = SOUND_25;
    public static final SoundEvent LOOP = SOUND_26;
    public static final SoundEvent END = SOUND_27;

    /**
     * The class holds only static state, and the private constructor keeps it from being
     * instantiated.
     */
    private lIlII() {
    }

    /**
     * Builds twelve events whose paths are the shared prefix followed by 1 through 12, registered
     * in array order. The parentheses around i + 1 matter: prefix + i + 1 would join as strings
     * and give the prefix followed by "01" for the first entry instead of "1".
     */
    private static SoundEvent[] registerVariants() {
        SoundEvent[] events = new SoundEvent[12];
        for (int i = 0; i < events.length; i++) {
            events[i] = register(variantPrefix() + (i + 1));
        }
        return events;
    }

    /**
     * Takes the namespace from namespace() on every call; only the first call resolves it, and
     * later calls read cell 90. The created event's location is the same identifier it is
     * registered under, and the returned value is whatever Registry.register hands back.
     */
    private static SoundEvent register(String path) {
        Identifier id = Identifier.fromNamespaceAndPath(namespace(), path);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * A class is initialized at most once, so the first call triggers all registration and
     * repeated calls do nothing more.
     */
    public static void init() {
        // Calling this loads the class, which registers every sound above.
    }

    // Decodes an encoded constant; found by name through bootstrapHandle(), and the
    // key depends on this class's name.
    private static Object J(MethodHandles.Lookup lookup, String name, Class<?> kind, String raw) {
        // Operator precedence makes this (classHash * 31 + nameHash) XOR the mask, all in wrapping
        // int arithmetic. The key therefore changes whenever the lookup class is renamed or moved
        // to another package, and every stored constant would then decode differently.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x9e4d3fff;
        // toCharArray returns a fresh array, so raw itself is never modified.
        char[] chars = raw.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Advances the seed once per character with a multiply-and-add step that overflows and
            // wraps, so each position is combined with a different key value.
            seed = seed * 1103515245 + 12345;
            // seed >>> 16 keeps the top 16 bits as an unsigned number, which fits a char exactly;
            // the compound ^= narrows the result back to char without an explicit cast.
            chars[i] ^= seed >>> 16;
        }
        // Packs four chars with the first in the highest 16 bits. For example, chars 1, 0, 0, 2
        // give (1 << 48) | 2 = 281474976710658. Fewer than four chars throws
        // ArrayIndexOutOfBoundsException, and the result is returned boxed as a Long.
        if (kind == long.class) {
            return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
        }
        if (kind == int.class) {
            // Chars are promoted to int before shifting, so they stay unsigned. For example, chars
            // 1 and 2 give (1 << 16) | 2 = 65538.
            return (chars[0] << 16) | chars[1];
        }
        // Any other kind yields the whole decoded text as an interned String, so equal constants
        // share one instance.
        return new String(chars).intern();
    }

    /**
     * Cell 0 caches the path for SOUND_0, the first sound registered, and that initializer is its
     * only caller. Every accessor below repeats these steps with its own cell index.
     */
    private static String resourceName0() {
        // The cell is read without locking; a non-null entry means this constant has already been
        // resolved or has already failed.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Calls J through the cached bootstrap handle with this class's own lookup, which
                // is where J takes its key. Passing String.class makes constant() check that the
                // result really is a String.
                linkage = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                // Storing the error means each later call rethrows it instead of trying to resolve
                // again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        // get() either returns the stored value or throws the stored error; the cast relies on
        // constant() having already checked the type.
        return (String) linkage.get();
    }

    /**
     * Looks up the handle to J once and caches it in cell 1, which every accessor shares. If the
     * lookup fails, every accessor rethrows the same cached error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // MethodHandles.lookup() carries this class's private access, which findStatic
                // needs to reach the private static J.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(lIlII.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures such as NoSuchMethodException are turned by failure() into
                // the matching LinkageError subtype, so that keep() can store them.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Describes (Lookup, String, Class, String) returning Object, exactly J's signature.
     * findStatic needs an exact match, so changing J's parameters means changing this array too.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                String.class
        };
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Follows the same steps as resourceName0 but uses cell 2, because cell 1 belongs to the
     * bootstrap handle. From here on, resourceNameN uses cell N + 1, so resourceName1 maps to 2
     * and resourceName87 to 88.
     */
    private static String resourceName1() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 3 caches the path for SOUND_2, the third sound registered and this method's only
     * caller.
     */
    private static String resourceName2() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 4 caches the path for SOUND_3, fourth in registration order.
     */
    private static String resourceName3() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 5 caches the path for SOUND_4, fifth in registration order.
     */
    private static String resourceName4() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 6 caches the path for SOUND_5; it is resolved once while that field initializes.
     */
    private static String resourceName5() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 7 caches the path for SOUND_6, seventh in registration order.
     */
    private static String resourceName6() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 8 caches the path for SOUND_7, eighth in registration order.
     */
    private static String resourceName7() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 9 caches the path for SOUND_8; a failure here stops initialization before SOUND_9 is
     * registered.
     */
    private static String resourceName8() {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 10 caches the path for SOUND_9, tenth in registration order.
     */
    private static String resourceName9() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 11 caches the path for SOUND_10, eleventh in registration order.
     */
    private static String resourceName10() {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 12 caches the path for SOUND_11, its only caller.
     */
    private static String resourceName11() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 13 caches the path for SOUND_12, thirteenth in registration order.
     */
    private static String resourceName12() {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 14 caches the path for SOUND_13, fourteenth in registration order.
     */
    private static String resourceName13() {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 15 caches the path for SOUND_14; the cell index is always one more than the suffix.
     */
    private static String resourceName14() {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 16 caches the path for SOUND_15, sixteenth in registration order.
     */
    private static String resourceName15() {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 17 caches the path for SOUND_16, seventeenth in registration order.
     */
    private static String resourceName16() {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(17, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 18 caches the path for SOUND_17, resolved once while that field initializes.
     */
    private static String resourceName17() {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(18, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 19 caches the path for SOUND_18, nineteenth in registration order.
     */
    private static String resourceName18() {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(19, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 20 caches the path for SOUND_19, twentieth in registration order.
     */
    private static String resourceName19() {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(20, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 21 caches the path for SOUND_20, its only caller.
     */
    private static String resourceName20() {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(21, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 22 caches the path for SOUND_21, twenty-second in registration order.
     */
    private static String resourceName21() {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(22, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 23 caches the path for SOUND_22, twenty-third in registration order.
     */
    private static String resourceName22() {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(23, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 24 caches the path for SOUND_23; a failure here stops initialization before SOUND_24 is
     * registered.
     */
    private static String resourceName23() {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(24, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 25 caches the path for SOUND_24, twenty-fifth in registration order.
     */
    private static String resourceName24() {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(25, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 26 caches the path for SOUND_25, which START also refers to.
     */
    private static String resourceName25() {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(26, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 27 caches the path for SOUND_26, which LOOP also refers to.
     */
    private static String resourceName26() {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(27, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(27, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 28 caches the path for SOUND_27, which END also refers to.
     */
    private static String resourceName27() {
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(28, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(28, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 29 caches the path for SOUND_28, twenty-ninth in registration order.
     */
    private static String resourceName28() {
        Linkage linkage = Linkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(29, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(29, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 30 caches the path for SOUND_29, thirtieth in registration order.
     */
    private static String resourceName29() {
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(30, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(30, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 31 caches the path for SOUND_30, its only caller.
     */
    private static String resourceName30() {
        Linkage linkage = Linkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(31, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(31, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 32 caches the path for SOUND_31, thirty-second in registration order.
     */
    private static String resourceName31() {
        Linkage linkage = Linkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(32, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(32, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 33 caches the path for SOUND_32, thirty-third in registration order.
     */
    private static String resourceName32() {
        Linkage linkage = Linkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(33, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(33, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 34 caches the path for SOUND_33, resolved once while that field initializes.
     */
    private static String resourceName33() {
        Linkage linkage = Linkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(34, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(34, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 35 caches the path for SOUND_34, thirty-fifth in registration order.
     */
    private static String resourceName34() {
        Linkage linkage = Linkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(35, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(35, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 36 caches the path for SOUND_35, thirty-sixth in registration order.
     */
    private static String resourceName35() {
        Linkage linkage = Linkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(36, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(36, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 37 caches the path for SOUND_36; a failure here stops initialization before SOUND_37 is
     * registered.
     */
    private static String resourceName36() {
        Linkage linkage = Linkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(37, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(37, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 38 caches the path for SOUND_37, thirty-eighth in registration order.
     */
    private static String resourceName37() {
        Linkage linkage = Linkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(38, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(38, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 39 caches the path for SOUND_38, thirty-ninth in registration order.
     */
    private static String resourceName38() {
        Linkage linkage = Linkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(39, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(39, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 40 caches the path for SOUND_39, its only caller.
     */
    private static String resourceName39() {
        Linkage linkage = Linkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(40, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(40, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 41 caches the path for SOUND_40, forty-first in registration order.
     */
    private static String resourceName40() {
        Linkage linkage = Linkage.cells.get(41);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(41, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(41, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 42 caches the path for SOUND_41, forty-second in registration order.
     */
    private static String resourceName41() {
        Linkage linkage = Linkage.cells.get(42);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(42, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(42, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 43 caches the path for SOUND_42, resolved once while that field initializes.
     */
    private static String resourceName42() {
        Linkage linkage = Linkage.cells.get(43);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(43, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(43, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 44 caches the path for SOUND_43, forty-fourth in registration order.
     */
    private static String resourceName43() {
        Linkage linkage = Linkage.cells.get(44);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(44, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(44, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 45 caches the path for SOUND_44, forty-fifth in registration order.
     */
    private static String resourceName44() {
        Linkage linkage = Linkage.cells.get(45);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(45, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(45, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 46 caches the path for SOUND_45, its only caller.
     */
    private static String resourceName45() {
        Linkage linkage = Linkage.cells.get(46);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(46, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(46, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 47 caches the path for SOUND_46, forty-seventh in registration order.
     */
    private static String resourceName46() {
        Linkage linkage = Linkage.cells.get(47);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(47, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(47, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 48 caches the path for SOUND_47, forty-eighth in registration order.
     */
    private static String resourceName47() {
        Linkage linkage = Linkage.cells.get(48);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(48, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(48, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 49 caches the path for SOUND_48; a failure here stops initialization before SOUND_49 is
     * registered.
     */
    private static String resourceName48() {
        Linkage linkage = Linkage.cells.get(49);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(49, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(49, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 50 caches the path for SOUND_49, fiftieth in registration order.
     */
    private static String resourceName49() {
        Linkage linkage = Linkage.cells.get(50);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(50, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(50, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 51 caches the path for SOUND_50, fifty-first in registration order.
     */
    private static String resourceName50() {
        Linkage linkage = Linkage.cells.get(51);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(51, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(51, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 52 caches the path for SOUND_51, its only caller.
     */
    private static String resourceName51() {
        Linkage linkage = Linkage.cells.get(52);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(52, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(52, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 53 caches the path for SOUND_52, fifty-third in registration order.
     */
    private static String resourceName52() {
        Linkage linkage = Linkage.cells.get(53);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(53, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(53, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 54 caches the path for SOUND_53, the first of the three-sound run that the comment
     * above START mentions.
     */
    private static String resourceName53() {
        Linkage linkage = Linkage.cells.get(54);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(54, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(54, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 55 caches the path for SOUND_54, the middle of that run.
     */
    private static String resourceName54() {
        Linkage linkage = Linkage.cells.get(55);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(55, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(55, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 56 caches the path for SOUND_55, the last of that run.
     */
    private static String resourceName55() {
        Linkage linkage = Linkage.cells.get(56);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(56, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(56, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 57 caches the path for SOUND_56, fifty-seventh in registration order.
     */
    private static String resourceName56() {
        Linkage linkage = Linkage.cells.get(57);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(57, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(57, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 58 caches the path for SOUND_57, resolved once while that field initializes.
     */
    private static String resourceName57() {
        Linkage linkage = Linkage.cells.get(58);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(58, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(58, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 59 caches the path for SOUND_58, fifty-ninth in registration order.
     */
    private static String resourceName58() {
        Linkage linkage = Linkage.cells.get(59);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(59, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(59, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 60 caches the path for SOUND_59, sixtieth in registration order.
     */
    private static String resourceName59() {
        Linkage linkage = Linkage.cells.get(60);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(60, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(60, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 61 caches the path for SOUND_60, its only caller.
     */
    private static String resourceName60() {
        Linkage linkage = Linkage.cells.get(61);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(61, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(61, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 62 caches the path for SOUND_61, sixty-second in registration order.
     */
    private static String resourceName61() {
        Linkage linkage = Linkage.cells.get(62);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(62, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(62, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 63 caches the path for SOUND_62, sixty-third in registration order.
     */
    private static String resourceName62() {
        Linkage linkage = Linkage.cells.get(63);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(63, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(63, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 64 caches the path for SOUND_63; a failure here stops initialization before SOUND_64 is
     * registered.
     */
    private static String resourceName63() {
        Linkage linkage = Linkage.cells.get(64);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(64, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(64, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 65 caches the path for SOUND_64, sixty-fifth in registration order.
     */
    private static String resourceName64() {
        Linkage linkage = Linkage.cells.get(65);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(65, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(65, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 66 caches the path for SOUND_65, sixty-sixth in registration order.
     */
    private static String resourceName65() {
        Linkage linkage = Linkage.cells.get(66);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(66, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(66, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 67 caches the path for SOUND_66, its only caller.
     */
    private static String resourceName66() {
        Linkage linkage = Linkage.cells.get(67);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(67, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(67, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 68 caches the path for SOUND_67, sixty-eighth in registration order.
     */
    private static String resourceName67() {
        Linkage linkage = Linkage.cells.get(68);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(68, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(68, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 69 caches the path for SOUND_68, sixty-ninth in registration order.
     */
    private static String resourceName68() {
        Linkage linkage = Linkage.cells.get(69);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(69, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(69, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 70 caches the path for SOUND_69, resolved once while that field initializes.
     */
    private static String resourceName69() {
        Linkage linkage = Linkage.cells.get(70);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(70, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(70, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 71 caches the path for SOUND_70, seventy-first in registration order.
     */
    private static String resourceName70() {
        Linkage linkage = Linkage.cells.get(71);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(71, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(71, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 72 caches the path for SOUND_71, seventy-second in registration order.
     */
    private static String resourceName71() {
        Linkage linkage = Linkage.cells.get(72);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(72, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(72, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 73 caches the path for SOUND_72, its only caller.
     */
    private static String resourceName72() {
        Linkage linkage = Linkage.cells.get(73);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(73, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(73, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 74 caches the path for SOUND_73, seventy-fourth in registration order.
     */
    private static String resourceName73() {
        Linkage linkage = Linkage.cells.get(74);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(74, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(74, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 75 caches the path for SOUND_74, seventy-fifth in registration order.
     */
    private static String resourceName74() {
        Linkage linkage = Linkage.cells.get(75);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(75, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(75, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 76 caches the path for SOUND_75; a failure here stops initialization before SOUND_76 is
     * registered.
     */
    private static String resourceName75() {
        Linkage linkage = Linkage.cells.get(76);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(76, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(76, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 77 caches the path for SOUND_76, seventy-seventh in registration order.
     */
    private static String resourceName76() {
        Linkage linkage = Linkage.cells.get(77);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(77, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(77, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 78 caches the path for SOUND_77, seventy-eighth in registration order.
     */
    private static String resourceName77() {
        Linkage linkage = Linkage.cells.get(78);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(78, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(78, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 79 caches the path for SOUND_78, its only caller.
     */
    private static String resourceName78() {
        Linkage linkage = Linkage.cells.get(79);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(79, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(79, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 80 caches the path for SOUND_79, the eightieth and last sound registered before the
     * variant array.
     */
    private static String resourceName79() {
        Linkage linkage = Linkage.cells.get(80);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(80, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(80, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 81 caches the path for SOUND_80, which is registered after the twelve variants as event
     * number 93.
     */
    private static String resourceName80() {
        Linkage linkage = Linkage.cells.get(81);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(81, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(81, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 82 caches the path for SOUND_81, event number 94 in registration order.
     */
    private static String resourceName81() {
        Linkage linkage = Linkage.cells.get(82);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(82, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(82, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 83 caches the path for SOUND_82, event number 95 in registration order.
     */
    private static String resourceName82() {
        Linkage linkage = Linkage.cells.get(83);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(83, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(83, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 84 caches the path for SOUND_83, event number 96 in registration order.
     */
    private static String resourceName83() {
        Linkage linkage = Linkage.cells.get(84);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(84, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(84, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 85 caches the path for SOUND_84, event number 97 in registration order.
     */
    private static String resourceName84() {
        Linkage linkage = Linkage.cells.get(85);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(85, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(85, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 86 caches the path for SOUND_85, event number 98 in registration order.
     */
    private static String resourceName85() {
        Linkage linkage = Linkage.cells.get(86);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(86, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(86, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 87 caches the path for SOUND_86, event number 99 in registration order.
     */
    private static String resourceName86() {
        Linkage linkage = Linkage.cells.get(87);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(87, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(87, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 88 caches the path for SOUND_87, the hundredth and last event registered; this is the
     * highest index any resourceName accessor uses.
     */
    private static String resourceName87() {
        Linkage linkage = Linkage.cells.get(88);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(88, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(88, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 89 caches the variant prefix. registerVariants calls this twelve times, but only the
     * first call resolves it and the rest read the cache.
     */
    private static String variantPrefix() {
        Linkage linkage = Linkage.cells.get(89);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(89, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(89, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 90, the last slot, caches the namespace. Every register call reads it, 100 times in all
     * (88 named sounds plus 12 variants). Arguments are evaluated first, so it is first resolved
     * just after SOUND_0's path.
     */
    private static String namespace() {
        Linkage linkage = Linkage.cells.get(90);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(90, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(90, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Holds one resolved constant, or the LinkageError from resolving it; instances are never
     * changed after construction.
     */
    private static final class Linkage {
        /**
         * The array has 91 slots, one for each accessor index 0 to 90; an index outside that range
         * throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(91);
        final Object value;
        /**
         * A non-null error marks a failed resolution; every call site in this class passes either
         * a value with a null error or a null value with an error.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new entry only while the slot is still empty. When two
         * threads race, the loser's result is discarded and both return the winner's, so a cached
         * error is never replaced by a later success.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * The same stored error instance is rethrown on every call, so its stack trace shows the
         * first failed resolution.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the handle with the given arguments and requires the result to be a CallSite whose
         * target type equals values[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle site, Object... values) {
            try {
                Object result = site.invokeWithArguments(values);
                if (!(result instanceof CallSite call)) {
                    throw new ClassCastException();
                }
                // values[2] is compared with equals against the target's MethodType, so callers
                // must place the expected MethodType third, in a lookup, name, type argument
                // order.
                if (!call.getTarget().type().equals(values[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle site, Object... values) {
            try {
                // Rejects handles that do not take a Lookup first plus at least one more
                // parameter, before anything is invoked.
                if (site.type().parameterCount() < 2 || site.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke adapts identity of values[2] to this call's Object-to-Object shape, so a
                // result of the wrong type raises ClassCastException, which the Throwable branch
                // turns into BootstrapMethodError; a primitive kind is unboxed and boxed again.
                return MethodHandles.identity((Class<?>) values[2]).invoke(site.invokeWithArguments(values));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Converts a reflective exception into the closest LinkageError subtype so it can be
         * cached and rethrown like any other resolution failure.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as it is, without wrapping.
            if (exception.getCause() instanceof LinkageError cause) {
                return cause;
            }
            // The checks below run in sequence and each match replaces the default, so other
            // ReflectiveOperationExceptions, such as ClassNotFoundException, become
            // IncompatibleClassChangeError.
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
            // The cause becomes the exception's own cause when it has one, and otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the throw rethrows the given throwable unchanged while the
         * compiler treats it as unchecked. The RuntimeException return type lets callers write
         * throw pass(e), and the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
