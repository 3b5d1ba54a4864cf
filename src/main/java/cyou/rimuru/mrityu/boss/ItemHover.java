/*
 * Holds boss drop item entities still in the air and then lowers them to a floor height, using one
 * static list that spawn fills and the end-of-server-tick handler drains. spawn spreads the drops
 * in a row, turns off gravity and pickup, and records each item's column and floor. tick bobs each
 * item for its first 30 ticks, eases it down, and restores gravity and pickup when it reaches its
 * floor. register must run once to attach both handlers. Some int constants come from a bootstrap
 * method handle, and each getter caches its result or its LinkageError in an atomic slot.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.lIlII;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Holds dropped items in the air above the boss anchor: they bob in place for 30 ticks, then
 * sink to the ground below them. Gravity and pickup come back once an item has landed. */
public final class ItemHover {
    private ItemHover() {}

    /**
     * Computed by hoverTicks during class initialization, so a LinkageError from the bootstrap
     * propagates out of ItemHover's initialization.
     */
    static final int HOVER_TICKS = hoverTicks();

    static final int PICKUP_DELAY = pickupDelay();

    /** Largest downward step per tick while sinking. */
    static final double SINK_SPEED = 0.10;

    static final int SETTLE_TICKS = settleTicks();

    /** Drop height above the anchor position. **/
    static final double LIFT_HEIGHT = 2.0;

    static final double ITEM_SPACING = 1.4;

    /**
     * ArrayList has no synchronization, so spawn, tick and the stopping handler need to run on the
     * same server thread.
     */
    private static final List<HoveringItem> hovering = new ArrayList<>();

