/*
 * Builds the in-game HUD from the local player's state and a set of static animation fields.
 * renderHud may mirror the pose, then calls renderHudContents, which lays out the hotbar panel,
 * health and food bars with their labels, damage popups, slots, offhand, held-item name, status
 * effects, compass signal, keypad panel and timed banners. Most shaped elements go through
 * blitSegment, which packs a segment kind, flag bits and small parameters into the vertex color
 * and texture offset of one quad on the custom pipeline; text and flat boxes go through HudType.
 * Springs and timestamps are stepped inside these render calls, so their order within a frame
 * matters. String and long constants come from accessors that link a decoding method once per cell
 * and cache either the value or the error.
 */
package cyou.rimuru.mrityu.client.boss;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import cyou.rimuru.mrityu.Il1lI.StintPayload;
import cyou.rimuru.mrityu.Il1lI.II1I1;
import cyou.rimuru.mrityu.Il1lI.II1II;
import cyou.rimuru.mrityu.Il1lI.IlI1l;
import cyou.rimuru.mrityu.Il1lI.lIlII;
import cyou.rimuru.mrityu.boss.ll1I;
import cyou.rimuru.rimulib.client.api.SoundApi;
import cyou.rimuru.rimulib.client.text.HudType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Draws the custom HUD: hotbar panel, health and food bars, damage popups,
 * status effects, compass signal, keypad panel, banners and the crosshair.
 */
public final class Illl {

	/**
	 * Sprite sheet bound by blitSegment for every segment draw; its namespace and path come from
	 * the first two cached constants.
	 */
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(stringConstant0(), stringConstant1());

