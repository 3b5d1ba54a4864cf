/*
 * Blends a head-look rotation toward a target entity into a bone pose for a rigged entity, keeping
 * per-entity smoothing state between frames. Four bone indices are resolved once, lazily, by
 * passing decoded string constants to the rig object from I1II.getRig, and each constant is decoded
 * on first use and cached in a Linkage$ cell. do__4 measures yaw and pitch from the entity's
 * facing to the target's eyes, eases stored angles and a blend weight toward them by elapsed time,
 * then mixes them into the pose arrays. Pose arrays hold three values per bone, addressed as bone
 * * 3.
 */
package cyou.rimuru.mrityu.client.boss;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class III1 {
    /**
     * Yaw clamp in degrees on both sides; it also scales the pitch ceiling and the roll share.
     */
    private static final double MAX_YAW = 25.0;
    private static final double PITCH_BASE = 10.0;
    /**
     * Used negated as the pitch floor, so pitch never drops below -8.
     */
    private static final double MIN_PITCH = 8.0;
    private static final double SEVEN = 7.0;
    private static final double ROTATION_CAP = 18.0;
    private static final double YAW_SHARE_A = 0.53;
    private static final double YAW_SHARE_D = 0.4;
    private static final double ROLL_SHARE_C = 1.8;
    private static final double PITCH_SHARE_A = 0.1;
    /**
     * FIVE, SPEED_DIVISOR and SIX are time constants of the exponential easing for yaw and pitch,
     * roll, and weight.
     */
    private static final double FIVE = 5.0;
    private static final double SPEED_DIVISOR = 1.5;
    private static final double SIX = 6.0;
    /**
     * Keyed by entity.do__2; the whole map is cleared once it holds more than 32 entries and a new
     * entity arrives.
     */
    private static final Int2ObjectOpenHashMap<LookState> LOOK_STATES = new Int2ObjectOpenHashMap<>();

    /**
     * A negative BONE_A marks the bones as unresolved; initBones sets it last, after the other
     * three.
     */
    private static int BONE_A = -1;
    private static int BONE_B;
    private static int BONE_C;
    private static int BONE_D;

    private III1() {}

    private static void initBones() {
        if (BONE_A >= 0) return;
        cyou.rimuru.mrityu.boss.rig.ModelRig il = I1II.getRig();
        BONE_B = il.boneIndex(constant$0());
        BONE_C = il.boneIndex(constant$1());
        BONE_D = il.boneIndex(constant$2());
        BONE_A = il.boneIndex(constant$3());
    }

    /**
     * True only for the four bones this class drives.
     */
    static boolean do__2(int boneIdx) {
        initBones();
        return boneIdx == BONE_A || boneIdx == BONE_B || boneIdx == BONE_C || boneIdx == BONE_D;
    }

    /** Caps the first rotation value of bone A. */
    static void do__3(cyou.rimuru.mrityu.boss.rig.BonePose pose) {
        initBones();
        // Math.min only lowers the value: 25 becomes 18, while -30 stays -30.
        pose.rotation[BONE_A * 3] = Math.min(ROTATION_CAP, pose.rotation[BONE_A * 3]);
    }

    /**
     * Returns the weight it applied, or 0 with the pose untouched when the weight is below 1e-4.
     */
    static float do__4(cyou.rimuru.mrityu.boss.II1l state, BossRenderState entity, double time, float partial, cyou.rimuru.mrityu.boss.rig.BonePose pose) {
        initBones();
        LookState look = LOOK_STATES.get(entity.bossId);
        // With no stored state dt is NaN, and every NaN comparison is false, so the next line
        // yields a reset.
        double dt = look == null ? Double.NaN : time - look.lastTime;
        // Also resets when time ran back 2 or more or jumped 10 or more; dt 0.05 keeps smoothing,
        // dt 12 snaps.
        boolean reset = dt > -2.0 && dt < 10.0 ? false : true;
        if (look == null) {
            // Clearing drops every entity's state, so all of them snap on their next call.
            if (LOOK_STATES.size() > 32) LOOK_STATES.clear();
            look = new LookState();
            LOOK_STATES.put(entity.bossId, look);
        }
        look.lastTime = time;
        // A small backward step in (-2, 0] is clamped to 0, so easing makes no progress that
        // frame.
        double lagSeconds = reset ? 0.0 : Math.max(0.0, dt);

        // No target when byte__3 is negative or byte__2 is true; otherwise it is looked up by that
        // id through do__8.
        Entity target = state.getTargetEntityId() < 0 || state.isDefeated() ? null : state.getLevel().getEntity(state.getTargetEntityId());
        double yaw = 0.0;
        double pitch = 0.0;
        boolean seen = false;
        if (target != null) {
            Vec3 target1 = target.getEyePosition(partial);
            Vec3 origin = new Vec3(entity.x, entity.y + 18.110509278267976, entity.z);
            double toX = target1.x - origin.x;
            double toY = target1.y - origin.y;
            double toZ = target1.z - origin.z;
            // Rotates the offset into the entity's frame by its facing angle entity.do_ in
            // degrees.
            double facing = Math.toRadians(entity.yaw);
            double forward = toX * Math.cos(facing) + toZ * Math.sin(facing);
            double side = -toX * Math.sin(facing) + toZ * Math.cos(facing);
            double horizontal = Math.hypot(forward, side);
            // Targets within 0.5 horizontally count as unseen, which keeps atan2 away from a
            // near-zero vector.
            if (horizontal > 0.5) {
                seen = true;
                // atan2(forward, side): forward 0 and side 10 give yaw 0; forward 10 and side 10
                // give 45, clamped to 25.
                yaw = Math.max(-MAX_YAW, Math.min(MAX_YAW, Math.toDegrees(Math.atan2(forward, side))));
                // Pitch is the negated elevation, clamped to [-8, 10 - 3*|yaw|/25]; at |yaw| 25
                // the ceiling is 7, and a target 5 up at horizontal 5 gives -45, clamped to -8.
                pitch = Math.max(-MIN_PITCH, Math.min(PITCH_BASE + -3.0 * Math.abs(yaw) / MAX_YAW, -Math.toDegrees(Math.atan2(toY, horizontal))));
                // With almost no previous weight the stored angles are stale, so they snap instead
                // of easing from them.
                if (!reset && look.weight >= 0.001) {
                    // For lag 0.05 this is 1 - exp(-0.01), about 1% per call; roll uses divisor
                    // 1.5, about 3.3%.
                    double follow = 1.0 - Math.exp(-lagSeconds / FIVE);
                    look.yaw += (yaw - look.yaw) * follow;
                    look.pitch += (pitch - look.pitch) * follow;
                    look.roll += (yaw - look.roll) * (1.0 - Math.exp(-lagSeconds / SPEED_DIVISOR));
                } else {
                    look.yaw = yaw;
                    look.pitch = pitch;
                    look.roll = yaw;
                }
            }
        }
        // Weight eases toward 1 while the target is seen and toward 0 otherwise, and jumps
        // straight there on reset.
        double want = !seen ? 0.0 : 1.0;
        look.weight = reset ? want : look.weight + (want - look.weight) * (1.0 - Math.exp(-lagSeconds / SIX));
        double weight = look.weight;
        if (weight < 1.0E-4) return 0.0f;
        double keep = 1.0 - weight;
        int boneAIndex = BONE_A * 3;
        int boneBIndex = BONE_B * 3;
        int boneCIndex = BONE_C * 3;
        int boneDIndex = BONE_D * 3;
        // Each channel is lerped by weight: pose 4, pitch 8 at weight 0.25 gives 4*0.75 + 8*0.25 =
        // 5; at weight 1 the old value is discarded.
        pose.rotation[boneAIndex] = pose.rotation[boneAIndex] * keep + look.pitch * weight;
        // Bones A and B take -0.53 and -0.47 of the yaw, together -1, while bone D adds +0.4.
        pose.rotation[boneAIndex + 1] = pose.rotation[boneAIndex + 1] * keep - YAW_SHARE_A * look.yaw * weight;
        // Channels written only with keep just fade toward zero as the weight rises.
        pose.rotation[boneAIndex + 2] = pose.rotation[boneAIndex + 2] * keep;
        // Only upward pitch feeds this if_ channel: pitch 8 at full weight subtracts 0.8.
        pose.position[boneAIndex + 2] = pose.position[boneAIndex + 2] * keep - PITCH_SHARE_A * Math.max(0.0, look.pitch) * weight;
        pose.rotation[boneBIndex] = pose.rotation[boneBIndex] * keep;
        pose.rotation[boneBIndex + 1] = pose.rotation[boneBIndex + 1] * keep - 0.47 * look.yaw * weight;
        pose.rotation[boneBIndex + 2] = pose.rotation[boneBIndex + 2] * keep;
        // Roll is scaled by 1.8 / 25, so roll 25 adds 1.8 at full weight.
        pose.position[boneCIndex] = pose.position[boneCIndex] * keep + ROLL_SHARE_C * look.roll / MAX_YAW * weight;
        pose.rotation[boneDIndex + 1] = pose.rotation[boneDIndex + 1] * keep + YAW_SHARE_D * look.yaw * weight;
        return (float)weight;
    }

    /** Decodes a stored constant with a key derived from the calling class and the constant's name. */
    private static Object Ww(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // ^ binds looser than +, so the XOR key applies to the whole sum.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xdba6927b;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Each step of the linear congruential sequence masks one char with its upper 16 bits.
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        // A long takes the first four chars, 16 bits each, high first; an int takes two.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Cell 0; a failed decode is cached as well and rethrown on every later call.
     */
    private static String constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "ZP", String.class,
                        "\u53ee\u96f0\uf00a\u128a"), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 holds the handle to Ww shared by every constant; reflective failures become
     * LinkageErrors so they can be cached.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(III1.class, "Ww", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match Ww's signature exactly, or findStatic fails.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2, resolved like constant$0.
     */
    private static String constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "Rx", String.class, "\u1eaa\ueb6d\u644d"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3, resolved like constant$0.
     */
    private static String constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "xUDe", String.class,
                        "\u9c48\uacf8\ue84d\ud967"), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 4, resolved like constant$0.
     */
    private static String constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "fX", String.class,
                        "\u1229\uaa79\ub288\u4490"), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static final class LookState {
        /**
         * NaN until the first call, so a new state always resets.
         */
        double lastTime = Double.NaN;
        double yaw;
        double pitch;
        double roll;
        double weight;
    }

    /** Caches each lazily resolved constant, or the linkage failure it produced. */
    private static final class Linkage$ {
        /**
         * Cells 0, 2, 3 and 4 hold constants; cell 1 holds the handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result, so racing threads all read the same winner
         * back.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and requires a CallSite whose target type equals arguments[2]; other
         * Throwables are wrapped in BootstrapMethodError.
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
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The identity handle casts or unboxes the result to arguments[2]; a mismatch surfaces as
         * BootstrapMethodError.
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
         * Prefers an existing LinkageError cause, else maps the exception kind to the matching
         * error.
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

        /**
         * The unchecked generic cast rethrows any Throwable without declaring it; the return type
         * allows throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
