/*
 * Draws an animated circular gauge near the right edge of the screen, with four small labelled
 * markers orbiting it, all driven by elapsed time. do_ works out where the gauge sits and how big
 * it is. do__2 turns time into a stepped fill amount that rises after a start delay and drains
 * before the attack time. do__3 combines both with a fade-in and fade-out and passes the results
 * to the Illl drawing helpers. Timing and label values come from private accessors that resolve
 * each value once and cache it, or its LinkageError, in a shared slot array.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.client.boss.Illl;
import cyou.rimuru.rimulib.client.text.HudType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class IlI1l {
    /**
     * Both values are resolved during static initialization, so a resolution failure in cell 0 or
     * 2 surfaces when the class is first initialized.
     */
    public static final long do_ = constantLong0();
    public static final long if_ = constantLong1();

    private IlI1l() {}

    /**
     * Returns {centerX, centerY, radius}; e.g. 1920x1080 gives radius 1080*0.085=91.8,
     * x=1920-211.14=1708.86, y=626.4.
     */
    public static float[] do_(int width, int height) {
        float radius = Math.min(width, height) * 0.085F;
        return new float[]{width - radius * 2.30F, height * 0.58F, radius};
    }

    public static float do__2(long time, long attack, boolean charged) {
        // Ramps from 0 to 1 over 420 time units, starting at the resolved start offset.
        float activation = clamp01((time - constantLong2()) / 420.0F);
        // The drain ramp starts two resolved offsets before attack, so it finishes 420 units after
        // that point.
        float deactivation = clamp01((time - (attack - constantLong3() - constantLong4())) / 420.0F);
        // Charged uses two plateaus, giving a range of 0..2; uncharged gives 0..1.
        float value = charged ? stepped(activation, 2) : stepped(activation, 1);
        // Dividing by 2 when charged makes a full drain reach zero in both modes: stepped(1,2)=2,
        // so 1-2/2=0.
        return value * (1.0F - stepped(deactivation, charged ? 2 : 1) / (charged ? 2.0F : 1.0F));
    }

    public static void do__3(GuiGraphicsExtractor context, long time, long attack, boolean charged, int sequence,
                             int width, int height) {
        float[] sizes = do_(width, height);
        // Fades in over 160 units and fades out over 300 units after attack; e.g. time=80 gives
        // easeOutCubic(0.5)=0.875 while before attack.
        float opacity = easeOutCubic(time / 160.0F) * (1.0F - clamp01((time - attack) / 300.0F));
        // Skips all drawing once the gauge is effectively invisible.
        if (opacity <= 0.01F) {
            return;
        }
        // Converts the fill to radians, where 1.0 is a quarter turn; dividing by 2π below gives a
        // circle fraction of 0.25 (uncharged full) or 0.5 (charged full).
        float fill = do__2(time, attack, charged) * (float) (Math.PI / 2.0D);
        float centerX = Math.round(sizes[0]);
        float centerY = Math.round(sizes[1]);
        // The ring grows from 60% to 100% of its base radius as opacity rises. Center and radius
        // are rounded to whole pixels.
        float radius = Math.round(sizes[2] * (0.6F + 0.4F * opacity));
        Illl.blitGlow(context, centerX, centerY, radius, fill / (float) (Math.PI * 2.0D), 0.0F, 5,
                0, opacity);
        // One label per marker index, in index order.
        String[] labels = new String[]{constantString7(), constantString8(), constantString9(), constantString10()};
        // Same rise-and-drain shape as do__2, but unstepped and with its own offsets; it drives
        // how far the markers have travelled.
        float orbit = clamp01((time - constantLong11()) / 420.0F)
                * (1.0F - clamp01((time - (attack - constantLong12() - constantLong13())) / 420.0F));
        // The marker size tracks the ring but never drops below 10 px; e.g. radius 92 gives
        // round(44.16)=44.
        int diameter = Math.max(10, java.lang.Math.round(radius * 0.48F));
        for (int index = 0; index < 4; index++) {
            // sequence packs four 2-bit sector codes with index 0 in the lowest bits; e.g. 228
            // (0b11100100) maps indices 0..3 to sectors 0..3.
            int value = sequence >> index * 2 & 3;
            float standby = angleFor(index);
            // When charged, each marker heads to the opposite side of its own sector; otherwise it
            // heads to the sector taken from sequence.
            float active = charged ? standby + (float) Math.PI : angleFor(value);
            // Wrapping the difference makes the marker take the shorter way round, blended by the
            // eased orbit progress.
            float theta = standby + wrapAngle(active - standby) * easeOutCubic(orbit);
            // Placing markers at radius+2 keeps them just outside the ring. Subtracting half the
            // diameter turns the center into a top-left corner.
            float orbitX = Math.round(centerX + (float) java.lang.Math.cos(theta) * (radius + 2.0F) - diameter * 0.5F);
            float orbitY = Math.round(centerY + (float) java.lang.Math.sin(theta) * (radius + 2.0F) - diameter * 0.5F);
            Illl.blitSoftEdge(context, orbitX, orbitY, diameter, diameter, 0, 0, 0.0F, 1.0F, 0.95F * opacity);
            // The outline box is one pixel larger on every side than the marker drawn just above.
            Illl.drawBorder(context, orbitX - 1.0F, orbitY - 1.0F, diameter + 2.0F, diameter + 2.0F,
                    0xF2F5F9, 0x474E5B, opacity);
            // The label is centered horizontally just below the marker; index 0 gets a distinct
            // colour.
            Illl.drawEdgedText(context, cyou.rimuru.rimulib.client.text.HudType.Face.MONO, labels[index], orbitX + diameter * 0.5F,
                    orbitY + java.lang.Math.round(diameter * 0.5F) + 2.0F, 0.5F, 0.7F, 0.0F, index == 0 ? 0xF0C860 : 0xFFFAF0, opacity);
        }
    }

    /**
     * Screen y grows downward, so sector 0 is the top, 1 the left, 2 the bottom, and any other
     * value the right.
     */
    private static float angleFor(int sector) {
        return switch (sector) {
            case 0 -> -(float) (Math.PI / 2.0D);
            case 1 -> (float) Math.PI;
            case 2 -> (float) (Math.PI / 2.0D);
            default -> 0.0F;
        };
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static float easeOutCubic(float value) {
        float input = clamp01(value);
        return 1.0F - (1.0F - input) * (1.0F - input) * (1.0F - input);
    }

    /**
     * Splits 0..1 into equal plateaus, each eased by easeSegment. Capping at plateaus-1 lets an
     * input of 1 finish the last segment; e.g. value 0.4 with 2 plateaus gives scaled 0.8, plateau
     * 0, easeSegment(0.8)=1.06.
     */
    private static float stepped(float value, int plateaus) {
        float scaled = clamp01(value) * plateaus;
        int plateau = java.lang.Math.min(plateaus - 1, (int) java.lang.Math.floor(scaled));
        return plateau + easeSegment(java.lang.Math.min(1.0F, scaled - plateau));
    }

    /**
     * Rises linearly to 1.06 over the first 80% of the segment, then eases back to exactly 1.0 at
     * the end, giving a small overshoot.
     */
    private static float easeSegment(float value) {
        if (value < 0.80F) {
            return value / 0.80F * 1.06F;
        }
        return 1.06F - 0.06F * easeOutCubic((value - 0.80F) / 0.20F);
    }

    /**
     * Maps any angle into [-π, π). Java's % keeps the sign of the dividend, so negative results
     * need the extra 2π; e.g. 3π/2 gives π/2-π=-π/2.
     */
    private static float wrapAngle(float value) {
        float wrapped = (float) ((value + java.lang.Math.PI) % (java.lang.Math.PI * 2.0D));
        if (wrapped < 0.0F) {
            wrapped += (float) (java.lang.Math.PI * 2.0D);
        }
        return wrapped - (float) java.lang.Math.PI;
    }

    // Decodes an obfuscated constant, keyed on the calling class and the constant's name.
    private static Object Oi(MethodHandles.Lookup lookup, String name, Class type, String data) {
        char[] v = data.toCharArray();
        // The seed depends on the lookup class name and the constant's name, so renaming either
        // changes every decoded result.
        int salt = lookup.lookupClass().getName().hashCode();
        salt = salt * 31 + name.hashCode();
        salt ^= 0x5A326358;
        for (int i = 0; i < v.length; i++) {
            // Linear congruential step in int arithmetic that wraps on overflow. The upper 16 bits
            // of each state are XORed into the next char.
            salt = salt * 1103515245 + 12345;
            v[i] ^= (char)(salt >>> 16);
        }
        if (type == long.class) {
            // Packs four 16-bit chars with v[0] most significant, so data must hold at least four
            // chars.
            long result = (long)v[0] << 48 | (long)v[1] << 32 | (long)v[2] << 16 | (long)v[3];
            return result;
        }
        if (type == int.class) {
            // Packs two chars, v[0] high.
            int result = v[0] << 16 | v[1];
            return result;
        }
        // Any other requested type yields the decoded chars as an interned String.
        String result = new String(v).intern();
        return result;
    }

    private static long constantLong0() {
        // Resolves on first use and stores the value or the LinkageError in cell 0. Later calls
        // return the cached value or rethrow the same error, and the accessors below repeat this
        // with their own cell and name.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "OY", long.class,
                        "\u566c\u074d\ud39c\ub878"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 1 caches the handle to Oi. A reflective failure is turned into the matching
     * LinkageError by mimic so it can be cached like the others.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IlI1l.class, "Oi", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.mimic(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match Oi's parameters (Lookup, String, Class, String) and its Object return type, or
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = { 
            MethodHandles.Lookup.class, 
            String.class, 
            Class.class, 
            String.class
        };
        return MethodType.methodType(Object.class, params);
    }

    private static long constantLong1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "UX", long.class,
                        "\u51aa\ue511\uf9ba\u9314"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constantLong2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "rDd", long.class,
                        "\u538e\u4d78\uef55\ucec4"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constantLong3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "vQZO", long.class,
                        "\u751e\ucf33\u38e5\u7c2a"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constantLong4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "rlCi", long.class,
                        "\u48e4\uf025\ue451\u7f4b"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cells 6 to 9 hold the four marker labels used by do__3.
     */
    private static String constantString7() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "EqEz", String.class, "\u6873"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString8() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "zwxs", String.class, "\u468c"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString9() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "FRxb", String.class, "\uc5e4"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constantString10() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "wp", String.class, "\u83b2"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cells 10 to 12 hold the orbit start and drain offsets read in do__3.
     */
    private static long constantLong11() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "tW", long.class,
                        "\u1629\u7587\u9260\u26e0"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constantLong12() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "ts", long.class,
                        "\u2b01\u109d\udeff\u3266"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constantLong13() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "GH", long.class,
                        "\ue927\ufc5a\ud4c9\u4265"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (long) linked.get();
    }

    // Caches each lazily resolved value, or the linkage error it failed with.
    private static final class Linkage {
        /**
         * Thirteen slots, one per hard-coded index 0–12 used by the accessors. A new accessor
         * needs a new slot.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win a race; returning the stored cell means
            // every thread sees the same result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed resolution keeps failing with the same error on every call.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle boot, Object ... args) {
            try {
                Object object = boot.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Requires the returned CallSite's target type to equal args[2]; a mismatch
                // becomes WrongMethodTypeException, which is wrapped as a BootstrapMethodError.
                if (!((CallSite)object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object ... args) {
            try {
                // The handle must take a Lookup first and at least two parameters.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the requested type forces a
                // conversion check, so a result that cannot become that type fails. Non-Error
                // failures are wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflection exception to the matching LinkageError subtype. It reuses the cause
         * when that cause is already a LinkageError, and otherwise chains the cause or the
         * exception itself.
         */
        static LinkageError mimic(ReflectiveOperationException e) {
            Throwable cause = e.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError)cause;
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            if (cause == null) {
                cause = e;
            }
            result.initCause(cause);
            return result;
        }

        /**
         * The unchecked cast lets any throwable, checked or not, be thrown without being declared.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException passThrow(Throwable t) throws T {
            throw (T) t;
        }
    }

}
