/*
 * Draws the boss bars on the HUD for at most two bosses each frame, stacking them downward from y
 * = 8. render picks and sorts the bosses, then drawBoss keeps one BarState per entity id in
 * STATES. For each boss it chooses the three-segment layout in drawStandard, or the tier-4 layout
 * in drawLarge, which shows a 255-bit counter. All bar graphics go through drawQuad, drawRange and
 * drawClipped. These pack a kind, flags and three 0–255 levels into one int for a custom textured
 * pipeline. Text and numeric constants come from constant$N accessors, each resolved once through
 * decodeConstant and then cached in a Linkage$ slot.
 */
package cyou.rimuru.mrityu.client.boss;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import cyou.rimuru.mrityu.Il1lI.II1II;
import cyou.rimuru.mrityu.Il1lI.BossRegistry;
import cyou.rimuru.mrityu.Il1lI.DawnTracker;
import cyou.rimuru.mrityu.Il1lI.l1ll;
import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.boss.BossEventKind;
import cyou.rimuru.rimulib.client.text.HudType;
import cyou.rimuru.rimulib.client.ui.SaoUi;
import cyou.rimuru.rimulib.client.ui.WhiteSpaceMirror;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Matrix3x2f;

public final class BossBarRenderer {

    /**
     * Sprite that every bar quad samples. Its namespace and path come from cached constants, so
     * the first use of this class runs the constant accessors during static init.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(constant$0(), constant$1());
    /**
     * Pipeline built on the vanilla GUI textured snippet with its own vertex and fragment shaders.
     * drawRange binds it for every frame, segment, tick and bar quad, so it decides how the packed
     * levels look.
     */
    private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder(
            RenderPipelines.GUI_TEXTURED_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath(constant$6(), constant$7()))
        .withVertexShader(Identifier.fromNamespaceAndPath(constant$4(), constant$5()))
        .withFragmentShader(Identifier.fromNamespaceAndPath(constant$2(), constant$3()))
        .build());
    /**
     * Four entries, indexed by tier - 1 in drawStandard. TIER_SUFFIXES[3] is used by the tier-4
     * status line in drawLarge.
     */
    private static final String[] TIER_PREFIXES = {constant$8(), constant$9(), constant$10(), constant$11()};
    private static final String[] TIER_SUFFIXES = {constant$12(), constant$13(), constant$14(), constant$15()};
    /**
     * Tiers 1 to 3 each own one bar segment. Tier 4 owns no segment, so the drop-detection branch
     * in drawBoss ignores it.
     */
    private static final int MAX_TIER = 3;
    /**
     * Widths of the three segments as shares of barW; they add up to 1. For barW = 288 the
     * segments are 144, 72 and 72 pixels wide.
     */
    private static final float[] SEGMENT_WEIGHTS = {0.5f, 0.25f, 0.25f};
    /**
     * 2^255 - 1, the largest value the tier-4 counter shows. maskFor counts down from it, and
     * drawLarge divides by it to get a 0..1 fill.
     */
    private static final BigInteger FULL_MASK = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.ONE);
    /**
     * Amount that maskFor subtracts per stack. Because it uses integer BigInteger division, STEP
     * times the divisor can fall short of FULL_MASK by the remainder.
     */
    private static final BigInteger STEP = FULL_MASK.divide(BigInteger.valueOf(constant$16()));
    /**
     * 2^255 - 1 has 77 decimal digits. tierWidth reserves room for all of them so the counter
     * never changes the label width as it rolls.
     */
    private static final int FULL_MASK_DIGITS = FULL_MASK.toString().length();
    private static final float ICON_WIDTH = 10f;
    private static final int WHITE = 0xFFFFFF;
    /**
     * Smallest share of the shard radius a sector may keep. buildShards scales each 20° sector
     * between 35% and 100% of the radius.
     */
    private static final float SHARD_MIN_SCALE = 0.35f;
    private static final float BAR_HEIGHT = 16f;
    private static final float PANEL_HEIGHT = 16f;
    private static final float SEGMENT_HEIGHT = 12f;
    private static final float PAD = 6f;
    private static final float ROW_HEIGHT = 32f;
    private static final float SMALL_PAD = 4f;
    /**
     * Largest 4-bit level. toNibble and the shake nibble in drawStandard scale 0..1 into 0..15
     * with it. Passed as a level it means "full" and appears as 15.
     */
    private static final float MAX_LEVEL = 15f;
    /**
     * Quad kinds go in the low bits of the header byte that drawRange builds. Flags (16, 32, 64)
     * and the constant 0x80 take the higher bits, so kinds must stay below 16 to avoid clashing
     * with them.
     */
    private static final int KIND_FRAME = 1;
    private static final int KIND_SEGMENT = 2;
    private static final int KIND_TICK = 3;
    private static final int KIND_BAR = 4;
    /**
     * drawClipped adds this flag to every clipped piece, so the shader can tell fragments of a
     * broken bar from whole quads.
     */
    private static final int FLAG_ALT = 64;
    /**
     * Animation state per boss entity id. render drops entries whose boss is no longer listed, and
     * reset clears everything. An id that comes back later starts again from a fresh BarState,
     * with its intro timings reset.
     */
    private static final Int2ObjectOpenHashMap<BarState> STATES = new Int2ObjectOpenHashMap<>();
    /**
     * Height in GUI pixels used by the last render call. Every early exit sets it to 0, so
     * getHeight reports no space when nothing was drawn.
     */
    private static int lastHeight = 0;
    /**
     * Triangles for the side shard effect, cached until the GUI size or the rounded shard row
     * changes. They are only read and rebuilt from drawShards, on the render thread.
     */
    private static Shard[] shards;
    private static int cachedWidth;
    private static int cachedHeight;
    private static int cachedRound;

    static {
        BigInteger zero = BigInteger.ZERO;
    }

    private BossBarRenderer() {
    }

    public static void prepare() {
    }

    public static void reset() {
        // Only per-boss state is cleared. The shard cache and lastHeight stay until the next
        // render or drawShards call replaces them.
        STATES.clear();
    }

    public static BigInteger fullMask() {
        return FULL_MASK;
    }

    /**
     * Counter value for a stack count. It is zero when dead is set or count is 64 or more;
     * otherwise it is FULL_MASK minus count steps. A count of 0 or less gives FULL_MASK, and each
     * extra stack takes off one STEP. drawBoss clamps stacks to 0..64 before calling, so 64 stacks
     * empties the counter.
     */
    static BigInteger maskFor(int count, boolean dead) {
        if (dead || count >= 64) {
            return BigInteger.ZERO;
        }
        return FULL_MASK.subtract(STEP.multiply(BigInteger.valueOf(Math.max(0, count))));
    }

    /**
     * Text for a boss phase. For BossEventKind.goto_ it joins the pending attack's title and text
     * with a constant separator, provided AttackRegistry knows the id. Otherwise, or when the
     * lookup returns null, it falls back to the phase's own label.
     */
    private static String labelFor(II1l boss, BossEventKind state) {
        if (state == BossEventKind.goto_) {
            cyou.rimuru.mrityu.boss.attack.MoveDefinition attack =
                cyou.rimuru.mrityu.boss.attack.AttackRegistry.getById(boss.getPendingPhase());
            if (attack != null) {
                return attack.title + constant$17() + attack.text;
            }
        }
        return state.label;
    }

    /**
     * Entry point called once per frame. It collects bosses that pass the registry filters, always
     * adds the current target even when it failed them, prunes stale states and draws the two
     * bosses that sort first.
     */
    public static void render(GuiGraphicsExtractor graphics, float tickDelta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // With no player or level, or with the HUD hidden, nothing is drawn and the reported
        // height is 0. STATES is not pruned on this path, so bars pick up where they stopped once
        // the HUD returns.
        if (player == null || mc.level == null || mc.gui.hud.isHidden()) {
            lastHeight = 0;
            return;
        }
        if (DawnTracker.isCutscenePlaying()) {
            lastHeight = 0;
            return;
        }
        List<II1l> bosses = new ArrayList<>();
        for (II1l boss : BossRegistry.all(mc)) {
            // A dead boss stays listed while extraState is under 240. drawBoss finishes fading it
            // out at deadFor 230 (30 ticks of delay plus 200 of fade), so the bar is already
            // invisible when it drops out of the list.
            if (!boss.isRemoved() && !l1ll.isSet(boss) && cyou.rimuru.mrityu.boss.IlII.do__5(boss, player)
                && (boss.isAlive() || boss.extraState < 240)) {
                bosses.add(boss);
            }
        }
        II1l target = IlII.getTarget();
        // The target is compared by entity id so it is not drawn twice when it already passed the
        // filters. Only the l1ll check applies to it, so a target that fails the other filters
        // still gets a bar.
        if (target != null && !l1ll.isSet(target)
            && bosses.stream().noneMatch(bossx -> bossx.getId() == target.getId())) {
            bosses.add(target);
        }

        long now = Util.getMillis();
        // Runs before the empty check. When the list is empty this drops every state, and any boss
        // that shows up again replays its reveal.
        STATES.keySet().removeIf(id -> bosses.stream().noneMatch(boss -> boss.getId() == id));
        if (bosses.isEmpty()) {
            lastHeight = 0;
            return;
        }

        // Sorts by the double that IlII.do__2 returns for each boss, smallest first. Only the
        // first two are drawn, and the first gets the primary-only effects: shards, the ring and
        // the active-change clock.
        bosses.sort(Comparator.comparingDouble(boss -> cyou.rimuru.mrityu.boss.IlII.do__2(boss, player)));
        float cursor = 8f;
        for (int i = 0; i < Math.min(2, bosses.size()); i++) {
            float drawn = drawBoss(graphics, mc, bosses.get(i), now, tickDelta, cursor, i == 0);
            // Each bar advances the cursor by at least 60. Standard bars end at startY + 48, so 48
            // + 6 stays under 60 and the cursor moves by exactly 60: 8 becomes 68, then 128. A
            // charge bar that ends lower pushes the next bar down by its own height plus PAD.
            cursor = Math.max(cursor + 60f, drawn + PAD);
        }
        lastHeight = Math.round(cursor);
    }

    public static int getHeight() {
        return lastHeight;
    }

    /**
     * Width reserved for the label, one spacer and the 77-digit counter. It uses one digit width
     * for every digit, plus one separator for each full group of three: (77 - 1) / 3 = 25
     * separators. The digit width is rounded and kept at 1 or more, so the result never collapses
     * to zero.
     */
    private static float tierWidth(GuiGraphicsExtractor graphics) {
        float digitW = Math.max(1, Math.round(
            HudType.width(graphics, HudType.Face.DISPLAY, constant$18(), 1f, 0f)));
        float colonW = Math.round(HudType.width(graphics, HudType.Face.DISPLAY, constant$19(), 1f, 0f));
        return digitW * FULL_MASK_DIGITS + (FULL_MASK_DIGITS - 1) / 3 * colonW;
    }

    /**
     * Draws the side shards when their alpha is noticeable. intro is passed on to the sprite call,
     * as a flag in the mirror path and as 1 or 0 in the plain path.
     */
    private static void drawShards(GuiGraphicsExtractor graphics, float shardY, float alpha, boolean intro) {
        if (alpha <= 0.01f) {
            return;
        }
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int round = Math.round(shardY);
        // Rebuilds when the cache is empty or the GUI size or the rounded row changes. Rounding
        // shardY keeps sub-pixel bar motion from rebuilding the triangles every frame.
        if (shards == null || shards.length == 0 || cachedWidth != width
            || cachedHeight != height || cachedRound != round) {
            shards = buildShards(width, round);
            cachedWidth = width;
            cachedHeight = height;
            cachedRound = round;
        }

        // The value returned by WhiteSpaceMirror.capture picks between the two sprite paths. Only
        // mirrorShard receives each shard's centre as a screen fraction, plus its own alpha and
        // tint offsets.
        boolean multi = WhiteSpaceMirror.capture();
        var pose = graphics.pose();
        for (Shard shard : shards) {
            pose.pushMatrix();
            // Affine map that sends local (0,0), (64,0) and (0,64) onto the shard's three
            // vertices. Anything drawn in a 64-unit local square is stretched onto that triangle.
            pose.mul(new Matrix3x2f(
                (shard.xs[1] - shard.xs[0]) / 64f, (shard.ys[1] - shard.ys[0]) / 64f,
                (shard.xs[2] - shard.xs[0]) / 64f, (shard.ys[2] - shard.ys[0]) / 64f,
                shard.xs[0], shard.ys[0]));
            if (multi) {
                SaoUi.mirrorShard(graphics, shard.cx / width, shard.cy / height,
                    shard.alpha, shard.tint, alpha, intro);
            } else {
                SaoUi.shard(graphics, 0xF2F8FF, alpha, intro ? 1 : 0);
            }
            pose.popMatrix();
        }
    }

    /**
     * Builds two jittered triangle fans: one grows from the left edge and a mirrored one from the
     * right, both centred on row y. Each side is a 7 × 13 lattice of points, so its 6 × 12 cells
     * give 144 candidate triangles. Triangles outside a ragged circular outline, or fully above
     * the screen, are dropped.
     */
    private static Shard[] buildShards(int width, int y) {
        int grid = 6;
        // The fan radius follows screen width but stays within 70..150. At width 427 it is 85.4,
        // which gives a cell step of 85.4 / 5 = 17.08.
        float radius = Mth.clamp(width * 0.20f, 70f, 150f);
        float step = radius / (grid - 1);
        List<Shard> list = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            float[][] xs = new float[grid + 1][2 * grid + 1];
            float[][] ys = new float[grid + 1][2 * grid + 1];
            for (int i = 0; i <= grid; i++) {
                for (int j = 0; j <= 2 * grid; j++) {
                    // Points in column 0 get no horizontal jitter, so the fan's base stays flush
                    // with the screen edge; vertical jitter still applies. Both offsets stay
                    // within ±0.35 of a cell step.
                    float radial = i == 0 ? 0f
                        : (noise(i, j, 1 + side * 40) - 0.5f) * 0.7f * step;
                    float x = i * step + radial;
                    xs[i][j] = side == 0 ? x : width - x;
                    // Rows run from grid steps above y to grid steps below it, so the fan is
                    // centred on the shard row.
                    ys[i][j] = y + (j - grid) * step + (noise(i, j, 2 + side * 40) - 0.5f) * 0.7f * step;
                }
            }
            for (int i = 0; i < grid; i++) {
                for (int j = 0; j < 2 * grid; j++) {
                    int[][] corners = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                    // The noise picks which diagonal splits each cell, which hides the grid
                    // pattern.
                    int[][][] tris = noise(i, j, 3 + side * 40) < 0.5f
                        ? new int[][][]{{corners[0], corners[1], corners[2]}, {corners[0], corners[2], corners[3]}}
                        : new int[][][]{{corners[0], corners[1], corners[3]}, {corners[1], corners[2], corners[3]}};
                    for (int t = 0; t < 2; t++) {
                        Shard shard = new Shard();
                        for (int k = 0; k < 3; k++) {
                            // On the right side, (3 - k) % 3 maps 0, 1, 2 to 0, 2, 1, swapping the
                            // last two vertices. This undoes the winding flip that mirroring x
                            // causes, so both sides keep the same orientation for the matrix in
                            // drawShards.
                            int[] corner = tris[t][side == 0 ? k : (3 - k) % 3];
                            shard.xs[k] = xs[corner[0]][corner[1]];
                            shard.ys[k] = ys[corner[0]][corner[1]];
                        }
                        shard.cx = (shard.xs[0] + shard.xs[1] + shard.xs[2]) / 3f;
                        shard.cy = (shard.ys[0] + shard.ys[1] + shard.ys[2]) / 3f;
                        // Distances are measured from the fan's own edge. For the right side the
                        // centroid is mirrored back first, so both sides share one outline test.
                        float x = side == 0 ? shard.cx : width - shard.cx;
                        float dy = shard.cy - y;
                        double angle = Math.atan2(dy, x) + Math.PI / 2.0;
                        // Rotating atan2 by π/2 makes the angle run from 0 to π across the
                        // half-disc. Dividing by π/9 (20°) gives sectors 0..9, and each sector
                        // gets its own noisy cutoff radius.
                        int sector = (int) Math.floor(angle / 0.3490658503988659);
                        float sectorRadius = radius * (SHARD_MIN_SCALE + 0.65f * noise(sector, side, 30));
                        if (x * x + dy * dy > sectorRadius * sectorRadius) {
                            continue;
                        }
                        float maxY = Math.max(shard.ys[0], Math.max(shard.ys[1], shard.ys[2]));
                        // A triangle is dropped only when all its vertices lie above the top of
                        // the screen. Partly visible ones are kept.
                        if (maxY < 0f) {
                            continue;
                        }
                        // The alpha offset lies in [-0.45, 0.45) and the tint in [0.9, 1.2). The
                        // plain sprite path ignores both.
                        shard.alpha = (noise(i, j, 10 + t + side * 40) - 0.5f) * 0.9f;
                        shard.tint = 0.9f + 0.3f * noise(i, j, 12 + t + side * 40);
                        list.add(shard);
                    }
                }
            }
        }
        return list.toArray(new Shard[0]);
    }

    /**
     * Integer hash of a lattice point and seed into [0, 1). The multiplications wrap on overflow,
     * and the low 24 bits divided by 2^24 give the fraction. The same inputs always give the same
     * value, so a rebuilt shard set matches the old one.
     */
    private static float noise(int x, int y, int seed) {
        int n = x * 374761393 + y * 668265263 + seed * 1274126177;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xFFFFFF) / 16777216f;
    }

    /**
     * Draws a whole quad: a logical pixel range that starts at 0 and is the rounded width long.
     */
    private static void drawQuad(GuiGraphicsExtractor graphics, int type, int flags, float x, float y,
                                 float w, float h, float a, float b, int levelTwelve, int levelSix, int levelThree) {
        drawRange(graphics, type, flags, x, y, w, h, 0, Math.max(1, Math.round(w)),
            a, b, levelTwelve, levelSix, levelThree);
    }

    /**
     * Shared draw call for every bar quad. The quad is laid out in whole pixels (physW × physH),
     * then scaled back to the exact float size. For example, w = 10.4 rounds to 10 pixels with an
     * x scale of 1.04. Only columns start .. start + len are drawn, which lets drawClipped draw
     * one slice of a quad.
     */
    private static void drawRange(GuiGraphicsExtractor graphics, int type, int flags, float x, float y,
                                  float w, float h, int logicalStart, int logicalW,
                                  float a, float b, int levelTwelve, int levelSix, int levelThree) {
        int physW = Math.max(1, Math.round(w));
        int physH = Math.max(1, Math.round(h));
        int start = Mth.clamp(logicalStart, 0, physW);
        // The range is clamped to the quad: a start past the end draws nothing, and len is cut to
        // the remaining columns.
        int len = Math.min(logicalW, physW - start);
        if (len <= 0) {
            return;
        }
        // a and b are clamped to 0..1 and quantised to 12 bits (0..4095).
        int qa = Math.round(Mth.clamp(a, 0f, 1f) * 4095f);
        int qb = Math.round(Mth.clamp(b, 0f, 1f) * 4095f);
        // Header byte: the high bit is always set, and flags and kind are ORed below it. A done
        // segment with KIND_SEGMENT and flag 32 gives 0xA2; drawClipped adds FLAG_ALT, making
        // 0xE2. Shifted into the top byte, the packed word is negative whenever the high bit is
        // set.
        int header = 0x80 | flags | type;
        int packed = header << 24
            | (Mth.clamp(levelTwelve, 0, 255) << 16)
            | (Mth.clamp(levelSix, 0, 255) << 8)
            | Mth.clamp(levelThree, 0, 255);
        var pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(w / physW, h / physH);
        // The quantised a and b are folded into the texture origin as qa * physW + start and qb *
        // physH, while the packed header and levels travel as the last blit argument. Together
        // they carry all the quad's parameters into the pipeline.
        graphics.blit(PIPELINE, TEXTURE, start, 0, qa * (float) physW + start, qb * (float) physH,
            len, physH, len, physH, physW, physH, packed);
        pose.popMatrix();
    }

    /**
     * Draws only the part of a quad that lies between clipLeft and clipRight in screen x, always
     * with FLAG_ALT set. For x = 100, w = 200 and a clip of 150..180, the pixel range is 50..80,
     * so 30 columns are drawn.
     */
    private static void drawClipped(GuiGraphicsExtractor graphics, int type, int flags, float x, float y,
                                    float w, float h, float clipLeft, float clipRight,
                                    float a, float b, int levelTwelve, int levelSix, int levelThree) {
        float physW = Math.max(1, Math.round(w));
        float scale = physW / w;
        float left = Math.max(clipLeft, x);
        int start = Math.round((left - x) * scale);
        // If the clip ends before the quad begins, length goes negative and drawRange draws
        // nothing.
        int end = Math.round((Math.min(clipRight, x + w) - x) * scale);
        int length = end - start;
        drawRange(graphics, type, flags | FLAG_ALT, x, y, w, h, start, length, a, b,
            levelTwelve, levelSix, levelThree);
    }

    /**
     * Breaks the standard bar into vertical pieces that fly off during the tier-4 intro. The walk
     * runs from PAD left of the bar to PAD right of it in pieces 10 to 25 pixels wide. Each piece
     * redraws its slice of the frame and of the three segments, using the segment values left from
     * the standard view. The frame alpha starts at 0.8 and fades to zero over the first 180 ms.
     */
    private static void drawShardSegments(GuiGraphicsExtractor graphics, BarState state, float barX,
                                          float barW, float panelY, float textY,
                                          float[] boundaries, long elapsed) {
        float leftExt = barX - PAD;
        float rightExt = barX + barW + PAD;
        float barCenterX = barX + barW / 2f;
        float barHalfWidth = barW / 2f + PAD;
        float originY = panelY + 8f;
        float fade = Mth.clamp(1f - elapsed / 180f, 0f, 1f);

        var pose = graphics.pose();
        float cursor = leftExt;
        // Pieces come from a hash of their index, so they keep the same widths and jitter every
        // frame.
        for (int index = 0; cursor < rightExt - 0.5f; index++) {
            float shardWidth = ICON_WIDTH + (float) Math.floor(randomFloat(index, 1) * 16f);
            float next = Math.min(rightExt, cursor + shardWidth);
            // A leftover under PAD is merged into the current piece, so there is never a sliver at
            // the right end.
            if (rightExt - next < PAD) {
                next = rightExt;
            }
            float center = (cursor + next) / 2f;
            // side runs from about -1 at the left end to +1 at the right end. heat grows with
            // elapsed time but starts up to 0.28 s later toward the edges, plus up to 0.06 s of
            // random delay, so the bar breaks from the middle outward.
            float side = (center - barCenterX) / barHalfWidth;
            float heat = Math.max(0f, elapsed / 1000f - Math.abs(side) * 0.28f - randomFloat(index, 2) * 0.06f);
            float fly = Mth.clamp(heat / 0.55f, 0f, 1f);
            // Pieces that have fully flown off are no longer drawn.
            if (fly < 1f) {
                float direction = side < 0f ? -1f : 1f;
                // rise is positive (downward on screen) and grows quadratically. At heat 0.5 a
                // piece has dropped 3 + 65 = 68 pixels. It also drifts outward by 8 to 22 pixels
                // per unit of heat and turns by an angle that grows with heat.
                float rise = 6f * heat + 260f * heat * heat;
                float dx = direction * (8f + 14f * randomFloat(index, 2)) * heat;
                float angle = ((randomFloat(index, 1) - 0.5f) * 2.2f + direction * 0.6f) * heat;
                // The fly fraction is passed as the middle level, rising from 0 to 255 as the
                // piece leaves.
                int segAlpha = Math.round(fly * 255f);

                pose.pushMatrix();
                // Rotates the piece about its own centre on the frame's middle row, then moves it
                // by dx and rise.
                pose.translate(center + dx, originY + rise);
                pose.rotate(angle);
                pose.translate(-center, -originY);
                drawClipped(graphics, KIND_FRAME, 0, leftExt, panelY, barW + PAD * 2f, PANEL_HEIGHT,
                    cursor, next, fade * 0.8f, 0f, (int) MAX_LEVEL, segAlpha, 0);
                for (int i = 0; i < 3; i++) {
                    float segLeft = Math.max(cursor, boundaries[i]);
                    float segRight = Math.min(next, boundaries[i + 1]);
                    if (segRight <= segLeft) {
                        continue;
                    }
                    drawClipped(graphics, KIND_SEGMENT, 32, boundaries[i], textY,
                        boundaries[i + 1] - boundaries[i], SEGMENT_HEIGHT, cursor, next,
                        state.segmentSprings[i].value, state.segmentValues[i],
                        (int) MAX_LEVEL, segAlpha, i | (i == 0 ? 8 : 0));
                }
                pose.popMatrix();
            }
            cursor = next;
        }
    }

    /**
     * Integer hash of an index and seed into [0, 1) from its top 24 bits. Seeds 1 and 2 are reused
     * across the width, heat and drift calculations, so those values are correlated for each
     * piece.
     */
    private static float randomFloat(int x, int seed) {
        int n = x * 0x9E3779B1 + seed * 0x85EBCA77;
        n = (n ^ (n >>> 15)) * 0x2C1B3C6D;
        n ^= n >>> 12;
        return (n >>> 8) / 16777216f;
    }

    /**
     * Cubic ease 3v² - 2v³ for v in 0..1: it stays at 0 and 1 at the ends, gives 0.5 at 0.5, and
     * is flat at both ends.
     */
    private static float smoothstep(float value) {
        return value * value * (3f - 2f * value);
    }

    /**
     * Draws one boss starting at startY and returns the y where its block ends. BarState is
     * created on first sight with both the reveal clock and the flash clock set to now. It updates
     * the drop-detection, tier-4 and intro state even on frames where the bar is too faint to
     * draw.
     */
    private static float drawBoss(GuiGraphicsExtractor graphics, Minecraft mc, II1l boss, long now,
                                  float tickDelta, float startY, boolean primary) {
        BarState state = STATES.computeIfAbsent(boss.getId(), id -> {
            BarState fresh = new BarState();
            fresh.createdAt = now;
            fresh.flashStart = now;
            return fresh;
        });

        float dt = HudMotion.frameDelta();
        int tier = Mth.clamp(boss.getTier(), 1, 4);
        float from = boss.getStageBonus(tier);
        float to = boss.getStageValue(tier);
        // Fill of the current tier between its stage bonus and stage value. For from = 200, to =
        // 1000 and barrier 600 it is 0.5. The span is held at 1 or more, so a zero or inverted
        // range cannot divide by zero.
        float progress = Mth.clamp((boss.getBarrier() - from) / Math.max(to - from, 1f), 0f, 1f);

        // A drop within the same segment leaves a ghost at the previous fill until the hold time
        // passes, and starts the 350 ms shake. Tier changes and the very first frame (prevProgress
        // = -1) never count as a drop.
        if (tier <= MAX_TIER && state.prevProgress >= 0f && state.prevTier == tier
            && progress < state.prevProgress - 0.0001f) {
            state.segmentValues[tier - 1] = Math.max(state.segmentValues[tier - 1], state.prevProgress);
            state.segmentTimes[tier - 1] = now + constant$20();
            state.lastStepTime = now;
        }
        state.prevProgress = progress;
        state.prevTier = tier;

        float shake = Math.max(0f, 1f - (now - state.lastStepTime) / 350f);
        // A positive class_ keeps the shake at class_ / 10 or more, whatever the drop timer says.
        if (boss.class_ > 0) {
            shake = Math.max(shake, boss.class_ / 10f);
        }
        // The bar fades in over 1600 ms. The visible value below reaches full strength after 35%
        // of that, which is 560 ms.
        float reveal = Mth.clamp((now - state.createdAt) / 1600f, 0f, 1f);
        long gameTime = boss.getLevel().getGameTime();
        float deadFor = boss.extraState > 0 ? boss.extraState + tickDelta : 0f;
        // Death fading starts 30 ticks after death and ends 200 ticks later. At deadFor 130 the
        // bar is at half strength.
        float death = deadFor > 30f ? Mth.clamp((deadFor - 30f) / 200f, 0f, 1f) : 0f;
        long startGt = boss.getNextActionTick();
        boolean introCurve = startGt >= 0L || deadFor > 0f;
        // introB runs from 0 to 1: over 90 ticks after death, or over 30 ticks after a scheduled
        // action tick. It is 0 when neither applies, and it caps the current segment and status
        // effects while it runs.
        float introB = deadFor > 0f
            ? Mth.clamp(deadFor / 90f, 0f, 1f)
            : (startGt >= 0L
                ? Mth.clamp((gameTime - startGt + tickDelta) / 30f, 0f, 1f)
                : 0f);
        float tierLift = tierLock(boss, tickDelta);
        int second = boss.getSpawnStage();
        // For 45 ticks after a tier lock (see tierLock), the previous tier stays the active one.
        // The status pill and ring therefore change a moment after the tier itself.
        int active = tier > 1 && tierLift < 0.5f ? tier - 1 : tier;

        float visible = Mth.clamp(reveal / 0.35f, 0f, 1f) * (1f - death);
        // A nearly invisible bar draws nothing and reserves 50 pixels. Springs are not stepped on
        // this path.
        if (visible <= 0.01f) {
            return startY + 50f;
        }
        float liveAlpha = state.fadeSpring.step(1f, dt);
        float alpha = visible * liveAlpha;
        // The tier-4 layout needs tier 4 and an active tier of 4, so it waits out the 45-tick lock
        // lag before switching.
        boolean overflow = tier == 4 && active == 4;
        int stacks = Mth.clamp(boss.getStateFlags(), 0, 64);

        // On entering tier 4, a bar that was already on screen plays the full intro. A bar first
        // seen in tier 4 has its intro clock moved back by a constant, so it starts partway
        // through without the shard breakup. Counter and width springs restart from scratch.
        if (overflow && !state.prevCritical) {
            state.introActive = state.started;
            state.introStart = state.started ? now : now - constant$21();
            state.numberFill = new HudMotion.RollingDigits(0.22f);
            state.progressSpring.clear();
            state.extraWidthSpring.clear();
            state.progressPeak = 0f;
            state.prevCount = stacks;
        } else if (!overflow && state.prevCritical) {
            state.flashStart = now;
        }
        state.prevCritical = overflow;
        state.started = true;
        // A rising stack count restarts the hit shake and holds the progress peak until a constant
        // delay has passed.
        if (overflow && state.prevCount >= 0 && stacks > state.prevCount) {
            state.shakeStart = now;
            state.progressPeak = Math.max(state.progressPeak, state.progressSpring.value);
            state.progressPeakUntil = now + constant$22();
        }
        state.prevCount = stacks;

        long elapsed = now - state.introStart;
        BigInteger target = deadFor > 0f ? BigInteger.ZERO : maskFor(stacks, boss.isCharging());
        // The counter shows zero until the intro reaches a constant delay, then jumps to the
        // target.
        BigInteger display = elapsed >= constant$23() ? target : BigInteger.ZERO;
        float intro = smoothstep(Mth.clamp((elapsed - constant$24()) / 800f, 0f, 1f));
        float hit = overflow ? Mth.clamp(1f - (now - state.shakeStart) / 260f, 0f, 1f) : 0f;
        float hit2 = hit * hit;

        float screenW = graphics.guiWidth();
        // Bar width is 60% of the screen, kept between 260 and 520. A 480-wide GUI gives 288. It
        // is eased by a spring and rounded so segment edges land on whole pixels.
        float targetBar = Mth.clamp(screenW * 0.60f, 260f, 520f);
        float barW = Math.round(state.barWidthSpring.step(targetBar, dt));
        float barX = Math.round((screenW - barW) / 2f);
        float band = state.alphaSpring.step(shake > 0.5f ? 1f : 0f, dt);

        String label = constant$25();
        boolean spill = false;
        float outBarW = barW;
        float extra = 0f;
        float labelLeft = barX;
        if (overflow) {
            // In tier 4 the label plus counter may be wider than the bar. The extra width is eased
            // in, and the block is centred, or pinned 10 pixels from the right edge when it would
            // not fit.
            float labelW = HudType.width(graphics, HudType.Face.LABEL, label, 1f, 0.6f)
                + 8f + tierWidth(graphics);
            float extent = Math.max(0f, labelW - barW);
            extra = state.extraWidthSpring.step(extent, dt);
            outBarW = barW + Math.round(extra);
            spill = labelW + 20f > screenW;
            labelLeft = outBarW + 20f > screenW
                ? screenW - 10f - outBarW
                : Math.round((screenW - outBarW) / 2f);
        }

        // The side shards are drawn only for the primary bar, and only when the counter block is
        // too wide for the screen.
        if (spill && primary) {
            float introGate = Mth.clamp((elapsed - constant$26()) / 140f, 0f, 1f);
            float shardAlpha = visible * (introGate * (introCurve ? 1f - introB : 1f));
            drawShards(graphics, startY + PANEL_HEIGHT, shardAlpha, elapsed < constant$27());
        }

        var pose = graphics.pose();
        pose.pushMatrix();
        // In tier 4 the jitter is a hit shake rounded to whole pixels, so text stays crisp.
        // Otherwise it is a horizontal sway of up to 1.4 pixels, eased by band after big drops.
        if (overflow) {
            float shakeDx = hit2 * 2.6f * (float) Math.sin(now * 0.13);
            float shakeDy = hit2 * 1.1f * (float) Math.cos(now * 0.19);
            pose.translate(Math.round(shakeDx), Math.round(shakeDy));
        } else {
            pose.translate(band * (float) Math.sin(now * 0.09) * 1.4f, 0f);
        }

        // The first frame (prevActive 0) does not count as a change, and only the primary bar
        // restarts the ring clock.
        if (state.prevActive != 0 && state.prevActive != active && primary) {
            state.activeChangeTime = now;
        }
        state.prevActive = active;
        if (primary) {
            II1II.addRing((now - state.activeChangeTime) / 1000f, 0.20f, 1f, 0.9f);
        }

        float barY = startY + PANEL_HEIGHT;
        float[] boundaries = new float[4];
        boundaries[0] = barX;
        // Segment edges follow SEGMENT_WEIGHTS. For barX = 96 and barW = 288 they are 96, 240, 312
        // and 384.
        for (int i = 0; i < 3; i++) {
            boundaries[i + 1] = boundaries[i] + barW * SEGMENT_WEIGHTS[i];
        }
        float textY = barY + 2f;

        float nextY;
        if (overflow) {
            nextY = drawLarge(
                graphics, boss, state, barX, barW, labelLeft, outBarW, startY,
                now, tickDelta, gameTime, dt, visible, alpha, liveAlpha,
                reveal, label, display, target, elapsed, intro, hit2,
                introCurve, introB, deadFor, second, primary,
                barY, textY, boundaries);
            // The intro marker flash is drawn on top of the tier-4 layout, fading out over its
            // first 400 ms.
            if (state.introActive && elapsed < constant$28()) {
                float flash = visible * Mth.clamp(1f - elapsed / 400f, 0f, 1f);
                drawMarker(graphics, mc, boss, state, barX, barY, flash, dt, now);
            }
        } else {
            nextY = drawStandard(
                graphics, mc, boss, state, barX, barW, startY,
                now, tickDelta, gameTime, dt, visible, alpha, liveAlpha,
                reveal, label, tier, active, progress, shake,
                introCurve, introB, deadFor, second, primary,
                barY, textY, boundaries);
        }

        // A spawn stage other than 0 adds the charge bar below and moves the end y to wherever
        // that bar ends.
        if (second != 0) {
            nextY = Illl.drawChargeBar(graphics, boss, second, barX, barW, nextY, alpha, tickDelta);
        }

        pose.popMatrix();
        return nextY;
    }

    /**
     * Three-segment layout: label and rolling number above, the segmented bar, then a status pill
     * with either a phase timer or a tier tick. It returns statusY + 14, which is startY + 48.
     */
    private static float drawStandard(GuiGraphicsExtractor graphics, Minecraft mc, II1l boss, BarState state,
                                      float barX, float barW, float startY, long now, float tickDelta,
                                      long gameTime, float dt, float visible, float alpha, float liveAlpha,
                                      float reveal, String label, int tier, int active, float progress,
                                      float shake, boolean introCurve, float introB, float deadFor,
                                      int second, boolean primary, float barY, float textY,
                                      float[] boundaries) {
        var pose = graphics.pose();

        pose.pushMatrix();
        // Text starts 6 pixels higher while the fade spring is low, then settles into place.
        pose.translate(0f, (1f - liveAlpha) * -PAD);
        Illl.drawEdgedText(graphics, HudType.Face.LABEL, label, barX + SMALL_PAD / 2f,
            startY + 11f, 0f, 1.05f, 1.6f,
            0xFFFAF0, alpha * Mth.clamp(reveal / 0.5f, 0f, 1f));

        long total = 0L;
        long filled = 0L;
        // The number counts every segment after the current tier in full, plus the current tier's
        // share, and nothing for earlier tiers. At tier 2 with powers 500, 300 and 200 and
        // progress 0.5 it shows 150 + 200 = 350. After death the current tier adds nothing.
        for (int index = 1; index <= 3; index++) {
            long segTotal = boss.getRoundedPower(index);
            total += segTotal;
            if (index > tier) {
                filled += segTotal;
            } else if (index == tier && !(deadFor > 0f)) {
                filled += Math.round(progress * segTotal);
            }
        }
        // Above shake 0.4 the number colour blends from gold toward off-white. At full shake it is
        // fully off-white.
        int hpColor = shake > 0.4f
            ? ARGB.srgbLerp((shake - 0.4f) / 0.6f, 0xF0C860, 0xFFFAF0)
            : 0xF0C860;
        state.hpFill.draw(graphics, HudType.Face.DISPLAY, filled, barX + barW,
            startY + 12.5f, 1f, hpColor, alpha, 0xFF0B0C10, 1f);
        pose.popMatrix();

        float flashAge = Mth.clamp((now - state.flashStart) / 1600f, 0f, 1f);
        drawQuad(graphics, KIND_FRAME, 0, barX - PAD, barY, barW + PAD * 2f, PANEL_HEIGHT,
            shake * 0.7f, 0f, toNibble(flashAge * 1.4f), 0, 0);

        for (int i = 0; i < 3; i++) {
            int segment = i + 1;
            boolean current = segment == tier && deadFor <= 0f;
            boolean done = segment < tier || deadFor > 0f;
            // Earlier tiers and every segment after death empty out, the current one follows
            // progress, and later ones stay full. During an intro the current segment is capped at
            // 1 - introB, so it drains as introB rises.
            float target = done ? 0f : current ? progress : 1f;
            if (introCurve && current) {
                target = Math.min(target, 1f - introB);
            }
            float drift = state.segmentSprings[i].step(target, dt);
            // The ghost value held from a drop decays by 0.35 per unit of dt once its hold time
            // passes. It never falls below the spring value, and segments that are not current
            // track the spring exactly.
            if (now > state.segmentTimes[i]) {
                state.segmentValues[i] = Math.max(drift, state.segmentValues[i] - 0.35f * dt);
            }
            state.segmentValues[i] = Math.max(state.segmentValues[i], drift);
            if (!current) {
                state.segmentValues[i] = drift;
            }
            int flags = (current ? 16 : 0) | (done ? 32 : 0);
            // Each later segment's flash starts 0.18 of the way behind the one before, so the
            // flash runs left to right.
            float flash = Mth.clamp(flashAge * 2f - i * 0.18f, 0f, 1f);
            int altLevel = current && introCurve
                ? Math.round(Mth.clamp(introB * 1.4f, 0f, 1f) * 255f)
                : 0;
            drawQuad(graphics, KIND_SEGMENT, flags, boundaries[i], textY, boundaries[i + 1] - boundaries[i],
                SEGMENT_HEIGHT, drift, state.segmentValues[i],
                Math.round((current ? shake : 0f) * MAX_LEVEL) << 4 | toNibble(flash), altLevel, i | (i == 0 ? 8 : 0));
            // A glow marks the fill edge of the current segment while it is partly full. Segments
            // after the first are inset 2 pixels, so a 72-pixel second segment at drift 0.5 puts
            // the edge 2 + 35 = 37 pixels in.
            if (current && drift > 0.004f && drift < 0.999f) {
                float segWidth = boundaries[i + 1] - boundaries[i] - (i == 0 ? 0f : 2f);
                float firstX = boundaries[i] + (i == 0 ? 0f : 2f) + segWidth * drift;
                II1II.glowRect(graphics, firstX - 2f, textY + 2f,
                    2f, 8f, 0xFFE3A0, 0.5f * visible);
            }
        }

        drawMarker(graphics, mc, boss, state, barX, barY, visible * Mth.clamp(reveal * 1.6f, 0f, 1f), dt, now);

        float statusY = barY + 16f + 2f;
        BossEventKind lockState = boss.getPhase();
        // The phase shows only when there is no spawn stage, a phase is set, it is not a defeat
        // phase, and the boss is alive and not counted as dead.
        boolean showState = second == 0 && lockState != null && !lockState.isDefeatPhase()
            && boss.isAlive() && deadFor <= 0f;
        float stateFade = state.highlightSpring.step(showState ? 1f : 0f, dt);
        String stateText = showState ? labelFor(boss, lockState).toUpperCase(Locale.ROOT) : constant$29();
        String tierText;
        // Text priority: phase text, then the death text, then the intro tier text, then the
        // active tier's prefix and suffix. A changed text keeps the previous one so the two can
        // crossfade.
        if (showState) {
            tierText = stateText;
        } else if (deadFor > 0f) {
            tierText = constant$30();
        } else if (introCurve) {
            tierText = TIER_PREFIXES[tier - 1] + constant$31();
        } else {
            tierText = TIER_PREFIXES[active - 1] + constant$32() + TIER_SUFFIXES[active - 1];
        }
        if (!tierText.equals(state.label)) {
            state.prevLabel = state.label;
            state.label = tierText;
            state.labelChangeTime = now;
        }
        float tierChange = Mth.clamp((now - state.labelChangeTime) / 220f, 0f, 1f);
        // The new text slides up 2 pixels and fades in with a smoothstep over 220 ms, while the
        // old one fades out.
        float tierShow = tierChange * tierChange * (3f - 2f * tierChange);
        float textWidth = HudType.width(graphics, HudType.Face.LABEL, tierText, 0.8f, 0.9f);
        float inset = showState ? 0f : 12f;
        float pillW = Math.round(textWidth + PAD * 2f + inset);
        float pillWs = state.widthSpring.step(pillW, dt);
        float seg0 = boundaries[Math.min(active, 3) - 1];
        // A phase pill is centred on the bar; otherwise it starts at the left edge of the active
        // segment. Both are clamped inside the bar, and position and width are eased by springs.
        float pillX = Mth.clamp(showState ? barX + (barW - pillW) / 2f : seg0, barX, barX + barW - pillW);
        float pillXs = state.xSpring.step(pillX, dt);
        float hintFade = state.arrowSpring.step(introCurve && deadFor <= 0f ? 1f : 0f, dt);
        float pillLeft = Math.round(pillXs);
        float pillWidth = Math.round(pillWs);

        Illl.blitSoftEdge(graphics, pillLeft, statusY, pillWidth, 11f, 0, 0, 0f, 1f, alpha);
        Illl.drawBorder(graphics, pillLeft, statusY, pillWidth, 11f,
            ARGB.srgbLerp(hintFade, 0xF0C860, 0xFFFAF0),
            ARGB.srgbLerp(hintFade, 0x8A6024, 0xFFE3A0), alpha);
        if (hintFade > 0.01f) {
            II1II.glowRect(graphics, pillLeft, statusY, pillWidth, 11f, 0xFFFAF0, 0.35f * hintFade * alpha);
        }
        int textColor = showState ? 0xF0C860 : 0xFFFAF0;
        if (tierShow < 1f && !state.prevLabel.isEmpty()) {
            Illl.drawEdgedText(graphics, HudType.Face.LABEL, state.prevLabel, pillLeft + 6f,
                statusY + 8.4f - tierShow * 2f, 0f, 0.8f, 0.9f,
                0xFFFAF0, alpha * (1f - tierShow));
        }
        Illl.drawEdgedText(graphics, HudType.Face.LABEL, tierText, pillLeft + 6f,
            statusY + 8.4f + (1f - tierShow) * 2f, 0f, 0.8f, 0.9f,
            textColor, alpha * tierShow);

        if (showState && stateFade > 0.01f) {
            // The underline shrinks from full width to zero as the phase's duration runs out.
            float elapsedFrac = Mth.clamp((gameTime - boss.getLastPhaseTick() + tickDelta) / lockState.durationTicks, 0f, 1f);
            HudType.box(graphics, pillLeft + 2f, statusY + 9f,
                (pillWidth - 4f) * (1f - elapsedFrac), 1f,
                Illl.withAlpha(0xFFE3A0, alpha * stateFade));
        } else {
            // Without a phase, the tier tick sits in the inset on the right of the pill. The last
            // level selects the active tier from 0 to 3, and the middle level is fully on while
            // the hint is mostly shown.
            drawQuad(graphics, KIND_TICK, 0,
                pillLeft + pillWidth - inset - 1f, statusY + 0.5f, ICON_WIDTH,
                ICON_WIDTH, 0f, 0f, 0, hintFade > 0.5f ? 255 : 0, Math.min(active, 4) - 1);
        }
        return statusY + 14f;
    }

    /**
     * Ring and glow to the left of the bar. The spring rises when the boss is alive and either
     * Il11.do__4 accepts its id or it is targeting the local player; a higher spring enlarges the
     * ring and brightens the glow.
     */
    private static void drawMarker(GuiGraphicsExtractor graphics, Minecraft mc, II1l boss, BarState state,
                                   float barX, float barY, float alpha, float dt, long now) {
        boolean mine = mc.player != null && boss.isAlive()
            && (Il11.do__4(boss.getId()) || boss.getTargetEntityId() == mc.player.getId());
        float marker = state.markerSpring.step(mine ? 1f : 0f, dt);
        float markerX = barX - 6f - 7f;
        float markerY = barY + 8f;
        // The ring's angle argument grows by one unit every 24 seconds of wall clock, so it turns
        // slowly.
        Illl.blitRing(graphics, markerX, markerY - 3f, 36f, 0.42f + 0.33f * marker, 0.2f + now / 24000f, 3, alpha);
        II1II.glow(graphics, markerX, markerY, 2.5f, (0.8f + 0.19999999f * marker) * alpha);
    }

    /**
     * Tier-4 layout: a full-row bar behind the label and the 255-bit counter, then a status line
     * below. It returns startY + 46. frameX and frameW pad the label span by 4 pixels on each
     * side.
     */
    private static float drawLarge(GuiGraphicsExtractor graphics, II1l boss, BarState state, float barX,
                                   float barW, float labelLeft, float labelW, float startY, long now,
                                   float tickDelta, long gameTime, float dt, float visible,
                                   float alpha, float liveAlpha, float reveal, String label,
                                   BigInteger display, BigInteger target, long elapsed, float intro,
                                   float hit2, boolean introCurve, float introB, float deadFor,
                                   int second, boolean primary, float barY, float textY,
                                   float[] boundaries) {
        var pose = graphics.pose();
        float frameX = labelLeft - 4f, frameW = labelW + 8f;

        if (state.introActive && elapsed < constant$33()) {
            drawShardSegments(graphics, state, barX, barW, barY, textY, boundaries, elapsed);
        }

        // The counter fill is the target's share of FULL_MASK as a double in 0..1, held at 0 until
        // a constant intro delay.
        float pulled = elapsed >= constant$34()
            ? (float) (target.doubleValue() / FULL_MASK.doubleValue()) : 0f;
        float display01 = state.progressSpring.step(pulled, dt);
        // The peak holds the highest fill until the hold time set on the last stack increase, then
        // decays by 0.35 per unit of dt. It never drops below the current fill.
        if (now > state.progressPeakUntil) {
            state.progressPeak = Math.max(display01, state.progressPeak - 0.35f * dt);
        }
        state.progressPeak = Math.max(state.progressPeak, display01);
        float flareAlpha = intro * (introCurve ? 1f - introB : 1f);
        if (flareAlpha > 0.001f) {
            // The levels carry visibility, the squared hit shake and the held peak, each scaled to
            // 0..255. The fill goes in a and the flare alpha in b.
            drawQuad(graphics, KIND_BAR, 0, frameX, startY, frameW, ROW_HEIGHT,
                display01, flareAlpha, Math.round(visible * 255f), Math.round(hit2 * 255f),
                Math.round(state.progressPeak * 255f));
        }

        float scalePx = HudType.density(graphics);
        int outline = 0xFF0B0C10;
        float targetY = Math.round((1f - liveAlpha) * -PAD);
        pose.pushMatrix();
        pose.translate(0f, targetY);
        float labelHeight = ROW_HEIGHT / 2f - 1f;
        HudType.drawEdged(graphics, HudType.Face.LABEL, label, labelLeft, startY + labelHeight,
            0f, 1f, 0.6f, HudType.Paint.flat(0xFFFFFAF0),
            alpha * Mth.clamp(reveal / 0.5f, 0f, 1f), outline, scalePx);
        // Digits appear only once the intro passes its halfway point, then fade in over the second
        // half.
        float numberFade = alpha * Mth.clamp(intro * 2f - 1f, 0f, 1f);
        if (numberFade > 0.01f) {
            state.numberFill.drawBig(graphics, HudType.Face.DISPLAY, display, labelLeft + labelW,
                startY + labelHeight, 1f, 0xFFE3A0, WHITE, numberFade, outline, scalePx);
        }
        pose.popMatrix();

        float statusY = startY + ROW_HEIGHT + 9f;
        BossEventKind lockState = boss.getPhase();
        boolean showState = second == 0 && lockState != null && !lockState.isDefeatPhase()
            && boss.isAlive() && deadFor <= 0f;
        float stateFade = state.highlightSpring.step(showState ? 1f : 0f, dt);
        String stateText = showState ? labelFor(boss, lockState).toUpperCase(Locale.ROOT) : constant$35();
        String statusText;
        if (showState) {
            statusText = stateText;
        } else if (deadFor > 0f) {
            statusText = constant$36();
        } else if (introCurve) {
            statusText = constant$37();
        } else {
            // Tier-4 status text when nothing else applies: a constant joined to the fourth
            // suffix.
            statusText = constant$38() + TIER_SUFFIXES[3];
        }
        int fillColor = showState ? 0xF0C860 : introCurve ? 0xFFFAF0 : 0xC6CCD6;
        float textLeft = Math.max(labelLeft, 6f);
        HudType.drawEdged(graphics, HudType.Face.LABEL, statusText, textLeft, statusY,
            0f, 1f, 0.6f, HudType.Paint.flat(0xFF000000 | fillColor),
            alpha, outline, scalePx);
        if (showState && stateFade > 0.01f) {
            float frac = Mth.clamp((gameTime - boss.getLastPhaseTick() + tickDelta) / lockState.durationTicks, 0f, 1f);
            // The timer underline starts as wide as the status text and shrinks to zero as the
            // phase runs out.
            HudType.box(graphics, textLeft, statusY + 2f,
                Math.round(HudType.width(graphics, HudType.Face.LABEL, statusText, 1f, 0.6f) * (1f - frac)), 1f,
                Illl.withAlpha(0xFFE3A0, alpha * stateFade));
        }

        return startY + ROW_HEIGHT + 14f;
    }

    /**
     * Maps 0..1 to 0..15 with rounding; 0.5 gives 8. Values outside 0..1 are clamped first.
     */
    private static int toNibble(float value) {
        return Mth.clamp(Math.round(Mth.clamp(value, 0f, 1f) * MAX_LEVEL), 0, 15);
    }

    /**
     * Lock progress for tiers 2 and up. It stays 0 for 20 ticks after getCooldownTick, then rises
     * to 1 over 50 ticks, so it reaches 0.5 at 45 ticks. Tier 1, or a cooldown tick of 0 or less,
     * counts as fully unlocked.
     */
    private static float tierLock(II1l boss, float tickDelta) {
        if (boss.getTier() < 2) {
            return 1.0f;
        }
        long lockedAt = boss.getCooldownTick();
        if (lockedAt <= 0L) {
            return 1.0f;
        }
        long elapsed = boss.getLevel().getGameTime() - lockedAt;
        float held = elapsed + tickDelta;
        return Mth.clamp((held - 20.0f) / 50.0f, 0.0f, 1.0f);
    }

    /**
     * One cached shard triangle: vertices in screen pixels, centroid, and per-shard alpha offset
     * and tint multiplier set in buildShards.
     */
    private static final class Shard {
        final float[] xs = new float[3];
        final float[] ys = new float[3];
        float cx;
        float cy;
        float alpha;
        float tint;
    }

    /**
     * Animation state for one boss, kept across frames. The numbers passed to the springs and
     * rolling digits set how each value eases.
     */
    private static final class BarState {
        final HudMotion.Spring[] segmentSprings = new HudMotion.Spring[3];
        /**
         * Per-segment ghost fill that lags behind the spring after a drop, with the time until
         * which it holds.
         */
        final float[] segmentValues = new float[3];
        final long[] segmentTimes = new long[3];
        final HudMotion.Spring xSpring = new HudMotion.Spring(0.16f);
        final HudMotion.Spring widthSpring = new HudMotion.Spring(0.12f);
        final HudMotion.Spring alphaSpring = new HudMotion.Spring(0.05f);
        final HudMotion.Spring highlightSpring = new HudMotion.Spring(0.08f);
        final HudMotion.Spring markerSpring = new HudMotion.Spring(0.08f);
        final HudMotion.Spring barWidthSpring = new HudMotion.Spring(0.12f);
        final HudMotion.Spring extraWidthSpring = new HudMotion.Spring(0.12f);
        final HudMotion.Spring arrowSpring = new HudMotion.Spring(0.10f);
        final HudMotion.Spring fadeSpring = new HudMotion.Spring(0.08f);
        final HudMotion.RollingDigits hpFill = new HudMotion.RollingDigits(0.07f);
        /**
         * Not final: entering tier 4 replaces it, so each tier-4 entry restarts the counter roll.
         */
        HudMotion.RollingDigits numberFill = new HudMotion.RollingDigits(0.22f);
        final HudMotion.Spring progressSpring = new HudMotion.Spring(0.12f);
        /**
         * Highest recent counter fill for the flare bar, held until progressPeakUntil and then
         * decaying.
         */
        float progressPeak;
        long progressPeakUntil;
        /**
         * Whether the previous frame was in the tier-4 layout; entry and exit are detected from
         * it.
         */
        boolean prevCritical;
        boolean introActive;
        long introStart;
        long shakeStart = constant$39();
        /**
         * Starts at -1 so the first stack count read never counts as an increase.
         */
        int prevCount = -1;
        long flashStart;
        /**
         * Set after the first drawn frame. It tells a bar that enters tier 4 later apart from one
         * first seen in tier 4.
         */
        boolean started;
        String label = constant$40();
        String prevLabel = constant$41();
        long labelChangeTime;
        long lastStepTime = constant$42();
        long createdAt;
        /**
         * Starts at -1 so the first frame never counts as a drop.
         */
        float prevProgress = -1f;
        int prevTier;
        int prevActive;
        long activeChangeTime = constant$43();

        BarState() {
            for (int i = 0; i < 3; i++) {
                segmentSprings[i] = new HudMotion.Spring(0.05f);
            }
        }

        // Bootstrap that decodes the encoded constants of this class.
        private static Object decodeConstant(MethodHandles.Lookup caller, String param, Class<?> type, String value) {
            // The key seed comes from the caller's class name and the parameter name. Addition
            // binds tighter than ^, so the XOR applies to the sum. Each step of the generator XORs
            // one char with the seed's upper 16 bits.
            int seed = caller.lookupClass().getName().hashCode() * 31 + param.hashCode() ^ 0xfdf24683;
            char[] encoded = value.toCharArray();
            for (int i = 0; i < encoded.length; i++) {
                seed = seed * 0x41c64e6d + 12345;
                encoded[i] ^= seed >>> 16;
            }
            // A long is built from the first four chars (16 bits each, first char highest), an int
            // from the first two, and any other type becomes an interned String.
            if (type == long.class) {
                return ((long) encoded[0] << 48)
                    | ((long) encoded[1] << 32)
                    | ((long) encoded[2] << 16)
                    | encoded[3];
            }
            if (type == int.class) {
                return encoded[0] << 16 | encoded[1];
            }
            return new String(encoded).intern();
        }

        private static long constant$39() {
            // Slot 40 caches the result. A LinkageError is stored too, so every later call
            // rethrows the same error instead of trying again.
            Linkage$ linked = Linkage$.cells.get(40);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(40,
                        Linkage$.constant(handle$1(), MethodHandles.lookup(), "", long.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(40, null, error);
                }
            }
            return (long) linked.get();
        }

        private static MethodHandle handle$1() {
            Linkage$ linked = Linkage$.cells.get(41);
            if (linked == null) {
                try {
                    // Looks up the bootstrap with type$1's signature, turning reflective failures
                    // into matching LinkageErrors before caching them in slot 41.
                    linked = Linkage$.keep(41, MethodHandles.lookup().findStatic(BarState.class, "", type$1()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(41, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(41, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType type$1() {
            // Signature of decodeConstant: lookup, name, requested type and encoded text,
            // returning Object.
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }

        private static String constant$40() {
            Linkage$ linked = Linkage$.cells.get(42);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(42,
                        Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(42, null, error);
                }
            }
            return (String) linked.get();
        }

        private static String constant$41() {
            Linkage$ linked = Linkage$.cells.get(43);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(43,
                        Linkage$.constant(handle$1(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(43, null, error);
                }
            }
            return (String) linked.get();
        }

        private static long constant$42() {
            Linkage$ linked = Linkage$.cells.get(44);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(44,
                        Linkage$.constant(handle$1(), MethodHandles.lookup(), "", long.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(44, null, error);
                }
            }
            return (long) linked.get();
        }

        private static long constant$43() {
            Linkage$ linked = Linkage$.cells.get(45);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(45,
                        Linkage$.constant(handle$1(), MethodHandles.lookup(), "", long.class,
                            ""), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(45, null, error);
                }
            }
            return (long) linked.get();
        }
    }

    // Bootstrap that decodes the encoded constants of this class.
    private static Object decodeConstant(MethodHandles.Lookup caller, String param, Class<?> type, String value) {
        // Same scheme as BarState's bootstrap but with its own XOR key; it checks int before long.
        int seed = caller.lookupClass().getName().hashCode() * 31 + param.hashCode() ^ 0x98eaee16;
        char[] encoded = value.toCharArray();
        for (int i = 0; i < encoded.length; i++) {
            seed = seed * 0x41c64e6d + 12345;
            encoded[i] ^= seed >>> 16;
        }
        if (type == int.class) {
            return encoded[0] << 16 | encoded[1];
        }
        if (type == long.class) {
            return ((long) encoded[0] << 48)
                | ((long) encoded[1] << 32)
                | ((long) encoded[2] << 16)
                | encoded[3];
        }
        String decoded = new String(encoded).intern();
        return decoded;
    }

    private static String constant$0() {
        // Slot 0 holds the cached constant or its error. The accessors share the 46 slots,
        // numbered in declaration order with the handle in slot 1, and keep the first value
        // stored.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Slot 1 holds the shared bootstrap handle for every constant accessor of the
                // outer class; a failed lookup is cached and rethrown on each use.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(BossBarRenderer.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                    null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                    null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$5() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                    null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$6() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$7() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                    null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$8() {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$9() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$10() {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""),
                    null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$11() {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""),
                    null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$12() {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$13() {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$14() {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$15() {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * The only numeric constant used in static init: it is STEP's divisor, read while FULL_MASK's
     * step is computed.
     */
    private static long constant$16() {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$17() {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""),
                    null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$18() {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$19() {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long constant$20() {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$21() {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$22() {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$23() {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$24() {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$25() {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long constant$26() {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$27() {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$28() {
        Linkage$ linked = Linkage$.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage$.keep(29,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(29, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$29() {
        Linkage$ linked = Linkage$.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage$.keep(30,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(30, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$30() {
        Linkage$ linked = Linkage$.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage$.keep(31,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(31, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$31() {
        Linkage$ linked = Linkage$.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage$.keep(32,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(32, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$32() {
        Linkage$ linked = Linkage$.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage$.keep(33,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""),
                    null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(33, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long constant$33() {
        Linkage$ linked = Linkage$.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage$.keep(34,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(34, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constant$34() {
        Linkage$ linked = Linkage$.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage$.keep(35,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(35, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$35() {
        Linkage$ linked = Linkage$.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage$.keep(36,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(36, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$36() {
        Linkage$ linked = Linkage$.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage$.keep(37,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(37, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$37() {
        Linkage$ linked = Linkage$.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage$.keep(38,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(38, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$38() {
        Linkage$ linked = Linkage$.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage$.keep(39,
                    Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(39, null, error);
            }
        }
        return (String) linked.get();
    }

    // Caches each lazily resolved constant, or the linkage error it failed with, per slot.
    private static final class Linkage$ {
        /**
         * Slots 0..45 cover the outer class constants and handle (0–39) and BarState's (40–45).
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(46);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored value wins. Concurrent first callers all get back whatever is in
         * the slot, so one value is shared.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed constant fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and accepts only a CallSite whose target type equals the third
         * argument. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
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
         * Rejects a bootstrap that does not take a Lookup first and at least two parameters. The
         * result is passed through an identity handle of the requested type, so a value of the
         * wrong kind fails there and comes out as BootstrapMethodError.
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
         * Maps a reflective failure to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise. A cause
         * that is already a LinkageError is returned as is.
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
         * The unchecked generic cast lets any Throwable, checked or not, be thrown without being
         * declared. It never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
