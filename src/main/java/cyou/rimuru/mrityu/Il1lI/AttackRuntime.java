package cyou.rimuru.mrityu.Il1lI;

import com.mojang.blaze3d.vertex.PoseStack;

import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;

// The boss attacks running on the client, with the events the server sends about them (I1IlI), and the
// world mode they are drawn for: a flat world has its ground plane at Y 65. Each frame every attack's
// time moves on and its renderer draws it and adds its screen effects; after the level's entities the beams
// and particles it asked for in the frame before are drawn (submit). Attacks are dropped TAIL_TICKS after
// their end, or when the level changes.
public final class AttackRuntime {
    static final int TAIL_TICKS = 60;
    static final double FLAT_GROUND_Y = 65.0D;
    static final int KIND_SLOT = 0;
    static final int KIND_STRIKE = 1;
    static final int KIND_COUNT = 2;
    static final int KIND_VARIANT = 3;
    static final int KIND_SLOT_GROUND = 4;
    static final int KIND_SQUARES = 5;
    static final int KIND_SHAPE = 7;

    private static final List<IlIl> attacks = new ArrayList<>();
    private static final Map<IlIl, Long> starts = new IdentityHashMap<>();
    private static ClientLevel level;

    private AttackRuntime() {
    }

    /** Adds an attack that started at this game tick; a copy (isNew) sounds in full only for its target. */
    static void start(IlIl attack, long startTick, boolean copy) {
        attack.isNew = copy;
        attacks.add(attack);
        starts.put(attack, startTick);
        attack.previous = Float.NaN;
        attack.current = -attack.do_.windup;
        level = Minecraft.getInstance().level;
    }

    /** Whether the world is flat: the ground plane is then at Y 65. */
    public static boolean isFlatWorld() {
        ClientLevel current = Minecraft.getInstance().level;
        return current != null && current.getLevelData().isFlat();
    }

    /** Drops every attack. */
    public static void clear() {
        attacks.clear();
        starts.clear();
        level = null;
    }

    /** Whether an attack is running. */
    public static boolean hasAttacks() {
        return !attacks.isEmpty();
    }

    /** The running attacks. */
    public static List<IlIl> getAttacks() {
        return attacks;
    }

    /** Three values in [0, 1) that stay the same for the local player. */
    public static float[] playerIdentity() {
        Minecraft minecraft = Minecraft.getInstance();
        UUID id = minecraft.player == null ? new UUID(0L, 0L) : minecraft.player.getUUID();
        long bits = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        return new float[]{(bits & 0xFFFF) / 65536F, (bits >>> 16 & 0xFFFF) / 65536F, (bits >>> 32 & 0xFFFF) / 65536F};
    }

    /** The boss of this entity id, or null. */
    public static II1l bossById(int id) {
        return BossRegistry.find(Minecraft.getInstance(), id);
    }

    /**
     * Applies an event of a running attack: a point's position or ground, the variant, a strike, a count,
     * the squares whose terrain changes, or the shape a group of cells was given.
     */
    public static void handleEvent(I1IlI event) {
        for (IlIl attack : attacks) {
            if (attack.index == event.ownerId()) {
                apply(attack, event);
            }
        }
    }

