/*
 * Draws one attack's telegraph cues, its screen-space trail effects and its icon, working from a
 * MoveDefinition and the live attack state. For each hit group whose shape is a Circle, the
 * group's linked point is moved down to the ground surface. renderMarkers then schedules model
 * cues on the tick timeline, while addScreenEffects fills a front and a back trail buffer and
 * picks one glow position raised toward the camera's view line. Both paths use the same point
 * lookup, the same surface search and the AttackMath timing row chosen by the attack kind. Cue and
 * key strings come from lazily linked constants, each cached once in its own slot of a shared
 * atomic array.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import cyou.rimuru.mrityu.boss.attack.AttackMath;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;

/**
 * The two trail buffers are instance state reused by every addScreenEffects call, so each call
 * begins them and sets their headers before adding entries.
 */
public final class llll implements AttackRenderer {
    /**
     * Passed as the animation scale in both trail headers.
     */
    private static final float ANIM_SCALE = 1.25f;
    private static final double SIDE_OFFSET = 0.3;
    private static final double HEAD_OFFSET = 1.5;
    private static final double MAX_HEIGHT = 64.0;
    /**
     * Returned by iconSize.
     */
    private static final int SIZE = 24;
    /**
     * Turns a randomAt value into a yaw in radians when no stable direction exists.
     */
    private static final float TWO_PI = 6.2831855f;

    /**
     * Receives groups whose elapsed ticks are below the half-linger arm height; its header's last
     * argument is 0.
     */
    private final UniformBuffer frontTrail = new UniformBuffer(2);
    /**
     * Receives groups whose elapsed ticks are zero or more, up to the full arm height; its
     * header's last argument is 1.
     */
    private final UniformBuffer backTrail = new UniformBuffer(2);

    /**
     * Registers a fresh renderer under the key string from constant0.
     */
    public static void do__5(I1l1 registry) {
        registry.register(constant0(), new llll());
    }

    @Override
    public void drawTelegraph(IlIl state) {
        renderMarkers(state);
    }

    /**
     * For each usable Circle group, this plays four model cues at tick positions built from the
     * point's fixedAt and the group's do_() value, but only while the current tick lies inside
     * that group's window.
     */
    private void renderMarkers(IlIl state) {
        MoveDefinition attack = state.getAttack();
        II1l model = state.getTracker();
        boolean simpleAnim = state.isAirborne();
        int segmentCount = attack.groupCount(simpleAnim);
        // The ordinal of the timing row indexes every AttackMath tick table used below.
        int anim = AttackMath.TimingRow.of(attack.kind).ordinal();
        float renderStartY = state.getCurrent();

        // The opening cue is placed at the negated windup, on the same tick scale as the per-group
        // cues.
        model.playAtProgress(-attack.windup, constant1(), 1.0f, 1.0f);
        // animIndex advances before the time-window check, so a group gets the same sway entry
        // whether or not it is currently visible.
        int animIndex = 0;

        for (int segment = 0; segment < segmentCount; segment++) {
            MoveDefinition.HitGroup current = attack.group(simpleAnim, segment);
            if (!(current.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Circle spell)) {
                continue;
            }
            // A negative point index is clamped to 0, and an index at or past pointCount skips the
            // group.
            int visualSegment = Math.max(0, spell.do__9());
            if (visualSegment >= attack.pointCount()) {
                continue;
            }

            int modelBaseY = attack.point(visualSegment).fixedAt();
            int blockTopY = current.do_();
            // SWAY has six entries and cycles, so the seventh usable group reuses 1.00.
            float modelAnim = SWAY[animIndex++ % SWAY.length];

            // Visible from one tick before the base cue to seven ticks after the last cue; for
            // example, base 20 and top 30 show for current ticks from 19 to 37.
            if (renderStartY < modelBaseY - 1.0f || renderStartY > blockTopY + 7.0f) {
                continue;
            }

            Vec3 pos = surfacePos(state, visualSegment);
            // The four cues fire at the base tick, at the base plus the lead ticks, at the top
            // minus the close ticks, and at the top tick.
            model.playAtProgressAt(modelBaseY, constant2(), 1.0f, modelAnim, pos);
            model.playAtProgressAt(modelBaseY + AttackMath.MARK_LEAD_TICKS[anim], constant3(), 1.0f, modelAnim, pos);
            model.playAtProgressAt(blockTopY - AttackMath.CLOSE_MARK_TICKS[anim], constant4(), 1.0f, modelAnim, pos);
            model.playAtProgressAt(blockTopY, constant5(), 1.0f, modelAnim, pos);
        }
    }