	// Sprite-sheet pipeline; every draw carries its segment kind and parameters
	// packed into the vertex color.
	private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
		.withLocation(Identifier.fromNamespaceAndPath(stringConstant6(), stringConstant7()))
		.withVertexShader(Identifier.fromNamespaceAndPath(stringConstant4(), stringConstant5()))
		.withFragmentShader(Identifier.fromNamespaceAndPath(stringConstant2(), stringConstant3()))
		.build());
	/** The same sprite-sheet pipeline without back-face culling. */
	public static final RenderPipeline PIPELINE_NO_CULL = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
		.withLocation(Identifier.fromNamespaceAndPath(stringConstant12(), stringConstant13()))
		.withVertexShader(Identifier.fromNamespaceAndPath(stringConstant10(), stringConstant11()))
		.withFragmentShader(Identifier.fromNamespaceAndPath(stringConstant8(), stringConstant9()))
		.withCull(false)
		.build());

	// Segment kinds on the sprite sheet.
	private static final int KIND_STRIP = 0;
	/**
	 * Kind codes share the top color byte with 0x80 and the flag bits. KIND_SLOT with
	 * FLAG_PRIMARY, for example, gives (0x80 | 16 | 3) = 0x93 in that byte.
	 */
	private static final int KIND_SLOT = 3;
	private static final int KIND_CROSSHAIR = 4;
	private static final int KIND_GLOW = 5;
	private static final int KIND_RING = 6;
	private static final int KIND_EFFECT = 7;
	private static final int KIND_PANEL = 9;
	private static final int KIND_KEYPAD = 11;
	private static final int KIND_CHARGE = 12;
	private static final int KIND_HOTBAR = 14;

	/**
	 * Palette colors are plain 0xRRGGBB. withAlpha supplies the alpha byte before any of them
	 * reaches HudType.box.
	 */
	public static final int COLOR_CREAM = 0xFFFAF0;
	public static final int COLOR_PALE_GOLD = 0xFFE3A0;
	public static final int COLOR_LIGHT_GOLD = 0xFFF0B8;
	public static final int COLOR_GOLD = 0xF0C860;
	public static final int COLOR_DARK_GOLD = 0xD1A548;
	public static final int COLOR_BRONZE = 0x8A6024;
	public static final int COLOR_DEEP_BRONZE = 0x4A3010;
	public static final int COLOR_FROST = 0xF2F5F9;
	public static final int COLOR_SILVER = 0xC6CCD6;
	public static final int COLOR_SLATE = 0x8B94A3;
	public static final int COLOR_DARK_SLATE = 0x474E5B;
	public static final int COLOR_PALE_SILVER = 0xE4E8EE;
	public static final int COLOR_GREY = 0xB4BAC6;
	public static final int COLOR_NEAR_BLACK = 0x0B0C10;

	// Flag bits combined with the segment kind.
	public static final int FLAG_NONE = 0;
	/**
	 * Flags are ORed with the kind before the shift into the top byte. FLAG_BOTH is FLAG_PRIMARY |
	 * FLAG_SECONDARY (16 | 32 = 48) and is used for the offhand slot.
	 */
	public static final int FLAG_PRIMARY = 16;
	public static final int FLAG_SECONDARY = 32;
	public static final int FLAG_BOTH = 48;
	public static final int FLAG_EXTRA = 8;

	// Banner styles for drawBanner.
	public static final int BANNER_PLAIN = 0;
	/**
	 * drawBanner gives BANNER_PLAIN silver and dark slate edge lines, and the other styles gold
	 * and bronze. Only BANNER_GOLD draws gold text, and only BANNER_FLASH adds the glow
	 * rectangles.
	 */
	public static final int BANNER_GOLD = 1;
	public static final int BANNER_FLASH = 2;

	/**
	 * Layout is in GUI pixels. SLOT_STEP is SLOT_SIZE plus a 2-pixel gap, which is why a row of n
	 * slots measures n * 28 - 2.
	 */
	private static final float SLOT_SIZE = 26f;
	private static final float SLOT_STEP = 28f;
	/**
	 * The panel's top sits 5 pixels plus PANEL_HEIGHT above the screen bottom. Slots start
	 * PANEL_PADDING below that top.
	 */
	private static final float PANEL_HEIGHT = 34f;
	private static final float PANEL_PADDING = 4f;
	private static final float BAR_GAP = 9f;
	private static final float PANEL_MARGIN = 6f;
	/**
	 * The health and food bars share this width. The panel's total width adds it to the slot row,
	 * the offhand space, BAR_GAP and the margins.
	 */
	private static final float BAR_WIDTH = 157f;
	/**
	 * Row offsets are measured down from the panel top: label text at 14, the 7-pixel health bar
	 * at 18, and the 4-pixel food or air bar at 26.
	 */
	private static final int LABEL_ROW = 14;
	private static final int HEALTH_ROW = 18;
	private static final int FOOD_ROW = 26;
	private static final int EFFECT_SIZE = 18;
	/**
	 * Dark track color drawn at full bar width behind the health and food fills.
	 */
	private static final int COLOR_TRACK = 0x161920;

	/** Outline color for edged text: opaque near-black. */
	private static final int OUTLINE_COLOR = 0xFF0B0C10;

	/**
	 * Holds only static state and helpers, so no instance is created.
	 */
	private Illl() {
	}

	/**
	 * Builds one spring per slot index with a shared speed. ensureLerps calls this again to
	 * rebuild an array that has been damaged.
	 */
	private static HudMotion.Spring[] newLerps(int count, float speed) {
		HudMotion.Spring[] lerps = new HudMotion.Spring[count];
		for (int i = 0; i < count; i++) {
			lerps[i] = new HudMotion.Spring(speed);
		}
		return lerps;
	}

	/**
	 * Steps toward 1 while IlII.active and toward 0 otherwise. fade returns its value once the HUD
	 * is inactive, so all elements fade out together.
	 */
	private static final HudMotion.Spring visibility = new HudMotion.Spring(0.1f);
	/**
	 * Per-slot springs for x position, reveal amount and selection press, one for each of the four
	 * hotbar indices. The arrays are not final so ensureLerps can replace them.
	 */
	private static HudMotion.Spring[] slotPos = newLerps(4, 0.11f);
	private static HudMotion.Spring[] slotReveal = newLerps(4, 0.12f);
	private static HudMotion.Spring[] slotSelect = newLerps(4, 0.05f);
	/**
	 * Per-slot flash level, set to 1 when that slot becomes selected and decayed each frame by six
	 * times the frame delta.
	 */
	private static final float[] slotFlash = new float[4];
	private static final HudMotion.Spring selectorLerp = new HudMotion.Spring(0.06f);
	private static final HudMotion.Spring widthLerp = new HudMotion.Spring(0.11f);
	private static final HudMotion.Spring healthLerp = new HudMotion.Spring(0.04f);
	private static final HudMotion.Spring hungerLerp = new HudMotion.Spring(0.08f);
	private static final HudMotion.Spring crosshairLerp = new HudMotion.Spring(0.06f);
	/**
	 * Number of slots actually drawn. During a removal animation it lags behind the target count
	 * and drops only in the spark callback.
	 */
	private static int slotCount = 4;
	/**
	 * True while a removal animation runs. While it is set, no further add or remove of slots
	 * starts.
	 */
	private static boolean slotsAnimating;
	/**
	 * A value of -1 means no selection has been seen yet, so the first frame does not trigger a
	 * selection flash.
	 */
	private static int lastSelected = -1;
	/**
	 * The damage trail stays at the higher pre-drop fill for a hold period, then drains toward the
	 * current fill.
	 */
	private static float trailHealth = 1f;
	/**
	 * The negative start value marks the trail as not yet set up, and the first frame copies the
	 * current fill into both values.
	 */
	private static float lastHealth = -1f;
	/**
	 * Timestamp in milliseconds until which the damage trail holds still before it drains.
	 */
	private static long healthDropUntil;
	/** Time of the last attack; drives the crosshair pulse. */
	private static long lastHitMillis = longConstant14();

	/**
	 * Repairs any slot spring array that is null, the wrong length or has a null entry. This lets
	 * renderHudContents index 0 to 3 in all three arrays.
	 */
	private static void ensureLerps() {
		if (!allPresent(slotPos)) {
			slotPos = newLerps(4, 0.11f);
		}
		if (!allPresent(slotReveal)) {
			slotReveal = newLerps(4, 0.12f);
		}
		if (!allPresent(slotSelect)) {
			slotSelect = newLerps(4, 0.05f);
		}
	}
	/**
	 * Key captions in the order of the keys coordinate table in drawKeypad: the top key, then the
	 * lower row from left to right.
	 */
	private static final String[] keyLabels = {stringConstant15(), stringConstant16(), stringConstant17(), stringConstant18()};

	/**
	 * A valid array has exactly four entries and none of them null. An array of any other length
	 * counts as missing.
	 */
	private static boolean allPresent(HudMotion.Spring[] lerps) {
		if (lerps == null || lerps.length != 4) {
			return false;
		}
		for (HudMotion.Spring lerp : lerps) {
			if (lerp == null) {
				return false;
			}
		}
		return true;
	}

	public static void tick() {
	}

	/** Records the time of an attack for the crosshair pulse. */
	static void markAttack() {
		// renderCrosshair turns the time since this stamp into a pulse that decays linearly to
		// zero over 260 ms.
		lastHitMillis = Util.getMillis();
	}

	/** 0-1 progress to the sprite's 4-bit fill level. */
	private static int fillLevel4Bit(float sweep) {
		// Scales progress to 0..15 and rounds. For example 0.5 gives round(7.5) = 8, and values
		// outside 0..1 clamp to 0 or 15.
		return Mth.clamp(Math.round(sweep * 15f), 0, 15);
	}

	/** Element fade-in: cubic ease-out over 0.55s, starting delaySeconds after the HUD appears. */
	private static float fade(float delaySeconds) {
		// While the HUD is inactive, the shared visibility spring stands in for the timed ease, so
		// elements leave together rather than on their delays.
		if (!IlII.active) {
			return visibility.value;
		}
		float elapsed = (Util.getMillis() - IlII.activatedAt) / 1000f;
		// Worked example with a delay of 0.1 s at 0.375 s elapsed: (0.275 / 0.55) = 0.5, so
		// progress is 0.5 and the result is 1 - 0.125 = 0.875. Before the delay the result is 0,
		// and after delay + 0.55 s it is 1.
		float progress = 1f - Mth.clamp((elapsed - delaySeconds) / 0.55f, 0f, 1f);
		return 1f - progress * progress * progress;
	}

	/**
	 * Draws one sprite-sheet segment into a w x h rectangle. The kind, flags and
	 * the three channel values are packed into the vertex color; sweep and
	 * glyph select the texture offset.
	 */
	static void blitSegment(GuiGraphicsExtractor graphics, int kind, int flags,
							float x, float y, float w, float h,
							float sweep, float glyph, int fillLevel4Bit,
							int alpha, int accent) {
		// Sizes are rounded to whole pixels, at least 1. The pose scale below then stretches the
		// quad back to the exact float size, for example w = 25.6 gives wPx = 26 and a scale of
		// 25.6 / 26.
		int wPx = Math.max(1, Math.round(w));
		int hPx = Math.max(1, Math.round(h));
		// sweep and glyph are clamped to 0..1 and quantised to 0..4095. For example 0.5 becomes
		// round(2047.5) = 2048.
		int sweepK = Math.round(Mth.clamp(sweep, 0f, 1f) * 4095f);
		int glyphK = Math.round(Mth.clamp(glyph, 0f, 1f) * 4095f);
		// The top byte holds 0x80 with the flags and kind. Below it come the fill byte, the alpha
		// byte and the accent byte, each clamped to 0..255.
		int argb = (0x80 | flags | kind) << 24
			| Mth.clamp(fillLevel4Bit, 0, 255) << 16
			| Mth.clamp(alpha, 0, 255) << 8
			| Mth.clamp(accent, 0, 255);
		Matrix3x2fStack pose = graphics.pose();
		// The push and pop bracket the translate and scale so that the caller's pose is unchanged
		// after the draw.
		pose.pushMatrix();
		pose.translate(x, y);
		pose.scale(w / wPx, h / hPx);
		// The texture origin is the quantised value times the pixel size, with the texture size
		// equal to the quad size. A 26-pixel slot with sweepK = 2048 starts at u = 53248.
		graphics.blit(PIPELINE, TEXTURE, 0, 0,
			(float) sweepK * wPx, (float) glyphK * hPx,
			wPx, hPx, wPx, hPx, argb);
		pose.popMatrix();
	}

	/** Soft-edged panel body in a single blit. */
	public static void blitSoftEdge(GuiGraphicsExtractor graphics, float x, float y, float w,
									float h, int flags, int accent, float level,
									float fill, float alpha) {
		// Skips near-transparent or empty panels. With alpha <= 0.004 the rounded alpha byte would
		// be 0 or 1.
		if (alpha <= 0.004f || fill <= 0f) {
			return;
		}
		// glyph carries the rounded height as hPx / 4095. The float height passed to blitSegment
		// is this rounded value too.
		float hPx = Math.max(1, Math.round(h));
		// The rounded opacity goes into the fill byte and level * 8 into the alpha byte. A fill of
		// 0.999 or more becomes 0 in the sweep slot, and a tiny positive fill is raised to 1/4095.
		blitSegment(graphics, KIND_PANEL, flags, x, y, w, hPx,
			// Keep the fill at least one step of the 4095 range so it never rounds to zero.
			fill >= 0.999f ? 0f : Math.max(fill, 0.00024420026f),
			hPx / 4095f, Math.round(alpha * 255f), Math.round(level * 8.0f), accent);
	}

	/** Glow sprite centred on (x, y); only the fractional part of phase is used. */
	public static void blitGlow(GuiGraphicsExtractor graphics, float x, float y,
								float size, float phase, float alpha, int accent,
								int flags, float bloom) {
		// The bloom value becomes the fill byte. At 0.02 or below nothing is drawn, since
		// fillLevel4Bit would give 0.
		if (bloom <= 0.02f) {
			return;
		}
		// The quad is twice the size, at least 4 pixels, centred by subtracting half of it. Size
		// 15 gives a 30-pixel quad starting 15 pixels left of and above the centre.
		float px = Math.max(4f, Math.round(size * 2f));
		// Phase keeps only its fractional part, so -0.25 becomes 0.75. This lets a steadily
		// decreasing time value wrap cleanly.
		blitSegment(graphics, KIND_GLOW, flags,
			x - px / 2f, y - px / 2f, px, px,
			phase - (float) Math.floor(phase),
			px / 4095f, fillLevel4Bit(bloom),
			Math.round(Mth.clamp(alpha, 0f, 1f) * 255f), accent);
	}

	/** Ring sprite centred on (x, y). */
	public static void blitRing(GuiGraphicsExtractor graphics, float x, float y,
								float size, float sweep, float alpha, int accent,
								float bloom) {
		if (bloom <= 0.02f) {
			return;
		}
		// The ring quad uses the size directly, at least 5 pixels, with no doubling as in
		// blitGlow.
		float px = Math.max(5f, Math.round(size));
		// Only the fractional part of alpha reaches the alpha byte. For example 1.25 gives 0.25,
		// which rounds to 64.
		float kept = alpha - (float) Math.floor(alpha);
		blitSegment(graphics, KIND_RING, 0,
			x - px / 2f, y - px / 2f, px, px,
			sweep, px / 4095f, fillLevel4Bit(bloom),
			Math.round(kept * 255f), accent);
	}

	/** Horizontal strip sprite; only the fractional part of spread is used. */
	public static void blitStrip(GuiGraphicsExtractor graphics, float x, float y,
								 float w, float h, float level, float spread,
								 float progress) {
		// Progress becomes the fill byte and level the alpha byte. Nothing is drawn for progress
		// up to 0.02 or for a non-positive level.
		if (progress <= 0.02f || level <= 0f) {
			return;
		}
		// The fractional part of spread becomes the accent byte. For example 2.5 gives 0.5, which
		// rounds to 128.
		float breathe = spread - (float) Math.floor(spread);
		blitSegment(graphics, KIND_STRIP, 0,
			x, y, w, h, 0f,
			Math.round(h) / 4095f, fillLevel4Bit(progress),
			Math.round(Mth.clamp(level, 0f, 1f) * 255f),
			Math.round(breathe * 255f));
	}

	/** GUI units per design pixel, for a design 180 pixels high. */
	public static float hudScale(GuiGraphicsExtractor ignored) {
		Minecraft mc = Minecraft.getInstance();
		// With a 1080-pixel render target the design scale is round(1080 / 180) = 6. At GUI scale
		// 3 this returns 2. The numerator is at least 1 for very small targets.
		return (float) Math.max(1, Math.round(mc.gameRenderer.mainRenderTarget().height / 180f))
			/ mc.getWindow().getGuiScale();
	}

	/** Small bevelled frame: fill, lit left and top edges, shaded right and bottom edges. */
	public static void drawFrame(GuiGraphicsExtractor graphics, float x, float y, float w, float h, float alpha) {
		// The dark gold body is drawn first. The two vertical edges skip the top and bottom pixel,
		// and the full-width top and bottom edges are drawn last over the corners.
		if (alpha <= 0.01f) {
			return;
		}
		HudType.box(graphics, x, y, w, h, withAlpha(COLOR_DARK_GOLD, alpha));
		HudType.box(graphics, x, y + 1, 1, h - 2, withAlpha(COLOR_GOLD, alpha));
		HudType.box(graphics, x + w - 1, y + 1, 1, h - 2, withAlpha(COLOR_BRONZE, alpha));
		HudType.box(graphics, x, y, w, 1, withAlpha(COLOR_LIGHT_GOLD, alpha));
		HudType.box(graphics, x, y + h - 1, w, 1, withAlpha(COLOR_DEEP_BRONZE, alpha));
	}

	/** Single-pixel border: top/left in one color, right/bottom in another. */
	public static void drawBorder(GuiGraphicsExtractor graphics, float x, float y, float w, float h, int hi, int lo, float alpha) {
		// The top and left edges take hi, and the bottom and right edges take lo. Pixel ranges are
		// chosen so each edge pixel is drawn once, except the top-right corner.
		HudType.box(graphics, x, y, w, 1, withAlpha(hi, alpha));
		HudType.box(graphics, x, y + 1, 1, h - 1, withAlpha(hi, alpha));
		HudType.box(graphics, x + 1, y + h - 1, w - 1, 1, withAlpha(lo, alpha));
		HudType.box(graphics, x + w - 1, y + 1, 1, h - 2, withAlpha(lo, alpha));
	}

	/** Outlined text; returns the drawn width, or 0 when faded out. */
	public static float drawEdgedText(GuiGraphicsExtractor graphics, HudType.Face face, String text,
									  float originX, float originY, float pivot, float scale,
									  float spread, int color, float alpha) {
		// Forces the color opaque and leaves fading to HudType's alpha argument. The outline is
		// OUTLINE_COLOR with width 1.
		if (alpha <= 0.01f) {
			return 0f;
		}
		return HudType.drawEdged(graphics, face, text, originX, originY, pivot, scale, spread,
			HudType.Paint.flat(0xff000000 | color), alpha, OUTLINE_COLOR, 1f);
	}

	/** Left-aligned outlined text at unit scale with the given outline width. */
	private static void drawLabel(GuiGraphicsExtractor graphics, HudType.Face face, String text,
								  int x, int y, float spread, int color, float alpha, float outline) {
		// Pivot 0 and scale 1 give left alignment at (x, y). Callers pass the outline width,
		// usually derived from HudType.density.
		HudType.drawEdged(graphics, face, text, x, y, 0f, 1f,
			spread, HudType.Paint.flat(0xff000000 | color), alpha, OUTLINE_COLOR, outline);
	}

	/** Width of text at unit scale, rounded up. */
	private static int textWidth(GuiGraphicsExtractor graphics, HudType.Face font, String text, float spread) {
		// Rounding up keeps layouts that subtract this width from edging into the text.
		return (int) Math.ceil(HudType.width(graphics, font, text, 1f, spread));
	}

	/** Draws text with every digit in a fixed-width cell; returns the total width. */
	private static int drawSpacedDigits(GuiGraphicsExtractor graphics, HudType.Face font,
										String text, int x, int y, int color, float textAlpha,
										float outline) {
		// The width of a reference glyph sets the cell width for every digit. Non-digits keep
		// their own width.
		int digitWidth = textWidth(graphics, font, stringConstant19(), 0f);
		int cursor = x;
		for (int i = 0; i < text.length(); i++) {
			String glyph = text.substring(i, i + 1);
			int glyphWidth = textWidth(graphics, font, glyph, 0f);
			// A digit is centred in its cell. With a cell of 6 and a glyph 4 wide it is drawn at
			// cursor + 1 and the cursor moves by 6, so numbers do not shift as their digits
			// change.
			boolean digit = Character.isDigit(text.charAt(i));
			drawLabel(graphics, font, glyph,
				digit ? cursor + (digitWidth - glyphWidth) / 2 : cursor,
				y, 0f, color, textAlpha, outline);
			cursor += digit ? digitWidth : glyphWidth;
		}
		return cursor - x;
	}

	/**
	 * Health value in display digits; with an active stint, followed by its
	 * countdown or count and a nine-segment strip.
	 */
	public static void drawTimerBar(GuiGraphicsExtractor graphics, int x, int y,
									long value, boolean danger,
									StintPayload stint, float clock,
									long flashClock, float textAlpha) {
		if (textAlpha <= 0.01f) {
			return;
		}
		// Labels use half the density as outline width, at least 1. The digits call below passes
		// the full density.
		float density = HudType.density(graphics);
		float outline = Math.max(1f, Math.round(density * 0.5f));
		int digitsWidth = drawSpacedDigits(graphics, HudType.Face.DISPLAY,
			String.format(Locale.ROOT, stringConstant20(), value), x, y, danger ? COLOR_CREAM : COLOR_GOLD,
			textAlpha, density);
		// Without an active stint only the digits are drawn, which is the case for the plain
		// player-health path.
		if (stint == null || !stint.isActive()) {
			return;
		}
		// slam is in the same tick units as clock, the state's age in ticks. A positive value
		// means the stint is not ready yet.
		float slam = stint.getReadyAt() - clock;
		int dose = stint.getDose();
		// caught needs a full dose of nine, readiness (slam <= 0) and at least one charge. It
		// selects cream label text and allows the strip to blink.
		boolean caught = dose >= 9 && slam <= 0f && stint.getCharges() > 0;
		// lunge grows linearly over the 20 ticks before getLungeAt. With 10 ticks left it is 0.5.
		// Once that time passes it is 1, and with no lunge time it is 0.
		float lunge = stint.getLungeAt() > 0 ? 1f - Math.max(0f, stint.getLungeAt() - clock) / 20f : 0f;
		// Blinking divides the millisecond clock by one cached constant and tests it modulo
		// another, so all cells flash in whole time steps while caught.
		boolean blink = caught && (flashClock / longConstant21()) % longConstant22() == 0L;
		int labelX = x + digitsWidth + 3;
		// Before ready, the label shows the whole seconds left, rounded up. For example 25 ticks
		// gives ceil(1.25) = 2. After that it shows a prefix followed by the charge count.
		String label = slam > 0
			? (int) Math.ceil(slam / 20f) + stringConstant23()
			: stringConstant24() + stint.getCharges();
		drawLabel(graphics, HudType.Face.MONO, label, labelX, y, 0f,
			slam > 0 ? COLOR_SILVER : caught ? COLOR_CREAM : COLOR_GOLD,
			textAlpha, outline);

		// The strip is placed after the width of a fixed reference string rather than the current
		// label, so it does not jump when the label text changes.
		int stripLeft = labelX + textWidth(graphics, HudType.Face.MONO, stringConstant25(), 0f) + 3;
		int stripTop = y - 6;
		// Example: a lunge of 0.5 lights round(4.5) = 5 cells from the left. Cells below the dose
		// get gold colors, the rest slate and black.
		int lit = Math.round(lunge * 9f);
		for (int i = 0; i < 9; i++) {
			boolean landed = i < dose;
			int upper = landed ? COLOR_GOLD : COLOR_DARK_SLATE;
			int lower = landed ? COLOR_BRONZE : COLOR_NEAR_BLACK;
			if (i < lit || blink) {
				upper = COLOR_CREAM;
				lower = COLOR_DARK_GOLD;
			}
			// Each of the nine cells is 3 pixels wide on a 4-pixel step, 35 pixels in all. It has
			// a 2-pixel upper band and a 1-pixel lower band, starting 6 pixels above the text
			// baseline y.
			HudType.box(graphics, stripLeft + i * 4, stripTop, 3, 2, withAlpha(upper, textAlpha));
			HudType.box(graphics, stripLeft + i * 4, stripTop + 2, 3, 1, withAlpha(lower, textAlpha));
		}
	}

	/** Pale overlay on the health bar covering the stint's extra amount past the current fill. */
	private static void drawStintOverlay(GuiGraphicsExtractor graphics, int segX, int y, int segW,
										 float cursorAt, float barAlpha) {
		// The overlay shows only while the stint is active, has a positive overflow, and the
		// overflow deadline is still ahead of the state's age.
		StintPayload stint = BossEffects.getState();
		float slam = stint.getOverflowUntil() - BossEffects.getStateAgeTicks();
		if (!stint.isActive() || stint.getOverflow() <= 0 || slam <= 0f) {
			return;
		}
		// Example on a 157-pixel bar: cursorAt 0.5 and overflow 400 (a fraction of 0.1) give x1 =
		// segX + 79 and x2 = segX + round(94.2) = segX + 94. Both ends are clamped to the bar.
		int x1 = segX + Math.round(segW * Mth.clamp(cursorAt, 0f, 1f));
		int x2 = segX + Math.round(segW * Mth.clamp(cursorAt + stint.getOverflow() / 4000f, 0f, 1f));
		// The overlay fades from 0.7 of barAlpha, when 60 or more ticks remain, down to 0.3 as the
		// deadline nears.
		float slamP = Mth.clamp(slam / 60f, 0f, 1f);
		// Passing x2 as the clip edge limits the rectangle to exactly the overflow span.
		fillRect(graphics, x2, x1, y, x2 - x1, 7, COLOR_PALE_GOLD, barAlpha * (0.3f + 0.4f * slamP));
	}

	/** Filled rectangle clipped on the right at clipRight. */
	private static void fillRect(GuiGraphicsExtractor graphics, int clipRight, int x, int y, int w, int h, int color, float alpha) {
		// Clips the right edge to clipRight. Nothing is drawn when the clipped width or the height
		// is not positive, or when alpha is 0.004 or less.
		int right = Math.min(x + w, clipRight);
		if (right > x && h > 0 && alpha > 0.004f) {
			HudType.box(graphics, x, y, right - x, h, withAlpha(color, alpha));
		}
	}

	/** Clipped bar fill with a one-pixel top and bottom edge. */
	private static void fillOutlined(GuiGraphicsExtractor graphics, int clipRight, int x, int y, int w, int h, int top, int fill, int bottom) {
		// The fill is drawn first, then 1-pixel top and bottom lines over it, all with the same
		// clip. This is how the reveal fades in healthClip and foodClip cut all three together.
		fillRect(graphics, clipRight, x, y, w, h, fill, 1f);
		fillRect(graphics, clipRight, x, y, w, 1, top, 1f);
		fillRect(graphics, clipRight, x, y + h - 1, w, 1, bottom, 1f);
	}

	private static int lerpColor(int from, int to, float t) {
		// Blends each 8-bit channel and drops alpha. 0xF0C860 toward 0xFFFAF0 at t = 0.5 gives
		// 248, 225, 168, which is 0xF8E1A8.
		int r = Math.round(Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
		int g = Math.round(Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
		int b = Math.round(Mth.lerp(t, from & 0xFF, to & 0xFF));
		return r << 16 | g << 8 | b;
	}

	/** Right-aligned caption and value; returns the width used. */
	private static int drawRightLabel(GuiGraphicsExtractor graphics, String caption, String value,
									  int rightEdge, int y, int valueColor, float textAlpha, float outline) {
		// The value is right-aligned to rightEdge. The caption goes 3 pixels to its left, and the
		// return value covers both, so callers can move rightEdge left by it.
		int valueWidth = textWidth(graphics, HudType.Face.MONO, value, 0f);
		drawLabel(graphics, HudType.Face.MONO, value, rightEdge - valueWidth, y, 0f, valueColor, textAlpha, outline);
		int captionX = rightEdge - valueWidth - (3 + textWidth(graphics, HudType.Face.LABEL, caption, 0.6f));
		drawLabel(graphics, HudType.Face.LABEL, caption, captionX, y, 0.6f, COLOR_SLATE, textAlpha, outline);
		return rightEdge - captionX;
	}

	/** Replaces a color's alpha channel with a 0-1 opacity. */
	public static int withAlpha(int color, float alpha) {
		// Example: 0xF0C860 at 0.5 gives round(127.5) = 128, which is 0x80F0C860. The opacity is
		// clamped, so values above 1 stay opaque.
		return Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24 | (color & 0xFFFFFF);
	}

	/**
	 * Charge bar for one of the boss's attacks while it is being prepared;
	 * returns the y below the bar, or top when nothing was drawn.
	 */
	static float drawChargeBar(GuiGraphicsExtractor graphics, cyou.rimuru.mrityu.boss.II1l boss, int attack,
							   float left, float width, float top, float alpha, float partialTick) {
		// Draws only when the boss's current cast is this attack and ll1I marks the attack as tier
		// three. Otherwise top comes back unchanged.
		BossCasts.Cast charge = BossCasts.castOf(boss.getId());
		if (charge == null || charge.moveId != attack || !ll1I.isTierThree(attack)) {
			return top;
		}
		float elapsed = charge.ticksSinceStart(partialTick);
		int slamAt = charge.strikeAt();
		// The bar is dropped 4 ticks after the strike time, or earlier once a recorded strike tick
		// has passed.
		if (elapsed >= slamAt + 4 || (charge.strikeTick >= 0 && elapsed >= charge.strikeTick)) {
			return top;
		}
		// Worked example with strikeAt 100, scaledBase 100 and 40 ticks elapsed: remaining = 3 s
		// and progress = 1 - 3/5 = 0.4. FLAG_PRIMARY is set since remaining <= 3, the level is 15
		// once 12 ticks have passed, and hit = 0 until the last 6 ticks.
		float remaining = Math.max(0f, (slamAt - elapsed) / 20f);
		float progress = Mth.clamp(1f - remaining / (ll1I.scaledBase(attack) / 20f), 0f, 1f);
		int flags = (remaining <= 3f ? FLAG_PRIMARY : 0) | (charge.hasLocalPlayer() ? FLAG_SECONDARY : 0);
		int level = Math.round(Mth.clamp(elapsed / 12f, 0f, 1f) * 15f);
		float hit = Mth.clamp(1f - (slamAt - elapsed) / 6f, 0f, 1f);
		// The 132-pixel bar is centred within the given width.
		float barX = left + (width - 132f) / 2f;
		blitSegment(graphics, KIND_CHARGE, flags, barX, top + 1f,
			132f, 30f, progress, 0f, level,
			Math.round(progress * 255f), Math.round(hit * 255f));
		if (remaining <= 3f) {
			// Adds a screen pulse over the final 3 seconds. At 1.5 s left it is (1 - 0.5) * 0.45 =
			// 0.225.
			II1II.addPulse((1f - remaining / 3f) * 0.45f);
		}
		II1II.glowRect(graphics, barX + 14f, top + 15f, 4f, 4f, COLOR_LIGHT_GOLD, 0.2f * alpha);
		if (hit > 0f) {
			// The cream glow over the bar's inner area follows hit, so it brightens over the last
			// 6 ticks before the strike.
			II1II.glowRect(graphics, barX + 32f, top + 9f, 94f, 14f, COLOR_CREAM, 0.35f * hit);
		}
		// The 32-pixel step lets callers stack further content under the bar.
		return top + 32f;
	}

	public static void renderHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		// The translate by the GUI width followed by a scale of -1 maps each x to guiWidth - x.
		// finally pops the matrix even if drawing throws, so later renderers get an untouched
		// pose.
		if (BossEffects.isOnCooldown()) {
			// Mirror the whole HUD horizontally.
			Matrix3x2fStack pose = graphics.pose();
			pose.pushMatrix();
			pose.translate(graphics.guiWidth(), 0);
			pose.scale(-1, 1);
			try {
				renderHudContents(graphics, deltaTracker);
			} finally {
				pose.popMatrix();
			}
		} else {
			renderHudContents(graphics, deltaTracker);
		}
	}

	private static void renderHudContents(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		// Runs first so the slot spring arrays used below all hold four springs.
		ensureLerps();
		Minecraft client = Minecraft.getInstance();
		LocalPlayer player = client.player;
		if (player == null) {
			return;
		}
		long now = Util.getMillis();
		// Frame delta used to step every spring, the trail drain and the flash decay in this call.
		float dt = HudMotion.frameDelta();

		Font font = client.font;
		int screenW = graphics.guiWidth();
		int screenH = graphics.guiHeight();

		// visible scales text and popups. The panel and bars use fade instead, so they follow the
		// timed reveal.
		float visible = visibility.step(IlII.active ? 1f : 0f);

		// While inactive the current count is kept as the target, which stops slots from animating
		// away during the fade-out.
		int targetSlots = IlII.hotbarLimit();
		if (!IlII.active) {
			targetSlots = slotCount;
		}
		float screenMid = screenW / 2f;
		float panelY = screenH - 5f - PANEL_HEIGHT;
		float slotY = panelY + PANEL_PADDING;
		// Removal starts once and draws a 30x30 spark shard over each slot being removed, matching
		// the selection border's footprint. Those slots keep drawing until the callback lowers
		// slotCount.
		if (targetSlots < slotCount && !slotsAnimating) {
			// Animate the removed slots away; the count drops when the animation finishes.
			slotsAnimating = true;
			List<II1I1.SparkSpec> shards = new ArrayList<>();
			for (int i = targetSlots; i < slotCount; i++) {
				shards.add(new II1I1.SparkSpec(slotPos[i].value - 2f, slotY - 2f, 30f, 30f, 3, 4));
			}
			// The target is copied to a final local so the callback can set slotCount to it later.
			int settled = targetSlots;
			// The callback lowers the count, clears the busy flag and plays two UI sounds, so the
			// next add or remove can start.
			II1I1.do_(shards, screenMid, screenH - 4f, 3, () -> {
				slotCount = settled;
				slotsAnimating = false;
				client.getSoundManager().play(SoundApi.effects(SimpleSoundInstance.forUI(lIlII.SOUND_45, 1.0F, 0.75f)));
				client.getSoundManager().play(SoundApi.effects(SimpleSoundInstance.forUI(lIlII.SOUND_42, 0.85f, 0.6f)));
			});
		} else if (targetSlots > slotCount && !slotsAnimating) {
			// New slots start at their left neighbour and reveal from nothing.
			for (int i = slotCount; i < targetSlots; i++) {
				slotPos[i].reset(slotPos[Math.max(0, i - 1)].value);
				slotReveal[i].reset(0f);
			}
			slotCount = targetSlots;
		}
		int slots = slotCount;
		ItemStack offhand = player.getOffhandItem();
		float offWidth = offhand.isEmpty() ? 0f : 32f;
		// Example with four slots and no offhand: rowWidth = 110 and barWidth = 4 + 110 + 9 + 157
		// + 6 = 286. An offhand item adds 32.
		float rowWidth = slots * SLOT_STEP - 2f;
		float barWidth = PANEL_PADDING + offWidth + rowWidth + BAR_GAP + BAR_WIDTH + PANEL_MARGIN;
		// The drawn panel width springs toward the target, while rowLeft uses the target width
		// directly. The slots head for their final places while the panel grows or shrinks around
		// them.
		float width = Math.round(widthLerp.step(barWidth, dt));
		float left = Math.round(screenMid - width / 2f);
		float rowLeft = Math.round(screenMid - barWidth / 2f) + PANEL_PADDING + offWidth;

		// x targets are computed for all four indices, even beyond the active count, because the
		// selector spring reads slotX[sel].
		float[] slotX = new float[4];
		for (int i = 0; i < 4; i++) {
			slotX[i] = rowLeft + i * SLOT_STEP;
			if (i < slots) {
				slotPos[i].step(slotX[i], dt);
			}
		}

		// Panel body in one blit.
		float open = fade(0.1f);
		// Math.round(167.5f) is 168, which is passed in the alpha byte of the hotbar segment.
		int panelMid = Math.round(167.5f);
		// The glyph value equals PANEL_HEIGHT / 4095, the same height encoding blitSoftEdge uses.
		blitSegment(graphics, KIND_HOTBAR, 0, left, panelY, width, PANEL_HEIGHT,
			open >= 0.999f ? 0f : Math.max(open, 0.00024420026f), 0.008302809f,
			0, panelMid, 0);

		// Health bar at the right end of the panel.
		float barW = BAR_WIDTH;
		// The health bar is right-aligned inside the animated panel, PANEL_MARGIN from its right
		// edge.
		float barLeft = left + width - PANEL_MARGIN - barW;
		float barTop = panelY;

		// Max health is floored at 1 so the ratio below never divides by zero.
		float maxHp = Math.max(player.getMaxHealth(), 1f);
		boolean customHealth = BossFightState.isActive();
		// During a boss fight the bar shows BossFightState progress instead of player health, and
		// absorption is then ignored.
		float fill = customHealth ? BossFightState.getProgress() : Mth.clamp(player.getHealth() / maxHp, 0f, 1f);
		// Damage trail: holds after a drop, then drains down to the fill.
		if (lastHealth < 0f) {
			lastHealth = fill;
			trailHealth = fill;
		}
		// A drop of more than 1e-4 keeps the trail at the higher old value and restarts the hold
		// timer. Repeated hits stack into one longer trail.
		if (fill < lastHealth - 1e-4f) {
			trailHealth = Math.max(trailHealth, lastHealth);
			healthDropUntil = now + longConstant26();
		}
		lastHealth = fill;
		// After the hold, the trail falls by 0.5 per unit of frame delta, never below the current
		// fill.
		if (now > healthDropUntil) {
			trailHealth = Math.max(fill, trailHealth - 0.5f * dt);
		}
		// The hit flash falls linearly over 400 ms. 100 ms after a hit it is 0.75.
		float hitFlash = Math.max(0f, 1f - (now - IlII.lastHitTime) / 1000f / 0.4f);
		// The bar flashes only if the newest damage record has its do__3 flag and the flash has
		// not yet decayed.
		boolean flashing = !IlII.damageHits.isEmpty() && IlII.damageHits.getLast().do__3() && hitFlash > 0f;
		boolean poisoned = player.hasEffect(MobEffects.POISON) || player.hasEffect(MobEffects.WITHER);
		// At or below 30% fill the bar turns cream unless poisoned. Poison or wither takes
		// priority and turns it silver.
		boolean critical = fill <= 0.3f;
		float absorb = customHealth ? 0f : Mth.clamp(player.getAbsorptionAmount() / maxHp, 0f, 1f);

		int px = (int) barLeft;
		int py = (int) barTop;
		int pw = (int) barW;
		float shownHealth = healthLerp.step(fill, dt);
		// The clip edge follows a fade delayed 0.25 s, so the track, trail, fill and absorption
		// line are revealed left to right together.
		int healthClip = px + Math.round(pw * fade(0.25f));
		// Example on the 157-pixel bar: shown health 0.4 and trail 0.6 give 63 live pixels and 94
		// trail pixels. The 31 pixels between them are drawn bronze.
		int livePx = Math.round(pw * Mth.clamp(shownHealth, 0f, 1f));
		int gonePx = Math.round(pw * Mth.clamp(trailHealth, 0f, 1f));
		fillRect(graphics, healthClip, px, py + HEALTH_ROW, pw, 7, COLOR_TRACK, 1f);
		if (gonePx > livePx) {
			fillRect(graphics, healthClip, px + livePx, py + HEALTH_ROW, gonePx - livePx, 7, COLOR_BRONZE, 1f);
		}
		int fillColor = poisoned ? COLOR_SILVER : critical ? COLOR_CREAM : COLOR_GOLD;
		int topColor = poisoned ? COLOR_FROST : critical ? COLOR_CREAM : COLOR_LIGHT_GOLD;
		int bottomColor = poisoned ? COLOR_SLATE : COLOR_DARK_GOLD;
		if (flashing) {
			// The flash blends every fill color toward cream by hitFlash, so the bar settles back
			// to its state colors over 400 ms.
			fillColor = lerpColor(fillColor, COLOR_CREAM, hitFlash);
			topColor = lerpColor(topColor, COLOR_CREAM, hitFlash);
			bottomColor = lerpColor(bottomColor, COLOR_CREAM, hitFlash);
		}
		fillOutlined(graphics, healthClip, px, py + HEALTH_ROW, livePx, 7, topColor, fillColor, bottomColor);
		// Absorption as a one-pixel line on top of the health bar.
		fillRect(graphics, healthClip, px, py + HEALTH_ROW, Math.round(pw * absorb), 1, COLOR_FROST, 1f);

		// Lower bar: air while under water or out of breath, otherwise food.
		FoodData food = player.getFoodData();
		// Air replaces food while the eyes are in water or the air supply is below maximum, so the
		// bar stays as air until the supply is full again.
		boolean lowAir = player.isEyeInFluid(FluidTags.WATER) || player.getAirSupply() < player.getMaxAirSupply();
		boolean hungry = player.hasEffect(MobEffects.HUNGER);
		float air = Mth.clamp((float) player.getAirSupply() / player.getMaxAirSupply(), 0f, 1f);
		// The food level is scaled by 20, so a level of 10 gives 0.5. The hunger effect darkens
		// the fill.
		float hunger = hungerLerp.step(food.getFoodLevel() / 20f, dt);
		// The food bar's reveal is delayed 0.35 s, 0.1 s after the health bar.
		int foodClip = px + Math.round(pw * fade(0.35f));
		int foodPx = Math.round(pw * Mth.clamp(lowAir ? air : hunger, 0f, 1f));
		fillRect(graphics, foodClip, px, py + FOOD_ROW, pw, 4, COLOR_TRACK, 1f);
		if (lowAir) {
			fillOutlined(graphics, foodClip, px, py + FOOD_ROW, foodPx, 4, COLOR_FROST, COLOR_SILVER, COLOR_SLATE);
		} else {
			fillOutlined(graphics, foodClip, px, py + FOOD_ROW, foodPx, 4, COLOR_LIGHT_GOLD,
				hungry ? COLOR_DARK_GOLD : COLOR_GOLD, hungry ? COLOR_BRONZE : COLOR_DARK_GOLD);
		}

		// Labels appear once the panel is 40% open and reach full at 80%. With open = 0.6 the
		// factor is 0.5.
		float labels = visible * Mth.clamp((open - 0.4f) / 0.4f, 0f, 1f);
		float outline = Math.max(1f, Math.round(HudType.density(graphics) * 0.5f));
		if (labels > 0.02f) {
			// In a boss fight the digits show BossFightState's remaining amount and the stint
			// strip. Otherwise they show health plus absorption, rounded up.
			drawTimerBar(graphics, px, py + LABEL_ROW,
				customHealth ? (long) BossFightState.getRemaining() : Mth.ceil(player.getHealth() + player.getAbsorptionAmount()), critical,
				customHealth ? BossEffects.getState() : null, BossEffects.getStateAgeTicks(), now, labels);
			if (customHealth) {
				drawStintOverlay(graphics, px, py + HEALTH_ROW, pw, fill, labels);
			}
			// Stats at the far right: air or food, then armor.
			int statX = px + pw;
			// The air or food stat is right-aligned at the bar's end. statX then moves left by its
			// width plus 8 so the armor stat sits beside it.
			statX -= drawRightLabel(graphics, lowAir ? stringConstant27() : stringConstant28(),
				Integer.toString(lowAir ? Math.max(0, player.getAirSupply()) / 20 : food.getFoodLevel()),
				statX, py + LABEL_ROW, lowAir ? COLOR_FROST : COLOR_GOLD, labels, outline) + 8;
			// Armor is shown only outside a boss fight and only when positive.
			if (!customHealth && player.getArmorValue() > 0) {
				drawRightLabel(graphics, stringConstant29(), Integer.toString(player.getArmorValue()),
					statX, py + LABEL_ROW, COLOR_FROST, labels, outline);
			}
		}

		// Damage popups rising above the health bar.
		Iterator<IlII.IIII> hits = IlII.damageHits.iterator();
		while (hits.hasNext()) {
			IlII.IIII dmg = hits.next();
			long age = now - dmg.do__2();
			if (age > longConstant30()) {
				hits.remove();
				continue;
			}
			float t = age / 1200f;
			// A popup fades in over 80 ms and fades out over the last 30% of its 1200 ms, all
			// scaled by visible.
			float a = visible * Mth.clamp(age / 80f, 0f, 1f) * (1f - Mth.clamp((t - 0.7f) / 0.3f, 0f, 1f));
			// The if_ flag selects between two cached format strings, one fed the rounded value
			// and one the raw value.
			String number = dmg.if_()
				? String.format(Locale.ROOT, stringConstant31(), Math.round(dmg.do_())) : String.format(Locale.ROOT, stringConstant32(), dmg.do_());
			// The rise eases out: at t = 0.5 it is 0.75, so the popup sits 3 + 12 pixels above the
			// bar top.
			float rise = 1f - (1f - t) * (1f - t);
			int ty = Math.round(barTop - 3f - rise * 16f);
			// The x position is offset by 3 pixels per step of the timestamp's remainder, so close
			// hits fan out, and the text is centred on that point.
			int tx = px + 40 + (int) (dmg.do__2() % longConstant33()) * 3
				- textWidth(graphics, HudType.Face.MONO, number, 0f) / 2;
			drawLabel(graphics, HudType.Face.MONO, number, tx, ty, 0f, COLOR_CREAM, a, outline);
			if (dmg.do__3()) {
				// Records with do__3 set get an extra small caption centred 9 pixels above the
				// number.
				drawEdgedText(graphics, HudType.Face.LABEL, stringConstant34(), tx + textWidth(graphics, HudType.Face.MONO, number, 0f) / 2f, ty - 9f, 0.5f, 0.62f, 0.8f, COLOR_CREAM, a);
			}
		}

		int sel = player.getInventory().getSelectedSlot();
		// The selection is clamped to the visible slots. With zero slots it becomes -1, and the
		// selector and flash steps below skip it.
		if (sel >= slots) {
			sel = slots - 1;
		}
		// A flash fires only on a real change, not on the first frame.
		if (sel != lastSelected && lastSelected >= 0 && sel >= 0) {
			slotFlash[sel] = 1f; // hotbar selection change
		}
		lastSelected = sel;
		// All four springs and flashes step every frame, including hidden slots, so a newly added
		// slot starts from a settled state.
		for (int i = 0; i < 4; i++) {
			boolean isSelected = i == sel;
			slotSelect[i].step(isSelected ? 1f : 0f, dt);
			slotFlash[i] = Math.max(0f, slotFlash[i] - dt * 6f);
		}

		// Slots reveal left to right, staggered by index.
		float race = fade(0.45f);
		for (int i = 0; i < slots; i++) {
			float reveal = slotReveal[i].step(Mth.clamp(race * 1.3f - i * 0.1f, 0f, 1f), dt);
			float x = Math.round(slotPos[i].value);
			float press = slotSelect[i].value;
			float y = slotY;
			ItemStack stack = player.getInventory().getItem(i);
			// For a non-empty stack, the item cooldown fraction becomes the glyph value.
			float sweep = stack.isEmpty() ? 0f
				: player.getCooldowns().getCooldownPercent(stack, deltaTracker.getGameTimeDeltaPartialTick(true));
			// Squaring makes the flash fall off faster: 0.5 becomes 0.25.
			float flash = slotFlash[i] * slotFlash[i];
			// The selection press is the sweep, the cooldown the glyph, the reveal the fill byte
			// and the flash the accent. FLAG_PRIMARY marks a filled slot.
			blitSegment(graphics, KIND_SLOT, stack.isEmpty() ? 0 : FLAG_PRIMARY,
				x, y, SLOT_SIZE, SLOT_SIZE,
				press, sweep, fillLevel4Bit(reveal),
				0, Math.round(flash * 255f));
			// Items appear once the slot is mostly revealed.
			if (!stack.isEmpty() && reveal > 0.6f) {
				Matrix3x2fStack pose = graphics.pose();
				pose.pushMatrix();
				// The item is inset 5 pixels and nudged down 1 pixel while the squared flash is at
				// least 0.5.
				pose.translate(x + 5f, y + 5f + Math.round(flash));
				// The last argument, the slot index plus one, is a per-slot seed; the offhand
				// below uses 0.
				graphics.item(player, stack, 0, 0, i + 1);
				graphics.itemDecorations(font, stack, 0, 0);
				pose.popMatrix();
			}
		}

		// Selected slot: two nested borders following the selection.
		if (slots > 0 && sel >= 0) {
			// The selector springs to the slot's target x rather than the slot spring's value, so
			// it leads slots that are still moving.
			float selX = Math.round(selectorLerp.step(slotX[sel], dt));
			float borderAlpha = visible * race;
			// The outer 30-pixel and inner 28-pixel borders surround the 26-pixel slot by 2 and 1
			// pixels.
			drawBorder(graphics, selX - 2f, slotY - 2f, 30, 30, COLOR_LIGHT_GOLD, COLOR_BRONZE, borderAlpha);
			drawBorder(graphics, selX - 1f, slotY - 1f, 28, 28, COLOR_GOLD, COLOR_DARK_GOLD, borderAlpha);
		}

		// Offhand slot at the left end of the panel.
		if (!offhand.isEmpty()) {
			// The offhand slot sits at the panel's animated left edge. The 32 pixels added to
			// barWidth keep the row clear of it.
			float ax = left + PANEL_PADDING;
			float ay = slotY;
			blitSegment(graphics, KIND_SLOT, FLAG_BOTH,
				ax, ay, SLOT_SIZE, SLOT_SIZE,
				0f, 0f, fillLevel4Bit(race), 0, 0);
			Matrix3x2fStack pose = graphics.pose();
			pose.pushMatrix();
			pose.translate(ax + 5f, ay + 5f);
			graphics.item(player, offhand, 0, 0, 0);
			graphics.itemDecorations(font, offhand, 0, 0);
			pose.popMatrix();
		}

		// Held item name above the hotbar after a swap.
		long sinceSwap = now - IlII.slotChangeTime;
		ItemStack held = player.getMainHandItem();
		// The name shows for a cached time after IlII.slotChangeTime. It fades in over 120 ms and
		// fades out over 500 ms from a second cached offset.
		if (!held.isEmpty() && sinceSwap < longConstant35()) {
			float alpha = Mth.clamp(sinceSwap / 120f, 0f, 1f) * (1f - Mth.clamp((sinceSwap - longConstant36()) / 500f, 0f, 1f));
			String name = held.getHoverName().getString().toUpperCase(Locale.ROOT);
			// The upper-cased name is centred over the slot row, 5 pixels above the panel top.
			int nameX = Math.round(left + PANEL_PADDING + offWidth + rowWidth / 2f - textWidth(graphics, HudType.Face.LABEL, name, 0.6f) / 2f);
			drawLabel(graphics, HudType.Face.LABEL, name, nameX, (int) panelY - 5,
				0.6f, COLOR_CREAM, alpha * visible, outline);
		}

		// Effect tiles are right-aligned to the health bar's right end, above the panel.
		drawEffects(graphics, player, px + pw, py, visible, outline);

		drawCompass(graphics, screenW, screenH, now);

		drawKeypad(graphics, screenW, screenH);

		// IlI1l's overlay draws while IlIl has a positive duration and a cached grace period after
		// it has not yet passed.
		if (IlIl.durationMillis() > 0L
			&& IlIl.elapsedMillis() < IlIl.durationMillis() + longConstant37()) {
			IlI1l.do__3(graphics, IlIl.elapsedMillis(), IlIl.durationMillis(),
				IlIl.isEnabled(), IlIl.packKeyMap(), screenW, screenH);
		}

		long sinceRecord = now - IlII.flyStartTime;
		// The banner fades in over 300 ms and fades out over 700 ms from a cached offset, 44
		// pixels above the slots.
		if (sinceRecord < longConstant38()) {
			float alpha = Mth.clamp(sinceRecord / 300f, 0f, 1f)
				* (1f - Mth.clamp((sinceRecord - longConstant39()) / 700f, 0f, 1f));
			drawBanner(graphics, Component.translatable(stringConstant40()).getString(), screenMid, slotY - 44f, BANNER_GOLD, alpha);
		}

		long sinceAlert = now - IlII.lastSpecialTime;
		if (sinceAlert < longConstant41()) {
			float alpha = Mth.clamp(sinceAlert / 150f, 0f, 1f)
				* (1f - Mth.clamp((sinceAlert - longConstant42()) / 800f, 0f, 1f));
			// The alert banner also feeds a ring effect with its age in seconds, and sits 68
			// pixels above the slots, above the record banner.
			II1II.addRing(sinceAlert / 1000f, 0.12f, 0.7f, 0.8f);
			drawBanner(graphics, Component.translatable(stringConstant43()).getString(), screenMid, slotY - 68f, BANNER_FLASH, alpha);
		}
	}

	/** Centered banner with a soft backing, edge lines and small frames at both ends. */
	public static void drawBanner(GuiGraphicsExtractor graphics, String text, float x, float y, int style, float alpha) {
		if (alpha <= 0.01f) {
			return;
		}
		String value = text.toUpperCase(Locale.ROOT);
		// The box is the label width at scale 0.85 plus 9 pixels of padding on each side, rounded
		// so the edges land on whole pixels.
		float w = Math.round(HudType.width(graphics, HudType.Face.LABEL, value, 0.85f, 0.8f) + 18f);
		float boxX = Math.round(x - w / 2f);
		// The backing uses blitSoftEdge at full fill, slightly transparent. The 1-pixel lines sit
		// at its top and 2 pixels below the text baseline.
		blitSoftEdge(graphics, boxX, y - 9f, w, 12f, 0, 0, 0f, 1f, alpha * 0.94f);
		HudType.box(graphics, boxX, y - 9f, w, 1f, withAlpha(style == BANNER_PLAIN ? COLOR_SILVER : COLOR_GOLD, alpha));
		HudType.box(graphics, boxX, y + 2f, w, 1f, withAlpha(style == BANNER_PLAIN ? COLOR_DARK_SLATE : COLOR_BRONZE, alpha));
		// Frames 3 pixels wide and 14 high are placed just outside the box on both sides, one
		// pixel taller than it at the top.
		drawFrame(graphics, boxX - 3f, y - 10f, 3f, 14f, alpha);
		drawFrame(graphics, boxX + w, y - 10f, 3f, 14f, alpha);
		drawEdgedText(graphics, HudType.Face.LABEL, value, x, y, 0.5f, 0.85f, 0.8f,
			style == BANNER_GOLD ? COLOR_GOLD : COLOR_CREAM, alpha);
		if (style == BANNER_FLASH) {
			II1II.glowRect(graphics, boxX, y - 8f, w, 10f, COLOR_CREAM, 0.3f * alpha);
			II1II.glowRect(graphics, boxX - 3f, y - 5f, 3f, 4f, COLOR_PALE_GOLD, 0.5f * alpha);
			II1II.glowRect(graphics, boxX + w, y - 5f, 3f, 4f, COLOR_PALE_GOLD, 0.5f * alpha);
		}
	}

	/** One triangle, or a pair side by side when doubled. */
	private static void drawArrow(GuiGraphicsExtractor graphics, float x, float y, float w, boolean doubled, int color) {
		if (doubled) {
			// The doubled form offsets two triangles by 0.45 of the width either side of x, with
			// direction code 2. The single form uses code 0.
			HudType.tri(graphics, x - w * 0.45f, y, w, 2, color);
			HudType.tri(graphics, x + w * 0.45f, y, w, 2, color);
		} else {
			HudType.tri(graphics, x, y, w, 0, color);
		}
	}

	private static void drawCompass(GuiGraphicsExtractor graphics, int screenW, int screenH, long now) {
		// The compass shows while rewindProgress is non-negative, or for 1.6 s of elapsedSeconds
		// after the signal when it is negative.
		float nudge = IlII.elapsedSeconds();
		float heading = IlII.rewindProgress();
		boolean headingFresh = heading >= 0f;
		if (!headingFresh && (nudge < 0f || nudge > 1.6f)) {
			return;
		}
		// The graphic sits at 30% of screen height, or 28 pixels below the lower of the boss bar
		// and lI1I's height. On a 240-pixel screen with a 50-pixel boss bar that is max(72, 78) =
		// 78.
		float lineEndsY = Math.max(screenH * 0.3f,
			Math.max(BossBarRenderer.getHeight(), lI1I.do__3()) + 28);
		float mid = screenW / 2f;
		if (headingFresh) {
			// lift ramps from 0 to 1 over the first 0.3 s and drives the glow, arrow and text
			// alpha together.
			float lift = Mth.clamp(nudge / 0.3f, 0f, 1f);
			blitGlow(graphics, mid, lineEndsY - 8,
				15f, -now / 4000f, 0f, 4, FLAG_SECONDARY, lift);
			drawArrow(graphics, mid, lineEndsY - 8, 14f, true, withAlpha(COLOR_GOLD, lift));
			II1II.glowRect(graphics, mid - 8, lineEndsY - 13, 16f, 10f, COLOR_LIGHT_GOLD, 0.2f * lift);
			if (!IlII.isSuppressed()) {
				// Positive and non-positive headings pick different cached words for the first
				// format argument, and the heading value is the second.
				String tag = String.format(Locale.ROOT, stringConstant44(), heading > 0f ? stringConstant45() : stringConstant46(), heading);
				drawEdgedText(graphics, HudType.Face.MONO, tag, mid, lineEndsY + 20, 0.5f, 1.3f, 0f, COLOR_GOLD, 0.95f * lift);
				drawEdgedText(graphics, HudType.Face.LABEL, stringConstant47(), mid, lineEndsY + 32, 0.5f, 0.8f, 0.8f, COLOR_CREAM, 0.9f * lift);
			}
		} else if (!IlII.isSuppressed()) {
			// Single arrow fading out as the signal ages.
			drawArrow(graphics, mid - 6f, lineEndsY - 4, 12f, false,
				withAlpha(COLOR_GOLD, 1f - Mth.clamp(nudge / 1.6f, 0f, 1f)));
		}
	}

	/** Bottom-right keypad panel with four keys, their states and a mode line. */
	private static void drawKeypad(GuiGraphicsExtractor graphics, int screenW, int screenH) {
		if (!IlIl.isRunning()) {
			return;
		}
		// The remaining fraction becomes the panel's sweep. The elapsed time drives the text fade
		// over 150 ms and the reveal over 220 ms.
		float level = IlIl.remainingFraction();
		long age = IlIl.elapsedMillis();
		float sweep = Mth.clamp(age / 150f, 0f, 1f);
		if (age < longConstant48()) {
			II1II.addRing(age / 1000f, 0.1f, 0.6f, 0.6f);
		}
		float w = 112f;
		float h = 92f;
		// A 112 by 92 panel, 6 pixels from the right edge and 52 pixels above the bottom.
		float x = screenW - 6f - w;
		float y = screenH - 52f - h;
		float prescale = Mth.clamp(age / 220f, 0f, 1f);
		// FLAG_PRIMARY marks the early part of the run, up to a cached age. The panel's alpha byte
		// is 1.
		blitSegment(graphics, KIND_KEYPAD, age < longConstant49() ? FLAG_PRIMARY : 0,
			x, y, w, h, level, h / 4095f,
			fillLevel4Bit(prescale), 1, 0);
		// Content appears once the panel is half revealed.
		if (prescale < 0.5f) {
			return;
		}
		drawEdgedText(graphics, HudType.Face.LABEL, stringConstant50(),
			x + 7f, y + 13f, 0f, 0.7f, 0.6f, COLOR_CREAM, sweep);
		// The remaining seconds are right-aligned with pivot 1 at the panel's inner right edge, on
		// the title row.
		drawEdgedText(graphics, HudType.Face.MONO, String.format(Locale.ROOT, stringConstant51(), IlIl.remainingSeconds()),
			x + w - 7f, y + 13f,
			1f, 0.68f, 0f, COLOR_GOLD, sweep);

		float key = 18f;
		float cx = x + w / 2f;
		float cy = y + 20f;
		// An inverted T of 18-pixel keys with 2-pixel gaps: one key centred on top, then left,
		// middle and right keys below.
		float[][] keys = {
			{cx - key / 2, cy}, {cx - key / 2 - key - 2f, cy + key + 2f},
			{cx - key / 2, cy + key + 2f}, {cx + key / 2 + 2f, cy + key + 2f}
		};

		for (int i = 0; i < 4; i++) {
			// Key corners are rounded to whole pixels so the 1-pixel borders stay sharp.
			float snapX = Math.round(keys[i][0]);
			float snapY = Math.round(keys[i][1]);
			blitSoftEdge(graphics, snapX, snapY, key, key, 0, 0, 0f, 1f, sweep);
			drawBorder(graphics, snapX - 1f, snapY - 1f, key + 2, key + 2, COLOR_FROST, COLOR_DARK_SLATE, sweep);
			drawEdgedText(graphics, HudType.Face.MONO, keyLabels[i],
				snapX + 4f, snapY + 8f, 0f, 0.7f, 0f, COLOR_CREAM, sweep);
			// Corner triangle pointing according to the key's state.
			int kbState = IlIl.keyMapAt(i);
			// Key states 0, 1 and 2 map to triangle directions 3, 2 and 1. Any other state maps to
			// 0.
			int kbLamp = kbState == 0 ? 3
				: kbState == 1 ? 2
				: kbState == 2 ? 1 : 0;
			HudType.tri(graphics, snapX + key - 5.5f, snapY + key - 6f, 6f, kbLamp, withAlpha(COLOR_GOLD, sweep));
		}

		String field;
		// Modes 0 to 3 pick their own cached caption. Any other value uses a fallback caption.
		switch (IlIl.mode()) {
			case 0 -> field = stringConstant52();
			case 1 -> field = stringConstant53();
			case 2 -> field = stringConstant54();
			case 3 -> field = stringConstant55();
			default -> field = stringConstant56();
		}
		String mode = field;
		// A bronze divider 14 pixels above the bottom separates the keys from the centred mode
		// caption.
		HudType.box(graphics, x + 6f, y + h - 14f, w - 12f, 1f, withAlpha(COLOR_BRONZE, sweep));
		drawEdgedText(graphics, HudType.Face.LABEL, mode, cx, y + h - 6f, 0.5f, 0.7f, 0.6f, COLOR_GOLD, sweep);
	}

	/** Crosshair in first person: attack charge, target lock and a pulse after each attack. */
	public static void renderCrosshair(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft client = Minecraft.getInstance();
		LocalPlayer player = client.player;
		// The crosshair is drawn only in first person and with a local player present.
		if (player == null || !client.options.getCameraType().isFirstPerson()) {
			return;
		}
		int screenW = graphics.guiWidth();
		int screenH = graphics.guiHeight();
		// Targeting means BossCrosshair finds a boss within 160 blocks. It sets FLAG_PRIMARY and
		// drives the lock spring.
		boolean targeting = BossCrosshair.targetedBoss(client, 160.0) != null;
		float attack = player.getAttackStrengthScale(deltaTracker.getGameTimeDeltaPartialTick(true));
		float pulse = Math.max(0f, 1f - (Util.getMillis() - lastHitMillis) / 260f);
		int flags = (targeting ? FLAG_PRIMARY : 0) | (player.getAbilities().flying ? FLAG_SECONDARY : 0);
		float lock = crosshairLerp.step(targeting ? 1f : 0f);
		// The 40-pixel quad is centred on the screen. Attack strength is the sweep, lock the
		// glyph, the 0.35 s fade the fill byte and the pulse the alpha byte.
		blitSegment(graphics, KIND_CROSSHAIR, flags, screenW / 2f - 20f, screenH / 2f - 20f, 40f, 40f,
			attack, lock, fillLevel4Bit(fade(0.35f)), Math.round(pulse * 255f), 0);
		// The centre glow is at least 0.2, rises to 0.45 once the lock passes 0.9, or to 0.6 times
		// the pulse, and is scaled by the same fade.
		II1II.glow(graphics, screenW / 2f, screenH / 2f, 1f,
			Math.max(0.2f, Math.max(lock > 0.9f ? 0.45f : 0f, 0.6f * pulse)) * fade(0.35f));
	}

	public static void renderOverlay(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
	}

	/** Status effect tiles right-aligned above the health bar, wrapping once after seven. */
	private static void drawEffects(GuiGraphicsExtractor graphics, LocalPlayer player, int right, int top, float textAlpha, float outline) {
		// Tiles are 18 pixels on a 20-pixel step, moving left from the health bar's right end,
		// with the first row 21 pixels above the panel top.
		int x = right - EFFECT_SIZE;
		int y = top - EFFECT_SIZE - 3;
		float reveal = fade(0.5f);
		int count = 0;
		for (MobEffectInstance effect : player.getActiveEffects()) {
			// Effects whose icon is hidden take no tile and do not count toward the wrap.
			if (!effect.showIcon()) {
				continue;
			}
			// The seventh shown effect resets x and moves up one 20-pixel row. Later effects
			// continue left in that row.
			if (count == 7) {
				x = right - EFFECT_SIZE;
				y -= 20;
			}
			// Finite effects fill by duration over 1200 ticks, so 600 ticks remaining gives 0.5.
			// Infinite effects stay full.
			float remaining = effect.isInfiniteDuration() ? 1f : Mth.clamp(effect.getDuration() / 1200f, 0f, 1f);
			boolean beneficial = effect.getEffect().value().isBeneficial();
			// Ambient effects set FLAG_PRIMARY. Beneficial effects set the alpha byte to 255 and
			// others to 0.
			blitSegment(graphics, KIND_EFFECT, effect.isAmbient() ? FLAG_PRIMARY : 0, x, y, EFFECT_SIZE, EFFECT_SIZE,
				remaining, 0f, fillLevel4Bit(reveal), beneficial ? 255 : 0, 0);
			// Icons and amplifier digits wait until the tiles are 40% revealed.
			if (reveal > 0.4f) {
				Matrix3x2fStack pose = graphics.pose();
				pose.pushMatrix();
				pose.translate(x + 1f, y + 1f);
				graphics.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(effect.getEffect()), 0, 0, 16, 16);
				pose.popMatrix();
				// Level 1 effects have no number. Amplifier 1 shows "2", right-aligned in the
				// tile's bottom-right corner.
				if (effect.getAmplifier() > 0) {
					String level = Integer.toString(effect.getAmplifier() + 1);
					drawLabel(graphics, HudType.Face.MONO, level,
						x + EFFECT_SIZE - 1 - textWidth(graphics, HudType.Face.MONO, level, 0f),
						y + EFFECT_SIZE - 2, 0f, COLOR_GOLD, textAlpha, outline);
				}
			}
			x -= 20;
			count++;
		}
	}

	/** Decodes an encoded constant; bootstrap for the constant accessors below. */
	private static Object Z(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
		// The seed mixes the lookup class name hash times 31 plus the constant's name hash, then
		// XORs the result with a fixed mask, since + binds tighter than ^.
		int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x75557296;
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each character is XORed with the high bits of a linear congruential step, so the
			// same class, name and encoded text always give the same result.
			seed = seed * 1103515245 + 12345;
			chars[i] ^= seed >>> 16;
		}
		if (type == long.class) {
			// Longs are built from the first four decoded chars, 16 bits each, most significant
			// first. Ints use the first two chars, and any other type gets an interned string.
			return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
		}
		if (type == int.class) {
			return chars[0] << 16 | chars[1];
		}
		return new String(chars).intern();
	}

	private static String stringConstant0() {
        // Cell 0 holds this constant. The first call links it through the decoder handle and
        // stores either the value or the LinkageError, and later calls reuse that cell.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The requested type, String here, is the third argument. Linkage.constant uses it
                // to check the decoder's result.
                linked = Linkage.keep(0, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 caches the decoder handle that every constant accessor calls first. Other accessors
     * therefore use cells shifted by one: stringConstant1 uses cell 2, up to stringConstant56 in
     * cell 57.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The static method is looked up with the four-parameter type from bootstrapType,
                // the same shape as Z.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Illl.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A failed lookup is turned into a matching LinkageError and cached, so each later
                // call rethrows the same error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, String, Class and String, returning Object: the bootstrap shape that
        // Linkage.constant checks and invokes.
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as stringConstant0, stored in cell 2.
     */
    private static String stringConstant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Long constant in cell 15. Linkage.constant checks the result against long.class and the cast
     * unboxes it; the value is lastHitMillis's starting value.
     */
    private static long longConstant14() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String stringConstant15() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant16() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant17() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant18() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant19() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant20() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * The blink timing in drawTimerBar divides by this value and takes a remainder with
     * longConstant22.
     */
    private static long longConstant21() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long longConstant22() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String stringConstant23() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant24() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant25() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Hold time in milliseconds added to the current time when the health fill drops.
     */
    private static long longConstant26() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String stringConstant27() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant28() {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant29() {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Age in milliseconds after which a damage popup record is removed from the list.
     */
    private static long longConstant30() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String stringConstant31() {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant32() {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long longConstant33() {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String stringConstant34() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * longConstant35 and longConstant36 set how long the held-item name shows and when its 500 ms
     * fade-out begins.
     */
    private static long longConstant35() {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long longConstant36() {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long longConstant37() {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long longConstant38() {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long longConstant39() {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String stringConstant40() {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long longConstant41() {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long longConstant42() {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String stringConstant43() {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant44() {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant45() {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant46() {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant47() {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Ring duration and flag duration for the keypad panel's opening, both compared against the
     * elapsed milliseconds.
     */
    private static long longConstant48() {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long longConstant49() {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String stringConstant50() {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant51() {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant52() {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant53() {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant54() {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant55() {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Fallback caption for keypad modes outside 0 to 3, in cell 57, the last of the 58 cells.
     */
    private static String stringConstant56() {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        }
        return (String) linked.get();
    }

    private static final class Linkage {
        /**
         * One slot per linked constant plus the decoder handle. compareAndSet access makes linking
         * safe to race between threads, with one stored result winning.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(58);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first result stored in a cell is kept. A thread that loses the race returns the
         * winner's Linkage, so every caller sees the same value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on each access, so a constant that failed to link keeps
         * failing rather than retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap and requires a CallSite whose target type equals the third argument.
         * Errors pass through unchanged and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The handle must take a Lookup first and have at least two parameters. The
                // identity handle of the requested type then converts the returned Object, so a
                // mismatched result throws.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception is mapped to the
            // matching access, method or field error, with a generic class-change error as the
            // default, and the original is kept as the cause.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable through an unchecked generic cast, so checked exceptions leave
         * without a throws clause. The declared return type lets callers write throw
         * Linkage.pass(error).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