    /** Register the drop hover on the server-end tick stream. **/
    public static void register() {
        // Runs tick once per server tick, so timing counts server ticks across all levels, not
        // per-level ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> tick());

        /* Once the server has stopped, give items still hovering their gravity and pickup back. */
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Returns early unless isStopped() already reports true; only then are the remaining
            // items restored and the list emptied.
            if (!server.isStopped()) return;
            for (HoveringItem h : hovering) {
                if (h.entity.isRemoved()) continue;

                // Items whose column had no ground keep gravity off, and items that had ground get
                // it back.
                h.entity.setNoGravity(h.noFloor);
                h.entity.setPickUpDelay(10);
            }
            // Clearing drops the entity references, so a later server start in the same JVM begins
            // with an empty list.
            hovering.clear();
        });
    }

    /** Lines the drops up across the anchor's facing, freezes them in the air and starts the hover. **/
    static void spawn(ServerLevel sl, II1l a, List<ItemEntity> drops) {
        // An empty list positions nothing and plays no sound.
        if (drops.isEmpty()) return;
        // Items start LIFT_HEIGHT (2 blocks) above the anchor's first drop position.
        Vec3 pos = a.getDropPos(II1l.FIRST_ANCHOR).add(0, LIFT_HEIGHT, 0);
        float y = a.else_;
        // Horizontal unit vector from an angle in degrees: an angle of 0 gives (1, 0, 0) and 90
        // gives about (0, 0, 1).
        Vec3 fwd = new Vec3(Math.cos(Math.toRadians(y)), 0, Math.sin(Math.toRadians(y)));
        for (int i = 0; i < drops.size(); i++) {
            ItemEntity it = drops.get(i);
            // Offsets are centred on pos: 3 drops get -1.4, 0 and +1.4 along fwd, and 2 drops get
            // -0.7 and +0.7.
            double off = (i - (drops.size() - 1) * 0.5) * ITEM_SPACING;
            double x = pos.x + fwd.x * off, z = pos.z + fwd.z * off;
            double top = TimedBossEvent.groundHeight(sl, x, z);
            // Ground at or below the level's minimum Y counts as no ground and becomes NaN, which
            // sets noFloor.
            double g = top > sl.getMinY() ? top : Double.NaN;
            boolean noFloor = Double.isNaN(g);

            // The floor is never above the start height: with ground it is min(ground, start y);
            // without ground it is the nearest player's feet, or 6 blocks below the start if no
            // player is within 96 blocks.
            double floor = noFloor ? nearestPlayerFloor(sl, pos, pos.y - 6.0) : Math.min(g, pos.y);
            it.setNoGravity(true);
            // A delay of 1200 ticks outlasts the hover; tick lowers it to 10 on landing.
            it.setPickUpDelay(1200);
            it.setUnlimitedLifetime();     // no despawn sneaking in mid-hover
            it.setDeltaMovement(Vec3.ZERO);
            // Every item starts at the same pos.y, whatever the ground under it.
            it.setPos(x, pos.y, z);
            hovering.add(new HoveringItem(it, x, z, floor, noFloor));
        }
        // One sound plays per spawn call, at the centre of the row.
        sl.playSound(null, pos.x, pos.y, pos.z, lIlII.SOUND_51,
                SoundSource.HOSTILE, 4.0F, 1.0F);
    }

    /**
     * Per-item hover state: x, z and floorY are fixed at spawn, and ticks counts server ticks
     * since then.
     */
    private static final class HoveringItem {
        final ItemEntity entity;
        final double x, z, floorY;
        final boolean noFloor;
        /**
         * Incremented before it is read, so the first tick sees 1.
         */
        int ticks;

        HoveringItem(ItemEntity e, double x, double z, double f, boolean n) {
            this.entity = e;
            this.x = x;
            this.z = z;
            this.floorY = f;
            this.noFloor = n;
        }
    }

    /** Floor for items with no ground below them: the feet of the nearest player within 96 blocks. **/
    private static double nearestPlayerFloor(ServerLevel sl, Vec3 from, double fallback) {
        Player best = null;
        // Starting at 96 squared means only players strictly closer than 96 blocks count, and
        // comparing squared distances avoids a square root.
        double bestD = 96.0 * 96.0;
        for (Player p : sl.players()) {
            double d = p.distanceToSqr(from);
            if (d < bestD) { bestD = d; best = p; }
        }
        /* REST AT THE PLAYER'S FEET ONLY IF BELOW THE DROP's APEX; CEILING DROPS KEEP THEIR APEX. */
        return best != null ? Math.min(best.getY(), from.y) : fallback;
    }

    private static void tick() {
        // An explicit iterator lets finished or removed entries be dropped mid-loop without a
        // ConcurrentModificationException.
        var it = hovering.iterator();
        while (it.hasNext()) {
            HoveringItem h = it.next();
            ItemEntity ie = h.entity;
            // Entities that other code has removed leave the list at once.
            if (ie.isRemoved()) { it.remove(); continue; }
            h.ticks++;
            // Velocity is zeroed every tick and positions are set directly, so while an item is
            // tracked it moves only through this method.
            ie.setDeltaMovement(Vec3.ZERO);
            ie.needsSync = true;

            // Each tick adds 0.004 × sin(ticks × 0.3) to the current y, so the height drifts by at
            // most 0.004 per tick; over 30 ticks the angle runs from 0.3 to 9.0 radians.
            if (h.ticks <= 30) {
                /* First 30 ticks: a small bob in place */
                ie.setPos(h.x, ie.getY() + 0.004 * Math.sin(h.ticks * 0.3), h.z);
                continue;
            }

            // phase ramps from 0 to 1 over 20 ticks: tick 31 gives 0.05 (a step of 0.005), and
            // from tick 50 the step is the full 0.10.
            double phase = Math.min(1.0, (h.ticks - 30) / 20.0);
            // Clamped at floorY, so the item never passes below its floor.
            double y = Math.max(h.floorY, ie.getY() - SINK_SPEED * phase);
            ie.setPos(h.x, y, h.z);

            // The 0.001 tolerance catches the clamped value; an item whose floor equals its start
            // height lands on tick 31.
            if (y <= h.floorY + 1e-3) {
                /* Landed: pickable again, landing sound, done falling. */
                ie.setNoGravity(h.noFloor);
                // The item can be picked up 10 ticks after landing.
                ie.setPickUpDelay(10);
                // playSound is called on the ServerLevel, so no sound plays if the item's level is
                // not one.
                if (ie.level() instanceof ServerLevel sl)
                    sl.playSound(null, h.x, y, h.z, lIlII.SOUND_52,
                            SoundSource.HOSTILE, 2.5F, 1.0F);
                // From here the entity is no longer tracked and moves under normal physics, unless
                // gravity stayed off.
                it.remove();
            }
        }
    }

    /**
     * Advances a 32-bit linear congruential sequence once per char and XORs the high 16 bits of
     * each step into that char. The seed comes from the caller class name's hash, the name
     * argument's hash and a fixed mask. For long, the first four decoded chars are packed high to
     * low; for int, the first two. Any other type gets the interned string. The payload therefore
     * needs at least four chars for long and two for int.
     */
    private static Object PRS(MethodHandles.Lookup lookup, String unused, Class<?> type, String payload) {
        // + binds tighter than ^, so the mask is XORed with the whole sum.
        int accumulator = (lookup.lookupClass().getName().hashCode() * 31)
                + unused.hashCode() ^ 0x53672fb9;

        int length = payload.length();
        char[] chars = payload.toCharArray();
        int index = 0;

        for (; index < length; index++) {
            accumulator = accumulator * 0x41c64e6d + 12345;
            chars[index] ^= accumulator >>> 16;
        }

        if (type == long.class) {
            return ((long) chars[0] << 48)
                    | ((long) chars[1] << 32)
                    | ((long) chars[2] << 16)
                    | chars[3];
        }

        if (type == int.class) {
            return (chars[0] << 16) | chars[1];
        }

        return new String(chars).intern();
    }

    /**
     * Reads slot 0. On the first call it invokes the bootstrap through Linkage.constant with
     * int.class as the target type and stores either the value or the LinkageError. Later calls
     * return the same int or rethrow the same error.
     */
    private static int hoverTicks() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(0, null, bootstrapFailure);
            }
        }
        // The cast unboxes the Integer returned by identity(int.class).
        return (int) linkage.get();
    }

    /**
     * Resolves the static bootstrap method of type (Lookup, String, Class, String)Object once and
     * caches it in slot 1. Reflective failures are converted by Linkage.failure and cached too.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle resolved = MethodHandles.lookup().findStatic(
                        ItemHover.class, "", bootstrapType());
                linkage = Linkage.keep(1, resolved, null);
            } catch (ReflectiveOperationException resolutionFailure) {
                linkage = Linkage.keep(1, null, Linkage.failure(resolutionFailure));
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(1, null, bootstrapFailure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as hoverTicks, on slot 2.
     */
    private static int pickupDelay() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(2, null, bootstrapFailure);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Same pattern as hoverTicks, on slot 3.
     */
    private static int settleTicks() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.constant(
                        bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError bootstrapFailure) {
                linkage = Linkage.keep(3, null, bootstrapFailure);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Write-once cells for lazily computed results; each slot keeps the first Linkage stored,
     * which holds either a value or an error.
     */
    private static final class Linkage {
        /**
         * Slots 0, 2 and 3 hold the int constants, and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            Linkage candidate = new Linkage(value, error);
            // compareAndSet from null lets only the first writer win a race; losers read back and
            // return the winner, so every caller sees one outcome.
            cells.compareAndSet(slot, null, candidate);
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on every access rather than retried.
                throw error;
            }
            return value;
        }

        /**
         * Expects the bootstrap to return a CallSite whose target type equals arguments[2]. A
         * ClassCastException or WrongMethodTypeException thrown here is caught by the Throwable
         * branch and wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object bound = bootstrap.invokeWithArguments(arguments);
                if (!(bound instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite call = (CallSite) bound;
                if (!call.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error invocationFailure) {
                throw pass(invocationFailure);
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        /**
         * Checks that the bootstrap has at least two parameters with a Lookup first, invokes it,
         * and converts the result to the Class in arguments[2]. Errors pass through unchanged, and
         * any other throwable becomes BootstrapMethodError, which callers catch as a LinkageError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) arguments[2];
                Object value = bootstrap.invokeWithArguments(arguments);
                // identity(type) boxes or casts the result to the requested type; a value that
                // does not fit throws, and the outer catch wraps it.
                return MethodHandles.identity(type).invoke(value);
            } catch (Error invocationFailure) {
                throw pass(invocationFailure);
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors, anything
         * else becomes IncompatibleClassChangeError, and the original cause, or the exception
         * itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException resolutionFailure) {
            if (resolutionFailure.getCause() instanceof LinkageError) {
                return (LinkageError) resolutionFailure.getCause();
            }

            LinkageError result = new IncompatibleClassChangeError(resolutionFailure.getMessage());
            if (resolutionFailure instanceof IllegalAccessException) {
                result = new IllegalAccessError(resolutionFailure.getMessage());
            }
            if (resolutionFailure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(resolutionFailure.getMessage());
            }
            if (resolutionFailure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(resolutionFailure.getMessage());
            }
            result.initCause(resolutionFailure.getCause() == null
                    ? resolutionFailure : resolutionFailure.getCause());
            return result;
        }

        /**
         * The unchecked generic cast rethrows any throwable unwrapped, while the RuntimeException
         * return type lets callers write throw pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
