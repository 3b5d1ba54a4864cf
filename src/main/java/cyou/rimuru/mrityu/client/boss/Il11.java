/*
 * Keeps the latest FightTargetsPayload payload per fight id and draws on-screen markers for the entities each
 * fresh payload lists. do_ stores or removes entries and timestamps them with the client
 * millisecond clock, and getFresh hides entries older than a decoded long window; do__4 and do__6
 * read only through it. do__6 projects each marker with the camera's basis vectors and the current
 * field of view, skipping points behind the camera or beyond 64 blocks, and picks one of two
 * marker styles per entry. Constants are decoded by w and cached in Linkage$ cells.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.FightTargetsPayload;
import cyou.rimuru.mrityu.Il1lI.II1II;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.text.HudType;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class Il11 {
    /**
     * Markers farther than this from the camera are skipped.
     */
    private static final double MAX_DISTANCE = 64.0;
    private static final int MAX_MARKERS = 32;
    /**
     * Keyed by payload.do__3; stale entries stay until an empty payload or do__2 removes them, and
     * getFresh hides them meanwhile.
     */
    private static final Int2ObjectOpenHashMap<Tracked> TRACKED = new Int2ObjectOpenHashMap<>();

    private Il11() {}

    /**
     * The entry is written before the check, so an empty payload still ends with no entry.
     */
    public static void do_(FightTargetsPayload payload) {
        Tracked tracked = TRACKED.computeIfAbsent(payload.getFightId(), key -> new Tracked());
        tracked.info = payload;
        tracked.lastSeen = Util.getMillis();
        // Empty means if_ is 0, no UUIDs are listed and bit 0 of for_ is clear.
        if (payload.getCount() == 0 && payload.getUuids().length == 0 && (payload.getFlags() & 1) == 0) TRACKED.remove(payload.getFightId());
    }

    public static void do__2() { TRACKED.clear(); }

    /**
     * Null when missing or when its age in milliseconds exceeds the window from constant$0.
     */
    private static FightTargetsPayload getFresh(int fightId) {
        Tracked tracked = TRACKED.get(fightId);
        return tracked == null || Util.getMillis() - tracked.lastSeen > constant$0() ? null : tracked.info;
    }

    /**
     * True only for a fresh payload with bit 0 of for_ set.
     */
    public static boolean do__4(int fightId) {
        FightTargetsPayload tracked = getFresh(fightId);
        return tracked != null && (tracked.getFlags() & 1) != 0;
    }

    /**
     * Matching the UUID as well stops a reused network id from binding to another entity; needs
     * mc.level non-null.
     */
    private static Entity findEntity(Minecraft mc, int networkId, UUID uuid) {
        Entity entity = mc.level.getEntity(networkId);
        return entity == null || !entity.getUUID().equals(uuid) ? null : entity;
    }

    public static void do__6(GuiGraphicsExtractor graphics, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn without a player and level, with the HUD hidden, or with nothing
        // tracked.
        if (minecraft.player == null || minecraft.level == null || minecraft.gui.hud.isHidden() || TRACKED.isEmpty()) return;
        Camera camera = minecraft.gameRenderer.mainCamera();
        // Tangent of half the vertical view angle after CutsceneDirector.fov adjusts the option;
        // project divides by it.
        double tanHalf = Math.tan(Math.toRadians(CutsceneDirector.fov((float)((Integer)minecraft.options.fov().get()).intValue())) * 0.5);
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        long now = Util.getMillis();
        // Flash is true for one of every constant$2 consecutive periods of constant$1
        // milliseconds.
        boolean flash = now / constant$1() % constant$2() == 0L;
        // sin(now/300 * pi) repeats every 600 ms, so pulse swings between 0 and 1 on that period.
        float pulse = 0.5f + 0.5f * Mth.sin((float)now / 300.0f * (float)Math.PI);
        for (Int2ObjectMap.Entry<Tracked> entry : TRACKED.int2ObjectEntrySet()) {
            // Freshness is checked again here, so expired entries are skipped while still in the
            // map.
            FightTargetsPayload payload = getFresh(entry.getIntKey());
            if (payload == null) continue;
            int rendered = 0;
            // do__5, do__6, if__2 and do__7 are parallel per marker; if__2 holds three values
            // each. At most 32 drawn markers per payload, and skipped ones don't count.
            for (int i = 0; i < payload.getUuids().length && rendered < 32; ++i) {
                Entity entity = findEntity(minecraft, payload.getIds()[i], payload.getUuids()[i]);
                // A live entity is marked 0.45 above its box; otherwise stored coordinates are
                // eighths, so 80 becomes 10.0, raised 2 more in y.
                Vec3 pos = entity != null ? entity.getPosition(partialTick).add(0.0, entity.getBbHeight() + 0.45, 0.0) : new Vec3((double)payload.getPositions()[i * 3] / 8.0, (double)payload.getPositions()[i * 3 + 1] / 8.0 + 2.0, (double)payload.getPositions()[i * 3 + 2] / 8.0);
                if (pos.distanceTo(camera.position()) > MAX_DISTANCE) continue;
                float[] screen = Il11.project(camera, pos, tanHalf, width, height);
                if (screen == null) continue;
                ++rendered;
                // Targeted when the UUID from do__4 equals this marker's UUID.
                boolean targeted = payload.getTarget() != null && payload.getTarget().equals(payload.getUuids()[i]);
                // Shrinks 0.05 per block from 6 within [2.6, 6]: at 40 blocks 6 - 2 = 4, and
                // targeted makes it 5.2.
                float scale = Mth.clamp(6.0f - (float)pos.distanceTo(camera.position()) * 0.05f, 2.6f, 6.0f) * (targeted ? 1.3f : 1.0f);
                float alpha = targeted ? 1.0f : 0.7f;
                // Style 0 draws an Illl.blitRing square; any other style draws two diamonds.
                if (payload.getKinds()[i] == 0) {
                    // Never below 5 pixels: scale 4 gives 8.
                    float size = Math.max(5.0f, (float)Math.round(scale * 2.0f));
                    // Snaps the marker's corner to a whole pixel: screen x 100.3 with size 8 gives
                    // round(96.3) + 4 = 100.
                    float sx = (float)Math.round(screen[0] - size * 0.5f) + size * 0.5f;
                    float sy = (float)Math.round(screen[1] - size * 0.5f) + size * 0.5f;
                    float burnPulse = targeted ? 0.55f + 0.4f * pulse : 0.5f;
                    float burnTime = (float)now / 9000.0f;
                    Illl.blitRing(graphics, sx, sy, size, burnPulse, burnTime, 2, alpha);
                    if (!targeted) continue;
                    II1II.glow(graphics, sx, sy, 1.0f, 0.2f);
                    continue;
                }
                float sx = (float)Math.round(screen[0]);
                float sy = (float)Math.round(screen[1]);
                // Glow shows only while targeted and not in a flash period, so targeted diamonds
                // blink.
                float glow = targeted && !flash ? 0.9f : 0.0f;
                // The dark diamond, one unit larger, is drawn first so it rims the lighter one.
                HudType.diamond(graphics, sx, sy, scale + 1.0f, glow, Illl.withAlpha(0x0B0C10, alpha));
                HudType.diamond(graphics, sx, sy, scale, glow, Illl.withAlpha(0xC6CCD6, alpha));
            }
        }
    }

    /**
     * Returns screen x and y, or null for points closer than 0.3 along the view direction or
     * behind the camera.
     */
    private static float[] project(Camera camera, Vec3 world, double tanHalf, int width, int height) {
        Vec3 relative = world.subtract(camera.position());
        Vector3fc forward = camera.forwardVector();
        Vector3fc up = camera.upVector();
        Vector3fc left = camera.leftVector();
        double depth = relative.x * (double)forward.x() + relative.y * (double)forward.y() + relative.z * (double)forward.z();
        if (depth < 0.3) return null;
        // Left is negated so positive means right; dividing by depth*tanHalf maps the view edge to
        // 1.
        double xAmount = -(relative.x * (double)left.x() + relative.y * (double)left.y() + relative.z * (double)left.z()) / (depth * tanHalf);
        double yAmount = (relative.x * (double)up.x() + relative.y * (double)up.y() + relative.z * (double)up.z()) / (depth * tanHalf);
        // Both axes scale by height/2, keeping aspect; y is subtracted because screen y grows
        // downward. A point straight ahead lands at the centre.
        return new float[]{(float)((double)width / 2.0 + xAmount * (double)height / 2.0), (float)((double)height / 2.0 - yAmount * (double)height / 2.0)};
    }

    /** Decodes a stored constant with a key derived from the calling class and the constant's name. */
    private static Object w(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // Same scheme as the seed below, with its own XOR key; ^ applies to the whole sum.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xb8b6c5f3;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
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
     * Cell 0; the freshness window, compared against milliseconds in getFresh.
     */
    private static long constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "Gz", long.class,
                        "\u7709\ubc04\uc5b5\u05d8"), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 1 holds the handle to w; reflective failures are turned into cached LinkageErrors.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(Il11.class, "w", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match w's signature exactly for findStatic.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2; the period length divided into the clock for flash.
     */
    private static long constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "QaK", long.class,
                        "\uf18a\ufa45\u08f3\u6328"), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cell 3; the modulus that sets how many periods make one flash cycle.
     */
    private static long constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "euy", long.class,
                        "\ud4db\ua3c1\udf2b\ucdc8"), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static final class Tracked {
        /**
         * Latest payload for the fight; lastSeen is the client millisecond time it arrived.
         */
        FightTargetsPayload info;
        long lastSeen;
    }

    /** Caches each lazily resolved constant, or the linkage failure it produced. */
    private static final class Linkage$ {
        /**
         * Cells 0, 2 and 3 hold constants; cell 1 holds the handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored result is kept; callers always read back the winning cell.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to yield a CallSite whose target type equals arguments[2];
         * checked failures become BootstrapMethodError.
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
         * Rejects bootstraps whose first parameter is not a Lookup, then casts or unboxes the
         * result to arguments[2].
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
         * Uses an existing LinkageError cause directly; otherwise picks the error matching the
         * exception kind and keeps the cause.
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
         * Rethrows any Throwable unchecked; the return type lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
