/*
 * Draws one boss attack on the client in three ways: a timed telegraph of effects at up to three
 * ground points, screen effects gathered into two ribbon buffers from the circle shapes in the
 * attack's hit groups, and a small icon. Every ground point comes from getPoint, which uses either
 * a fixed point or the entity's position led by its horizontal motion, then settles it on the
 * terrain through groundY. addScreenEffects refills both buffers on each call in a set order:
 * begin, header 1, adds, header 2, then emit. It also picks the point best aligned with the
 * camera's view and passes it, raised by projectToCamera, to output.applyAt. The string arguments
 * are resolved lazily through resolveConstant and cached per slot in Linkage.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.AttackMath;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class BossAttackRenderer implements AttackRenderer {
    /**
     * SCALE goes into header 1 of both ribbons; SECONDARY_ALPHA is the alpha given in
     * drawTelegraph to every point except the one nearest the camera.
     */
    private static final float SCALE = 1.45F, TWO_PI = (float) (Math.PI * 2.0), SECONDARY_ALPHA = 0.577F;
    /**
     * Serves twice: it caps the telegraph at three points, and it is the age in ticks below which
     * an entry still goes into the primary ribbon.
     */
    private static final int STANDARD_LIFETIME = 3;
    /**
     * Scales for non-nearest points taken in order, with the index clamped to the last entry; with
     * at most three points there are at most two others, so they get 0.96 then 1.04.
     */
    private static final float[] JITTER = {0.96F, 1.04F};
    /**
     * EYE_HEIGHT and MAX_HEIGHT_OFFSET bound the height projectToCamera returns above the target;
     * a point nearer than MIN_DISTANCE horizontally scores -1 when the focus is chosen.
     */
    private static final double EYE_HEIGHT = 1.5, MAX_HEIGHT_OFFSET = 64.0, MIN_DISTANCE = 2.5;
    /**
     * Instance state shared by every addScreenEffects call on this renderer; each call starts them
     * again with begin before adding entries.
     */
    private final UniformBuffer primaryRibbon = new UniformBuffer(2), secondaryRibbon = new UniformBuffer(2);

    public static void register(I1l1 renderers) {
        renderers.register(stringConstant0(), new BossAttackRenderer());
    }

    @Override
    public void drawTelegraph(IlIl context) {
        MoveDefinition attack = context.getAttack();
        II1l effects = context.getTracker();
        // Queued before any early return, so it is issued even when the attack has no points or
        // groups or the tick is NaN.
        effects.playAtProgress(-attack.windup, stringConstant1(), 1.0F, 1.0F);
        int count = Math.min(attack.pointCount(), STANDARD_LIFETIME);
        boolean charging = context.isAirborne();
        float tick = context.getCurrent();
        // NaN needs its own test because every comparison on the next check is false for NaN, so
        // that check alone would let it through.
        if (count <= 0 || attack.groupCount(charging) <= 0 || Float.isNaN(tick)) return;
        int family = AttackMath.TimingRow.of(attack.kind).ordinal();
        // For example, point 0 fixed at 10 with a family lead of 4 gives windupEnd 14, and group
        // 0's do_() of 30 sets followEnd; the telegraph then shows for ticks 13 through 37.
        int windupEnd = attack.point(0).fixedAt() + AttackMath.MARK_LEAD_TICKS[family], followEnd = attack.group(charging, 0).do_();
        if (tick < windupEnd - 1.0f || tick > followEnd + 7.0f) return;
        Vec3 player = IIIlI.getCameraPos();
        Vec3[] points = new Vec3[count];
        int closest = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int index = 0; index < count; index++) {
            points[index] = getPoint(context, index);
            double distance = points[index].distanceToSqr(player);
            // Compares squared distances, which orders points the same way as true distances;
            // strict less-than keeps the earliest index on a tie.
            if (distance < bestDistance) { bestDistance = distance; closest = index; }
        }
        effects.playAtProgressAt(followEnd - AttackMath.CLOSE_MARK_TICKS[family], stringConstant2(), 1.0F, 1.0F, points[closest]);
        // echo advances only for points that are not the nearest, so JITTER follows their order
        // among the others: with index 1 nearest, index 0 gets 0.96 and index 2 gets 1.04.
        for (int index = 0, echo = 0; index < count; index++) {
            float alpha = index == closest ? 1.0F : SECONDARY_ALPHA;
            float scale = index == closest ? 1.0F : JITTER[Math.min(echo++, JITTER.length - 1)];
            effects.playAtProgressAt(windupEnd, stringConstant3(), alpha, scale, points[index]);
            effects.playAtProgressAt(followEnd, stringConstant4(), alpha, scale, points[index]);
        }
    }

    @Override
    public void addScreenEffects(IlIl context, ScreenEffects output) {
        MoveDefinition attack = context.getAttack();
        boolean charging = context.isAirborne();
        // There is no early return on zero groups; the headers are still written, and emission
        // then depends on if_() below.
        int count = attack.groupCount(charging);
        float tick = context.getCurrent();
        AttackMath.TimingRow type = AttackMath.TimingRow.of(attack.kind);
        int family = type.ordinal(), lifetime = STANDARD_LIFETIME;
        // Total span in ticks after a group's do_() tick during which its circles still produce
        // entries.
        int remaining = AttackMath.HOLD_TICKS[family] + AttackMath.LINGER_TICKS[family] + AttackMath.FADE_TICKS[family];
        Vec3 player = IIIlI.getCameraPos();
        primaryRibbon.begin(context, 1.0F);
        primaryRibbon.setHeader(1, family, SCALE, 0.0F, 0.0F);
        secondaryRibbon.begin(context, 1.0F);
        // The two headers differ only in their last value, 0 for the primary ribbon and 1 for the
        // secondary.
        secondaryRibbon.setHeader(1, family, SCALE, 0.0F, 1.0F);
        Vector3fc forward = Minecraft.getInstance().gameRenderer.mainCamera().forwardVector();
        boolean closeVisible = false;
        // bestAlignment starts below any possible score, the -1 fallback included, and the focus
        // == null test makes the first candidate win regardless.
        Vec3 focus = null; int focusOrdinal = -1; double bestAlignment = -2.0;
        // sequence counts only the circles actually accepted, and it offsets the random seeds (11
        // + n for the variant, 31 + n inside getAngle) so each accepted circle draws different
        // values.
        for (int sequence = 0, attackIndex = 0; attackIndex < count; attackIndex++) {
            MoveDefinition.HitGroup sequenceEntry = attack.group(charging, attackIndex);
            cyou.rimuru.mrityu.boss.attack.Shape instruction = sequenceEntry.do__2();
            // A Composite contributes each shape in its do__9() array; any other shape is treated
            // as a single entry.
            int instructionCount = instruction instanceof cyou.rimuru.mrityu.boss.attack.Shape.Composite fan ? fan.do__9().length : 1;
            for (int instructionIndex = 0; instructionIndex < instructionCount; instructionIndex++) {
                cyou.rimuru.mrityu.boss.attack.Shape leaf = instruction instanceof cyou.rimuru.mrityu.boss.attack.Shape.Composite fan ? fan.do__9()[instructionIndex] : instruction;
                if (!(leaf instanceof cyou.rimuru.mrityu.boss.attack.Shape.Circle attackAt)) continue;
                // Negative anchors are clamped to point 0, and anchors past the point list are
                // skipped rather than read.
                int anchorIndex = Math.max(0, attackAt.do__9());
                if (anchorIndex >= attack.pointCount()) continue;
                int boundary = attack.point(anchorIndex).fixedAt() + AttackMath.MARK_LEAD_TICKS[family];
                // Negative before the group's do_() tick; the ribbon windows below depend on this
                // sign.
                float livedFor = tick - sequenceEntry.do_();
                if (tick < -attack.windup || livedFor > remaining) continue;
                Vec3 source = getPoint(context, anchorIndex);
                float variant = context.randomAt(11 + sequence) * 64.0F;
                float phrase = getAngle(context, anchorIndex, source, sequence);
                sequence++;
                // The primary ribbon takes ages below 3, including negative ones, and the
                // secondary takes ages 0 and up. For example, age -1 goes only to primary, age 2
                // to both, and age 5 only to secondary, provided it is within remaining.
                if (livedFor < lifetime) primaryRibbon.add(source, phrase, tick - boundary, livedFor, variant, 1.0f);
                if (livedFor < 0.0f) continue;
                int ordinal = secondaryRibbon.add(source, phrase, tick - boundary, livedFor, variant, 1.0f);
                // A negative result gives no ordinal to reference, so this entry cannot become the
                // focus.
                if (ordinal < 0) continue;
                // Set if any secondary entry is under 4 ticks old; it is passed to the secondary
                // emit.
                if (livedFor < 4.0f) closeVisible = true;
                double towardX = source.x - player.x, towardZ = source.z - player.z;
                double distance = Math.sqrt(towardX * towardX + towardZ * towardZ);
                double facing = Math.sqrt(forward.x() * forward.x() + forward.z() * forward.z());
                // Horizontal cosine between the view direction and the direction to the point
                double score = distance > MIN_DISTANCE && facing > 1.0E-4 ? (towardX * forward.x() + towardZ * forward.z()) / (distance * facing) : -1.0;
                // Strict greater-than keeps the earlier circle on equal scores.
                if (focus == null || score > bestAlignment) { bestAlignment = score; focus = source; focusOrdinal = ordinal; }
            }
        }
        // Windup ticks divided by 20; for example, a windup of 30 gives 1.5.
        float alpha = attack.windup / 20.0F;
        // focusOrdinal comes from the secondary buffer but goes into both headers; it stays -1
        // when no entry qualified.
        primaryRibbon.setHeader(2, alpha, 1.5F, focusOrdinal, 0.0F);
        secondaryRibbon.setHeader(2, alpha, 1.5F, focusOrdinal, 0.0F);
        if (primaryRibbon.if_() > 0) primaryRibbon.do__8(output, stringConstant5(), type, false, true);
        if (secondaryRibbon.if_() > 0) secondaryRibbon.do__8(output, stringConstant6(), type, closeVisible, false);
        // The focus point is first raised along the view ray so it sits no lower than eye height
        // above the ground point.
        if (focus != null) output.applyAt(projectToCamera(focus), 1.0F);
    }

    @Override
    public void drawIcon(IconCanvas buffer, int arena) {
        buffer.setColor(arena);
        buffer.line(-0.95f, 0.15f, 0.95f, 0.15f, 0.06f);
        buffer.circle(0.0f, 0.15f, 0.3f, 0.08f);
        buffer.line(0.0f, 0.05f, 0.0f, -0.95f, 0.12f);
        buffer.line(0.0f, 0.45f, 0.0f, 0.95f, 0.07f);
    }

    @Override
    public int iconSize() {
        return 22;
    }

    /**
     * Returns the XZ angle from the current point toward the previous one; point 0 measures toward
     * the pose centre instead.
     */
    private static float getAngle(IlIl context, int index, Vec3 current, int variant) {
        Vec3 previous = index > 0 ? getPoint(context, index - 1) : context.getTransform().pose.centre();
        double motionX = previous.x - current.x, motionZ = previous.z - current.z;
        // Points too close together get a random angle instead of the direction between them
        return motionX * motionX + motionZ * motionZ < 0.09 ? context.randomAt(31 + variant) * TWO_PI : (float) Math.atan2(motionZ, motionX);
    }

    /**
     * Finds where the camera's forward direction, in XZ, passes closest to the target, and returns
     * the height of the view ray there, clamped to between 1.5 and 64 above the target.
     */
    private static Vec3 projectToCamera(Vec3 target) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vec3 origin = IIIlI.getCameraPos();
        Vector3fc forward = camera.forwardVector();
        double deltaX = origin.x - target.x, deltaZ = origin.z - target.z;
        double horizontal = forward.x() * forward.x() + forward.z() * forward.z();
        double height = target.y + EYE_HEIGHT;
        if (horizontal > 1.0E-6) {
            // For example, a camera at y 70 facing (0.8, -0.6, 0) with the target 10 blocks ahead
            // at y 64 gives parameter 8 / 0.64 = 12.5 and height 70 - 7.5 = 62.5, which is clamped
            // up to 65.5.
            double parameter = -(deltaX * forward.x() + deltaZ * forward.z()) / horizontal;
            // Only a positive parameter, meaning the target lies ahead of the camera, moves the
            // height off its lower bound.
            if (parameter > 0.0) height = origin.y + forward.y() * parameter;
        }
        return new Vec3(target.x, Mth.clamp(height, target.y + EYE_HEIGHT, target.y + MAX_HEIGHT_OFFSET), target.z);
    }

    /**
     * Gives point index on the ground: either the fixed point or the entity position, with lead
     * applied only when an entity exists and the index is within the point list.
     */
    private static Vec3 getPoint(IlIl context, int index) {
        MoveDefinition attack = context.getAttack();
        Vec3 source;
        if (context.isPointFixed(index)) {
            source = context.getPoint(index);
        } else {
            source = context.getEntityPosition();
            Entity reference = context.getEntity();
            if (reference != null && index < attack.pointCount()) {
                // Lead is converted at 20 ticks per second. For example, 0.5 gives 10 ticks, and
                // motion of 0.2 per tick becomes a 2-block drift, which a maxLead of 1.5 shortens
                // to 1.5.
                int ticks = Math.round(attack.point(index).lead() * 20.0f);
                if (ticks != 0) {
                    // Lead the target by its current horizontal motion, capped in length
                    Vec3 drift = new Vec3(reference.getX() - reference.xo, 0.0, reference.getZ() - reference.zo).scale(ticks);
                    double maximum = attack.point(index).maxLead();
                    if (drift.length() > maximum) drift = drift.normalize().scale(maximum);
                    source = source.add(drift);
                }
            }
        }
        // Only y is replaced; x and z keep any lead that was applied.
        return new Vec3(source.x, groundY(source), source.z);
    }

    private static double groundY(Vec3 source) {
        // In a flat world every point is placed at y 65 without reading the level.
        if (AttackRuntime.isFlatWorld()) return 65.0;
        ClientLevel level = Minecraft.getInstance().level;
        int x = Mth.floor(source.x), z = Mth.floor(source.z);
        // With no level or an unloaded chunk the point keeps its own height.
        if (level == null || !level.hasChunk(x >> 4, z >> 4)) return source.y;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The heightmap is used only if it is above the world minimum and no more than 0.5 above
        // the point. For example, at y 70 a height of 64 lowers the point to 64, while 72 leaves
        // it at 70.
        return y <= level.getMinY() || y > source.y + 0.5 ? source.y : y;
    }

    // Bootstrap that decodes a constant keyed on the calling class and the constant's name
    private static java.lang.Object resolveConstant(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String name, java.lang.Class<?> type, java.lang.String coded) {
        // Precedence applies *, then +, then ^, so the XOR covers the whole sum; the key depends
        // on both the calling class and the constant's name.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6BDD5D92;
        char[] data = coded.toCharArray();
        // Each char is XORed with the high bits of a linear congruential state that advances once
        // per char.
        for (int index = 0; index < data.length; index++) { key = key * 1103515245 + 12345; data[index] ^= (char) (key >>> 16); }
        // A long packs four 16-bit chars from high to low, an int packs two, and any other type
        // yields an interned String.
        if (type == long.class) return (long) data[0] << 48 | (long) data[1] << 32 | (long) data[2] << 16 | data[3];
        if (type == int.class) return data[0] << 16 | data[1];
        return new java.lang.String(data).intern();
    }

    /**
     * The first call resolves through Linkage.constant and stores either the value or the
     * LinkageError in slot 0. keep stores only into an empty slot, so racing first calls all
     * return the same cell, and a stored error is rethrown on every later call.
     */
    private static java.lang.String stringConstant0() { BossAttackRenderer.Linkage cached = BossAttackRenderer.Linkage.cells.get(0); if (cached == null) { try { cached = BossAttackRenderer.Linkage.keep(0, BossAttackRenderer.Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null); } catch (java.lang.LinkageError error) { cached = BossAttackRenderer.Linkage.keep(0, null, error); } } return (java.lang.String) cached.get(); }

    /**
     * Caches in slot 1 a static method handle of this class with bootstrapType's signature;
     * reflective failures are converted to LinkageErrors by Linkage.failure.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() { BossAttackRenderer.Linkage cached = BossAttackRenderer.Linkage.cells.get(1); if (cached == null) { try { cached = BossAttackRenderer.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(BossAttackRenderer.class, "", bootstrapType()), null); } catch (java.lang.ReflectiveOperationException failure) { cached = BossAttackRenderer.Linkage.keep(1, null, BossAttackRenderer.Linkage.failure(failure)); } catch (java.lang.LinkageError failure) { cached = BossAttackRenderer.Linkage.keep(1, null, failure); } } return (java.lang.invoke.MethodHandle) cached.get(); }

    /**
     * Has the same parameter and return types as resolveConstant.
     */
    private static java.lang.invoke.MethodType bootstrapType() { java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.Class.class, java.lang.String.class }; return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters); }

    /**
     * Follows the same pattern as stringConstant0, using slot 2.
     */
    private static java.lang.String stringConstant1() { BossAttackRenderer.Linkage cached = BossAttackRenderer.Linkage.cells.get(2); if (cached == null) { try { cached = BossAttackRenderer.Linkage.keep(2, BossAttackRenderer.Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null); } catch (java.lang.LinkageError error) { cached = BossAttackRenderer.Linkage.keep(2, null, error); } } return (java.lang.String) cached.get(); }

    /**
     * Follows the same pattern, using slot 3.
     */
    private static java.lang.String stringConstant2() { BossAttackRenderer.Linkage cached = BossAttackRenderer.Linkage.cells.get(3); if (cached == null) { try { cached = BossAttackRenderer.Linkage.keep(3, BossAttackRenderer.Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null); } catch (java.lang.LinkageError error) { cached = BossAttackRenderer.Linkage.keep(3, null, error); } } return (java.lang.String) cached.get(); }

    /**
     * Follows the same pattern, using slot 4.
     */
    private static java.lang.String stringConstant3() { BossAttackRenderer.Linkage cached = BossAttackRenderer.Linkage.cells.get(4); if (cached == null) { try { cached = BossAttackRenderer.Linkage.keep(4, BossAttackRenderer.Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null); } catch (java.lang.LinkageError error) { cached = BossAttackRenderer.Linkage.keep(4, null, error); } } return (java.lang.String) cached.get(); }

    /**
     * Follows the same pattern, using slot 5.
     */
    private static java.lang.String stringConstant4() { BossAttackRenderer.Linkage cached = BossAttackRenderer.Linkage.cells.get(5); if (cached == null) { try { cached = BossAttackRenderer.Linkage.keep(5, BossAttackRenderer.Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null); } catch (java.lang.LinkageError error) { cached = BossAttackRenderer.Linkage.keep(5, null, error); } } return (java.lang.String) cached.get(); }

    /**
     * Follows the same pattern, using slot 6.
     */
    private static java.lang.String stringConstant5() { BossAttackRenderer.Linkage cached = BossAttackRenderer.Linkage.cells.get(6); if (cached == null) { try { cached = BossAttackRenderer.Linkage.keep(6, BossAttackRenderer.Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null); } catch (java.lang.LinkageError error) { cached = BossAttackRenderer.Linkage.keep(6, null, error); } } return (java.lang.String) cached.get(); }

    /**
     * Follows the same pattern, using slot 7, the last of the eight cells.
     */
    private static java.lang.String stringConstant6() { BossAttackRenderer.Linkage cached = BossAttackRenderer.Linkage.cells.get(7); if (cached == null) { try { cached = BossAttackRenderer.Linkage.keep(7, BossAttackRenderer.Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null); } catch (java.lang.LinkageError error) { cached = BossAttackRenderer.Linkage.keep(7, null, error); } } return (java.lang.String) cached.get(); }

    // Caches each resolved constant or the linkage error it failed with
    private static final class Linkage { static final java.util.concurrent.atomic.AtomicReferenceArray<BossAttackRenderer.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8); final java.lang.Object value; final java.lang.LinkageError error; Linkage(java.lang.Object value, java.lang.LinkageError error) { this.value = value; this.error = error; } static BossAttackRenderer.Linkage keep(int slot, java.lang.Object value, java.lang.LinkageError error) { cells.compareAndSet(slot, null, new BossAttackRenderer.Linkage(value, error)); return cells.get(slot); } java.lang.Object get() { if (error != null) throw error; return value; } static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) { try { java.lang.Object result = bootstrap.invokeWithArguments(arguments); if (!(result instanceof java.lang.invoke.CallSite site)) throw new java.lang.ClassCastException(); if (!site.getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException(); return result; } catch (java.lang.Error failure) { throw failure; } catch (java.lang.Throwable failure) { throw new java.lang.BootstrapMethodError(failure); } } static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError(); return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (java.lang.Error failure) { throw failure; } catch (java.lang.Throwable failure) { throw new java.lang.BootstrapMethodError(failure); } } static java.lang.LinkageError failure(java.lang.ReflectiveOperationException failure) { if (failure.getCause() instanceof java.lang.LinkageError linkage) return linkage; java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(failure.getMessage()); if (failure instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(failure.getMessage()); if (failure instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(failure.getMessage()); if (failure instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(failure.getMessage()); error.initCause(failure.getCause() == null ? failure : failure.getCause()); return error; } @java.lang.SuppressWarnings("unchecked") static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable failure) throws T { throw (T) failure; } }
}
