/*
 * Drives one client-side boss event effect for a given kind (durge, attack or ascend) and tier
 * from 1 to 4. The per-tick hook plays sounds and adds shakes at fixed ticks, and during ascend it
 * records floating tracked items near the event origin into hitTicks. The render hooks read that
 * map and the current age to build post-process passes, screen effects and a title card. The
 * title, subtitle and shader names come from lazily resolved strings that are cached once per cell
 * in Linkage. The nearby flag is computed once at construction and gates the ascend sound and
 * card.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;
import cyou.rimuru.rimulib.client.text.HudType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side boss effect: sounds, post-processing passes, screen effects and
 * the title card for one boss event of a given kind and tier.
 */
public final class BossFx extends IIlII {

    /** Title per tier. */
    private static final String[] titles = {text0(), text1(), text2(), text3(), text4()};
    /** Subtitle per tier. */
    private static final String[] subtitles = {text5(), text6(), text7(), text8(), text9()};
    /** Accent colour per tier. */
    private static final int[] colors = {0xE4DFD0, 0xE4DFD0, 0xE4DFD0, 0xE4DFD0, 0xF3E2B3};

    /**
     * Cast from the inherited skill, so the params must carry a BossEventKind or construction
     * fails with a ClassCastException.
     */
    private final cyou.rimuru.mrityu.boss.BossEventKind kind;
    /**
     * Always 1..4 after the clamp in the constructor, so only indices 1 to 4 of the per-tier
     * arrays are read by tier.
     */
    private final int tier;
    /**
     * Fallback point for sourcePos when no boss entity is found in the level.
     */
    private final Vec3 anchor;
    /**
     * Assigned only in the constructor, so a player who moves into or out of range later keeps the
     * first answer.
     */
    private boolean nearby;

    /**
     * Tick at which the ascend mark sound plays and the ascend title card starts to appear.
     */
    private static final int MARK_TICK = 386;
    private static final float SIZE = 6f;

    /** Item entity id -> {first seen tick, last seen tick}. */
    private final Map<Integer, int[]> hitTicks = new LinkedHashMap<>();

    /**
     * Reads the optional first extra int as the tier. An empty array gives 1, and 7 clamps to 4, 0
     * to 1.
     */
    BossFx(I11lI params) {
        super(params);
        kind = (cyou.rimuru.mrityu.boss.BossEventKind) skill;
        tier = Mth.clamp(params.do__8().length > 0 ? params.do__8()[0] : 1, 1, 4);
        anchor = target;
        Minecraft mc = Minecraft.getInstance();
        // False when there is no local player, such as before a world is joined.
        nearby = mc.player != null && cyou.rimuru.mrityu.boss.IlII.withinRange(mc.player.position(), do__3);
    }

    /**
     * Builds the effect and hands it to IIIlI, which this class relies on to tick and render it.
     */
    static void create(I11lI params) {
        IIIlI.add(new BossFx(params));
    }