    private static void apply(IlIl attack, I1IlI event) {
        int slot = event.level();
        switch (event.mode()) {
            case KIND_SLOT -> {
                if (slot >= 0 && slot < attack.points.length) {
                    attack.points[slot] = new net.minecraft.world.phys.Vec3(event.x(), event.y(), event.z());
                    attack.pointFixed[slot] = true;
                }
            }
            case KIND_SLOT_GROUND -> {
                if (slot >= 0 && slot < attack.states.length && event.listA().length > 0
                        && event.listA()[0] >= 0 && event.listA()[0] < GroundKind.values().length) {
                    attack.states[slot] = GroundKind.values()[event.listA()[0]];
                }
            }
            case KIND_VARIANT -> {
                attack.result = slot == 1;
                attack.initialized = true;
            }
            // The count boss.III1 reports: hits in a hit window, or entities swept.
            case KIND_COUNT -> attack.count = slot;
            case KIND_SQUARES -> {
                // Five ints a square (SquarePacker): corner x and z, side, level, ground kind.
                int[] squares = event.listA();
                for (int i = 0; i + 4 < squares.length; i += 5) {
                    double half = squares[i + 2] / 2.0;
                    IIllI.markAreaDirty(new net.minecraft.world.phys.Vec3(squares[i] + half, event.y(), squares[i + 1] + half),
                            (int) Math.ceil(half / 16.0));
                }
            }
            case KIND_SHAPE -> {
                cyou.rimuru.mrityu.boss.attack.Shape shape = cyou.rimuru.mrityu.boss.attack.RecordCodec.do__2(event.listA());
                if (shape != null) {
                    attack.byIndex.put(slot, shape);
                }
            }
            case KIND_STRIKE -> {
                if (slot >= 0 && slot < attack.targets.length) {
                    attack.targets[slot] = event.listA();
                    attack.extras[slot] = event.listB();
                    attack.flags[slot] = true;
                    for (int caught : event.listB()) {
                        attack.entries.add(new CaughtEntity(caught));
                    }
                }
            }
            default -> {
            }
        }
    }

    /** Drops the attacks that have ended, or all of them when the level changed. */
    public static void tick(Minecraft minecraft) {
        if (minecraft.level != level) {
            clear();
            return;
        }
        Iterator<IlIl> it = attacks.iterator();
        while (it.hasNext()) {
            IlIl attack = it.next();
            if (attack.current > attack.do_.duration() + TAIL_TICKS) {
                attack.new__2 = true;
                it.remove();
                starts.remove(attack);
            }
        }
    }

    /** Moves every attack's time to this frame, lets its renderer draw it and adds its screen effects. */
    public static void render(RenderContext context, List<PostPass> passes, ScreenFx fx) {
        ClientLevel current = context.minecraft().level;
        if (current == null || current != level) {
            return;
        }
        for (IlIl attack : List.copyOf(attacks)) {
            attack.partialTick = context.partialTick();
            attack.previous = attack.current;
            attack.current = current.getGameTime() - starts.get(attack) + context.partialTick() - attack.do_.windup;
            if (attack.source == null) {
                continue;
            }
            try {
                attack.source.drawTelegraph(attack);
                attack.renderer.reset();
                attack.source.addScreenEffects(attack, attack.renderer);
            } catch (RuntimeException error) {
                AttackRenderers.reportFailure(attack.do_.id, error);
                continue;
            }
            passes.addAll(attack.renderer.passes);
            passes.addAll(attack.renderer.overlayPasses());
            passes.addAll(attack.renderer.scaledPasses());
            fx.shake = Math.max(fx.shake, attack.renderer.shake);
            fx.bloom = Math.max(fx.bloom, attack.renderer.bloom);
            fx.addFlash(attack.renderer.flashColor, attack.renderer.flashStrength);
            fx.addVignette(attack.renderer.vignetteColor, attack.renderer.vignetteStrength);
        }
    }

    /**
     * Draws the beams each attack asked for in the frame that ended, in its frame or in the world, and its
     * particles, within one work budget; on a flat world they are mirrored under its ground plane.
     */
    public static void submit(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.level != level) {
            return;
        }
        Camera camera = minecraft.gameRenderer.mainCamera();
        int[] budget = {ShapeRenderer.MAX_WORK};
        double mirror = isFlatWorld() ? FLAT_GROUND_Y : Double.NaN;
        for (IlIl attack : List.copyOf(attacks)) {
            draw(attack.startHolder, null, context.poseStack(), context.submitNodeCollector(), camera, budget, mirror);
            draw(attack.endHolder, attack.timeline, context.poseStack(), context.submitNodeCollector(), camera, budget,
                    mirror);
        }
    }

    static void draw(AttackBeams beams, ParticleBursts particles, PoseStack pose, SubmitNodeCollector collector, Camera camera,
            int[] budget, double mirror) {
        beams.shapes.clear();
        for (AttackBeams.Beam beam : beams.drain()) {
            beams.shapes.addLine(beam.from, beam.to, beam.width, beam.startColor, beam.endColor, beam.state);
        }
        beams.shapes.submit(pose, collector, camera.position(), camera.rotation(), particles, budget, mirror);
    }
}
