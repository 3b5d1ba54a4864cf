/*
 * Draws a boss sweep attack as a telegraph. It schedules timed sounds on the attack's tracker, and
 * it fills a uniform buffer that screen effects use to draw expanding rings, rotating sectors and
 * a highlighted target angle. drawTelegraph passes control to strike, which schedules sounds only.
 * addScreenEffects computes the sector angles into instance arrays before trySetTarget reads them.
 * trySetTarget and addScreenEffects share the best-target fields, and addScreenEffects resets
 * bestScore on each call. String keys come from the constantN methods, which each resolve once and
 * cache their result in a Linkage cell.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.MethodHandles;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class SweepAttack implements AttackRenderer {
    /**
     * The ordinal of this row is used as the phase index into the AttackMath tables
     * MARK_LEAD_TICKS, CLOSE_MARK_TICKS and HOLD_TICKS.
     */
    private static final cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow STATE =
            cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow.if_;
    /**
     * Sizes the buffer. Header writes use CHANNELS - 1 and CHANNELS as their indices.
     */
    private static final int CHANNELS = 2;

    private static final float LINE_WIDTH = 2.0f;

    private static final float MAX_DIST = 10f;

    /**
     * Gap limits passed to AttackMath.smoothstep in trySetTarget, start before end, when scoring
     * how close the camera is to a ring's radius.
     */
    private static final double FALLOFF_START = 16f;
    private static final double FALLOFF_END = 6f;

    /**
     * Length of the post-impact window in ticks. It also sets the decay constant TRAIL_STEPS * 0.4
     * = 3.2.
     */
    private static final int TRAIL_STEPS = 8;
    /**
     * Compared against targetLast, the age in ticks of the last group, to decide whether the
     * second effect pass runs.
     */
    private static final float FADE_DISTANCE = 50f;

    private static final double TWO_PI = Math.PI * 2.0;

    /**
     * Per-group scale, cycled by group index. Group 5 takes SCALES[1] = 0.96.
     */
    private static final float[] SCALES = new float[]{ 1.00f, 0.96f, 1.04f, 0.93f };

    private final UniformBuffer buffer = new UniformBuffer(CHANNELS);

    /**
     * Scratch arrays of three sector angles, reused on every call instead of being allocated.
     */
    private final double[] angles = new double[3];
    private final float[] sectorAngles = new float[3];
    private float bestScore, bestAngle;
    private int bestIndex;

    private final double[] moveAngles = new double[3];

    /**
     * Registers a fresh instance under the key resolved by constant0.
     */
    public static void register(I1l1 register) {
        register.register(constant0(), new SweepAttack());
    }

    @Override
    public void drawTelegraph(IlIl state) {
        strike(state);
    }

    private void strike(IlIl state) {
        cyou.rimuru.mrityu.boss.attack.MoveDefinition info = state.getAttack();
        boolean wide = state.isAirborne();

        // The group count depends on the airborne flag. Zero groups, or a NaN current time, means
        // nothing is scheduled.
        int duration = info.groupCount(wide);
        float time = state.getCurrent();

        if (duration <= 0 || Float.isNaN(time)) return;

        int phase = STATE.ordinal();

        cyou.rimuru.mrityu.boss.attack.AttackFrame cfg = state.getTransform().pose;
        Vec3 pos = originOf(state, cfg);
        Vec3 center = IIIlI.getCameraPos();

        // Marking starts at the first fixed point, but never earlier than -windup. With windup 20
        // and fixedAt -5 this gives max(-5, -20) = -5, before the phase lead is added.
        int delay = info.pointCount() > 0 ? Math.max(info.point(0).fixedAt(), -info.windup) : -info.windup;
        delay += cyou.rimuru.mrityu.boss.attack.AttackMath.MARK_LEAD_TICKS[phase];

        state.getTracker().playAtProgress(-info.windup, constant1(), 1f, 1f);
        state.getTracker().playAtProgressAt(delay, constant2(), 1f, 1f, pos);
        // The loop runs from the marked delay until CLOSE_MARK_TICKS before the last group's hit
        // tick.
        state.getTracker().startLoop(
                constant3(),
                delay,
                info.group(wide, duration - 1).do_() - cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[phase],
                1f, pos);

        double dx = center.x - pos.x;
        double dz = center.z - pos.z;
        // Distance is horizontal only, because the ring lies flat around the origin.
        double rawDist = Math.sqrt(dx * dx + dz * dz);
        float dir = (float) Math.atan2(dz, dx);

        double sweepDegrees = cyou.rimuru.mrityu.boss.attack.moves.II1l.angleFor(info);
        float sweepAngle = (float) Math.toRadians(sweepDegrees);
        double yaw = Math.toRadians(cfg.yaw());

        for (int i = 0; i < duration; i++) {
            int hit = info.group(wide, i).do_();
            // Each group's scale goes to both of its hit sounds and to its pass-by sound.
            float scale = SCALES[i % SCALES.length];

            state.getTracker().playAtProgressAt(hit - cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[phase], constant4(), 1f, scale, pos);
            state.getTracker().playAtProgressAt(hit, constant5(), 1f, scale, pos);

            // Only the first group can trigger the distance sound, and only within 6 ticks after
            // its hit.
            if (i == 0 && state.isPlayerReady() && state.isInRange(hit) && time - hit <= 6f) {
                state.getTracker().playDistanceSound(pos, state.stateAt(0), 5f);
            }

            // Pass-by sounds need the camera strictly between 5 and 256 blocks away, the same
            // range the ring radius covers.
            if (rawDist <= 5d || rawDist >= 256d) continue;

            float fade = (float) (cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(7d, 15d, rawDist)
                    * cyou.rimuru.mrityu.boss.attack.AttackMath.fade(rawDist, 256d));
            // Skipped when the combined distance weighting leaves 0.02 or less.
            if (fade <= 0.02f) continue;

            long seed = state.computeSeed();
            cyou.rimuru.mrityu.boss.attack.moves.II1l.positions(seed, i, sweepDegrees, moveAngles);

            // true when the target direction lies inside any of the sweep sectors
            boolean hovered = false;
            for (double angle : moveAngles) {
                // Each sector faces PI/2 - radians(angle) + yaw. The offset from the camera
                // direction is wrapped into [-PI, PI) before comparing it with the half-width
                // sweepAngle.
                float local = wrapAngle(dir - (float) ((Math.PI / 2.0) - Math.toRadians(angle) + yaw));
                hovered |= Math.abs(local) < sweepAngle;
            }

            // Timed for when the ring reaches the camera. The radius grows 0.8 per tick from 5, so
            // at rawDist 13 this is hit + 10. Inside a sector, the third and fourth arguments are
            // scaled by 0.45 and 0.9.
            state.getTracker().playAtProgressAt((float) hit + (float) ((rawDist - 5d) / 0.8d), constant6(),
                    hovered ? 0.45f * fade : fade,
                    hovered ? 0.9f * scale : scale,
                    new Vec3(center.x, pos.y, center.z));
        }
    }

    @Override
    public void addScreenEffects(IlIl state, ScreenEffects dispatcher) {
        cyou.rimuru.mrityu.boss.attack.MoveDefinition info = state.getAttack();
        boolean wide = state.isAirborne();

        // One buffer slot is held back for the sweep entry added before the loop.
        int duration = Math.min(info.groupCount(wide), buffer.capacity() - 1);

        float time = state.getCurrent();
        if (duration <= 0 || Float.isNaN(time)) return;

        int phase = STATE.ordinal();

        cyou.rimuru.mrityu.boss.attack.AttackFrame cfg = state.getTransform().pose;
        Vec3 pos = originOf(state, cfg);
        Vec3 center = IIIlI.getCameraPos();

        double yaw = Math.toRadians(cfg.yaw());
        long seed = state.computeSeed();

        double total = cyou.rimuru.mrityu.boss.attack.moves.II1l.angleFor(info);
        float sweepAngle = (float) Math.toRadians(total);

        // Rotation step per group, in radians, negated from the degrees returned by randomSign.
        float direction = (float) -Math.toRadians(cyou.rimuru.mrityu.boss.attack.moves.II1l.randomSign(seed, total));

        int delay = info.pointCount() > 0 ? Math.max(info.point(0).fixedAt(), -info.windup) : -info.windup;
        delay += cyou.rimuru.mrityu.boss.attack.AttackMath.MARK_LEAD_TICKS[phase];
        int settle = cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[phase];

        buffer.begin(state, 1f);

        // Only group 0's sector positions are used here. Later groups are rotated by i * direction
        // in trySetTarget instead.
        cyou.rimuru.mrityu.boss.attack.moves.II1l.positions(seed, 0, total, angles);
        for (int i = 0; i < 3; i++) {
            // Stored in [0, 2PI) so the sector angles can be compared with the muzzle and target
            // angles.
            sectorAngles[i] = (float) Mth.positiveModulo(
                    (Math.PI / 2.0) - Math.toRadians(angles[i]) + yaw, TWO_PI);
        }

        // Picks the gap between sectors that sits nearest the facing direction PI/2 + yaw.
        float muzzle = nearestSector(sectorAngles, (float) ((Math.PI / 2.0) + yaw));

        int sweepSlot = buffer.add(pos, 5f, time - delay, 0f, 0f, 1f);

        boolean activeNear = false;
        float targetFirst = Float.NaN;
        float targetLast = 0f;
        float totalAngle = 0f;
        // Starting at zero means a group scoring zero can never become the target.
        bestScore = 0f;

        for (int i = 0; i < duration; i++) {
            int hit = info.group(wide, i).do_();

            float age = time - hit;
            // Ring radius in blocks: 5 before the hit, then 5 + 0.8 per tick, capped at 256. Age
            // 10 gives 13.
            double length = Math.min(256d, 5d + 0.8d * Math.max(0f, age));

            int slot = buffer.add(pos, (float) length, time - delay, age, state.randomAt(11 + i) * 64f, 1f);
            // A negative slot means the buffer is full, so later groups are dropped.
            if (slot < 0) break;

            // Overwrites channel 0 with the radius, the age divided by 20, and the same random
            // value scaled by 64.
            buffer.setRaw(slot, 0, (float) length, age / 20f, state.randomAt(11 + i) * 64f, 1f);

            if (age >= 0 && age < 4f) activeNear = true;
            // targetFirst is the first group still younger than the hold time. If none is, it
            // falls back to the last age after the loop.
            if (Float.isNaN(targetFirst) && age < settle) targetFirst = age;
            targetLast = age;

            if (i < duration - 1) {
                // Each rotation step eases in between 2 and 10 ticks after its hit. The last group
                // adds no step.
                totalAngle += direction * (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep((float) hit + 2f, (float) hit + 10f, time);
            }

            if (age >= 0) {
                // Group i's sectors are offset by i * direction, matching the accumulated
                // rotation.
                trySetTarget(pos, center, length, i, i * direction, sweepAngle);
            }
        }

        if (Float.isNaN(targetFirst)) targetFirst = targetLast;

        buffer.setRaw(sweepSlot, 0, sectorAngles[0], sectorAngles[1], sectorAngles[2], sweepAngle);
        buffer.setRaw(sweepSlot, 1, state.randomAt(5) * 64f, direction, 0f, 0f);
        // Origin relative to the camera, with the muzzle angle in the fourth field.
        buffer.setHeader(CHANNELS - 1, (float) (pos.x - center.x), (float) (pos.y - center.y), (float) (pos.z - center.z), muzzle);
        buffer.setHeader(CHANNELS, (time - delay) / 20f, targetFirst / 20f, targetLast / 20f, totalAngle);

        float impact = time - delay;
        // Impact flash only during the first 8 ticks after the delay. Strength is exp(-impact /
        // 3.2): 1 at impact 0, about 0.37 at 3.2.
        if (impact >= 0 && impact < TRAIL_STEPS * 1f) {
            Vec3 muzzlePoint = new Vec3(
                    pos.x + Math.cos(muzzle) * 5.0,
                    pos.y + 0.05,
                    pos.z + Math.sin(muzzle) * 5.0);
            dispatcher.applyAt(muzzlePoint, (float) Math.exp(-impact / (TRAIL_STEPS * 0.4d)));
        }

        // The first pass starts only after group 0's hit. Its header ends in 0f, where the second
        // pass uses 1f.
        if (time >= info.group(wide, 0).do_()) {
            buffer.setHeader(3, bestAngle, bestScore, bestIndex, 0f);
            buffer.do__8(dispatcher, constant7(), STATE, activeNear, false);
        }

        if (targetLast < FADE_DISTANCE) {
            buffer.setHeader(3, bestAngle, bestScore, bestIndex, 1f);
            buffer.do__8(dispatcher, constant8(), STATE, activeNear, true);
        }
    }

    @Override
    public void drawIcon(IconCanvas atlas, int slot) {
        atlas.setColor(slot);
        // A centre ring plus three arcs. Each arc spans 0.2333 of the turn and starts at 0.05,
        // 0.3833 and 0.7167, leaving gaps of 0.1.
        atlas.circle(0f, 0f, 0.26f, 0.08f);
        for (int i = 0; i < 3; i++) {
            float u = i / 3f + 0.05f;
            atlas.arc(0f, 0f, 0.78f, 0.11f, u, u + 0.33333333f - 0.10f);
        }
    }

    @Override
    public int iconSize() {
        return 0;
    }

    // Returns the midpoint between neighbouring sector angles that lies closest to the anchor.
    private static float nearestSector(float[] a, float anchor) {
        // Example: sectors {0, 2, 4} give midpoints 1, 3 and about 5.14. With an anchor of PI/2
        // the distances are 0.57, 1.43 and 2.71, so 1 is returned.
        float best = a[0];
        float bestScore = Float.MAX_VALUE;
        for (int i = 0; i < a.length; i++) {
            float start = a[i];
            // Wrapping the step makes the last pair, from a[2] back to a[0], take the short way
            // round.
            float candidate = start + 0.5f * wrapAngle(a[(i + 1) % a.length] - start);
            float distance = Math.abs(wrapAngle(candidate - anchor));
            if (distance < bestScore) {
                bestScore = distance;
                best = candidate;
            }
        }
        return (float) Mth.positiveModulo(best, TWO_PI);
    }

    private void trySetTarget(Vec3 pos, Vec3 center, double length, int hit, float hitDistance, float sweepAngle) {
        double dx = center.x - pos.x;
        double dz = center.z - pos.z;

        // The score weights how near the camera distance is to this ring's radius, times the
        // radius fade up to 256. Only a strictly higher score replaces the current target.
        float score = (float) (cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(FALLOFF_START, FALLOFF_END, Math.abs(Math.sqrt(dx * dx + dz * dz) - length))
                * cyou.rimuru.mrityu.boss.attack.AttackMath.fade(length, 256d));
        if (score <= bestScore) return;

        // push the direction out of any sector it falls into
        float direction = (float) Math.atan2(dz, dx);
        // Sectors are checked in order against the already moved direction, so one push can land
        // inside a later sector.
        for (float sweep : sectorAngles) {
            float off = wrapAngle(direction - sweep - hitDistance);
            if (Math.abs(off) < sweepAngle) {
                // Moves the angle to the nearer sector edge. With the sector at 1.0, offset 0 and
                // half-width 0.3, an angle of 1.1 (off 0.1) becomes 1.3.
                direction = sweep + hitDistance + Math.copySign(sweepAngle, off);
            }
        }

        bestScore = score;
        bestAngle = (float) Mth.positiveModulo(direction, TWO_PI);
        // Records the group index, not a tick.
        bestIndex = hit;
    }

    private static Vec3 originOf(IlIl state, cyou.rimuru.mrityu.boss.attack.AttackFrame cfg) {
        // Uses fixed point 0 when it is set, otherwise the pose centre.
        Vec3 pos = state.isPointFixed(0) ? state.getPoint(0) : cfg.centre();
        // Flat worlds use height 65. A non-finite ground height keeps the point's own y.
        double y = AttackRuntime.isFlatWorld() ? 65.0 : cfg.ground();
        return new Vec3(pos.x, Double.isFinite(y) ? y : pos.y, pos.z);
    }

    // Wraps an angle into [-PI, PI).
    private static float wrapAngle(float v) {
        // Example: v = 4 gives floor(4 / 6.283 + 0.5) = 1, so the result is 4 - 6.283 = -2.283.
        return (float) (v - Math.PI * 2.0 * Math.floor(v / (Math.PI * 2.0) + 0.5));
    }

    // Decodes a bootstrap constant by XOR-ing it with an LCG stream keyed on class and name.
    private static Object decodeString(
            java.lang.invoke.MethodHandles.Lookup bootstrapLookup,
            String name,
            Class<?> type,
            String value) {
        // The key mixes the lookup class name hash with the call name hash. Each character is then
        // XORed with the upper 16 bits of the next linear congruential step.
        int key = (bootstrapLookup.lookupClass().getName().hashCode() * 31
                + name.hashCode()) ^ 0x5691B6AE;
        char[] data = value.toCharArray();
        for (int i = 0; i < data.length; i++) {
            key = key * 1103515245 + 12345;
            data[i] ^= key >>> 16;
        }
        // A long takes four characters as big-endian 16-bit pieces, and an int takes two. Any
        // other type becomes an interned string.
        if (type == long.class) {
            return ((long) data[0] << 48)
                    | ((long) data[1] << 32)
                    | ((long) data[2] << 16)
                    | data[3];
        }
        if (type == int.class) {
            return (data[0] << 16) | data[1];
        }
        return new String(data).intern();
    }

    private static String constant0() {
        // The first call resolves and caches the value in cell 0. A failure is cached as well, so
        // every later call rethrows the same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(0, null, thrown);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 holds the shared handle that every constantN method passes to Linkage.constant.
     */
    private static java.lang.invoke.MethodHandle handle0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SweepAttack.class, "", type0()), null);
            } catch (ReflectiveOperationException thrown) {
                // Reflective exceptions are turned into the matching LinkageError before being
                // cached.
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(1, null, thrown);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType type0() {
        // The signature is Lookup, name, type and value, returning Object, matching decodeString.
        return java.lang.invoke.MethodType.methodType(
                Object.class,
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                Class.class,
                String.class);
    }

    private static String constant1() {
        // Cells 2 through 9 follow the same resolve-once pattern as constant0, each with its own
        // index.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(2, null, thrown);
            }
        }
        return (String) linked.get();
    }

    private static String constant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(3, null, thrown);
            }
        }
        return (String) linked.get();
    }

    private static String constant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(4, null, thrown);
            }
        }
        return (String) linked.get();
    }

    private static String constant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(5, null, thrown);
            }
        }
        return (String) linked.get();
    }

    private static String constant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(6, null, thrown);
            }
        }
        return (String) linked.get();
    }

    private static String constant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(7, null, thrown);
            }
        }
        return (String) linked.get();
    }

    private static String constant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(8, null, thrown);
            }
        }
        return (String) linked.get();
    }

    private static String constant8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(9, null, thrown);
            }
        }
        return (String) linked.get();
    }

    private static final class Linkage {
        /**
         * Ten cells: cell 1 holds the handle, and the others hold the resolved strings.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(10);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever result is stored first, so threads that race all
            // return the same cached entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every read.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must produce a CallSite whose target type equals arguments[2],
                // otherwise an exception is thrown.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, and the first must be a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for arguments[2] casts the result, so a value of the wrong
                // type fails here.
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the matching error, and the cause is kept.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
