/*
 * Plays a non-positional UI sound at a given volume and pitch. The sound id is built from a
 * namespace and a path prefix held as encoded constants, plus the caller's path. The constants are
 * resolved on first use and cached in static cells, each keeping either the value or the linkage
 * error raised while resolving it.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.api.SoundApi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class IlIl1 {

	/**
	 * Cell 0 holds the namespace, cell 1 the bootstrap handle and cell 2 the path prefix; a cached
	 * error is rethrown by get on every later read.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * The first compareAndSet wins, and a losing thread returns the entry already stored, so
		 * concurrent first calls agree.
		 */
		static Linkage keep(final int cell, final Object value, final LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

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
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Checks the handle's leading Lookup parameter, then converts the result through an
		 * identity handle of the requested class; non-Error throwables become
		 * BootstrapMethodError.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Turns a reflective failure into the matching LinkageError, reusing a cause that is
		 * already one.
		 */
		static LinkageError failure(final ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	private IlIl1() {
	}

	/**
	 * Each call creates a new variable-range sound event; path is appended directly after the
	 * prefix with no separator. The UI instance is passed through SoundApi.effects before the
	 * client sound manager plays it.
	 */
	public static void play(String path, final float volume, final float pitch) {
		final SoundEvent sound = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(stringConstant0(), stringConstant1() + path));
		Minecraft.getInstance().getSoundManager().play(SoundApi.effects(SimpleSoundInstance.forUI(sound, volume, pitch)));
	}

	// Decodes an encoded constant, keyed by the owning class name and the requested name.
	private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final Class<?> type, String value) {
		// Combining both name hashes with a per-class constant means the same text decodes
		// differently in each class and for each name.
		int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x3309E747;
		final char[] characters = value.toCharArray();
		for (int index = 0; index < characters.length; index++) {
			// Each character steps a linear congruential generator and is XORed with the bits from
			// 16 upward of the new state.
			key = key * 1103515245 + 12345;
			characters[index] ^= key >>> 16;
		}
		if (type == long.class) {
			return ((long) characters[0] << 48) | ((long) characters[1] << 32) | ((long) characters[2] << 16) | characters[3];
		}
		if (type == int.class) {
			return (characters[0] << 16) | characters[1];
		}
		return new String(characters).intern();
	}

	/**
	 * Resolved once into cell 0; a LinkageError is cached too and rethrown on each later call.
	 */
	private static String stringConstant0() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * The bootstrap handle is looked up once and shared by both string cells.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IlIl1.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Same resolve-once caching as stringConstant0, using cell 2.
	 */
	private static String stringConstant1() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (String) linked.get();
	}
}