    /**
     * Trail entries and the glow depend on armIntensity, the ticks elapsed since the group's do_()
     * tick.
     */
    @Override
    public void addScreenEffects(IlIl state, ScreenEffects callback) {
        MoveDefinition attack = state.getAttack();
        boolean simpleAnim = state.isAirborne();
        int segmentCount = attack.groupCount(simpleAnim);
        float renderStartY = state.getCurrent();

        AttackMath.TimingRow type = AttackMath.TimingRow.of(attack.kind);
        int index = type.ordinal();
        // Integer division halves LINGER; with HOLD 10, LINGER 6 and FADE 4, armHeight is 13 and
        // armHeightFull is 20.
        int armHeight = AttackMath.HOLD_TICKS[index] + AttackMath.LINGER_TICKS[index] / 2;
        int armHeightFull = AttackMath.HOLD_TICKS[index] + AttackMath.LINGER_TICKS[index] + AttackMath.FADE_TICKS[index];

        ClientLevel level = Minecraft.getInstance().level;
        // If there is no client level, the bottom defaults to -64.
        double worldMinY = level == null ? -64.0 : level.getMinY();
        // The world bottom is expressed relative to the camera's height.
        float armBottomY = (float) (worldMinY - IIIlI.getCameraPos().y);

        // Both buffers are begun and given headers before any add; the headers differ only in
        // their final argument.
        this.frontTrail.begin(state, 1.0f);
        this.frontTrail.setHeader(1, index, ANIM_SCALE, armBottomY, 0.0f);
        this.backTrail.begin(state, 1.0f);
        this.backTrail.setHeader(1, index, ANIM_SCALE, armBottomY, 1.0f);

        boolean nearMainBlock = false;
        Vec3 mainGlowPos = null;
        float mainGlowOpacity = 0.0f;
        // Starting at Integer.MIN_VALUE lets the first qualifying group win, and the strict
        // comparison below keeps the earlier group on ties.
        int highestMainSegmentY = Integer.MIN_VALUE;

        for (int segment = 0; segment < segmentCount; segment++) {
            MoveDefinition.HitGroup current = attack.group(simpleAnim, segment);
            if (!(current.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Circle curSpell)) {
                continue;
            }
            int visualSeg = Math.max(0, curSpell.do__9());
            if (visualSeg >= attack.pointCount()) {
                continue;
            }

            int segTopY = attack.point(visualSeg).fixedAt();
            int curTopY = segTopY + AttackMath.MARK_LEAD_TICKS[index];
            int curBottomY = current.do_();
            // This is negative before the group's do_() tick, which sends the group to the front
            // trail only.
            float armIntensity = renderStartY - curBottomY;
            // A group is skipped before its point's fixedAt tick and once it is past the full arm
            // height.
            if (renderStartY < segTopY || armIntensity > armHeightFull) {
                continue;
            }

            Vec3 pos = surfacePos(state, visualSeg);
            // randomAt is offset by 11 plus the segment so that each group gets its own value,
            // which is scaled by 64.
            float opacity = state.randomAt(11 + segment) * 64.0f;
            // Ticks elapsed since the lead mark of the segment.
            float headY = renderStartY - curTopY;

            float angle = trailYaw(state, visualSeg, pos, segment);
            // Front entries require armIntensity below armHeight, which includes negative values.
            if (armIntensity < armHeight) {
                this.frontTrail.add(pos, angle, headY, armIntensity, opacity, 1.0f);
            }

            // Back entries start at the group's do_() tick; within the first 4 ticks the group can
            // also supply the glow.
            if (armIntensity >= 0.0f) {
                this.backTrail.add(pos, angle, headY, armIntensity, opacity, 1.0f);
                if (armIntensity < 4.0f) {
                    nearMainBlock = true;
                    // The glow follows the group with the highest do_() tick; its opacity fades
                    // linearly, so armIntensity 1 gives 0.75.
                    if (curBottomY > highestMainSegmentY) {
                        mainGlowPos = pos;
                        mainGlowOpacity = 1.0f - armIntensity / 4.0f;
                        highestMainSegmentY = curBottomY;
                    }
                }
            }
        }

        // A buffer is submitted only when if_() reports a positive value.
        if (this.frontTrail.if_() > 0) {
            this.frontTrail.do__8(callback, constant6(), type, false, true);
        }
        if (this.backTrail.if_() > 0) {
            this.backTrail.do__8(callback, constant7(), type, nearMainBlock, false);
        }
        // mainGlowPos stays null unless some back entry was within 4 ticks, so no glow is applied
        // otherwise.
        if (mainGlowPos != null) {
            callback.applyAt(clampToCamera(mainGlowPos), mainGlowOpacity);
        }
    }

