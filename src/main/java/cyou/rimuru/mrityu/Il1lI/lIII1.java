/*
 * Registers three blocks in the game's block registry when the class initializes: a tough block
 * with a black map colour, a glowing block that links to neighbouring copies of itself through six
 * direction flags, and an unbreakable block that is not drawn and makes no sound. Each block's
 * namespace and path come from small accessors that resolve an encoded string once through a
 * bootstrap method and cache the result, or the linkage error, in a shared atomic array. The
 * static block calls those accessors and builds the blocks in order. register hands the connection
 * routine to an outside API and registers further blocks.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.api.CarveApi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;

public final class lIII1 {
   /**
    * Returns the namespace for BLACK_BLOCK from cell 0. The first call resolves it, and later
    * calls reuse whichever Linkage won the cell, rethrowing its stored error if resolution failed.
    */
   private static String blackNamespace() {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Resolution passes this class's lookup, a name, String.class as the wanted type and
            // the encoded text to the bootstrap method.
            linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), (LinkageError)null);
         } catch (LinkageError error) {
            // Caching the error makes every later call fail the same way instead of retrying the
            // decode.
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Same pattern as blackNamespace, using cell 2 for the path of BLACK_BLOCK, because cell 1
    * holds the bootstrap handle.
    */
   private static String blackPath() {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Cell 3 holds the namespace for CONNECTING_BLOCK.
    */
   private static String connectingNamespace() {
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Cell 4 holds the path for CONNECTING_BLOCK. Its name argument differs from the other
    * accessors, and the name is handed to the bootstrap method along with the encoded text.
    */
   private static String connectingPath() {
      Linkage linked = (Linkage)Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "oSp", String.class, ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, (Object)null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Cell 5 holds the namespace for INVISIBLE_BLOCK.
    */
   private static String invisibleNamespace() {
      Linkage linked = (Linkage)Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, (Object)null, error);
         }
      }

      return (String)linked.get();
   }

   /**
    * Cell 6 holds the path for INVISIBLE_BLOCK and is the last cell of the array.
    */
   private static String invisiblePath() {
      Linkage linked = (Linkage)Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, (Object)null, error);
         }
      }

      return (String)linked.get();
   }

   // Decodes an encoded constant, keyed on the calling class name and the given name.
   private static Object oP(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
      // The XOR applies to the whole sum because + binds tighter than ^. So the same encoded text
      // decodes differently for a different calling class or a different name.
      int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xd4ca4713;
      char[] chars = encoded.toCharArray();

      // The body advances the key with a linear congruential step, then the update clause XORs the
      // current character with the key's upper 16 bits. Each character therefore gets its own
      // mask, and the result depends on position.
      for(int index = 0; index < chars.length; chars[index++] ^= key >>> 16) {
         key = key * 1103515245 + 12345;
      }

      // For long, the first four decoded chars are 16-bit pieces, most significant first. For
      // example, 0x0001, 0, 0, 0x0002 give 0x0001000000000002. Fewer than four chars throws
      // ArrayIndexOutOfBoundsException.
      if (type == Long.TYPE) {
         return ((long)chars[0] << 48 | (long)chars[1] << 32) | (long)chars[2] << 16 | (long)chars[3];
      } else if (type == Integer.TYPE) {
         // For int, two chars are joined the same way. For example, 0x0001 and 0x0002 give
         // 0x00010002, which is 65538.
         return chars[0] << 16 | chars[1];
      } else {
         // Any other type yields the decoded text as an interned String, so equal results share
         // one instance.
         return (new String(chars)).intern();
      }
   }

   // Caches each resolved constant or handle, or the error raised while resolving it.
   private static final class Linkage {
      /**
       * Cells 0 and 2 to 6 hold decoded strings, and cell 1 holds the bootstrap handle. A null
       * cell means the entry is not yet resolved.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet writes only into an empty cell. When threads race, the first result wins,
       * and every caller reads back that same Linkage even if its own attempt produced something
       * else.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      /**
       * Replays a cached failure by rethrowing the same error object on each call.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap that must produce a CallSite whose target type equals arguments[2], the
       * requested method type. A result of the wrong kind or type is reported as an error.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged, while any other throwable is wrapped in
            // BootstrapMethodError, so callers see only errors.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters, with a Lookup first, as bootstrap
            // methods do.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               // Passing the result through identity for the requested class converts it to
               // arguments[2]. A result of the wrong class therefore fails here, wrapped as
               // BootstrapMethodError, rather than at the caller's cast.
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise access, missing-method and missing-field
       * problems map to their Error counterparts, and anything else becomes
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            // Keeps the original cause if there is one, and otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Throws any Throwable without declaring it, because the cast to T is erased. The
       * RuntimeException return type only lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
   public static final Block BLACK_BLOCK;
   public static final Block CONNECTING_BLOCK;
   private static final SoundType SILENT_SOUND;
   public static final Block INVISIBLE_BLOCK;

   private lIII1() {
   }

   /**
    * Calling this static method first initializes the class, so the static block registers the
    * three blocks before the body runs.
    */
   public static void register() {
      CarveApi.joinWith(ConnectingBlock::computeConnections);
      ModBlocks.registerKeptBlocks();
   }

   /**
    * Lazily resolves a handle to a static method of this class with bootstrapType's signature and
    * caches it in cell 1. Reflective failures become LinkageErrors through Linkage.failure and are
    * cached as well.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(lIII1.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Takes a lookup, a name, the requested type and the encoded text, and returns Object, which is
    * the shape oP has.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Shared by the black and connecting blocks: hardness 50 and blast resistance 1200, netherite
    * sounds, the correct tool is required, no loot table, mobs never spawn on it, and pistons
    * cannot move it.
    */
   private static BlockBehaviour.Properties properties(MapColor color) {
      return BlockBehaviour.Properties.of().strength(50.0F, 1200.0F).mapColor(color).sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops().noLootTable().isValidSpawn((state, getter, pos, entityType) -> {
         return Blocks.never(state, getter, pos, (EntityType)entityType);
      }).pushReaction(PushReaction.IMMOVEABLE);
   }

   static {
      BLACK_BLOCK = ModRegistration.registerBlock(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(blackNamespace(), blackPath())), Block::new, properties(MapColor.COLOR_BLACK));
      // Extends the shared properties with light level 12 in every state and emissive rendering.
      CONNECTING_BLOCK = ModRegistration.registerBlock(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(connectingNamespace(), connectingPath())), ConnectingBlock::new, properties(MapColor.GOLD).lightLevel((state) -> {
         return 12;
      }).emissiveRendering((state) -> {
         return true;
      }));
      // Zero volume with empty events in every sound slot. INVISIBLE_BLOCK uses it, so it must be
      // built before that block.
      SILENT_SOUND = new SoundType(0.0F, 1.0F, SoundEvents.EMPTY, SoundEvents.EMPTY, SoundEvents.EMPTY, SoundEvents.EMPTY, SoundEvents.EMPTY);
      // Hardness -1 makes the block unbreakable. It also skips occlusion and terrain particles,
      // never conducts redstone, suffocates or blocks view, and is immovable.
      INVISIBLE_BLOCK = ModRegistration.registerBlock(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(invisibleNamespace(), invisiblePath())), InvisibleBlock::new, BlockBehaviour.Properties.of().strength(-1.0F, 3.6000008E06F).mapColor(MapColor.NONE).sound(SILENT_SOUND).noLootTable().noOcclusion().noTerrainParticles().isValidSpawn((state, getter, pos, entityType) -> {
         return Blocks.never(state, getter, pos, (EntityType)entityType);
      }).isRedstoneConductor((state, getter, pos) -> {
         return false;
      }).isSuffocating((state, getter, pos) -> {
         return false;
      }).isViewBlocking((state, getter, pos, box) -> {
         return false;
      }).pushReaction(PushReaction.IMMOVEABLE));
   }

   /**
    * Each of its six boolean direction properties tells whether the adjacent block on that side is
    * the same block.
    */
   public static final class ConnectingBlock extends Block {
      public ConnectingBlock(BlockBehaviour.Properties properties) {
         super(properties);
         // Block's constructor has already called createBlockStateDefinition, so the state here
         // already carries the six properties. The default state starts with every direction
         // false.
         BlockState state = (BlockState)this.stateDefinition.any();

         for (BooleanProperty property : (Collection<BooleanProperty>)(Collection)PipeBlock.PROPERTY_BY_DIRECTION.values()) {
            state = (BlockState)state.setValue(property, false);
         }

         this.registerDefaultState(state);
      }

      protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
         ((StateDefinition.Builder)builder).add((Property[])PipeBlock.PROPERTY_BY_DIRECTION.values().toArray(new BooleanProperty[0]));
      }

      /**
       * Checks all six neighbours in the level. For example, a block placed with a copy only to
       * its north gets north=true and the other five false.
       */
      public BlockState getStateForPlacement(BlockPlaceContext context) {
         return computeConnections(this.defaultBlockState(), context.getClickedPos(), context.getLevel()::getBlockState);
      }

      protected BlockState updateShape(BlockState state, LevelReader reader, ScheduledTickAccess access, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
         // When a neighbour changes, only the property for that side is recomputed, and the other
         // sides keep their values.
         return (BlockState)state.setValue((Property)PipeBlock.PROPERTY_BY_DIRECTION.get(direction), neighborState.is(this));
      }

      // Sets each direction property according to whether the neighbour there is the same block.
      public static BlockState computeConnections(BlockState state, BlockPos pos, Function<BlockPos, BlockState> stateAt) {
         // States of other blocks are returned unchanged, so the function can receive any state,
         // as it may through CarveApi.
         if (!(state.getBlock() instanceof ConnectingBlock)) {
            return state;
         } else {
            for (Map.Entry entry : (Set<Map.Entry>)(Set)PipeBlock.PROPERTY_BY_DIRECTION.entrySet()) {
               // Compares the neighbour with this exact block, so other ConnectingBlock instances
               // do not count as connected.
               state = (BlockState)state.setValue((Property)entry.getValue(), ((BlockState)stateAt.apply(pos.relative((Direction)entry.getKey()))).is(state.getBlock()));
            }

            return state;
         }
      }
   }

   public static final class InvisibleBlock extends Block {
      public InvisibleBlock(BlockBehaviour.Properties properties) {
         super(properties);
      }

      /**
       * Lets sky light pass straight down through the block.
       */
      protected boolean propagatesSkylightDown(BlockState state) {
         return true;
      }

      /**
       * No model is drawn for any state.
       */
      protected RenderShape getRenderShape(BlockState state) {
         return RenderShape.INVISIBLE;
      }

      /**
       * Returns full shade brightness, so the block adds no ambient-occlusion darkening.
       */
      protected float getShadeBrightness(BlockState state, BlockGetter getter, BlockPos pos) {
         return 1.0F;
      }
   }
}
