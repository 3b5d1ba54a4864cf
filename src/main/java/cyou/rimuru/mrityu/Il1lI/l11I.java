/*
 * Drives a client-side boss effect from two hooks: a per-tick update and a per-frame render
 * collection. tick scans bosses within 420 blocks of the player, refreshes their audio, keeps
 * per-boss readiness state keyed by entity id, and plays two sounds at an anchor when a boss turns
 * ready soon after its previous update. collectPasses does work only while the last tick found a
 * boss in range; it turns each qualifying boss's shown limb ends into points in render space and
 * hands them to addPasses, which packs them sixteen at a time into post-processing passes.
 * Constant values come from lazily filled Linkage$ cells that cache either a result or a linkage
 * error.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.BossUtil;
import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.client.boss.BossAnchors;
import cyou.rimuru.mrityu.client.boss.BossAudio;
import cyou.rimuru.rimulib.client.render.PostPass;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class l11I {
    private static final double RANGE = 420.0D;

    /**
     * Per-boss state keyed by entity id, created on first sight in tick; the whole map is dropped
     * when the level or player is missing, on clear, or once it holds more than 16 entries.
     */
    private static final Int2ObjectOpenHashMap<IIII> states = new Int2ObjectOpenHashMap<>();

    /**
     * Written only by tick and clear, read by isActive and collectPasses, so rendering follows the
     * result of the most recent tick rather than the current frame.
     */
    private static boolean enabled;

    private l11I() {
    }

    static void tick(Minecraft client) {
        // Reset first so that a tick which finds no boss in range leaves the effect off.
        enabled = false;
        // Without a level or player there is nothing to measure distance against, and ids from an
        // earlier level must not carry over.
        if (client.level == null || client.player == null) {
            states.clear();
            return;
        }

        long gameTime = client.level.getGameTime();
        for (II1l boss : BossRegistry.all(client)) {
            if (boss.isRemoved() || boss.distanceTo(client.player) > 420.0D) {
                continue;
            }
            enabled = true;
            BossAudio.update(boss);
            // A new IIII starts with lastTick taken from constant$7, which is what the first
            // window check compares against.
            IIII state = states.computeIfAbsent(boss.getId(), ignored -> new IIII());
            // Ready means tier 4 or higher while charging.
            boolean ready = boss.getTier() >= 4 && boss.isCharging();
            // Fires only on a rising edge: ready now, not ready at this boss's previous update,
            // and fewer than constant$0 ticks since that update. lastTick only moves while the
            // boss is in range, so a boss returning after a long absence gets a large gap and
            // plays nothing.
            if (ready && !state.wasReady && gameTime - state.lastTick < constant$0()) {
                Vec3 position = boss.getDropPos(II1l.FIRST_ANCHOR);
                IIlII.playSound(client.level, lIlII.SOUND_56, position, 6.0F, 0.85F);
                IIlII.playSound(client.level, lIlII.SOUND_33, position, 6.0F, 1.0F);
            }
            // Stored for every boss in range, so the edge test always compares two consecutive
            // updates of the same boss.
            state.wasReady = ready;
            state.lastTick = gameTime;
        }

        // Rather than evicting single entries, everything goes once more than 16 bosses have been
        // seen, which also discards every boss's wasReady and lastTick.
        if (states.size() > 16) {
            states.clear();
        }
    }

    static boolean isActive() {
        return enabled;
    }

    static void clear() {
        states.clear();
        enabled = false;
    }

    /**
     * Appends to output without clearing it; each qualifying boss adds one pass per sixteen shown
     * points.
     */
    static void collectPasses(RenderContext context, List<PostPass> output) {
        Minecraft client = context.minecraft();
        // A false flag means the last tick found no boss in range, so the per-boss loop is skipped
        // entirely.
        if (client.level == null || !enabled) {
            return;
        }

        float partialTick = context.partialTick();
        // Fractional game time keeps the animation smooth between ticks, e.g. tick 200 at partial
        // 0.5 gives 200.5.
        double time = client.level.getGameTime() + partialTick;
        for (II1l boss : BossRegistry.all(client)) {
            // Skipped: removed, enraged, out of range, with a non-negative next action tick, at
            // any spawn stage other than 0, shielded, or with extraState of 230 or more.
            if (boss.isRemoved() || boss.isEnraged() || boss.distanceTo(client.player) > 420.0D || boss.getNextActionTick() >= 0L || boss.getSpawnStage() != 0 || boss.isShielded() || boss.extraState > 0 && boss.extraState >= 230) {
                continue;
            }
            // Clamped to 1..4, e.g. tier 0 becomes 1 and tier 7 becomes 4; the clamped value also
            // goes to the shader.
            int tier = Math.max(1, Math.min(4, boss.getTier()));
            // The first shownCount slots are mapped through BossUtil.wrapIndex, whose result must
            // stay below LIMB_ENDS to index these arrays.
            int shownCount = BossUtil.capacityFor(tier);
            float[] weights = new float[BossAnchors.LIMB_ENDS];
            boolean[] shown = new boolean[BossAnchors.LIMB_ENDS];
            for (int i = 0; i < shownCount; i++) {
                shown[BossUtil.wrapIndex(i)] = true;
            }
            // A weight is read for every limb end, but only shown ones reach the points list.
            for (int i = 0; i < BossAnchors.LIMB_ENDS; i++) {
                weights[i] = BossAudio.speedFactor(boss.getId(), i);
            }
            Vec3 origin = boss.getPosition(partialTick);
            // Mth.rotLerp blends boss.enum_ toward boss.else_ by partialTick, wrapping the
            // difference so the yaw turns the short way around.
            float yaw = Mth.rotLerp(partialTick, boss.enum_, boss.else_);
            List<float[]> points = new ArrayList<>();
            for (int i = 0; i < BossAnchors.LIMB_ENDS; i++) {
                if (!shown[i]) {
                    continue;
                }
                // Each limb offset is rotated by the yaw around the interpolated origin, then
                // moved by context.transform into the space the pass works in.
                Vec3 point = context.transform(II1l.rotateOffset(origin, yaw, BossAnchors.limbOffset(boss.getId(), i)));
                // Four floats per point: x, y, z and the packed weight; a weight of 0.5 gives 99 +
                // 0.495 = 99.495.
                points.add(new float[]{(float) point.x, (float) point.y, (float) point.z, pack(1.0F, weights[i])});
            }
            addPasses(points, time, tier, output);
        }
    }

    /**
     * Splits points into chunks of sixteen; each chunk fills a 64-float blob of sixteen vec4s,
     * leaving unused slots zero. For example 20 points give two passes with 16 and 4 visible
     * points, and an empty list gives no pass.
     */
    private static void addPasses(List<float[]> points, double gameTime, int count, List<PostPass> output) {
        for (int i = 0; i < points.size(); i += 16) {
            float[] blob = new float[64];
            int visible = 0;
            for (int j = i; j < Math.min(points.size(), i + 16); j++) {
                float[] point = points.get(j);
                System.arraycopy(point, 0, blob, visible * 4, 4);
                visible++;
            }
            // Effectively final copies so the lambda below can capture them.
            int visible1 = visible;
            // Game ticks to seconds at 20 ticks per second, e.g. 200.5 ticks give 10.025 seconds.
            float seconds = (float) (gameTime / 20.0D);
            float tier = count;
            // Uniforms are written when the pass runs, not now, using names from constant$1 to
            // constant$6; each pass captures its own blob and values.
            output.add(new PostPass(constant$1(), uniforms -> {
                uniforms.vec4s(constant$2(), blob);
                uniforms.f4(constant$3(), seconds, 0.21F, 26.0F, tier);
                // The second component tells the shader how many of the sixteen slots hold real
                // points.
                uniforms.f4(constant$4(), 0.0F, visible1, 0.0F, 0.0F);
                uniforms.f4(constant$5(), 0.0F, 0.0F, 0.0F, 0.0F);
                uniforms.f4(constant$6(), 0.0F, 0.0F, 0.0F, 0.0F);
            }));
        }
    }

    // Packs the first value into whole hundredths and the second into the fractional part.
    private static float pack(float whole, float fraction) {
        // The integer part is floor(whole × 99), from 0 to 99; the fraction is scaled by 0.99 so
        // it stays below 1 and never carries into the integer, e.g. whole 1 and fraction 0.5 give
        // 99 + 0.495 = 99.495.
        return (float) Math.floor(Mth.clamp(whole, 0.0F, 1.0F) * 99.0F) + Mth.clamp(fraction, 0.0F, 1.0F) * 0.99F;
    }

    // Decodes an encoded constant; the key depends on the calling class name and the constant name.
    private static Object eT(MethodHandles.Lookup lookup, String name, Class type, String data) {
        // Operator precedence makes this (classHash × 31 + nameHash) XOR the mask, with int
        // overflow wrapping.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xec2a8536;
        char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // One linear congruential step per char; the top 16 bits of the key fit a 16-bit char
            // exactly and are XORed into it.
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        // A long takes four chars as 16-bit pieces from high to low and an int takes two, so
        // shorter data throws ArrayIndexOutOfBoundsException; any other type gives an interned
        // string.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * The first call computes the value through handle$0 and stores it in cell 0; a LinkageError
     * is stored instead and rethrown on that call and every later one.
     */
    private static long constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Caches the looked-up static handle in cell 1; a reflective failure becomes a matching
     * LinkageError through failure before it is stored.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(l11I.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches eT's signature: (Lookup, String, Class, String) returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same lazy scheme as constant$0 in cell 2, returning a String used as the pass name.
     */
    private static String constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3; the name under which the point blob is uploaded.
     */
    private static String constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 4; the name of the uniform carrying seconds and tier.
     */
    private static String constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 5; the name of the uniform carrying the visible count.
     */
    private static String constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 6; a uniform that is always set to zeros.
     */
    private static String constant$5() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 7; the second uniform that is always set to zeros.
     */
    private static String constant$6() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Per-boss record: whether the boss was ready at its last in-range update, and the game time
     * of that update.
     */
    private static final class IIII {
        boolean wasReady;
        long lastTick = constant$7();

        // Decodes an encoded constant; the key depends on the calling class name and the constant name.
        private static Object aG(MethodHandles.Lookup lookup, String name, Class type, String data) {
            // Same scheme as eT with its own mask; the lookup class here is IIII, so its name hash
            // differs too.
            int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x4480cf66;
            char[] chars = data.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                key = key * 1103515245 + 12345;
                chars[index] ^= key >>> 16;
            }
            if (type == long.class) {
                return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
            }
            if (type == int.class) {
                return chars[0] << 16 | chars[1];
            }
            return new String(chars).intern();
        }

        /**
         * Uses cells 8 and 9 of the shared array, clear of the outer class's cells 0 to 7.
         */
        private static long constant$7() {
            Linkage$ linked = Linkage$.cells.get(8);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(8,
                            Linkage$.constant(handle$1(), MethodHandles.lookup(), "", long.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(8, null, error);
                }
            }
            return (long) linked.get();
        }

        private static MethodHandle handle$1() {
            Linkage$ linked = Linkage$.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(9, MethodHandles.lookup().findStatic(IIII.class, "", type$1()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(9, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(9, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType type$1() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }
    }

    private static final class Linkage$ {
        /**
         * Ten cells: 0 to 7 for the outer constants and handle, 8 and 9 for IIII.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell and the cell's content is returned, so
         * racing first calls all end up with one stored result and the others are discarded.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is the same instance on every throw, so callers after a failed first use
         * see the original failure again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first; the identity handle for the
         * requested class casts or unboxes the result. Errors pass through unchanged and anything
         * else is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, e.g. NoSuchMethodException
         * becomes NoSuchMethodError with the same message; a cause that is already a LinkageError
         * is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