    /**
     * The yaw points from this point back toward the previous fixed point, or toward the pose
     * centre for the first point or an unfixed previous one. For example, a delta of (3, 4) gives
     * atan2(4, 3), about 0.927 radians.
     */
    private static float trailYaw(IlIl state, int segment, Vec3 pos, int trailIndex) {
        // The previous point is used only when its index exists and isPointFixed reports it as
        // fixed.
        Vec3 prev = segment > 0 && state.isPointFixed(segment - 1)
                ? state.getPoint(segment - 1)
                : state.getTransform().pose.centre();
        double xDelta = prev.x - pos.x;
        double zDelta = prev.z - pos.z;
        // Too close to the previous point for a stable direction: pick a random yaw instead
        return xDelta * xDelta + zDelta * zDelta < 0.09
                ? state.randomAt(31 + trailIndex) * TWO_PI
                : (float) Math.atan2(zDelta, xDelta);
    }

    /**
     * The point is lifted to the height where the camera's forward ray passes closest to it
     * horizontally, clamped between 1.5 and 64 blocks above the point.
     */
    private static Vec3 clampToCamera(Vec3 pos) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vec3 cam = IIIlI.getCameraPos();
        Vector3fc look = camera.forwardVector();
        double dx = cam.x - pos.x;
        double dz = cam.z - pos.z;
        // This is the squared horizontal length of the look vector; near zero means the camera
        // looks almost straight up or down.
        double qa = look.x() * look.x() + look.z() * look.z();
        double maxY = pos.y + 1.5;
        if (qa > 1.0E-6) {
            double qh = dx * look.x() + dz * look.z();
            // This ray parameter minimizes the horizontal distance to the point. With the camera
            // at (0, 80, 0), look (1, -0.5, 0) and the point at (10, 64, 0), t is 10 and the
            // height is 75, which lies inside the clamp range of 65.5 to 128.
            double tPlane = -qh / qa;
            if (tPlane > 0.0) {
                maxY = cam.y + look.y() * tPlane;
            }
        }
        // If the look is vertical or the point is behind the camera, maxY stays at the lower
        // bound.
        double minY = pos.y + 1.5;
        double clampMax = pos.y + 64.0;
        return new Vec3(pos.x, Mth.clamp(maxY, minY, clampMax), pos.z);
    }

    /**
     * The stage selects the colour. The icon is three circle calls sized by crackH and crackW,
     * filled dots on the second and third centres, and a vertical line down from the first
     * centre's x.
     */
    @Override
    public void drawIcon(IconCanvas builder, int stage) {
        builder.setColor(stage);
        float crackW = 0.07f;
        float crackH = 0.22f;

        builder.circle(-0.550f, 0.62f, crackH, crackW);
        builder.circle(0.050f, 0.48f, crackH, crackW);
        builder.circle(0.620f, 0.30f, crackH, crackW);

        builder.fillCircle(0.050f, 0.48f, 0.10f);
        builder.fillCircle(0.620f, 0.30f, 0.10f);

        builder.line(-0.55f, 0.5f, -0.55f, -0.95f, 0.12f);
    }

    @Override
    public int iconSize() {
        return SIZE;
    }

    /**
     * x and z are kept, and only the height is replaced by the surface search.
     */
    private static Vec3 surfacePos(IlIl state, int segment) {
        Vec3 p = state.getPoint(segment);
        return new Vec3(p.x, surfaceY(p), p.z);
    }

    /**
     * Flat worlds always return 65.0. Otherwise, a missing level, an unloaded chunk or an empty
     * heightmap column keep the point's own y.
     */
    private static double surfaceY(Vec3 point) {
        if (AttackRuntime.isFlatWorld()) {
            return 65.0;
        }
        ClientLevel level = Minecraft.getInstance().level;
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        // x >> 4 and z >> 4 convert block coordinates to chunk coordinates.
        if (level == null || !level.hasChunk(x >> 4, z >> 4)) {
            return point.y;
        }
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (topY <= level.getMinY()) {
            return point.y;
        }
        // If the heightmap top is at or below the point plus half a block, nothing solid lies
        // overhead, so the column top is used.
        if (topY <= point.y + 0.5) {
            return snowTop(level, x, topY, z);
        }

        // When something is overhead, the scan checks up to eight blocks below floor(y + 0.2) for
        // collision; for y 70.9 it checks 70 down to 63, and if none is found it returns y.
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos(x, Mth.floor(point.y + 0.2), z);
        for (int i = 0; i < 8; i++) {
            scan.setY(scan.getY() - 1);
            if (!level.getBlockState(scan).getCollisionShape(level, scan).isEmpty()) {
                return snowTop(level, x, scan.getY() + 1, z);
            }
        }
        return point.y;
    }

    /**
     * The result is the top of the block below y, or y itself if that block has no shape; a snow
     * layer at y raises it by the layer's height.
     */
    private static double snowTop(ClientLevel level, int x, int y, int z) {
        BlockPos support = new BlockPos(x, y - 1, z);
        VoxelShape shape = level.getBlockState(support).getShape(level, support);
        // A bottom slab below gives y - 0.5, and a full block gives y.
        double result = shape.isEmpty() ? y : (y - 1) + shape.max(Direction.Axis.Y);
        BlockPos top = new BlockPos(x, y, z);
        BlockState topState = level.getBlockState(top);
        // Snow replaces the support height with y plus the snow shape's top.
        if (topState.is(Blocks.SNOW)) {
            result = y + topState.getShape(level, top).max(Direction.Axis.Y);
        }
        return result;
    }

    /**
     * One link result per slot: slot 1 holds the bootstrap handle, and slots 0 and 2 to 8 hold the
     * constant strings.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result when threads race, and re-reading the slot
         * makes every caller return that same winner.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage next = new Linkage(value, error);
            cells.compareAndSet(index, null, next);
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every access, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals args[2]; Errors pass
         * through, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType in this argument order.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The bootstrap needs at least two parameters with a Lookup first; its result then passes
         * through identity on args[2], the requested class, which checks the value against that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The arguments are the lookup, the name, the type and the text, so args[2] is the
                // type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass, defaulting to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * unchanged.
         */
        static LinkageError failure(ReflectiveOperationException throwable) {
            if (throwable.getCause() instanceof LinkageError) {
                return (LinkageError) throwable.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(throwable.getMessage());
            if (throwable instanceof IllegalAccessException) {
                error = new IllegalAccessError(throwable.getMessage());
            }
            if (throwable instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(throwable.getMessage());
            }
            if (throwable instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(throwable.getMessage());
            }
            error.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any throwable, checked ones included, leave without a
         * throws clause, and the return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Bootstrap that decodes the class's encoded constants
    private static Object decodeConstant(MethodHandles.Lookup lookup, String name, Class<?> type, String text) {
        // The seed mixes the hash of the lookup class name with the hash of the constant name, so
        // the same text yields different characters under a different class or name.
        int state = (lookup.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0xAC9B10EC;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each character is XORed with the high 16 bits of a linear congruential step.
            state = state * 1103515245 + 12345;
            chars[i] = (char) (chars[i] ^ (state >>> 16));
        }
        // A long needs at least four characters and an int at least two; shorter text throws
        // ArrayIndexOutOfBoundsException.
        if (type == long.class) {
            return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | (long) chars[3];
        }
        if (type == int.class) {
            return (chars[0] << 16) | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Each constant method links once through its own slot; constant0 uses slot 0.
     */
    private static String constant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle is called inside this try, so a failure to resolve it is also
                // stored in this slot.
                Object raw = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linked = Linkage.keep(0, raw, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * This resolves a static method of this class with the bootstrapType signature, which matches
     * decodeConstant's parameter and return types, and caches it in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle value = MethodHandles.lookup().findStatic(llll.class, "", bootstrapType());
                linked = Linkage.keep(1, value, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The signature is Object taking Lookup, String, Class and String.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * constant1 to constant7 use slots 2 to 8 in order.
     */
    private static String constant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                Object raw = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linked = Linkage.keep(2, raw, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                Object raw = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linked = Linkage.keep(3, raw, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                Object raw = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linked = Linkage.keep(4, raw, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                Object raw = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linked = Linkage.keep(5, raw, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                Object raw = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linked = Linkage.keep(6, raw, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                Object raw = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linked = Linkage.keep(7, raw, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                Object raw = Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, "");
                linked = Linkage.keep(8, raw, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Six sway multipliers, cycled once per usable Circle group in renderMarkers.
     */
    private static final float[] SWAY = new float[]{1.00f, 0.96f, 1.04f, 0.93f, 1.02f, 0.98f};
}
