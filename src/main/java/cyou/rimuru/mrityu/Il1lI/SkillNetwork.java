/*
 * Client-side entry points for one boss skill: register hooks two handlers into a channel under
 * decoded names, send packs the boss and target positions into an int array and starts the attack
 * locally, and render draws an overlay whenever a time value is available. Names come from string
 * constants decoded on first use and cached in the Linkage cells together with any linking error,
 * so a failure is rethrown on every later lookup. Cell 1 holds the bootstrap handle, so the string
 * constants use cells 0 and 2.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.skill.SkillSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class SkillNetwork {
    /**
     * Counter behind the negative ids written to extra[1]: the first send writes -1 and the next
     * writes -2.
     */
    private static int sequence;

    private SkillNetwork() {
    }

    /**
     * A failed decode of either name throws the cached LinkageError out of this method; if only
     * cell 2 fails, the first handler is already registered.
     */
    public static void register(final I1l1 channel) {
        channel.register(name(0), new GroundDustTelegraph());
        channel.register(name(2), new IlIIl());
    }

    // Packs the boss position and up to 12 target positions in eighths of a block and dispatches the skill.
    public static void send(final int skillIndex, final int boss, final long seed, final int[] pindices) {
        final Minecraft client = Minecraft.getInstance();
        final cyou.rimuru.mrityu.boss.II1l entity = BossRegistry.find(client, boss);
        // Returns silently when the boss id is unknown on this client or no level is loaded,
        // because the target lookups below read client.level.
        if (entity == null || client.level == null) {
            return;
        }
        // At most 12 targets are packed, and the array holds 9 fixed slots plus 4 per target, so 3
        // targets give 9 + 12 = 21 ints. A null pindices throws here.
        final int count = Math.min(12, pindices.length);
        final int[] extra = new int[9 + count * 4];
        extra[0] = skillIndex;
        extra[1] = -(++sequence);
        // Yaw is kept as raw float bits so it passes through the int array unchanged, while
        // coordinates are fixed point in eighths: x = 10.3 becomes round(82.4) = 82.
        extra[2] = Float.floatToIntBits(entity.getYRot());
        extra[3] = (int)Math.round(entity.getX() * 8.0);
        extra[4] = (int)Math.round(entity.getY() * 8.0);
        extra[5] = (int)Math.round(entity.getZ() * 8.0);
        // This slot holds the first target's entity id, or -1 when there are no targets.
        extra[6] = (count > 0) ? pindices[0] : -1;
        extra[7] = count;
        for (int i = 0; i < count; ++i) {
            // Each target takes four slots starting at index 8: a found flag, then x, y and z. A
            // target id missing from the level gets flag 0 and the boss's own position, so the
            // slot layout never shifts.
            final Entity player = client.level.getEntity(pindices[i]);
            final Vec3 point = (player != null) ? player.position() : entity.position();
            extra[8 + i * 4] = ((player != null) ? 1 : 0);
            extra[9 + i * 4] = (int)Math.round(point.x * 8.0);
            extra[10 + i * 4] = (int)Math.round(point.y * 8.0);
            extra[11 + i * 4] = (int)Math.round(point.z * 8.0);
        }
        // The last slot, just after the targets, repeats the boss Y. With 2 targets it is index
        // 16, the final element of the 17-int array.
        extra[8 + count * 4] = (int)Math.round(entity.getY() * 8.0);
        final cyou.rimuru.mrityu.boss.BossEventKind skill = cyou.rimuru.mrityu.boss.BossEventKind.goto_;
        // The boss position is passed for both coordinate triples, along with its yaw, the seed
        // and the packed array.
        AttackStarter.start(new I11lI(SkillSet.indexOf(skill), boss, entity.getX(), entity.getY(), entity.getZ(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), seed, extra, 0, 1.0f, 1.0f));
    }

    public static void render(final GuiGraphicsExtractor graphics, final float partialTick) {
        // A NaN value means nothing is drawn this frame.
        final float value = l111.timeAt(partialTick);
        if (!Float.isNaN(value)) {
            IlIIl.do__6(graphics, value);
        }
    }

    // Decodes an encoded constant with a keystream seeded from the class and constant name.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final Class<?> type, final String data) {
        // The seed mixes the class name hash, the constant name hash and a per-class key, so the
        // same data gives different output in another class.
        int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x4bb01097;
        final char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // Each char is XORed with the upper 16 bits of one linear congruential step.
            state = state * 1103515245 + 12345;
            chars[i] ^= state >>> 16;
        }
        // Numeric types are built from the leading decoded chars at 16 bits each, most significant
        // first: four chars for a long, two for an int. Shorter data throws
        // ArrayIndexOutOfBoundsException, and any other type becomes an interned String.
        if (type == long.class) {
            return (long)chars[0] << 48 | (long)chars[1] << 32 | (long)chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Returns the cached string for a cell and links it on first use. Because keep() lets the
     * first stored result win, concurrent callers all see the same string or the same error.
     */
    private static String name(final int cell) {
        final Linkage linkage = Linkage.cells.get(cell);
        if (linkage != null) {
            return (String)linkage.get();
        }
        try {
            return (String)Linkage.keep(cell, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null).get();
        }
        catch (final LinkageError error) {
            return (String)Linkage.keep(cell, null, error).get();
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap. failure() converts reflective failures into a
     * LinkageError, which is cached so each later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        final Linkage linkage = Linkage.cells.get(1);
        if (linkage != null) {
            return (MethodHandle)linkage.get();
        }
        try {
            return (MethodHandle)Linkage.keep(1, MethodHandles.lookup().findStatic(SkillNetwork.class, "", bootstrapType()), null).get();
        }
        catch (final ReflectiveOperationException error) {
            return (MethodHandle)Linkage.keep(1, null, Linkage.failure(error)).get();
        }
        catch (final LinkageError error) {
            return (MethodHandle)Linkage.keep(1, null, error).get();
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, Class.class, String.class });
    }

    // Caches each lazily linked constant or handle, or the error from linking it, per cell.
    private static final class Linkage
    {
        /**
         * Three cells: 0 and 2 hold names, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so a thread that loses the race discards
         * its own result and returns the winner's.
         */
        static Linkage keep(final int id, final Object value, final LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        /**
         * Rethrows the cached error on every call instead of returning null.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals args[2]. Errors pass through unchanged,
         * and any other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup, then passes the result through an
         * identity handle of type args[2], so a result that can't convert to that type fails as a
         * BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype and defaults to
         * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause((error.getCause() != null) ? error.getCause() : error);
            return linkageError;
        }

        /**
         * Throws any Throwable without declaring it, because the cast to T is erased; the return
         * type only lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T)error;
        }
    }
}
