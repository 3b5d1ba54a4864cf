/*
 * Makes a block with a boolean HAS_ITEM state property that defaults to false, and one combined
 * shape used for both outline and collision. The property's name comes from nameKey while the
 * class initializes. nameKey uses the same lazy Linkage caching as the item class, with cell 0 for
 * the name and cell 1 for the method handle. A resolution failure is stored, so every later call
 * rethrows the same error.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class lI1II extends Block {
    /**
     * nameKey runs during static initialization. If it throws, class initialization fails, and the
     * block can neither be constructed nor have its property read.
     */
    public static final BooleanProperty HAS_ITEM = BooleanProperty.create(nameKey());

    /**
     * Coordinates are sixteenths of a block. The last box rises to 21.53, above the block's top at
     * 16, so outline and collision reach into the space above.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1, 0, 1, 15, 3, 15),
            Block.box(3, 3, 3, 13, 4, 13),
            Block.box(4, 4, 4, 12, 17, 12),
            Block.box(0, 12.47, 0.77, 16, 21.53, 16)
    );

    public lI1II(Properties properties) {
        super(properties);
        // The property is already registered by createBlockStateDefinition, which the Block
        // constructor calls. Setting it false here makes every new placement start without an
        // item.
        registerDefaultState(stateDefinition.any().setValue(HAS_ITEM, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HAS_ITEM);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Returning SHAPE from both getShape and getCollisionShape makes the outline match exactly
        // what entities collide with.
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    // Decodes an encoded constant, keyed by the calling class name and the call site name.
    private static Object WG(MethodHandles.Lookup caller, String name, Class<?> type, String token) {
        // This decodes like the item class's P, with a different XOR constant. The result depends
        // on this class's name and the call-site name.
        int state = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x2beb1d6c;
        char[] chars = token.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            state = state * 1103515245 + 12345;
            chars[index] = (char) (chars[index] ^ (state >>> 16));
        }
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | (long) chars[3];
        }
        if (type == int.class) {
            return (int) chars[0] << 16 | (int) chars[1];
        }
        return new String(chars).intern();
    }

    private static final class Linkage {
        /**
         * There are two slots: 0 caches the property name and 1 caches the method handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first stored entry survives; every caller receives whatever the slot holds
            // afterwards.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every read, so failed resolution is permanent for
            // the class's lifetime.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A handle without a leading Lookup parameter is rejected before it is invoked.
                // Its result must also pass the identity conversion to the requested type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reflective exceptions become the matching LinkageError subtype, with
         * IncompatibleClassChangeError as the fallback. An existing LinkageError cause is returned
         * unchanged.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError repacked = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                repacked = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                repacked = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                repacked = new NoSuchFieldError(error.getMessage());
            }
            repacked.initCause(error.getCause() == null ? error : error.getCause());
            return repacked;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * The handle is looked up once into slot 1. A ReflectiveOperationException is converted by
     * failure and cached like any other error.
     */
    private static MethodHandle bootstrapHandle$l() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(lI1II.class, "",
                        MethodType.methodType(
                                Object.class,
                                java.lang.invoke.MethodHandles.Lookup.class,
                                String.class,
                                Class.class,
                                String.class)), null);
            } catch (ReflectiveOperationException error) {
                link = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The first call resolves and caches the property name in slot 0. Since HAS_ITEM's initializer
     * makes that first call, later calls only read the cache.
     */
    private static String nameKey() {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(
                        0,
                        Linkage.constant(bootstrapHandle$l(), MethodHandles.lookup(), "", String.class, ""),
                        null
                );
            } catch (LinkageError error) {
                // Storing the error means a later read throws it directly instead of retrying the
                // resolution.
                link = Linkage.keep(0, null, error);
            }
        }
        return (String) link.get();
    }

}
