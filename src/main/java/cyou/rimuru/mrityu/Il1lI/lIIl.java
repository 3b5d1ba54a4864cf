/*
 * Finds texture resources under a fixed root whose paths end in a given suffix and belong to one
 * namespace, then registers each with the texture manager as a reloadable texture that builds its
 * own mip chain. register hooks the client-start event once, and registerTextures walks the
 * resource listing. IIII loads the image contents, uploads level 0 and then successively halved
 * levels made with a 2x2 box filter, and sets a linear sampler. Fixed strings come from constant$
 * methods that decode text on first use and cache the result, or the failure, in Linkage cells
 * that lIIl and IIII share.
 */
package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;

import cyou.rimuru.mrityu.MrityuDemo;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.ReloadableTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class lIIl {

    /**
     * Filled during class initialisation, so the first decode (cells 0 and 1) runs when lIIl is
     * first loaded, and any decode failure is thrown from that initialisation.
     */
    private static final String[] roots = {
            constant$0()
    };
    /**
     * Caps the mip chain: a 256x256 image, which could take nine levels down to 1x1, stops at
     * eight, ending at 2x2.
     */
    private static final int MAX_MIP_LEVELS = 8;
    /**
     * Static flag that makes register add its listener at most once; it is a plain field with no
     * synchronisation.
     */
    private static boolean registered = false;

    private lIIl() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Texture registration waits until the client-start event fires rather than running at
        // this call.
        ClientLifecycleEvents.CLIENT_STARTED.register(lIIl::registerTextures);
    }

    private static void registerTextures(Minecraft minecraft) {
        // This local counter shadows the static flag of the same name; it sums matches across all
        // roots for the log line.
        int registered = 0;
        for (String root : roots) {
            // The filter checks only the path suffix, so the namespace test below is what skips
            // matching resources from other namespaces.
            Set<Identifier> ids = minecraft.getResourceManager()
                    .listResources(root, id -> id.getPath().endsWith(constant$1()))
                    .keySet();
            for (Identifier id : ids) {
                if (!id.getNamespace().equals(constant$2())) continue;
                minecraft.getTextureManager().registerAndLoad(id, new IIII(id));
                registered++;
            }
        }
        MrityuDemo.LOGGER.info(constant$3(), new Object[]{registered});
    }

    /**
     * Loads its image through the standard contents loader but uploads a full mip chain itself,
     * and replaces the sampler chosen by the superclass.
     */
    static final class IIII extends ReloadableTexture {
        IIII(Identifier resourceId) {
            super(resourceId);
        }

        @Override
        public TextureContents loadContents(ResourceManager resourceManager) throws IOException {
            return TextureContents.load(resourceManager, resourceId());
        }

        @Override
        public void apply(TextureContents contents) {
            // The clamp flag is read first and, after the superclass has applied the contents,
            // picks clamped or repeating addressing for both axes.
            boolean clamp = contents.clamp();
            super.apply(contents);
            AddressMode address = clamp ? AddressMode.CLAMP_TO_EDGE : AddressMode.REPEAT;
            // Overwrites the superclass's sampler so that minification and magnification both use
            // linear filtering.
            sampler = RenderSystem.getSamplerCache()
                    .getSampler(address, address, FilterMode.LINEAR, FilterMode.LINEAR, true);
        }

        @Override
        protected void doLoad(NativeImage pixels) {
            GpuDevice device = RenderSystem.getDevice();
            // Releases the texture and view from any earlier load before they are replaced below.
            close();

            int width = pixels.getWidth();
            int height = pixels.getHeight();
            int mipLevels = 1;
            // Adds levels until either side would shift to zero or the cap is reached: a 64x32
            // image stops when 32 >> 6 is 0, giving 6 levels from 64x32 down to 2x1, and a 1x1
            // image keeps a single level.
            while (mipLevels < MAX_MIP_LEVELS && (width >> mipLevels) >= 1 && (height >> mipLevels) >= 1) {
                mipLevels++;
            }

            Identifier id = resourceId();
            // The label supplier only builds a debug name from a decoded prefix and the id; the
            // texture is RGBA8 with one layer and mipLevels levels.
            texture = device.createTexture(
                    () -> constant$4() + id,
                    5,
                    GpuFormat.RGBA8_UNORM,
                    width, height, 1, mipLevels
            );
            textureView = device.createTextureView(texture);

            CommandEncoder encoder = device.createCommandEncoder();
            encoder.writeToTexture(texture, pixels, 0, 0, 0, 0);

            NativeImage previous = pixels;
            // Each level is halved from the level before it rather than from the original, so
            // every output pixel reads at most four source pixels.
            for (int level = 1; level < mipLevels; level++) {
                NativeImage layer = downscale(previous);
                encoder.writeToTexture(texture, layer, level, 0, 0, 0);
                // Intermediate images are closed once the next level exists, but the caller's
                // pixels are never closed here.
                if (previous != pixels) previous.close();
                previous = layer;
            }
            // Closes the last generated level; with a single level, previous is still pixels and
            // nothing is closed.
            if (previous != pixels) previous.close();
        }

        // Halves the image, averaging each 2x2 block channel by channel (rounded).
        private static NativeImage downscale(NativeImage src) {
            // Halving rounds down but never below 1: a 5x1 source becomes 2x1 and drops its last
            // column, and a 1x4 source becomes 1x2.
            int nw = Math.max(1, src.getWidth() / 2);
            int nh = Math.max(1, src.getHeight() / 2);
            NativeImage dst = new NativeImage(nw, nh, false);
            int sw = src.getWidth();
            int sh = src.getHeight();
            for (int y = 0; y < nh; y++) {
                for (int x = 0; x < nw; x++) {
                    // Clamping to the last column or row lets a one-pixel side reuse its pixel, so
                    // each output of a 1x4 column averages two vertically adjacent pixels, each
                    // counted twice.
                    int x0 = Math.min(sw - 1, x * 2);
                    int x1 = Math.min(sw - 1, x * 2 + 1);
                    int y0 = Math.min(sh - 1, y * 2);
                    int y1 = Math.min(sh - 1, y * 2 + 1);
                    int c00 = src.getPixel(x0, y0);
                    int c10 = src.getPixel(x1, y0);
                    int c01 = src.getPixel(x0, y1);
                    int c11 = src.getPixel(x1, y1);
                    int out = 0;
                    // Each of the four 8-bit channels is averaged separately, and adding 2 before
                    // the shift rounds to nearest: 1, 2, 2, 2 sum to 7 and give (7 + 2) >> 2 = 2,
                    // while four 255s give 1022 >> 2 = 255.
                    for (int shift = 0; shift < 32; shift += 8) {
                        int sum = ((c00 >>> shift) & 0xFF)
                                + ((c10 >>> shift) & 0xFF)
                                + ((c01 >>> shift) & 0xFF)
                                + ((c11 >>> shift) & 0xFF);
                        out |= ((sum + 2) >> 2) << shift;
                    }
                    dst.setPixel(x, y, out);
                }
            }
            return dst;
        }

        // Decodes an encoded constant, keyed by the calling class name and the constant's name.
        private static Object w(MethodHandles.Lookup lk, String n, Class<?> t, String s) {
            // The seed mixes the constant's name and the lookup class's name with a fixed
            // per-method value, and each character is XORed with the upper 16 bits of one linear
            // congruential step, so the output depends on all three.
            int k = (n.hashCode() + lk.lookupClass().getName().hashCode() * 31) ^ 0xEFF74A28;
            char[] c = s.toCharArray();
            for (int i = 0; i < c.length; i++) { k = k * 1103515245 + 12345; c[i] ^= (char) (k >>> 16); }
            // A long is built from the first four characters and an int from the first two; any
            // other type becomes an interned string.
            if (t == long.class) return ((long) c[0] << 48) | ((long) c[1] << 32) | ((long) c[2] << 16) | c[3];
            if (t == int.class) return (c[0] << 16) | c[1];
            return new String(c).intern();
        }

        /**
         * Uses cell 5 of the Linkage array shared with the outer class; cell 6 holds this class's
         * decoder handle, and cells 0 to 4 belong to the outer constant methods.
         */
        private static String constant$4() {
            Linkage L = Linkage.cells.get(5);
            if (L == null) {
                try { L = Linkage.keep(5, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(5, null, le); }
            }
            return (String) L.get();
        }
        private static MethodHandle decodeHandle() {
            Linkage L = Linkage.cells.get(6);
            if (L == null) {
                try { L = Linkage.keep(6, MethodHandles.lookup().findStatic(IIII.class, "", decodeType()), null); } catch (ReflectiveOperationException e) { L = Linkage.keep(6, null, Linkage.failure(e)); } catch (LinkageError le) { L = Linkage.keep(6, null, le); }
            }
            return (MethodHandle) L.get();
        }
        /**
         * Matches the decoders' parameters (lookup, name, target class, encoded text) with an
         * Object result.
         */
        private static MethodType decodeType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class}); }
    }

    // Caches each lazily resolved constant or handle, or the error from resolving it, in its own cell.
    private static final class Linkage {
        /**
         * Seven slots cover every constant and handle in lIIl and IIII together; a slot is filled
         * once and never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, so threads racing on a slot all
            // return the same Linkage even if their own attempt produced something else.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed resolution is cached as its error, so each later call rethrows that same
            // error instead of retrying.
            if (error != null) throw error;
            return value;
        }

        @SuppressWarnings("unused")
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] is the expected type; passing the result through an identity handle for
                // it casts the value, so a wrongly typed result fails with ClassCastException and
                // is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective failure into a matching LinkageError, defaulting to
         * IncompatibleClassChangeError, and returns a LinkageError cause as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError ex) return ex;
            LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) ex = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) ex = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) ex = new NoSuchFieldError(e.getMessage());
            ex.initCause(e.getCause() == null ? e : e.getCause());
            return ex;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Decodes an encoded constant, keyed by the calling class name and the constant's name.
    private static Object l(MethodHandles.Lookup lk, String n, Class<?> t, String s) {
        // Same scheme as IIII.w but with a different fixed value in the seed, so the same encoded
        // text decodes differently here.
        int k = (n.hashCode() + lk.lookupClass().getName().hashCode() * 31) ^ 0xF27AFAEE;
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) { k = k * 1103515245 + 12345; c[i] ^= (char) (k >>> 16); }
        if (t == long.class) return ((long) c[0] << 48) | ((long) c[1] << 32) | ((long) c[2] << 16) | c[3];
        if (t == int.class) return (c[0] << 16) | c[1];
        return new String(c).intern();
    }

    /**
     * Cell 0; decodeHandle takes cell 1, so constant$1 to constant$3 sit one above their suffix,
     * in cells 2 to 4.
     */
    private static String constant$0() {
        Linkage L = Linkage.cells.get(0);
        if (L == null) {
            try { L = Linkage.keep(0, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "HhP", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(0, null, le); }
        }
        return (String) L.get();
    }
    private static MethodHandle decodeHandle() {
        Linkage L = Linkage.cells.get(1);
        if (L == null) {
            // Reflective failures are mapped by Linkage.failure and cached in cell 1 like any
            // other outcome.
            try { L = Linkage.keep(1, MethodHandles.lookup().findStatic(lIIl.class, "", decodeType()), null); } catch (ReflectiveOperationException e) { L = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError le) { L = Linkage.keep(1, null, le); }
        }
        return (MethodHandle) L.get();
    }
    private static MethodType decodeType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class}); }
    private static String constant$1() {
        Linkage L = Linkage.cells.get(2);
        if (L == null) {
            try { L = Linkage.keep(2, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(2, null, le); }
        }
        return (String) L.get();
    }
    private static String constant$2() {
        Linkage L = Linkage.cells.get(3);
        if (L == null) {
            try { L = Linkage.keep(3, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(3, null, le); }
        }
        return (String) L.get();
    }
    private static String constant$3() {
        Linkage L = Linkage.cells.get(4);
        if (L == null) {
            try { L = Linkage.keep(4, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(4, null, le); }
        }
        return (String) L.get();
    }
}
