/*
 * Registers four items and their resource keys while the class initializes, and do_() registers a
 * custom creative tab listing them and adds single items to three vanilla tabs. Each namespace,
 * path and title string comes from a private accessor. The accessor decodes its string once
 * through a method handle and caches the result, or the linkage error, in one of the fourteen
 * shared Linkage cells. The static fields run in textual order, so each key must stay above any
 * item whose properties read it.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;

public final class lII1I {
    /**
     * Cells 0 and 2 supply this key's namespace and path, and the key is passed into the spawn-egg
     * item's registration just below.
     */
    public static final ResourceKey<Item> do_ =
        ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(itemOneNamespace(), itemOnePath()));

    /**
     * Registered with a stack size of 64. The other three items stack to 1.
     */
    public static final Item do__2 =
        ModRegistration.registerItem(
            lII1I.do_, cyou.rimuru.mrityu.boss.BossSpawnEgg::new,
            new Item.Properties().stacksTo(64).rarity(Rarity.EPIC)
        );

    /**
     * This jukebox song key must be initialized before if__2, whose jukeboxPlayable property reads
     * it. Declaring it lower down would pass null.
     */
    public static final ResourceKey<JukeboxSong> if_ =
        ResourceKey.create(Registries.JUKEBOX_SONG, Identifier.fromNamespaceAndPath(songNamespace(), songPath()));

    public static final ResourceKey<Item> for_ =
        ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(secondNamespace(), secondPath()));

    /**
     * Plain Item::new is the factory here, so the item's behaviour comes only from the
     * jukeboxPlayable property.
     */
    public static final Item if__2 =
        ModRegistration.registerItem(
            lII1I.for_, Item::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).jukeboxPlayable(lII1I.if_)
        );

    public static final ResourceKey<Item> int_ =
        ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(thirdNamespace(), thirdPath()));

    public static final Item for__2 =
        ModRegistration.registerItem(
            lII1I.int_, cyou.rimuru.mrityu.boss.BossTokenItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
        );

    public static final ResourceKey<Item> new_ =
        ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(fourthNamespace(), fourthPath()));

    /**
     * The lodestone tracker component is set on the default properties, so every stack starts
     * pointing at the fixed overworld position (-32768, 64, 32767). The false argument turns off
     * tracking of a real lodestone.
     */
    public static final Item int__2 =
        ModRegistration.registerItem(
            lII1I.new_, lI11I::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
                .component(
                    DataComponents.LODESTONE_TRACKER,
                    new LodestoneTracker(
                        Optional.of(GlobalPos.of(Level.OVERWORLD, new BlockPos(-32768, 64, 32767))),
                        false
                    )
                )
        );

    private lII1I() {
    }

    /**
     * Reads all four item fields, which the class initializer has already set by the time any
     * static method can run.
     */
    public static void do_() {
        // The tab's id and translatable title key come from cells 11, 12 and 13. The icon supplier
        // builds a fresh stack each time it is asked.
        Registry.register(
            BuiltInRegistries.CREATIVE_MODE_TAB,
            Identifier.fromNamespaceAndPath(tabNamespace(), tabPath()),
            FabricCreativeModeTab.builder()
                .title(Component.translatable(tabTitle()))
                .icon(() -> new ItemStack(do__2))
                .displayItems(
                    (parameters, output) -> {
                        // The listing order here is the order players see in the tab: spawn egg,
                        // tracker item, disc item, token, then every block item.
                        output.accept(do__2);
                        output.accept(int__2);
                        output.accept(if__2);
                        output.accept(for__2);
                        // Whatever ModBlocks.getBlockItems returns when the tab fills is appended
                        // after the four items.
                        for (Item item : ModBlocks.getBlockItems()) {
                            output.accept(item);
                        }
                    }
                )
                .build()
        );

        // Each of these three listeners appends one item to the end of a vanilla tab's contents
        // whenever that tab's output is built.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.SPAWN_EGGS)
            .register((FabricCreativeModeTabOutput output) -> output.accept(do__2));

        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
            .register((FabricCreativeModeTabOutput output) -> output.accept(if__2));

        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT)
            .register((FabricCreativeModeTabOutput output) -> output.accept(for__2));
    }

    // Caches each linked constant, or the error from linking it, once per cell.
    private static final class Linkage {
        /**
         * Fourteen slots, one for each index 0 to 13 used by the accessors below. A slot stays
         * null until its constant is first asked for.
         */
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<Linkage>(14);

        /**
         * Exactly one of value and error is meaningful. A non-null error takes priority in get.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first writer to a null cell wins. A losing racer drops its own result and
         * returns the stored one, so all threads agree on one value or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call, never retried, so a broken constant keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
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
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Rejects a handle that cannot take a Lookup followed by at least one more
                // argument, before invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // arguments[2] is the requested result type. Passing the bootstrap's result
                // through identity of that type converts it, and a mismatch raises
                // ClassCastException, which the catch below wraps in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError so it can be cached
         * and rethrown as an error.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned unchanged, with no wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            // Defaults to IncompatibleClassChangeError. The three checks below can replace it, and
            // at most one of them can match a given exception.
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

            // The cause chain points at the underlying cause when there is one, otherwise at the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Decodes a constant with a key derived from the calling class and the given name.
    private static Object NlE(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // Operator precedence makes this (classHash * 31 + nameHash) ^ constant, so the same
        // encoded text decodes differently under another class or name.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x82b18047;
        char[] cs = encoded.toCharArray();
        for (int index = 0; index < cs.length; index++) {
            // Linear congruential step in int arithmetic, wrapping on overflow, so each character
            // gets its own key.
            key = key * 1103515245 + 12345;
            // Only the low 16 bits of key >>> 16 survive the char store, so each character is
            // XORed with bits 16 to 31 of the current key.
            cs[index] ^= (key >>> 16);
        }

        // Four decoded chars pack big-endian into a long. For example, {1, 0, 0, 2} gives (1L <<
        // 48) | 2.
        if (type == long.class) {
            return (long) cs[0] << 48 | ((long) cs[1]) << 32 | ((long) cs[2]) << 16 | cs[3];
        }

        // Two chars pack into an int. For example, {0x0001, 0x0002} gives 0x00010002, which is
        // 65538.
        if (type == int.class) {
            return cs[0] << 16 | cs[1];
        }

        // Any other type yields the whole decoded text, interned so equal results share one String
        // instance.
        return new String(cs).intern();
    }

    private static String itemOneNamespace() {
        // Fast path: once cell 0 is filled, the string is returned without touching the bootstrap
        // handle again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Requests a String. A LinkageError from resolving the handle or from decoding is
                // caught and cached in cell 0.
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the single bootstrap handle that every string accessor shares.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method of this class with the signature from bootstrapType.
                // Reflective failures are mapped by Linkage.failure before caching.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(lII1I.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list Linkage.constant checks: a Lookup first, then the name, the
        // requested type and the encoded text.
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String itemOnePath() {
        // Cell 2: path half of the spawn-egg key.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String songNamespace() {
        // Cell 3: namespace of the jukebox song key.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String songPath() {
        // Cell 4: path of the jukebox song key.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String secondNamespace() {
        // Cell 5: namespace of the disc item key.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String secondPath() {
        // Cell 6: path of the disc item key.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String thirdNamespace() {
        // Cell 7: namespace of the token item key.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String thirdPath() {
        // Cell 8: path of the token item key.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String fourthNamespace() {
        // Cell 9: namespace of the lodestone-tracker item key.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String fourthPath() {
        // Cell 10: path of the lodestone-tracker item key.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String tabNamespace() {
        // Cell 11: namespace of the custom creative tab's id.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String tabPath() {
        // Cell 12: path of the custom creative tab's id.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }

        return (String) linked.get();
    }

    private static String tabTitle() {
        // Cell 13, the last slot: the translation key for the tab title, resolved when do_()
        // builds the tab.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }

        return (String) linked.get();
    }
}
