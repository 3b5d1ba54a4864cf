/*
 * Keeps a per-entity timeline of position, rotation, health and a flying flag, keyed by UUID, so a
 * state can be read back for any fractional tick. Live entities enter through record and pre-built
 * movement values through recordSample; both funnel into addSample, which stores a sample only
 * when something changed beyond small thresholds. sample and sampleAt find a track and let IIIl.at
 * interpolate between the two stored ticks around the requested time. A running sample total and
 * track count are compared against decoded limits after each write, and prune trims the oldest
 * ticks until both fit again.
 */
package cyou.rimuru.mrityu.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class llI1 {
    /**
     * Both values are resolved once, at class initialisation, through the same cached decode path
     * as the other linkedConstant methods.
     */
    static final int CONSTANT_0 = linkedConstant0();
    static final int CONSTANT_1 = linkedConstant1();

    /**
     * Movement of one thirty-second of a block or less on every axis does not by itself produce a
     * new sample.
     */
    private static final double POSITION_EPSILON = 0.03125D;
    /**
     * Rotation change in degrees that must be exceeded before yaw or pitch counts as a change; yaw
     * is compared after wrapping, so 359 to 1 is a 2 degree step.
     */
    private static final float ROTATION_EPSILON = 2.0F;

    /**
     * One track per UUID; entries are created on first record and removed only by discardAfter or
     * prune.
     */
    private final Map<UUID, IIIl> histories = new HashMap<>();
    /**
     * Sum of count over all tracks, kept in step by every add and discard so the prune checks need
     * not walk the map.
     */
    private int totalSamples;
    /**
     * Running total of samples dropped by prune only; discardAfter does not add to it.
     */
    long do__5;

    void record(Entity entity, int tick) {
        UUID id = entity.getUUID();
        IIIl history = histories.get(id);
        // Entities that are neither players nor living get -1 as health, so their health never
        // differs between samples.
        float health = entity instanceof ServerPlayer player ? l1ll.displayedHealth(player) : entity instanceof LivingEntity living ? living.getHealth() : -1.0F;
        // Bit 0 is set only for players whose abilities report flying; frame reads the flag back
        // through that bit.
        byte flags = (byte) (entity instanceof Player player && player.getAbilities().flying ? 1 : 0);
        if (history == null) {
            history = new IIIl(id, entity);
            histories.put(id, history);
        }
        // The sample is written before the item check, so a track exists with at least one sample
        // whenever the stored item is updated.
        addSample(history, tick, entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot(), health, flags);
        if (entity instanceof ItemEntity item) {
            ItemStack stack = item.getItem();
            // The stored copy starts as ItemStack.EMPTY, so the first non-empty stack always
            // differs and is copied; empty stacks never replace a stored one.
            if (!stack.isEmpty() && (stack.getCount() != history.item.getCount() || !ItemStack.isSameItemSameComponents(stack, history.item))) {
                history.item = stack.copy();
            }
        }
        // Limits are checked after the write, so totals can exceed them by the samples just added
        // before prune runs.
        if (totalSamples > linkedConstant2() || histories.size() > linkedConstant3()) {
            prune(tick);
        }
    }

    void recordSample(II1l movement, int tick) {
        // A new track takes the first sample's coordinates as its origin and is marked living; the
        // UUID from do__2() is the map key.
        IIIl history = histories.computeIfAbsent(movement.getUuid(), id -> new IIIl(id, movement.getX(), movement.getY(), movement.getZ(), true));
        // Pitch and flags are always zero for these samples, so only position, yaw and health can
        // trigger a new entry.
        addSample(history, tick, movement.getX(), movement.getY(), movement.getZ(), movement.else_, 0.0F, movement.getBarrier(), (byte) 0);
        if (totalSamples > linkedConstant4() || histories.size() > linkedConstant5()) {
            prune(tick);
        }
    }

    private void addSample(IIIl history, int tick, double x, double y, double z, float yRot, float xRot, float health, byte flying) {
        // The first sample of a track is always stored, whatever the thresholds say.
        if (history.count == 0) {
            history.add(tick, x, y, z, yRot, xRot, health, flying);
            totalSamples++;
            return;
        }
        // Last stored position is rebuilt from origin plus float offset, the same way frame reads
        // it back.
        int last = history.count - 1;
        double deltaX = x - (history.originX + history.relX[last]);
        double deltaY = y - (history.originY + history.relY[last]);
        double deltaZ = z - (history.originZ + history.relZ[last]);
        boolean changed = Math.abs(deltaX) > POSITION_EPSILON || Math.abs(deltaY) > POSITION_EPSILON || Math.abs(deltaZ) > POSITION_EPSILON;
        changed |= Math.abs(Mth.wrapDegrees(yRot - history.yRots[last])) > ROTATION_EPSILON;
        changed |= Math.abs(xRot - history.xRots[last]) > ROTATION_EPSILON;
        // Health must move by more than 0.01 to count.
        changed |= Math.abs(health - history.healths[last]) > 0.01F;
        changed |= flying != history.flags[last];
        // Samples for a tick not later than the last stored one are ignored, which keeps ticks
        // strictly increasing for the binary search in at. Example: last sample at tick 10, entity
        // moves at tick 15: a copy of the tick 10 state is added at 14, then the new state at 15.
        if (changed && history.ticks[last] < tick) {
            // Hold the previous state until the tick before the change so interpolation does not smear across a gap
            if (history.ticks[last] < tick - 1) {
                history.add(tick - 1, history.originX + history.relX[last], history.originY + history.relY[last], history.originZ + history.relZ[last],
                        history.yRots[last], history.xRots[last], history.healths[last], history.flags[last]);
                totalSamples++;
            }
            history.add(tick, x, y, z, yRot, xRot, health, flying);
            totalSamples++;
        }
    }

    IIIl getTrack(UUID id) {
        return histories.get(id);
    }

    /**
     * Returns null for an unknown UUID; for a known track the result is clamped to the first or
     * last sample outside its range.
     */
    IIII do__5(UUID id, double renderTicks) {
        IIIl history = histories.get(id);
        return history == null ? null : history.at(renderTicks);
    }

    /**
     * Same as sample, but a known earlier snapshot lets times before the first stored tick blend
     * from that snapshot instead of snapping to it.
     */
    IIII do__6(UUID id, double renderTicks, IIII previous, double previousTick) {
        IIIl history = histories.get(id);
        return history == null ? null : history.at(renderTicks, previous, previousTick);
    }

    /**
     * Rewinds every track to samples at or before tick and drops tracks left empty, keeping
     * totalSamples equal to the sum of counts.
     */
    void discardAfter(int tick) {
        Iterator<IIIl> iterator = histories.values().iterator();
        while (iterator.hasNext()) {
            IIIl history = iterator.next();
            totalSamples -= history.discardAfter(tick);
            if (history.count == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Advances a cutoff from the oldest stored tick towards tick in steps, discarding older
     * samples each round until both the sample total and track count are within their limits or
     * the cutoff reaches tick.
     */
    private void prune(int tick) {
        int earliest = tick;
        for (IIIl history : histories.values()) {
            if (history.count > 0) {
                earliest = Math.min(earliest, history.ticks[0]);
            }
        }
        int prunedBefore = earliest;
        // If limits cannot be met before the cutoff reaches tick, the method returns with totals
        // still over them.
        while (totalSamples > linkedConstant6() || histories.size() > linkedConstant7()) {
            if (prunedBefore >= tick) {
                return;
            }
            // Each step covers a fifth of the remaining distance, at least one tick. Example with
            // earliest 0 and tick 100: cutoffs 20, 36, 48, 58, and so on.
            prunedBefore += Math.max(1, (tick - prunedBefore) / 5);
            Iterator<IIIl> iterator = histories.values().iterator();
            while (iterator.hasNext()) {
                IIIl history = iterator.next();
                int removed = history.discardBefore(prunedBefore);
                totalSamples -= removed;
                do__5 += removed;
                // A track whose newest sample is older than the cutoff is dropped whole, but only
                // while the track count is above the floor from linkedConstant8; below it such
                // tracks keep their one remaining sample.
                if (history.lastTick() < prunedBefore && histories.size() > linkedConstant8()) {
                    totalSamples -= history.count;
                    do__5 += history.count;
                    iterator.remove();
                }
            }
        }
    }

    int getTotalSamples() {
        return totalSamples;
    }

    int getTrackCount() {
        return histories.size();
    }

    // Decodes a constant keyed on the calling class name and the constant's name
    private static Object Ll(java.lang.invoke.MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // The seed mixes the hash of the calling class name with the hash of the constant name, so
        // the same encoded text yields different values under a different class or name.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x1DEA2126;
        char[] data = encoded.toCharArray();
        for (int i = 0; i < data.length; i++) {
            // Each step of this linear congruential sequence supplies its upper 16 bits as a mask
            // for one character.
            key = key * 1103515245 + 12345;
            data[i] ^= (char) (key >>> 16);
        }
        if (type == long.class) {
            // A long needs four decoded characters, most significant first.
            return ((long) data[0] << 48) | ((long) data[1] << 32) | ((long) data[2] << 16) | data[3];
        }
        if (type == int.class) {
            // An int is built from the first two decoded characters, high half first.
            return (data[0] << 16) | data[1];
        }
        // Any other requested type gets the decoded characters as an interned String.
        return new String(data).intern();
    }

    /**
     * Slot 0 caches either the decoded value or the LinkageError from decoding, so a failure is
     * rethrown on every later call rather than retried.
     */
    private static int linkedConstant0() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "WT", int.class, "\u27bf\u5e14"), null);
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(0, null, thrown);
            }
        }
        return (int)linkage.get();
    }

    /**
     * Resolves Ll once into slot 1; a reflective failure is turned into the matching LinkageError
     * by Linkage.failure and cached like a success.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(llI1.class, "Ll", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linkage = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Type of the decoder: lookup, constant name, requested type and encoded text, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[4];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = Class.class;
        args[3] = String.class;
        return MethodType.methodType(Object.class, args);
    }

    private static int linkedConstant1() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "RRAo", int.class, "\u5e64\u0942"), null);
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(2, null, thrown);
            }
        }
        return (int)linkage.get();
    }

    private static int linkedConstant2() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "Ib", int.class, "\udaf9\u70bd"), null);
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(3, null, thrown);
            }
        }
        return (int)linkage.get();
    }

    private static int linkedConstant3() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "YYtG", int.class, "\uae0d\u76bc"), null);
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(4, null, thrown);
            }
        }
        return (int)linkage.get();
    }

    private static int linkedConstant4() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "UI", int.class, "\u6d30\ue040"), null);
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(5, null, thrown);
            }
        }
        return (int)linkage.get();
    }

    private static int linkedConstant5() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "XXjT", int.class, "\u3889\ua64d"), null);
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(6, null, thrown);
            }
        }
        return (int)linkage.get();
    }

    private static int linkedConstant6() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "SyJ", int.class, "\u9ec4\u0d24"), null);
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(7, null, thrown);
            }
        }
        return (int)linkage.get();
    }

    private static int linkedConstant7() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "OG", int.class, "\u84bd\u874d"), null);
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(8, null, thrown);
            }
        }
        return (int)linkage.get();
    }

    private static int linkedConstant8() {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "AQ", int.class, "\u22b8\u8957"), null);
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(9, null, thrown);
            }
        }
        return (int)linkage.get();
    }

    /**
     * Result of interpolation; position is absolute, rebuilt from a track's origin and stored
     * offsets.
     */
    record IIII(Vec3 do_, float do__2, float if_, float for_, boolean do__3) {
    }

    /**
     * Parallel arrays hold one sample per index below count, ordered by strictly increasing tick,
     * with positions kept as float offsets from a fixed origin.
     */
    static final class IIIl {
        final UUID id;
        /**
         * Set from the entity type when built from an entity, and always true when built from
         * movement values.
         */
        final boolean living;
        /**
         * Origin is fixed at creation; all later positions are stored relative to it, so precision
         * is best near where the entity was first seen.
         */
        final double originX;
        final double originY;
        final double originZ;
        /**
         * Number of valid entries; array slots at or above it may hold stale data after discards.
         */
        int count;
        int[] ticks = new int[8];
        float[] relX = new float[8];
        float[] relY = new float[8];
        float[] relZ = new float[8];
        float[] yRots = new float[8];
        float[] xRots = new float[8];
        float[] healths = new float[8];
        byte[] flags = new byte[8];
        ItemStack item = ItemStack.EMPTY;

        IIIl(UUID id, Entity entity) {
            this(id, entity.getX(), entity.getY(), entity.getZ(), entity instanceof LivingEntity);
        }

        IIIl(UUID id, double originX, double originY, double originZ, boolean living) {
            this.id = id;
            this.living = living;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
        }

        /**
         * An empty track reports a decoded value instead of reading the arrays.
         */
        int lastTick() {
            return count == 0 ? linkedConstant9() : ticks[count - 1];
        }

        void add(int tick, double x, double y, double z, float yRot, float xRot, float health, byte flags) {
            // All eight arrays grow together by doubling, so they always share one length; the
            // ninth sample grows them from 8 to 16.
            if (count == ticks.length) {
                int expanded = ticks.length * 2;
                ticks = Arrays.copyOf(ticks, expanded);
                relX = Arrays.copyOf(relX, expanded);
                relY = Arrays.copyOf(relY, expanded);
                relZ = Arrays.copyOf(relZ, expanded);
                yRots = Arrays.copyOf(yRots, expanded);
                xRots = Arrays.copyOf(xRots, expanded);
                healths = Arrays.copyOf(healths, expanded);
                this.flags = Arrays.copyOf(this.flags, expanded);
            }
            ticks[count] = tick;
            // Offsets are narrowed to float here and widened back in frame and addSample.
            relX[count] = (float) (x - originX);
            relY[count] = (float) (y - originY);
            relZ[count] = (float) (z - originZ);
            yRots[count] = yRot;
            xRots[count] = xRot;
            healths[count] = health;
            this.flags[count] = flags;
            count++;
        }

        /**
         * Removes samples older than tick but keeps the newest one before it. Example: ticks 10,
         * 14, 15, 20 with cutoff 16 drop two, leaving 15 and 20; if all are older, only the last
         * one stays. Returns how many were removed.
         */
        int discardBefore(int tick) {
            int index = 0;
            while (index < count && ticks[index] < tick) {
                index++;
            }
            // Keep the last sample before the cutoff so interpolation still has a lower bound
            index = Math.max(0, index - 1);
            if (index == 0) {
                return 0;
            }
            System.arraycopy(ticks, index, ticks, 0, count - index);
            System.arraycopy(relX, index, relX, 0, count - index);
            System.arraycopy(relY, index, relY, 0, count - index);
            System.arraycopy(relZ, index, relZ, 0, count - index);
            System.arraycopy(yRots, index, yRots, 0, count - index);
            System.arraycopy(xRots, index, xRots, 0, count - index);
            System.arraycopy(healths, index, healths, 0, count - index);
            System.arraycopy(flags, index, flags, 0, count - index);
            count -= index;
            return index;
        }

        /**
         * Pops samples from the end while their tick is after the cutoff and returns how many
         * went; the arrays are not cleared.
         */
        int discardAfter(int tick) {
            int before = count;
            while (count > 0 && ticks[count - 1] > tick) {
                count--;
            }
            return before - count;
        }

        IIII at(double renderTicks) {
            return at(renderTicks, null, 0.0D);
        }

        IIII at(double renderTicks, IIII previous, double previousTick) {
            // An empty track falls back to the caller's snapshot, which may be null.
            if (count == 0) {
                return previous;
            }
            if (renderTicks <= ticks[0]) {
                // Blending from the earlier snapshot needs it to lie before the first sample and
                // the requested time not to be before it; the 1.0E-6 margin accepts a request
                // equal to previousTick despite rounding.
                if (previous != null && previousTick < ticks[0] && renderTicks > previousTick - 1.0E-6D) {
                    double fraction = (renderTicks - previousTick) / (ticks[0] - previousTick);
                    IIII next = frame(0, 0, 0.0D);
                    // Health and flying switch to the first sample's values once the blend passes
                    // halfway.
                    return new IIII(previous.do_().lerp(next.do_(), fraction), Mth.rotLerp((float)fraction, previous.do__2(), next.do__2()),
                            Mth.lerp((float)fraction, previous.if_(), next.if_()), fraction < 0.5D ? previous.for_() : next.for_(),
                            fraction < 0.5D ? previous.do__3() : next.do__3());
                }
                return frame(0, 0, 0.0D);
            }
            // Times at or after the newest sample hold its state without extrapolating.
            if (renderTicks >= ticks[count - 1]) {
                return frame(count - 1, count - 1, 0.0D);
            }
            // Binary search keeps ticks[low] <= renderTicks < ticks[high]. Example: ticks 10, 14,
            // 15, 20 at 17.5 ends with low 2 and high 3, giving fraction (17.5 - 15) / 5 = 0.5.
            int low = 0;
            int high = count - 1;
            while (high - low > 1) {
                int middle = (low + high) >>> 1;
                if (ticks[middle] <= renderTicks) {
                    low = middle;
               } else {
                    high = middle;
               }
            }
            // The divisor is kept at least one tick.
            double span = Math.max(1.0D, ticks[high] - ticks[low]);
            return frame(low, high, (renderTicks - ticks[low]) / span);
        }

        /**
         * Position and pitch interpolate linearly and yaw along the shorter arc; health and flying
         * come from whichever endpoint the fraction is closer to, the lower one below 0.5.
         */
        private IIII frame(int lower, int upper, double fraction) {
            float remainder = (float)fraction;
            return new IIII(new Vec3(originX + Mth.lerp(fraction, relX[lower], relX[upper]), originY + Mth.lerp(fraction, relY[lower], relY[upper]),
                    originZ + Mth.lerp(fraction, relZ[lower], relZ[upper])), Mth.rotLerp(remainder, yRots[lower], yRots[upper]),
                    Mth.lerp(remainder, xRots[lower], xRots[upper]), fraction < 0.5D ? healths[lower] : healths[upper],
                    ((fraction < 0.5D ? flags[lower] : flags[upper]) & 1) != 0);
        }

        private static Object NT(java.lang.invoke.MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
            // Same decoding as Ll but with its own seed constant, and the lookup class here is
            // IIIl.
            int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x970013EC;
            char[] data = encoded.toCharArray();
            for (int i = 0; i < data.length; i++) {
                key = key * 1103515245 + 12345;
                data[i] ^= (char) (key >>> 16);
            }
            if (type == long.class) {
                return ((long) data[0] << 48) | ((long) data[1] << 32) | ((long) data[2] << 16) | data[3];
            }
            if (type == int.class) {
                return (data[0] << 16) | data[1];
            }
            return new String(data).intern();
        }

        /**
         * Cached in slot 10 through this class's own bootstrapHandle, so the value is decoded with
         * NT rather than Ll.
         */
        private static int linkedConstant9() {
            Linkage linkage = Linkage.cells.get(10);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "LdqL", int.class, "\u02cc\uf33e"), null);
                } catch (LinkageError thrown) {
                    linkage = Linkage.keep(10, null, thrown);
                }
            }
            return (int)linkage.get();
        }

        /**
         * Shadows the outer bootstrapHandle inside IIIl, resolving NT once into slot 11.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage linkage = Linkage.cells.get(11);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(11, MethodHandles.lookup().findStatic(IIIl.class, "NT", bootstrapType()), null);
                } catch (ReflectiveOperationException thrown) {
                    linkage = Linkage.keep(11, null, Linkage.failure(thrown));
                } catch (LinkageError thrown) {
                    linkage = Linkage.keep(11, null, thrown);
                }
            }
            return (MethodHandle)linkage.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] args = new Class<?>[4];
            args[0] = MethodHandles.Lookup.class;
            args[1] = String.class;
            args[2] = Class.class;
            args[3] = String.class;
            return MethodType.methodType(Object.class, args);
        }
    }

    /**
     * Holds one resolved value or the error from resolving it; a single shared array of twelve
     * slots serves both the outer class and IIIl.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win when threads race, and the slot's
            // current entry is returned, so every caller sees the same value or error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is rethrown on every access rather than retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The handle must take a Lookup first and at least two parameters; arguments[2] is the
         * requested type.
         */
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the requested type makes invoke convert
                // it to that type, so a result of the wrong kind fails here rather than at the
                // caller's cast.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }

        /**
         * Maps a reflective exception to the LinkageError subclass for the same problem, or reuses
         * a LinkageError already in the cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                failure = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(thrown.getMessage());
            }
            // The original cause is attached when there is one, otherwise the reflective exception
            // itself.
            failure.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return failure;
        }
    }
}