    /** The ground surface below the origin. */
    private Vec3 surfacePos() {
        // Falls back to the raw origin when no level is loaded, so callers always get a point.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return do__3;
        }
        // Takes the top motion-blocking non-leaf height at the floored x and z column, then keeps
        // the exact x and z. For an origin at (10.7, 80, -3.2) with ground at 64 it returns (10.7,
        // 64, -3.2).
        int y = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(do__3.x), Mth.floor(do__3.z));
        return new Vec3(do__3.x, y, do__3.z);
    }

    /** Lifetime in ticks per kind. */
    @Override
    protected int do__3() {
        // Fixed lifetimes for the three scripted kinds. Any other kind lives 20 ticks beyond its
        // own durationTicks.
        return switch (kind) {
            case durge -> 70;
            case attack -> 160;
            case ascend -> 620;
            default -> kind.durationTicks + 20;
        };
    }

    @Override
    public Vec3 do__5() {
        // Returns the inherited origin, not the surface point or the boss position.
        return do__3;
    }

    @Override
    public double range() {
        // A 480-block reach, returned as a float literal widened to double.
        return 480f;
    }

    /** A point on the source entity if present, else the anchor. */
    private Vec3 sourcePos(ClientLevel level, float partial) {
        // Looks the boss up each call rather than caching it, so a boss that is unloaded or
        // removed makes later calls fall back to the anchor.
        cyou.rimuru.mrityu.boss.II1l source = findBoss(level);
        if (source == null) {
            return anchor;
        }
        // Interpolates yaw from enum_ to else_ by the partial tick with wrap-around. The
        // FIRST_ANCHOR offset is then rotated by that yaw about the interpolated position.
        float yaw = Mth.rotLerp(partial, source.enum_, source.else_);
        return cyou.rimuru.mrityu.boss.II1l.rotateOffset(source.getPosition(partial), yaw,
                cyou.rimuru.mrityu.boss.II1l.FIRST_ANCHOR);
    }

    private void playSound(SoundEvent sound, Vec3 pos, float volume, float pitch) {
        // Each call plays a new sound with linear attenuation from pos, in the player sound
        // category. Volume above 1 stretches its audible range rather than its loudness.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                sound.location(), SoundSource.PLAYERS, volume, pitch,
                SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.LINEAR, pos.x, pos.y, pos.z, false));
    }

    @Override
    protected void do__6(Minecraft mc, ClientLevel level, int age) {
        // Evaluated with a partial of 1, meaning the fully advanced pose of this tick.
        Vec3 source = sourcePos(level, 1f);
        switch (kind) {
            case durge -> {
                // Age is compared exactly, so this runs once only if the tick with age 0 is
                // delivered.
                if (age == 0) {
                    playSound(lIlII.SOUND_6, source, 8f, 1f);
                    IIIlI.addShake(source, 0.6f, 80.0);
                }
            }
            case attack -> {
                if (age == 0) {
                    // Tier 1 or 2 picks SOUND_7, tier 3 picks SOUND_8 and tier 4 picks SOUND_9.
                    playSound(tier <= 2 ? lIlII.SOUND_7 : tier == 3 ? lIlII.SOUND_8 : lIlII.SOUND_9,
                            source, 10f, 1f);
                }
                // Shockwave at tick 90.
                if (age == 90) {
                    // The shake at tick 90 matches the flash and shake window that do__10 opens at
                    // the same tick.
                    IIIlI.addShake(source, 1.2f, 90.0);
                }
            }
            case ascend -> {
                if (age == 0) {
                    Vec3 anchorPos = sourcePos(level, 1f);
                    playSound(lIlII.SOUND_50, anchorPos, 8f, 1f);
                }
                // Played at the listener so it is heard at full volume.
                if (age == MARK_TICK && nearby) {
                    // Falls back to the origin when the player is gone, so the sound still plays
                    // somewhere.
                    Vec3 at = mc.player != null ? mc.player.position() : do__3;
                    playSound(lIlII.SOUND_10, at, 4f, 1f);
                }
                // Runs every ascend tick. Item recording itself starts at tick 234.
                collectItems(level, age);
            }
            default -> {
            }
        }
    }

    /**
     * From tick 234 on, records the first and latest tick each floating tracked
     * item near the origin was seen.
     */
    private void collectItems(ClientLevel level, int age) {
        // Before tick 234 nothing is recorded, so renderLinks has no items to draw in that span.
        if (age < 234 || level == null) {
            return;
        }
        // A zero-size box at the origin, grown 24 blocks each way on x and z and 40 on y, which
        // makes a 48 by 80 by 48 block region.
        AABB box = new AABB(do__3, do__3).inflate(24.0, 40.0, 24.0);
        // Only items with gravity turned off and of one of the two tracked types pass the filter.
        List<ItemEntity> nearbyItems = level.getEntitiesOfClass(ItemEntity.class, box,
                entity -> entity.isNoGravity() && isTrackedItem(entity.getItem()));
        for (ItemEntity entity : nearbyItems) {
            // The first sighting stores {age, age}, and every later tick only overwrites the
            // last-seen slot. An item seen from 240 through 300 ends as {240, 300}. Insertion
            // order is kept, so renderLinks takes the earliest items first.
            hitTicks.computeIfAbsent(entity.getId(), k -> new int[]{age, age})[1] = age;
        }
    }

    private static float scaleOf(float age) {
        // Delegates the size curve for the link pass to I1II.fadeFactor with the fractional age.
        return cyou.rimuru.mrityu.client.boss.I1II.fadeFactor(age);
    }

    @Override
    public void do__9(RenderContext ctx, List<PostPass> passes) {
        // Fractional age including the partial tick, used for all timing below.
        float age = tickAt(ctx);
        ClientLevel level = ctx.minecraft().level;
        cyou.rimuru.mrityu.boss.II1l source = findBoss(level);
        // Sixteen vec4 slots laid out by putVec. Slots that are never written stay zero.
        float[] boxes = new float[64];
        // Slot 0 carries the age, and slot 1 is set to 30 only for durge. tierData and subject are
        // sent as zeros.
        float[] arms = new float[4];
        float[] tierData = new float[4];
        float[] subject = new float[4];
        arms[0] = age;
        int shape;
        Vec3 sp = sourcePos(level, ctx.partialTick());
        switch (kind) {
            case durge -> {
                // Shape 17 places slot 0 at the boss point and slot 1 at the ground under the
                // origin.
                shape = 17;
                putVec(boxes, 0, ctx.transform(sp), 0f);
                putVec(boxes, 1, ctx.transform(surfacePos()), 0f);
                arms[1] = 30f;
            }
            case attack -> {
                // Shape 7 uses the boss anchor point, the boss body position and a chest point.
                // Without a boss these are the anchor, the origin and the origin raised 12.5
                // blocks.
                shape = 7;
                putVec(boxes, 0, ctx.transform(sp), 0f);
                putVec(boxes, 1, ctx.transform(source != null ? source.getPosition(ctx.partialTick()) : do__3), 0f);
                Vec3 chest = source != null
                        ? source.getDropPos(cyou.rimuru.mrityu.boss.II1l.SECOND_ANCHOR)
                        : do__3.add(0, 12.5, 0);
                putVec(boxes, 2, ctx.transform(chest), 0f);
            }
            case ascend -> {
                // Ascend builds its own pass with a different uniform layout, so it returns before
                // the shared pass below.
                renderLinks(ctx, passes, age);
                return;
            }
            default -> {
                return;
            }
        }
        // Ticks divided by 20 give seconds at the game's 20 ticks per second.
        float time = age / 20f;
        // Copies the inherited speed into a local so the uniform lambda captures a fixed value.
        float seed = this.speed;
        float typeF = shape;
        float tierF = kind == cyou.rimuru.mrityu.boss.BossEventKind.ascend ? 4f : tier;
        // The lambda captures the arrays by reference. They are fully filled before the pass is
        // added and are not touched after.
        passes.add(new PostPass(text10(), u -> {
            u.vec4s(text11(), boxes);
            u.f4(text12(), time, seed, typeF, tierF);
            u.f4(text13(), arms[0], arms[1], arms[2], arms[3]);
            u.f4(text14(), tierData[0], tierData[1], tierData[2], tierData[3]);
            u.f4(text15(), subject[0], subject[1], subject[2], subject[3]);
        }));
    }

    private static void putVec(float[] arr, int index, Vec3 value, float w) {
        // Slot index i fills elements 4i to 4i+3. Index 2 writes elements 8, 9, 10 and 11. Doubles
        // are narrowed to float.
        arr[index * 4] = (float) value.x;
        arr[index * 4 + 1] = (float) value.y;
        arr[index * 4 + 2] = (float) value.z;
        arr[index * 4 + 3] = w;
    }

    /** Whether the stack is one of the two tracked items. */
    private static boolean isTrackedItem(ItemStack stack) {
        // Compares registry keys rather than item instances. One id comes from lII1I.if__2 and the
        // other from BossLoot.TOKEN_ID.
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id.equals(BuiltInRegistries.ITEM.getKey(lII1I.if__2))
                || id.equals(cyou.rimuru.mrityu.boss.BossLoot.TOKEN_ID);
    }

    /** Post pass linking the source to up to four tracked items. */
    private void renderLinks(RenderContext ctx, List<PostPass> passes, float age) {
        ClientLevel level = ctx.minecraft().level;
        cyou.rimuru.mrityu.boss.II1l source = findBoss(level);
        float partial = ctx.partialTick();
        // The boss body position drives slot 0, and the rotated anchor point from sourcePos drives
        // slot 1.
        Vec3 caster = source != null ? source.getPosition(partial) : do__3;
        Vec3 sp = sourcePos(level, partial);
        float[] boxes = new float[64];
        // Slot 0: caster, slot 1: source point, slots 2..5: items (w = ticks
        // since first seen, -1 when empty), slots 6..9 x: item fade.
        putVec(boxes, 0, ctx.transform(caster), 0f);
        putVec(boxes, 1, ctx.transform(sp), 0f);
        for (int i = 0; i < 4; i++) {
            // Marks all four item slots empty before filling, so the shader can tell unused slots
            // from items first seen this tick, which have w = 0.
            boxes[(2 + i) * 4 + 3] = -1f;
        }
        // Counts filled item slots only. Skipped entries do not use one up, so later entries can
        // still take up to four slots.
        int slot = 0;
        for (var entry : hitTicks.entrySet()) {
            // With no level the loop stops at once, leaving every item slot marked empty.
            if (slot >= 4 || level == null) {
                break;
            }
            // Items no longer loaded on the client resolve to null and are skipped.
            Entity entity = level.getEntity(entry.getKey());
            if (entity == null) {
                continue;
            }
            // Full strength while still seen, then fades out over 30 ticks.
            int sealed = entry.getValue()[1];
            // An item counts as still seen if its last tick is within one of the truncated age. At
            // age 300.4 a last tick of 299 qualifies.
            boolean capturing = sealed >= (int) age - 1;
            // Once an item is no longer seen it fades linearly. Last seen at 300, it is at 0.5 at
            // age 315 and reaches 0 at age 330, after which it is skipped.
            float alive = capturing ? 1f : Math.max(0f, 1f - (age - sealed) / 30f);
            if (alive <= 0f) {
                continue;
            }
            // The point is raised 0.3 blocks above the item, and w holds the ticks since the item
            // was first seen.
            putVec(boxes, 2 + slot, ctx.transform(entity.getPosition(partial).add(0, 0.3, 0)),
                    age - entry.getValue()[0]);
            // Only the x of slots 6 to 9 is written, holding the strength for the matching item
            // slot.
            boxes[(6 + slot) * 4] = alive;
            slot++;
        }
        // Starts at age 30 and rises by 1 per 200 ticks. Age 130 gives 0.5, and the value holds at
        // 1.6 from age 350 on.
        float grow = Mth.clamp((age - 30f) / 200f, 0f, 1.6f);
        float flash = smoothWindow(age, 10f, 50f, 200f, 260f);
        float time = age / 20f;
        float seed = this.speed;
        // A final copy of age is needed because a lambda may capture only effectively final
        // locals.
        float finalAge = age;
        float sizeF = scaleOf(age);
        passes.add(new PostPass(text16(), u -> {
            u.vec4s(text17(), boxes);
            u.f4(text18(), time, seed, finalAge, sizeF);
            // The constant 24 and 6 are passed with the grow and flash values in one vec4.
            u.f4(text19(), grow, flash, 24f, 6f);
            u.f4(text20(), 0f, 0f, 0f, 0f);
            u.f4(text21(), 0f, 0f, 0f, 0f);
        }));
    }

    @Override
    public void do__10(RenderContext ctx, ScreenFx fx) {
        // All timings below are in fractional ticks since the effect began.
        float age = tickAt(ctx);
        // Strength falls off linearly with camera distance and reaches zero at 160 blocks. At 40
        // blocks it is 0.75, and every effect below is scaled by it.
        float near = (float) Mth.clamp(1.0
                - ctx.camera().distanceTo(do__3) / 160.0, 0.0, 1.0);
        switch (kind) {
            case durge -> {
                float lift = smoothWindow(age, 0f, 4f, 24f, 34f);
                applyMonochrome(fx, 0.55f * lift * near, 0f);
            }
            case attack -> {
                float heat = smoothWindow(age, 18f, 20f, 26f, 34f);
                applyMonochrome(fx, 0.7f * heat * near, 0f);
                // Shockwave: shake + flash right at impact.
                float t = (age - 90f) / 20f;
                // Called every frame with t shifted by half a second, so II1II gets values before
                // impact as well.
                II1II.addRing(t + 0.5f, 0.5f, 1.2f, 0.7f * near);
                // Limited to ages 90 up to 120. At t = 0 the flash is 0.45 and the shake 0.8, and
                // at t = 0.5 they fall to about 0.003 and 0.18, each times near.
                if (t >= 0f && t < 1.5f) {
                    fx.addFlash(colors[tier], (float) Math.exp(-t * 10.0) * 0.45f * near);
                    // Math.max keeps any stronger shake already set by another effect this frame.
                    // The same holds for bloom.
                    fx.shake = Math.max(fx.shake, (float) Math.exp(-t * 3.0) * 0.8f * near);
                }
                fx.bloom = Math.max(fx.bloom,
                        smoothWindow(age, 66f, 70f, 100f, 130f) * 0.7f * near);
            }
            case ascend -> {
                float anticipation = smoothWindow(age, 0f, 30f, 190f, 250f);
                fx.bloom = Math.max(fx.bloom, 0.35f * anticipation * near);
                // A dark vignette tied to the same window as the bloom.
                fx.addVignette(0x0B0C10, 0.18f * anticipation * near);
            }
            default -> {
            }
        }
    }

    @Override
    public void do__11(GuiGraphicsExtractor g, RenderContext ctx) {
        float age = tickAt(ctx);
        // Both sizes are in GUI-scaled pixels, which drawBar uses for centring and width limits.
        int w = g.guiWidth();
        int h = g.guiHeight();
        switch (kind) {
            case durge -> {
                float lift = smoothWindow(age, 2f, 8f, 40f, 60f);
                // For durge the title slot gets the tier subtitle wrapped in two resolved strings,
                // and the subtitle slot gets the tier title plus a suffix. The card peaks at 0.9
                // strength.
                drawBar(g, w, h, text23() + subtitles[tier] + text22(), titles[tier] + text24(), colors[tier], lift * 0.9f);
            }
            case attack -> {
                float lift = smoothWindow(age, 70f, 76f, 110f, 140f);
                // Attack letter-spaces the tier title and shows the subtitle with a resolved
                // prefix.
                drawBar(g, w, h, spaced(titles[tier]),
                        text25() + subtitles[tier], colors[tier], lift);
            }
            case ascend -> {
                // Only shown to players near the origin.
                if (nearby) {
                    float lift = smoothWindow(age, MARK_TICK, MARK_TICK + 10f,
                            560f, 600f);
                    // The ascend card ignores the tier for its text and uses the last colour
                    // entry.
                    drawBar(g, w, h, text26(), text27(), colors[4], lift);
                }
            }
            default -> {
            }
        }
    }

    /** Spaces out the letters: T I T L E. */
    private static String spaced(String text) {
        // Puts one space between characters, so "ABC" becomes "A B C". An empty string stays
        // empty.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) out.append(' ');
            out.append(text.charAt(i));
        }
        return out.toString();
    }

    /** Title card: the title types on, a rule sweeps out from the centre
     * under it, then the subtitle fades in below the rule. {@code appear}
     * drives the whole card. */
    private static void drawBar(GuiGraphicsExtractor g, int w, int h, String title, String subtitle, int color, float appear) {
        // Near-zero strength draws nothing, which also skips the width measurements.
        if (appear <= 0.01f) {
            return;
        }
        // Type-on: glyphs appear in written order.
        int shown = Math.min(title.length(), (int) (appear * title.length() * 1.6f) + 1);
        float cx = Math.round(w / 2f);
        // Scale the title to fill up to ~90% of the width, capped at 2.4.
        float scale = Math.min(2.4f, w * 0.9f
                / Math.max(1f, HudType.width(g, HudType.Face.DISPLAY, title, 1f, 0.8f)));
        // Letter spacing grows with the scale, so the width measured next matches the drawn text.
        float letter = 0.8f * scale;
        float titleW = HudType.width(g, HudType.Face.DISPLAY, title, scale, letter);
        // Sits about 36% down the screen and is pushed lower by the scaled cap height.
        float titleY = Math.round(h * 0.36f + HudType.Face.DISPLAY.cap * scale);
        // Draws only the revealed prefix, but it is positioned by the full title width, so the
        // text grows rightward from a fixed left edge.
        cyou.rimuru.mrityu.client.boss.Illl.drawEdgedText(g, HudType.Face.DISPLAY, title.substring(0, shown),
                Math.round(cx - titleW / 2f), titleY, 0f, scale, letter, 0xFFFAF0, appear);
        // The rule sweeps out from the centre under the title.
        float panelW = Math.min(w - 16f, Math.max(140f,
                HudType.width(g, HudType.Face.LABEL, subtitle, 1.05f, 1.2f) + 24f));
        // Opens 1.4 times faster than appear, so it is fully open from about appear 0.714. The
        // overshoot in easeOut lets it briefly pass its final width.
        float half = Math.round(panelW * easeOut(Mth.clamp(appear * 1.4f, 0f, 1f)) / 2f);
        // Below 2 pixels the rule, the end frames and the subtitle are all skipped.
        if (half < 2f) {
            return;
        }
        float y = titleY + 7f;
        cyou.rimuru.mrityu.client.boss.Illl.blitSoftEdge(g, cx - half, y, half * 2f, 16f,
                0, 8, 0f, 1f, appear * 0.92f);
        // Two 3-wide, 18-tall frames sit just outside each end of the rule.
        cyou.rimuru.mrityu.client.boss.Illl.drawFrame(g, cx - half - 3f, y - 1f, 3f, 18f, appear);
        cyou.rimuru.mrityu.client.boss.Illl.drawFrame(g, cx + half, y - 1f, 3f, 18f, appear);
        // The subtitle fades in once the rule is past 60% of its width.
        float legible = Mth.clamp((half * 2f / panelW - 0.6f) / 0.4f, 0f, 1f);
        float subScale = 1.05f;
        float subLetter = 1.2f;
        cyou.rimuru.mrityu.client.boss.Illl.drawEdgedText(g, HudType.Face.LABEL, subtitle, cx, y + 13f, 0.5f,
                subScale, subLetter, 0xF0C860, appear * legible);
        // Faint tinted glow along the rule.
        II1II.glowRect(g, cx - half, y, half * 2f, 3f, color, 0.20f * appear);
        II1II.glow(g, cx, y + 1f, 1.5f, 0.50f * appear);
    }

    /** Ease-out with a slight overshoot. */
    private static float easeOut(float t) {
        // Gives 0 at t = 0 and 1 at t = 1. At t = 0.7 it gives about 1.049, which is the
        // overshoot, before it settles back to 1.
        float u = t - 1f;
        return 1f + u * u * (2.2f * u + 1.2f);
    }

    /**
     * Its parameter list matches bootstrapType. It returns a long packed from four chars, an int
     * from two chars, or an interned String.
     */
    private static Object MS(
        java.lang.invoke.MethodHandles.Lookup lookup, String name, Class<?> type, String arg
    ) {
        // The seed depends on the lookup class name and the requested name, so identical input
        // text gives different results under different names.
        int s = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode();
        s ^= 0xA18DCA26;
        char[] ch = arg.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            // Each character is XORed with the upper bits of a linear congruential step, with int
            // arithmetic wrapping on overflow.
            s = s * 1_103_515_245 + 12_345;
            ch[i] ^= s >>> 16;
        }
        if (type == long.class) {
                    // Reads the first four chars as 16-bit pieces, high first, so the input must
                    // be at least four chars long.
                    return ((long)ch[0] << 48) | ((long)ch[1] << 32) |
                        ((long)ch[2] << 16) | (long)ch[3];
           }
        // Packs the first two chars into an int, so the input needs at least two chars.
        if (type == int.class) return (ch[0] << 16) | (int)ch[1];
        return new String(ch).intern();
    }

    private static String text0() {
        // Cell 0 caches this string. The first call resolves it, and later calls reuse the stored
        // value or rethrow the stored error.
        Linkage linked = Linkage.cells.get(0);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        // A failed resolution is stored too, so every later call throws the same
                        // error instead of trying again.
                        linked = Linkage.keep(0, null, err);
                    }
                }
                // The cast succeeds because constant already checked the value against
                // String.class.
                return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the resolved handle that every text method passes to Linkage.constant.
        Linkage linked = Linkage.cells.get(1);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BossFx.class, "", bootstrapType()), null);
                    } catch (ReflectiveOperationException refEx) {
                        // Reflective failures are turned into the matching LinkageError by failure
                        // before they are stored.
                        linked = Linkage.keep(1, null, Linkage.failure(refEx));
                    } catch (LinkageError err) {
                        linked = Linkage.keep(1, null, err);
                    }
                }
                return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, type and an extra String argument, returning Object.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, Class.class, String.class };
                return MethodType.methodType(Object.class, parameters);
    }

    private static String text1() {
        // Cell numbers run one ahead of the method number from here on, so text1 uses cell 2 and
        // text27 uses cell 28.
        Linkage linked = Linkage.cells.get(2);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(2, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text2() {
        Linkage linked = Linkage.cells.get(3);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(3, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text3() {
        Linkage linked = Linkage.cells.get(4);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(4, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text4() {
        Linkage linked = Linkage.cells.get(5);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(5, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text5() {
        Linkage linked = Linkage.cells.get(6);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(6, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text6() {
        Linkage linked = Linkage.cells.get(7);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(7, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text7() {
        Linkage linked = Linkage.cells.get(8);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(8, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text8() {
        Linkage linked = Linkage.cells.get(9);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(9, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text9() {
        Linkage linked = Linkage.cells.get(10);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(10, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text10() {
        Linkage linked = Linkage.cells.get(11);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(11, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text11() {
        Linkage linked = Linkage.cells.get(12);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(12, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text12() {
        Linkage linked = Linkage.cells.get(13);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(13, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text13() {
        Linkage linked = Linkage.cells.get(14);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(14, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(14, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text14() {
        Linkage linked = Linkage.cells.get(15);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(15, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(15, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text15() {
        Linkage linked = Linkage.cells.get(16);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(16, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(16, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text16() {
        Linkage linked = Linkage.cells.get(17);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(17, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(17, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text17() {
        Linkage linked = Linkage.cells.get(18);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(18, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(18, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text18() {
        Linkage linked = Linkage.cells.get(19);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(19, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(19, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text19() {
        Linkage linked = Linkage.cells.get(20);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(20, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(20, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text20() {
        Linkage linked = Linkage.cells.get(21);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(21, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(21, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text21() {
        Linkage linked = Linkage.cells.get(22);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(22, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(22, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text22() {
        Linkage linked = Linkage.cells.get(23);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(23, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(23, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text23() {
        Linkage linked = Linkage.cells.get(24);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(24, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(24, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text24() {
        Linkage linked = Linkage.cells.get(25);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(25, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(25, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text25() {
        Linkage linked = Linkage.cells.get(26);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(26, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(26, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text26() {
        Linkage linked = Linkage.cells.get(27);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(27, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(27, null, err);
                    }
                }
                return (String) linked.get();
    }

    private static String text27() {
        Linkage linked = Linkage.cells.get(28);
                if (linked == null) {
                    try {
                        linked = Linkage.keep(28, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                    } catch (LinkageError err) {
                        linked = Linkage.keep(28, null, err);
                    }
                }
                return (String) linked.get();
    }

    /**
     * A resolved value or error per cell. The array holds 29 cells, one for the handle and 28 for
     * the strings.
     */
    private static final class Linkage {
        /**
         * Cells start null, and a null cell means it is not yet resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(29);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins the compare-and-set. A thread that loses the race returns the
            // winner's entry, so every caller sees one result per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on each call rather than being replaced by a null value.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) { throw error; }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Refuses a handle that cannot take a Lookup as its first parameter before
                // invoking it.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                            != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the handle with the given arguments, then passes the result through the
                // identity of the requested class. A value of the wrong type fails there and is
                // wrapped as a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception type decides the
            // subclass, so NoSuchMethodException becomes NoSuchMethodError, and
            // IncompatibleClassChangeError is the default.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            // Attaches the original cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
