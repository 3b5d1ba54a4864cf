/*
 * Defines a block whose state holds a stage value from 0 to 167 and a horizontal facing, and whose
 * outline is a one-pixel plate on one side of the cube, chosen by that facing. The stage
 * property's name is not a literal. While STAGE is being created, stageName gets the JM handle
 * through bootstrapHandle and runs it on a fixed key. Both results are kept in the shared Linkage
 * cells, so each is worked out once. A failure at either step is kept as well and thrown again on
 * every later read.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.WrongMethodTypeException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class lIll1 extends Block {

    /**
     * The name comes from stageName, so the Linkage code below must succeed during class
     * initialization; if it throws, the class fails to initialize.
     */
    public static final IntegerProperty STAGE = IntegerProperty.create(stageName(), 0, 167);
    public static final int SEVEN = 7;
    public static final EnumProperty<Direction> do__3 = HorizontalDirectionalBlock.FACING;
    public static final int TWENTY_FOUR = 0x18;

    public lIll1(final BlockBehaviour.Properties properties) {
        super(properties);
        // Sets the default state to stage 0, facing north.
        registerDefaultState(this.stateDefinition.any()
            .setValue(STAGE, 0)
            .setValue(do__3, Direction.NORTH)
        );
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setValue in the constructor would throw for
        // a property the state does not have.
        builder.add(STAGE, do__3);
    }

    /**
     * Coordinates are in sixteenths of a block: 0 to 1 on x is a plate one pixel thick along the
     * west face.
     */
    private static final VoxelShape EAST_SHAPE = Block.box(0.0, 0.0, 0.0, 1.0, 16.0, 16.0);
    private static final VoxelShape WEST_SHAPE = Block.box(15.0, 0.0, 0.0, 16.0, 16.0, 16.0);
    private static final VoxelShape SOUTH_SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 16.0, 1.0);
    private static final VoxelShape NORTH_SHAPE = Block.box(0.0, 0.0, 15.0, 16.0, 16.0, 16.0);

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter iBlockReader, final BlockPos blockPos, final CollisionContext iSelectionContext) {
        // do__3 only holds horizontal directions, so the default branch is reached only for
        // NORTH.
        return switch (state.getValue(do__3)) {
            case EAST -> EAST_SHAPE;
            case WEST -> WEST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    // decodes an encoded constant of the requested type; the key depends on the class name and the constant name
    @SuppressWarnings("unused")
	private static Object JM(final java.lang.invoke.MethodHandles.Lookup lookup, String name, final Class<?> type, final String key) {
        // The seed mixes the lookup class's name with the requested name, so the same key gives
        // different output for another class or name.
        int state = (lookup.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0x392D7022;
        char[] buffer = key.toCharArray();
        for (int i = 0; i < buffer.length; i++) {
            // Linear congruential step; each char is XORed with the top 16 bits of the new state,
            // and the compound XOR narrows the int back to a char.
            state = state * 1103515245 + 12345;
            buffer[i] ^= state >>> 16;
        }
        if (type == long.class) {
            // Packs the first four chars big-endian, 16 bits each; a key shorter than four chars
            // throws ArrayIndexOutOfBoundsException here, and one shorter than two does so on the
            // int branch.
            return (long) buffer[0] << 48 | (long) buffer[1] << 32 | (long) buffer[2] << 16 | buffer[3];
        } else if (type == int.class) {
            return buffer[0] << 16 | buffer[1];
        } else
            return new String(buffer).intern();
    }

    private static String stageName() {
        // Cell 0 holds this result; a null cell means it has not been computed yet.
        var result = Linkage.cells.get(0);
        if (result == null) {
            try {
                // Calls JM through the cached handle with this class's lookup, the name "mvr",
                // String.class as the type, and the fixed key.
                result = Linkage.keep(0, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "mvr", String.class, "\u6bf0\ue686\ufcbe\ud7e5"), null);
            } catch (final LinkageError e) {
                // The error is stored instead of a value, so every later call throws the same
                // error rather than trying again.
                result = Linkage.keep(0, null, e);
            }
        }
        return (String) result.get();
    }


    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        var result = Linkage.cells.get(1);
        if (result == null) {
            try {
                // JM is private, so it is found through this class's own lookup, and its signature
                // must match bootstrapType exactly.
                result = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(lIll1.class, "JM", bootstrapType()), null);
            } catch (final ReflectiveOperationException e) {
                // Reflective exceptions are turned into the matching LinkageError, so the cell
                // only ever holds that one error type.
                result = Linkage.keep(1, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                result = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) result.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] params = { java.lang.invoke.MethodHandles.Lookup.class, String.class, Class.class, String.class };
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    private static final class Linkage {
        /**
         * Index 0 holds the stage name and index 1 holds the JM handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, final Object value, final LinkageError error) {
            // The first store wins. If another thread filled the cell first, its Linkage is
            // returned and this one is dropped, so all callers see the same value or error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs a bootstrap and accepts only a CallSite whose target type equals args[2]; errors
         * pass through unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                final var result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite site))
                    throw new ClassCastException();
                if (!site.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the result through identity for the class in args[2] casts it to that
                // type, so a mismatch fails as a ClassCastException wrapped in
                // BootstrapMethodError.
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError already held as the cause is reused as it is.
            if (e.getCause() instanceof final LinkageError linkage)
                return linkage;
            final LinkageError converted0 = new IncompatibleClassChangeError(e.getMessage());
            // Each later check replaces the earlier default, so the matching specific error is
            // chosen, with IncompatibleClassChangeError as the fallback.
            final LinkageError converted1 = e instanceof java.lang.IllegalAccessException ? new IllegalAccessError(e.getMessage()) : converted0;
            final LinkageError converted2 = e instanceof java.lang.NoSuchMethodException ? new NoSuchMethodError(e.getMessage()) : converted1;
            final LinkageError converted3 = e instanceof java.lang.NoSuchFieldException ? new NoSuchFieldError(e.getMessage()) : converted2;
            converted3.initCause(e.getCause() == null ? e : e.getCause());
            return converted3;
        }

        @SuppressWarnings("unchecked")
        static <E extends Throwable> RuntimeException pass(final Throwable t) throws E {
            throw (E) t;
        }
    }
}
