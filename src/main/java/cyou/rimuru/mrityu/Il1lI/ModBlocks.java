/*
 * Creates and registers sixteen custom blocks while the class initializes, and a block item for
 * each of them except noLootPlate. Block and item identifiers come from ll1Decode, which resolves
 * each indexed constant once and stores the result, or its failure, in a Linkage cell. Two sets of
 * the finished blocks answer the public membership checks: one holds every block and one holds the
 * six kept blocks. registerKeptBlocks hands the kept-block check to CarveApi, and getBlockItems
 * exposes the registered items.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.api.CarveApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class ModBlocks {
	/**
	 * Static initializers run in textual order, and every registerBlock call below adds to this
	 * list, so the list must be declared above the first block field or those calls would find it
	 * null.
	 */
	private static final List<net.minecraft.world.item.Item> blockItems = new ArrayList<>();
	public static final Block snowBlock = registerBlock(
		ll1Decode(0),
		Block::new,
		stoneProperties(MapColor.SNOW, SoundType.STONE, 3.0F)
	);
	/**
	 * The stair shape is built from snowBlock's default state, so snowBlock must be initialized
	 * first; moving this field above it would pass null.
	 */
	public static final Block snowStairs = registerBlock(
		ll1Decode(1),
		properties -> new StairBlock(snowBlock.defaultBlockState(), properties),
		stoneProperties(MapColor.SNOW, SoundType.STONE, 3.0F)
	);
	public static final Block metalBlock = registerBlock(
		ll1Decode(2),
		Block::new,
		stoneProperties(MapColor.METAL, SoundType.METAL, 4.0F)
	);
	public static final Block goldBlock = registerBlock(
		ll1Decode(3),
		Block::new,
		stoneProperties(MapColor.GOLD, SoundType.METAL, 3.0F)
	);
	/**
	 * Light level 14 applies only while the LIT property is true; when unlit the lamp gives 0
	 * light and does not render as emissive.
	 */
	public static final Block lampDim = registerBlock(
		ll1Decode(4),
		ArenaLampBlock::new,
		pushImmovableProperties(MapColor.GOLD, SoundType.GLASS)
			.lightLevel(state -> state.getValue(ArenaLampBlock.LIT) ? 14 : 0)
			.emissiveRendering((state, level, pos) -> state.getValue(ArenaLampBlock.LIT))
	);
	/**
	 * Differs from lampDim only in its lit light level, 15 instead of 14.
	 */
	public static final Block lampBright = registerBlock(
		ll1Decode(5),
		ArenaLampBlock::new,
		pushImmovableProperties(MapColor.GOLD, SoundType.GLASS)
			.lightLevel(state -> state.getValue(ArenaLampBlock.LIT) ? 15 : 0)
			.emissiveRendering((state, level, pos) -> state.getValue(ArenaLampBlock.LIT))
	);
	public static final Block metalGrate = registerBlock(
		ll1Decode(6),
		lI1II::new,
		pushImmovableProperties(MapColor.GOLD, SoundType.METAL).noOcclusion()
	);
	public static final Block deepslateBlock = registerBlock(
		ll1Decode(7),
		Block::new,
		stoneProperties(MapColor.DEEPSLATE, SoundType.DEEPSLATE, 3.0F)
	);
	public static final Block deepslateBricks = registerBlock(
		ll1Decode(8),
		Block::new,
		stoneProperties(MapColor.DEEPSLATE, SoundType.DEEPSLATE_BRICKS, 3.0F)
	);
	public static final Block polishedDeepslate = registerBlock(
		ll1Decode(9),
		Block::new,
		stoneProperties(MapColor.COLOR_BLACK, SoundType.POLISHED_DEEPSLATE, 3.0F)
	);
	public static final Block deepslateTiles = registerBlock(
		ll1Decode(10),
		Block::new,
		stoneProperties(MapColor.COLOR_BLACK, SoundType.DEEPSLATE_TILES, 3.0F)
	);
	public static final Block carpetA = registerBlock(
		ll1Decode(11),
		CarpetBlock::new,
		woolProperties(MapColor.CRIMSON_NYLIUM, 0.1F)
	);
	public static final Block carpetB = registerBlock(
		ll1Decode(12),
		CarpetBlock::new,
		woolProperties(MapColor.CRIMSON_NYLIUM, 0.1F)
	);
	/**
	 * Has no block item, no loot table and no collision, so players can neither hold it nor break
	 * it for drops.
	 */
	public static final Block noLootPlate = registerBlockNoItem(
		ll1Decode(13),
		lIll1::new,
		woolProperties(MapColor.CRIMSON_NYLIUM, 1.0F)
			.noLootTable()
			.noCollision()
			.noOcclusion()
	);
	public static final Block chainBlock = registerBlock(
		ll1Decode(14),
		ChainBlock::new,
		stoneProperties(MapColor.GOLD, SoundType.CHAIN, 5.0F).noOcclusion()
	);
	/**
	 * Has no state checks: it always emits light level 15 and always renders as emissive.
	 */
	public static final Block lanternBlock = registerBlock(
		ll1Decode(15),
		Block::new,
		stoneProperties(MapColor.GOLD, SoundType.LANTERN, 0.5F)
			.lightLevel(state -> 15)
			.emissiveRendering((state, level, pos) -> true)
	);
	/**
	 * Set.of throws on a duplicate or null element, so each field listed here must be a distinct,
	 * non-null block.
	 */
	private static final Set<Block> blocks = Set.of(
		snowBlock,
		snowStairs,
		metalBlock,
		goldBlock,
		lampDim,
		lampBright,
		metalGrate,
		deepslateBlock,
		deepslateBricks,
		polishedDeepslate,
		deepslateTiles,
		carpetA,
		carpetB,
		noLootPlate,
		chainBlock,
		lanternBlock
	);
	/**
	 * Only these six are reported by isKept; the other ten mod blocks are excluded.
	 */
	private static final Set<Block> keptBlocks = Set.of(
		snowBlock,
		snowStairs,
		metalBlock,
		goldBlock,
		lampDim,
		metalGrate
	);

	private ModBlocks() {
	}

	/**
	 * Passes isKept as the predicate, so the decision goes by block type and ignores state
	 * properties.
	 */
	public static void registerKeptBlocks() {
		CarveApi.keepBlocks(ModBlocks::isKept);
	}

	/**
	 * Returns an unmodifiable copy, so callers cannot change the internal list.
	 */
	public static List<net.minecraft.world.item.Item> getBlockItems() {
		return List.copyOf(blockItems);
	}

	/**
	 * Compares the block type only, so stairs and lamps match in every facing or LIT state.
	 */
	public static boolean isModBlock(BlockState state) {
		return blocks.contains(state.getBlock());
	}

	private static boolean isKept(BlockState state) {
		return keptBlocks.contains(state.getBlock());
	}

	private static Block registerBlockNoItem(
		String name,
		Function<BlockBehaviour.Properties, Block> factory,
		BlockBehaviour.Properties properties
	) {
		// The namespace comes from constant 16 and the path is the caller's name; a failed
		// resolution throws here and aborts class initialization.
		ResourceKey<Block> id = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(ll1Decode(16), name));
		return ModRegistration.registerBlock(id, factory, properties);
	}

	private static Block registerBlock(
		String name,
		Function<BlockBehaviour.Properties, Block> factory,
		BlockBehaviour.Properties properties
	) {
		Block block = registerBlockNoItem(name, factory, properties);
		// The item uses constant 17 as its namespace but the same path as the block, and takes its
		// description key from the block.
		blockItems.add(ModRegistration.registerItem(
			ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(ll1Decode(17), name)),
			itemProperties -> new BlockItem(block, itemProperties),
			new net.minecraft.world.item.Item.Properties().useBlockDescriptionPrefix()
		));
		return block;
	}

	/**
	 * Explosion resistance is fixed at 6.0 whatever the hardness, drops need the correct tool, and
	 * Blocks.never blocks every mob spawn on these blocks.
	 */
	private static BlockBehaviour.Properties stoneProperties(MapColor color, SoundType soundType, float hardness) {
		return BlockBehaviour.Properties.of()
			.strength(hardness, 6.0F)
			.mapColor(color)
			.sound(soundType)
			.requiresCorrectToolForDrops()
			.isValidSpawn((state, level, pos, entityType) -> Blocks.never(state, level, pos, entityType));
	}

	/**
	 * Unlike stoneProperties, these blocks drop without requiring the correct tool.
	 */
	private static BlockBehaviour.Properties woolProperties(MapColor color, float hardness) {
		return BlockBehaviour.Properties.of()
			.strength(hardness, 6.0F)
			.mapColor(color)
			.sound(SoundType.WOOL)
			.isValidSpawn((state, level, pos, entityType) -> Blocks.never(state, level, pos, entityType));
	}

	/**
	 * Hardness is fixed at 5.0, and pistons can neither push nor pull these blocks.
	 */
	private static BlockBehaviour.Properties pushImmovableProperties(MapColor color, SoundType soundType) {
		return stoneProperties(color, soundType, 5.0F).pushReaction(PushReaction.IMMOVEABLE);
	}

	// XOR-decodes a constant with a keystream seeded from the caller class and constant name
	private static Object ll1Bootstrap(java.lang.invoke.MethodHandles.Lookup caller, String name, Class<?> type, String value) {
		// Java gives + higher precedence than ^, so the seed is (classHash * 31 + nameHash) XOR
		// the constant.
		int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xE3C45F4B;
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each character advances a linear congruential step, and its high bits are mixed into
			// that character.
			key = key * 1103515245 + 12345;
			chars[i] ^= key >>> 16;
		}
		// A long is packed from the first four characters, 16 bits each, with the first one in the
		// top bits.
		if (type == long.class) {
			return (long) chars[0] << 48
				| (long) chars[1] << 32
				| (long) chars[2] << 16
				| chars[3];
		}
		// An int takes two characters; for example 0x0001 and 0x0002 give 0x00010002, which is
		// 65538.
		if (type == int.class) {
			return chars[0] << 16 | chars[1];
		}
		// Any other requested type yields the interned string.
		return new String(chars).intern();
	}

	/**
	 * The site index picks the cache cell; sites 0 to 17 are used for strings, within the 20-cell
	 * array.
	 */
	private static String ll1Decode(int site) {
		Linkage made = Linkage.cells.get(site);
		if (made == null) {
			try {
				// Whichever thread stores first wins, and every later call returns that same
				// stored value.
				made = Linkage.keep(site, Linkage.constant(ll1BootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				// The error is cached as well, so each later call for this site rethrows it
				// instead of retrying the lookup.
				made = Linkage.keep(site, null, error);
			}
		}

		return (String) made.get();
	}

	/**
	 * Cell 19 holds the bootstrap handle, separate from the string cells, so the lookup runs at
	 * most once.
	 */
	private static java.lang.invoke.MethodHandle ll1BootstrapHandle() {
		Linkage made = Linkage.cells.get(19);
		if (made == null) {
			try {
				made = Linkage.keep(19, java.lang.invoke.MethodHandles.lookup().findStatic(ModBlocks.class, "", ll1BootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are turned into LinkageErrors so they fit the cell's error
				// field.
				made = Linkage.keep(19, null, Linkage.failure(error));
			} catch (LinkageError error) {
				made = Linkage.keep(19, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) made.get();
	}

	private static java.lang.invoke.MethodType ll1BootstrapType() {
		return java.lang.invoke.MethodType.methodType(
			Object.class,
			java.lang.invoke.MethodHandles.Lookup.class,
			String.class,
			Class.class,
			String.class
		);
	}

	// Caches each resolved constant (or its linkage failure) once per cell
	private static final class Linkage {
		/**
		 * Holds 20 slots; a site index outside 0 to 19 throws IndexOutOfBoundsException.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(20);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int site, Object value, LinkageError error) {
			// compareAndSet writes only into an empty slot, so a racing thread keeps the first
			// entry and returns it instead of its own.
			cells.compareAndSet(site, null, new Linkage(value, error));
			return cells.get(site);
		}

		/**
		 * Rethrows a cached failure on every call, so the error reaches each caller.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}

			return value;
		}

		static Object site(
			java.lang.invoke.MethodHandle bootstrap,
			java.lang.invoke.MethodHandles.Lookup caller,
			String name,
			java.lang.invoke.MethodType type,
			Object... extra
		) {
			// The argument array is caller, name and type followed by the extras, the order the
			// bootstrap handle expects.
			int argc = extra.length + 3;
			Object[] args = new Object[argc];
			args[0] = caller;
			args[1] = name;
			args[2] = type;
			System.arraycopy(extra, 0, args, 3, extra.length);
			try {
				Object made = bootstrap.invokeWithArguments(args);
				if (!(made instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				// The call site's target must have exactly the requested method type, otherwise
				// WrongMethodTypeException is thrown.
				if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(type)) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error) {
				// Errors pass through unchanged, while any other throwable is wrapped in
				// BootstrapMethodError.
				throw error;
			}
			catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static Object constant(
			java.lang.invoke.MethodHandle bootstrap,
			java.lang.invoke.MethodHandles.Lookup caller,
			String name,
			Class<?> type,
			Object... extra
		) {
			int argc = extra.length + 3;
			Object[] args = new Object[argc];
			args[0] = caller;
			args[1] = name;
			args[2] = type;
			System.arraycopy(extra, 0, args, 3, extra.length);
			try {
				// A handle with fewer than two parameters, or one whose first parameter is not a
				// Lookup, is rejected before it is invoked.
				if (bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The bootstrap result goes through an identity handle of the requested type, so
				// it is converted to that type or the call fails.
				return java.lang.invoke.MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		static LinkageError failure(ReflectiveOperationException error) {
			// A LinkageError cause is returned as is; otherwise the exception type selects the
			// error, and IncompatibleClassChangeError is the default.
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}

			LinkageError made = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				made = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				made = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				made = new NoSuchFieldError(error.getMessage());
			}
			// For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
			// cause is that exception.
			made.initCause(error.getCause() == null ? error : error.getCause());
			return made;
		}

		/**
		 * The unchecked cast lets any throwable escape without a throws clause, and the
		 * RuntimeException return type lets callers write throw pass(x).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
			throw (T) value;
		}
	}
}
