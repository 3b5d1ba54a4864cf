/*
 * Copies the main render target's color texture into a new GPU texture of the same size. It pairs
 * that copy with a view, its pixel size and the window's GUI scale at capture time, so later code
 * can sample a frozen frame. scaleX and flippedY turn GUI-scaled coordinates into fractions of
 * that size. The caller owns the result and must close it. The string given to createTexture is
 * built lazily through a cached method handle, and two atomic cells hold either each linked value
 * or the LinkageError to rethrow.
 */
package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;

final class RenderSnapshot implements AutoCloseable {
    final GpuTexture texture;
    final GpuTextureView textureView;
    /**
     * Pixel size of mip level 0 of the source and of the copy; used as divisors by the scale
     * methods.
     */
    final int width;
    final int height;
    /**
     * Read once at capture, so it does not follow later changes to the window scale.
     */
    final float guiScale;

    private RenderSnapshot(final GpuTexture texture, final GpuTextureView textureView, final int width, final int height, final float guiScale) {
        this.texture = texture;
        this.textureView = textureView;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /**
     * Returns null when the render target has no color texture or it is already closed, so callers
     * must check before use.
     */
    static RenderSnapshot capture() {
        final Minecraft minecraft = Minecraft.getInstance();
        final GpuTexture source = minecraft.gameRenderer.mainRenderTarget().getColorTexture();

        if (source == null || source.isClosed()) {
            return null;
        }

        final int width = source.getWidth(0);
        final int height = source.getHeight(0);
        final GpuDevice device = RenderSystem.getDevice();
        // Width and height match the source, so the full-area copy below fits exactly.
        final GpuTexture capture = device.createTexture(() -> constantString(), 0x05, GpuFormat.RGBA8_UNORM, width, height, 1, 1);

        device.createCommandEncoder().copyTextureToTexture(source, capture, 0, 0, 0, 0, 0, width, height);

        // The returned object owns both the texture and its view.
        return new RenderSnapshot(capture, device.createTextureView(capture), width, height, minecraft.getWindow().getGuiScale());
    }

    /**
     * With guiScale 2 and width 1920, a GUI x of 480 gives 480 * 2 / 1920 = 0.5.
     */
    float scaleX(final float value) {
        return value * guiScale / width;
    }

    /**
     * With guiScale 2 and height 1080, a GUI y of 135 gives 1 - 270 / 1080 = 0.75, so y 0 maps to
     * 1.0.
     */
    float flippedY(final float value) {
        return 1.0f - value * guiScale / height;
    }

    @Override
    public void close() {
        // The view is closed before the texture it refers to.
        textureView.close();
        texture.close();
    }

    // Decodes a constant keyed by the calling class name and the constant's name.
    private static Object decode(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // Because + binds tighter than ^, the XOR applies to the whole sum of the two hashes.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xcfde8645;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Each character is masked by the high 16 bits of a linear congruential state, so the
            // same class, name and input always give the same result.
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        // A long takes the first four chars as 16-bit pieces, most significant first, and an int
        // takes two; shorter input throws ArrayIndexOutOfBoundsException.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    private static String constantString() {
        // Cell 0 caches the string, and null means not linked yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                // The error is stored so each later call rethrows it instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle decodeHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches a handle to a static method of this class with the decodeType
                // signature.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RenderSnapshot.class, "", decodeType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become matching LinkageError subclasses before caching.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches a lazily linked value, or the linkage error to rethrow on each use.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first racing thread stores its entry; the re-read returns the winner, so
            // all threads see one value.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Errors pass through, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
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
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects bootstraps without a Lookup first parameter and at least two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the requested class casts the result at run time, and a
                // ClassCastException there is wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // The default error is replaced for access, missing-method or missing-field cases; its
            // cause is the exception's cause, or the exception itself when that is null.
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
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The unchecked cast to an inferred type parameter rethrows any throwable without
         * declaring it, and the return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
