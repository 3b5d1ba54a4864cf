/*
 * Holds the state of an entity kept outside Minecraft's Entity hierarchy: position, previous-tick
 * position and yaw for render interpolation, tick counters, a removal flag, and a client/server
 * side fixed at construction. On the server, setPos, teleportTo and remove first pass a key string
 * to l11I.do__7 and return without effect when it yields true. The client-only lerpTo and
 * readSpawnData instead call TamperWatch.trespass and return when run on the server. The key
 * strings and BREAK_SEED come from static loaders that run a method-handle bootstrap once and
 * cache each result or failure in a Linkage slot.
 */
package cyou.rimuru.mrityu.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract sealed class BaseEntity permits II1l {

    /**
     * Resolved during class initialisation through Linkage slot 0; a stored LinkageError is
     * rethrown here and escapes the static initialiser.
     */
    public static final int BREAK_SEED = loadBreakSeed();

    private final UUID uuid;
    private final int id;
    protected Level level;
    private final RandomSource random = RandomSource.create();
    private double x, y, z;
    /**
     * Previous-tick position: interpolateTick copies x, y, z here before moving, and getPosition
     * blends from these to the current position.
     */
    public double for_, int_, new_;
    public float else_, enum_, yHeadRot, char__2, yBodyRot;
    /**
     * catch_ goes up by one on every tick or interpolateTick, while class_ counts down and stops
     * at zero.
     */
    public int catch_, class_;
    public int extraState;
    private boolean removed;
    private final boolean clientSide;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot;
    private int lerpSteps;
    int false_;
    final Set<UUID> trackedUuids = new HashSet<>();
    byte[] do__9;
    double try_, byte_, case__2;
    float long_;
    int final_, float_;

    /**
     * clientSide is read from the level once, so later assignments to the protected level field do
     * not change which side the checks below assume.
     */
    protected BaseEntity(Level level, UUID uuid, int id) {
        this.level = level;
        this.uuid = uuid;
        this.id = id;
        this.clientSide = level.isClientSide();
    }

    protected final boolean isClientSide() {
        return clientSide;
    }

    public abstract int getMaxLife();

    public abstract float getWidth();

    public abstract float getHeight();

    /**
     * Example: a height of 3 gives an eye height of 2.55.
     */
    public float getEyeHeight() {
        return getHeight() * 0.85f;
    }

    public boolean canBreakBlocks() {
        return false;
    }

    public AABB getBoundingBox() {
        return makeBoundingBox();
    }

    public boolean hurt(ServerLevel level, DamageSource source, float amount, Vec3 attackAngle) {
        return false;
    }

    /**
     * The extra boolean is ignored; both overloads end in the four-argument form, which refuses
     * all damage unless overridden.
     */
    public boolean hurt(ServerLevel level, DamageSource source, float amount, Vec3 attackAngle, boolean b) {
        return hurt(level, source, amount, attackAngle);
    }

    public void tick() {
        catch_++;
        if (class_ > 0) {
            class_--;
        }
    }

    /**
     * Does the same counter updates as tick, so calling both in one tick would advance catch_
     * twice.
     */
    public void interpolateTick() {
        for_ = x;
        int_ = y;
        new_ = z;
        enum_ = else_;
        char__2 = yHeadRot;
        // Move a fraction of the remaining distance towards the lerp target each tick
        if (lerpSteps > 0) {
            // With lerpSteps set to 2 by lerpTo, the first tick covers half the remaining distance
            // and the second covers all of it. Example: x 0 to target 10 gives 5, then 10.
            double step = 1.0 / lerpSteps;
            x += (lerpX - x) * step;
            y += (lerpY - y) * step;
            z += (lerpZ - z) * step;
            // wrapDegrees takes the short way round. Example: yaw 170 towards -170 wraps the
            // difference to 20, so half a step gives 180, not 0.
            float rot = else_ + Mth.wrapDegrees(lerpYRot - else_) * (float) step;
            else_ = yHeadRot = yBodyRot = rot;
            lerpSteps--;
        }
        catch_++;
        if (class_ > 0) {
            class_--;
        }
    }

    public abstract void writeSpawnData(RegistryFriendlyByteBuf buf);

    protected abstract void readAdditional(RegistryFriendlyByteBuf buf);

    public boolean isPickable() {
        return false;
    }

    public final UUID getUuid() {
        return uuid;
    }

    public final int getId() {
        return id;
    }

    public final Level getLevel() {
        return level;
    }

    public final RandomSource getRandom() {
        return random;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final double getZ() {
        return z;
    }

    public final Vec3 position() {
        return new Vec3(x, y, z);
    }

    public final Vec3 getPosition(float partialTick) {
        // partialTick 0 gives the previous-tick position and 1 gives the current one.
        return new Vec3(Mth.lerp(partialTick, for_, x), Mth.lerp(partialTick, int_, y), Mth.lerp(partialTick, new_, z));
    }

    public final BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public final float getYRot() {
        return else_;
    }

    public void setYaw(float t) {
        else_ = yHeadRot = yBodyRot = t;
    }

    public final float getBbWidth() {
        return getWidth();
    }

    public final float getBbHeight() {
        return getHeight();
    }

    public final AABB makeBoundingBox() {
        double hw = getWidth() * 0.5;
        // The box is centred horizontally and rests on y. Example: width 2, height 3 at (0, 64, 0)
        // spans (-1, 64, -1) to (1, 67, 1).
        return new AABB(x - hw, y, z - hw, x + hw, y + getHeight(), z + hw);
    }

    public final Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public final Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    public void setPos(double px, double py, double pz) {
        // On the client the position is always written; on the server a true result from
        // l11I.do__7 leaves it unchanged.
        if (!clientSide && l11I.do__7(loadSetPosKey())) {
            return;
        }
        this.x = px;
        this.y = py;
        this.z = pz;
    }

    public final void setPos(Vec3 p) {
        setPos(p.x, p.y, p.z);
    }

    public void teleportTo(Vec3 p) {
        if (!clientSide && l11I.do__7(loadTeleportKey())) {
            return;
        }
        setPos(p);
        // Setting the previous position too keeps getPosition from blending across the jump;
        // false_ counts each teleport that gets past the check.
        for_ = p.x;
        int_ = p.y;
        new_ = p.z;
        false_++;
    }

    public final double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public final double distanceToSqr(Vec3 p) {
        return distanceToSqr(p.x, p.y, p.z);
    }

    public final double do__17(Entity entity) {
        return distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
    }

    public final double distanceTo(Entity entity) {
        // Square root of the squared distance from do__17, so it is never negative.
        return Math.sqrt(do__17(entity));
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void remove() {
        // Only the server path can be refused; removeIfClient is the client-side way to set the
        // flag.
        if (!clientSide && l11I.do__7(loadRemoveKey())) {
            return;
        }
        removed = true;
    }

    // Client only: either snaps straight to the target or interpolates towards it over two ticks
    public final void lerpTo(double px, double py, double pz, float yaw, boolean skipInterpolation, boolean wrapTeleport) {
        if (!clientSide) {
            TamperWatch.trespass(loadLerpKey());
            return;
        }
        // Both the current and previous position and yaw are set, and lerpSteps is cleared so a
        // pending interpolation does not pull the entity back.
        if (skipInterpolation || wrapTeleport) {
            x = px;
            y = py;
            z = pz;
            for_ = px;
            int_ = py;
            new_ = pz;
            else_ = yaw;
            enum_ = yaw;
            yHeadRot = yaw;
            char__2 = yaw;
            yBodyRot = yaw;
            lerpSteps = 0;
        } else {
            lerpX = px;
            lerpY = py;
            lerpZ = pz;
            lerpYRot = yaw;
            lerpSteps = 2;
        }
    }

    /**
     * Three VarInts in this order; readCounters must read them in the same order.
     */
    final void writeCounters(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(catch_);
        buf.writeVarInt(class_);
        buf.writeVarInt(extraState);
    }

    final void readCounters(RegistryFriendlyByteBuf buf) {
        catch_ = buf.readVarInt();
        class_ = buf.readVarInt();
        extraState = buf.readVarInt();
    }

    /**
     * The buffer must hold the three counters in writeCounters order, followed by whatever
     * readAdditional consumes.
     */
    public final void readSpawnData(RegistryFriendlyByteBuf buf) {
        if (!clientSide) {
            TamperWatch.trespass(loadReadKey());
            return;
        }
        readCounters(buf);
        readAdditional(buf);
    }

    public final void removeIfClient() {
        // On the server this does nothing.
        if (clientSide) {
            removed = true;
        }
    }

    // Bootstrap that XORs the encoded text with an LCG stream keyed on class and constant name
    private static Object decryptString(MethodHandles.Lookup l, String n, Class<?> type, String s) {
        // Since + binds tighter than ^, the key is (class-name hash * 31 + constant-name hash) XOR
        // 0x20298217, and int overflow wraps.
        int key = l.lookupClass().getName().hashCode() * 31 + n.hashCode() ^ 0x20298217;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each character advances a linear congruential step and is XORed with bits 16 to 31
            // of the new key; applying the same routine again restores the input.
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        // Characters pack big-endian, 16 bits each, zero-extended. Example: for int, chars 0x0001
        // and 0x0002 give 0x00010002 = 65538. A long needs at least four characters and an int at
        // least two.
        if (type == long.class) return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
        if (type == int.class) return (chars[0] << 16) | chars[1];
        return new String(chars).intern();
    }

    private static int loadBreakSeed() {
        // If another thread stored slot 0 first, keep returns that stored entry, so every caller
        // sees the same value or error.
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.constant(lookupHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError linkageError) {
                link = Linkage.keep(0, null, linkageError);
            }
        }
        return (int) link.get();
    }

    private static MethodHandle lookupHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                // Slot 1 caches the handle to a static method of this class whose type comes from
                // lookupType; every string and int loader goes through it.
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(BaseEntity.class, "", lookupType()), null);
            } catch (ReflectiveOperationException reflective) {
                // A reflective exception is turned into the matching LinkageError before caching,
                // so later calls rethrow it.
                link = Linkage.keep(1, null, Linkage.failure(reflective));
            } catch (LinkageError linkageError) {
                link = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType lookupType() {
        // Matches decryptString's parameters: lookup, constant name, wanted type and encoded text,
        // returning Object.
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, params);
    }

    private static String loadSetPosKey() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                // Slots 2 to 6 hold, in order, the setPos, teleportTo, remove, lerpTo and
                // readSpawnData keys.
                link = Linkage.keep(2, Linkage.constant(lookupHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError linkageError) {
                link = Linkage.keep(2, null, linkageError);
            }
        }
        return (String) link.get();
    }

    private static String loadTeleportKey() {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.constant(lookupHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError linkageError) {
                link = Linkage.keep(3, null, linkageError);
            }
        }
        return (String) link.get();
    }

    private static String loadRemoveKey() {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, Linkage.constant(lookupHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError linkageError) {
                link = Linkage.keep(4, null, linkageError);
            }
        }
        return (String) link.get();
    }

    private static String loadLerpKey() {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.constant(lookupHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError linkageError) {
                link = Linkage.keep(5, null, linkageError);
            }
        }
        return (String) link.get();
    }

    private static String loadReadKey() {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6, Linkage.constant(lookupHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError linkageError) {
                link = Linkage.keep(6, null, linkageError);
            }
        }
        return (String) link.get();
    }

    // Caches each lazily resolved constant or its linkage failure in a fixed slot
    private static final class Linkage {
        /**
         * Seven slots, indices 0 to 6, one for each loader above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int i, Object value, LinkageError error) {
            // Only the first store into an empty slot succeeds; a losing thread's entry is
            // discarded and the winner's is returned.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        Object get() {
            // A failed resolution fails again on each later call instead of retrying.
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The first argument must be a Lookup and there must be at least two parameters,
                // or resolution fails.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // Passing the result through identity of the wanted type converts it to that type,
                // so a mismatched result fails here as a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, IncompatibleClassChangeError by default, and the cause is kept for stack
            // traces.
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
