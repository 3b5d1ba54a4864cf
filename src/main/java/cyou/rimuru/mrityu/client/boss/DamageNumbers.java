/*
 * Keeps three sets of client-side state and draws them each frame as HUD text: world-anchored boss
 * popups, per-entity hit popups, and a running damage total per boss. addDamage, addBossPopup and
 * addEntityHits queue entries stamped with Util.getMillis(). render then ages each entry against
 * its lifetime and drops expired ones. It projects each world position through the camera basis
 * into GUI coordinates and passes the point to drawPopup or drawEntityHit. Only the local player's
 * hits add to a boss total, and the total with the latest lastSeen is drawn as a right-aligned
 * slate. Timing and label constants come from lazily linked cells in Linkage$. The static lists
 * are not synchronised, so the adders and render need to run on one thread.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.I1I1l;
import cyou.rimuru.mrityu.Il1lI.I1llI;
import cyou.rimuru.mrityu.Il1lI.II1II;
import cyou.rimuru.mrityu.Il1lI.BossRegistry;
import cyou.rimuru.mrityu.Il1lI.lIlII;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.text.HudType;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;
import org.joml.Vector3fc;

/**
 * Floating boss-damage text, projected from the boss into screen space and drifting upward.
 */
public final class DamageNumbers {

	/**
	 * Kind code for the large boss popup; lifetime() and drawPopup branch on it, apart from the
	 * small kind codes the other branches test.
	 */
	public static final int BOSS_KIND = 100;
	/**
	 * Boss-anchored popups in insertion order; addDamage trims it to 40 by dropping the first
	 * entry, and render removes entries past their lifetime.
	 */
	private static final List<Popup> popups = new ArrayList<>();
	/**
	 * Entity hit popups, trimmed from the front to MAX_ENTITY_HITS after each batch.
	 */
	private static final List<EntityHit> entityHits = new ArrayList<>();
	private static final int MAX_ENTITY_HITS = 48;
	/** Per-target (timestamp, combo count) for entity hit combos. */
	private static final Map<UUID, long[]> comboState = new HashMap<>();
	/**
	 * Keyed by hit.do__3(), the same id later passed to BossRegistry.find. An entry is created on
	 * any boss hit that reaches the total step, even one not dealt by the local player, and is
	 * removed in render once lastSeen is older than totalExpireMillis().
	 */
	private static final Int2ObjectOpenHashMap<BossTotal> bossTotals = new Int2ObjectOpenHashMap<>();

	private DamageNumbers() {
	}

	/** Drops all pending popups, entity hits, combo state and boss totals. */
	public static void clear() {
		// Only the collections are emptied; lastPopupMillis, comboCount and lastFrameMillis keep
		// their values, so a boss hit soon after clear() can still continue the earlier popup
		// combo.
		popups.clear();
		entityHits.clear();
		comboState.clear();
		bossTotals.clear();
	}
	/**
	 * Time of the previous boss popup, used for combo stacking; it starts at a linked constant, so
	 * the first hit's gap is measured against that value.
	 */
	private static long lastPopupMillis = initialPopupMillis();
	/**
	 * Current boss popup stack level, 0 to 5, shared across all bosses.
	 */
	private static int comboCount;
	private static long lastFrameMillis;

	/** Display scale for the boss's current stage, clamped to 1..4. */
	private static double hitScale(cyou.rimuru.mrityu.boss.II1l boss) {
		// The tier is clamped before the lookup, so tier 0 reads ratio 1 and tier 9 reads ratio 4.
		return boss.getRatio(Math.max(1, Math.min(4, boss.getTier())));
	}

	/** Queues a popup for a boss hit and adds it to the boss's running total when the local player dealt it. */
	public static void addDamage(I1I1l hit) {
		Minecraft mc = Minecraft.getInstance();
		long now = Util.getMillis();
		// Model hit feedback runs before any kind check, so every hit reaches BossModelRenderer,
		// including kind 7.
		BossModelRenderer.hit(hit.do__3(), new Vec3(hit.if__2(), hit.for_(), hit.int_()));
		// Kind 7 ends here: no popup, sound or total.
		if (hit.for__2() == 7) return;
		// Kind 4 plays a positional sound with pitch between 0.85 and 1.2 and queues a fixed-value
		// popup. It skips combo stacking, the 40-entry cap and the boss total.
		if (hit.for__2() == 4) {
			Vec3 at = new Vec3(hit.if__2(), hit.for_(), hit.int_());
			mc.getSoundManager().play(new SimpleSoundInstance(lIlII.SOUND_32.location(),
					SoundSource.HOSTILE, 3.0F, 0.85F + (float) Math.random() * 0.35F,
					SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.LINEAR,
					at.x, at.y, at.z, false));
			// playerHit is forced to true here; drawPopup draws kind 4 with sparkLabel() and
			// returns before the value and colour logic.
			popups.add(new Popup(sparkValue(), at, now, hit.for__2(),
					mc.player != null && hit.if_() == mc.player.getId(), true,
					0, (float) (Math.random() - 0.5) * 18.0F, (float) (Math.random() - 0.5) * 8.0F));
			return;
		}
		// raw amount scaled by the boss stage and a ±3% roll, at least 1
		double showScale = BossRegistry.findAny(mc, hit.do__3()) instanceof cyou.rimuru.mrityu.boss.II1l bd
				? hitScale(bd) : 1000.0;
		double roll = 1.0 + (Math.random() - 0.5) * 0.06;
		long value = Math.max(1L, Math.round(hit.do__4() * showScale * roll));
		boolean mine = mc.player != null && hit.if_() == mc.player.getId();
		// The attacker id is looked up in the client level; a negative id or a missing level gives
		// null, which fails the instanceof check.
		boolean playerHit = (mc.level != null && hit.if_() >= 0 ? mc.level.getEntity(hit.if_()) : null) instanceof Player;

		// hits in quick succession stack the popup offset, up to 5
		comboCount = now - lastPopupMillis < popupComboWindowMillis() ? Math.min(comboCount + 1, 5) : 0;
		lastPopupMillis = now;

		// random jitter keeps simultaneous popups from landing on one spot
		float jx = (float) (Math.random() - 0.5) * 18.0F;
		// jx spans -9 to 9 and jy -5 to 5 GUI pixels.
		float jy = (float) (Math.random() - 0.5) * 10.0F;
		popups.add(new Popup(value, new Vec3(hit.if__2(), hit.for_(), hit.int_()),
				now, hit.for__2(), mine, playerHit, comboCount, jx, jy));
		if (popups.size() > 40) popups.removeFirst(); // oldest popup goes first

		// The entry is created and lastSeen refreshed for every hit, but total and lastHitMillis
		// change only for the local player's hits. lastHitMillis drives the slate's pulse.
		BossTotal total = bossTotals.computeIfAbsent(hit.do__3(), ignored -> new BossTotal());
		if (mine) {
			total.total += value;
			total.lastHitMillis = now;
			Illl.markAttack();
		}
		total.lastSeen = now;
	}

	/** Queues per-entity hit popups from a hit batch; positions arrive packed in eighths of a block. */
	public static void addEntityHits(I1llI data) {
		Minecraft mc = Minecraft.getInstance();
		// Without a local player there is no UUID to compare against, so the whole batch is
		// dropped.
		if (mc.player == null) return;
		long now = Util.getMillis();
		boolean firstPerson = mc.options.getCameraType().isFirstPerson();
		// The arrays are parallel by index. do__4() holds the targets and if_() holds three packed
		// coordinates per target. for_() supplies the value, do__5() the entity id and do__6() the
		// kind.
		for (int i = 0; i < data.do__4().length; i++) {
			UUID target = data.do__4()[i];
			// In first person, hits on the local player are skipped.
			if (firstPerson && target.equals(mc.player.getUUID())) continue;
			// Example: packed 20, 520 and -36 become 2.5, 65.0 and -4.5 blocks.
			Vec3 pos = new Vec3(data.if_()[i * 3] / 8.0,
					data.if_()[i * 3 + 1] / 8.0,
					data.if_()[i * 3 + 2] / 8.0);
			// state[0] is the target's last hit time and state[1] its combo; a new target starts
			// at a linked initial time with combo 0.
			long[] state = comboState.computeIfAbsent(target, ignored -> new long[]{initialComboMillis(), 0L});
			// The combo grows by one per hit inside the window, capped at maxEntityCombo(), and
			// falls back to 0 after a longer gap.
			int combo = now - state[0] < entityComboWindowMillis()
					? (int) Math.min(maxEntityCombo(), state[1] + 1L) : 0;
			state[0] = now;
			state[1] = combo;
			// Jitter is derived from the UUID bits plus the current millisecond. floorMod keeps it
			// in 0 to period-1 even for negative bits, and the result is then shifted down by 3,
			// or by 2 for y.
			float jx = (float) Math.floorMod(target.getLeastSignificantBits() + now, jitterXPeriod()) - 3.0F;
			float jy = (float) Math.floorMod(target.getMostSignificantBits() + now, jitterYPeriod()) - 2.0F;
			entityHits.add(new EntityHit(data.for_()[i], target, data.do__5()[i], pos, now,
					data.do__6()[i], combo, jx, jy));
		}
		while (entityHits.size() > MAX_ENTITY_HITS) entityHits.remove(0);
		// Combo states idle longer than comboExpireMillis() are pruned here, so pruning happens
		// only when a batch arrives.
		comboState.values().removeIf(state -> now - state[0] > comboExpireMillis());
	}

	/** Draws one entity hit popup: it pops in, rises and fades out over about a second. */
	private static void drawEntityHit(GuiGraphicsExtractor g, Font font, EntityHit hit,
			long age, float baseX, float baseY) {
		// t is normalised to a fixed 1050 ms. Example at age 840 ms: t is 0.8, pop is 1, fade is
		// (0.8 - 0.7) / 0.3 ≈ 0.33, so alpha ≈ 0.67.
		float t = age / 1050.0F;
		float pop = Mth.clamp(age / 100.0F, 0.0F, 1.0F);
		// popScale starts at 1.9 and shrinks to 1 over the first 100 ms, giving the pop-in.
		float popScale = 1.0F + (1.0F - pop) * 0.9F;
		float fade = Mth.clamp((t - 0.70F) / 0.30F, 0.0F, 1.0F);
		float alpha = pop * (1.0F - fade);
		if (alpha < 0.02F) return;

		// rise eases out: 0.75 at t = 0.5 and 1 at t = 1, for 18 px of climb in total.
		float rise = 1.0F - (1.0F - t) * (1.0F - t);
		// Kinds 1 and 2 draw larger, kind 2 adds entityTag() above the number, and kind 3 takes
		// the gold colours and skips the spark pulse.
		boolean hard = hit.kind() == 1 || hit.kind() == 2;
		float size = (hard ? 1.5F : 1.15F) * popScale * (1.0F - fade * 0.25F);
		// Each combo level shifts the hit 8 px right and 10 px down; coordinates are rounded to
		// whole pixels.
		float x = Math.round(baseX + hit.offsetX() + hit.combo() * 8.0F);
		float y = Math.round(baseY + hit.offsetY() + hit.combo() * 10.0F - rise * 18.0F);
		int a = (int) (alpha * 255.0F);
		boolean critical = hit.kind() == 3;
		int front = critical ? 0xFFF0B8 : 0xFFFAF0;
		int back = critical ? 0xD1A548 : 0xFFE3A0;

		drawText(g, font, Long.toString(hit.value()), x, y, size, front, back, 0x0B0C10, a);
		// The tag sits one text height (size × 9 px) plus 1 px above the number, at 55% size but
		// never below scale 1.
		if (hit.kind() == 2) drawText(g, font, entityTag(), x, y - size * 9.0F - 1.0F,
				Math.max(1.0F, size * 0.55F), 0xFFF0B8, 0xF0C860, 0x0B0C10, a);
		// The pulse is sent on every drawn frame with strength (1 - age/260)² times 0.30 for hard
		// hits or 0.12 otherwise. Example: at age 130 ms a hard hit sends 0.25 × 0.30 = 0.075.
		if (!critical && age < sparkFadeMillis()) {
			float spark = 1.0F - age / 260.0F;
			II1II.addPulse(spark * spark * (hard ? 0.30F : 0.12F));
		}
	}

	/** Queues the large boss popup at the given position. */
	public static void addBossPopup(Vec3 at) {
		// Boss popups have no offset or stack, and mine is false; drawPopup draws them from the
		// label constants and never shows the value.
		popups.add(new Popup(bossPopupValue(), at, Util.getMillis(), BOSS_KIND, false, true, 0, 0.0F, 0.0F));
	}

	/**
	 * Boss popups use their own lifetime, and every other kind shares popupLifetimeMillis();
	 * drawPopup also divides by this to get t.
	 */
	private static long lifetime(Popup popup) {
		return popup.kind() == BOSS_KIND ? bossLifetimeMillis() : popupLifetimeMillis();
	}

	/** Draws all live popups, entity hits and the boss total for this frame. */
	public static void render(GuiGraphicsExtractor g, float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		long now = Util.getMillis();
		// The frame time is recorded before the early return, so lastFrameMillis advances even on
		// frames that draw nothing.
		float dt = Math.min((now - lastFrameMillis) / 1000.0F, 0.1F);
		lastFrameMillis = now;
		// With the HUD hidden nothing is drawn, and expired entries are not pruned until a visible
		// frame.
		if (mc.player == null || mc.level == null || mc.gui.hud.isHidden()) return;

		Font font = mc.font;
		int sw = g.guiWidth();
		int sh = g.guiHeight();
		Camera camera = mc.gameRenderer.mainCamera();
		// tanHalf comes from the FOV option after CutsceneDirector.fov; project treats it as the
		// vertical half-angle, since both axes scale by screen height.
		double tanHalf = Math.tan(Math.toRadians(CutsceneDirector.fov(mc.options.fov().get())) * 0.5);

		Iterator<Popup> it = popups.iterator();
		while (it.hasNext()) {
			Popup popup = it.next();
			long age = now - popup.startMillis();
			// Only expiry removes a popup; one behind the camera stays queued and keeps ageing.
			if (age > lifetime(popup)) {
				it.remove();
				continue;
			}
			float[] screen = project(camera, popup.pos(), tanHalf, sw, sh);
			if (screen == null) continue;
			drawPopup(g, font, popup, age, screen[0], screen[1]);
		}

		Iterator<EntityHit> hits = entityHits.iterator();
		while (hits.hasNext()) {
			EntityHit hit = hits.next();
			long age = now - hit.startMillis();
			if (age > entityHitLifetimeMillis()) {
				hits.remove();
				continue;
			}
			// A hit follows the live entity, interpolated by partialTick at 85% of its height. If
			// the id is gone or now belongs to a different UUID, the packed fallback position is
			// used.
			Entity entity = mc.level.getEntity(hit.entityId());
			Vec3 anchor = entity != null && entity.getUUID().equals(hit.uuid())
					? entity.getPosition(partialTick).add(0.0, entity.getBbHeight() * 0.85, 0.0)
					: hit.fallbackPos();
			float[] screen = project(camera, anchor, tanHalf, sw, sh);
			if (screen == null) continue;
			drawEntityHit(g, font, hit, age, screen[0], screen[1]);
		}

		// the most recently seen boss with damage dealt shows its total
		BossTotal visible = null;
		// While the boss is present, not removed, not shielded and IlII.do__5 passes for the
		// player, its lastSeen keeps refreshing, so the total stays up between hits.
		for (Int2ObjectMap.Entry<BossTotal> entry : bossTotals.int2ObjectEntrySet()) {
			cyou.rimuru.mrityu.boss.II1l boss = BossRegistry.find(mc, entry.getIntKey());
			BossTotal total = entry.getValue();
			if (boss != null && !boss.isRemoved() && !boss.isShielded()
					&& cyou.rimuru.mrityu.boss.IlII.do__5(boss, mc.player)) total.lastSeen = now;
			// Only totals above zero and seen within totalActiveMillis() qualify; on a lastSeen
			// tie the first entry iterated wins.
			if (now - total.lastSeen < totalActiveMillis() && total.total > 0
					&& (visible == null || total.lastSeen > visible.lastSeen)) visible = total;
		}
		// Entries idle past totalExpireMillis() are dropped even if they still hold damage.
		bossTotals.values().removeIf(total -> now - total.lastSeen > totalExpireMillis());
		if (visible != null) {
			// Alpha stays 1 until the gap since lastSeen comes within 1000 ms of
			// totalFadeMillis(), then falls linearly; a gap 500 ms short of it gives 0.5.
			float a = Mth.clamp(
					(totalFadeMillis() - (now - visible.lastSeen)) / 1000.0F, 0.0F, 1.0F);
			drawTotal(g, visible, now, sw, sh, a);
		}
	}

	/** Camera-relative screen projection; null when behind the camera. */
	private static float[] project(Camera camera, Vec3 pos, double tanHalf, int sw, int sh) {
		// Camera-space coordinates come from dotting the offset with the camera's forward, left
		// and up vectors.
		Vec3 rel = pos.subtract(camera.position());
		Vector3fc forward = camera.forwardVector();
		Vector3fc up = camera.upVector();
		Vector3fc left = camera.leftVector();
		double depth = rel.x * forward.x() + rel.y * forward.y() + rel.z * forward.z();
		// Points behind the camera, or closer than 0.3 blocks in front, return null, and that
		// entry is skipped for the frame.
		if (depth < 0.3) return null;
		// Left is negated so that positive tx means right; dividing by depth × tanHalf maps the
		// top and bottom view edges to ±1.
		double tx = -(rel.x * left.x() + rel.y * left.y() + rel.z * left.z()) / (depth * tanHalf);
		double ty = (rel.x * up.x() + rel.y * up.y() + rel.z * up.z()) / (depth * tanHalf);
		// Both axes scale by half the screen height, keeping pixels square. Example: with sw 480,
		// sh 270, tx 0.5 and ty 0, the point lands at x = 240 + 67.5 = 307.5, y = 135.
		return new float[]{
				(float) (sw / 2.0 + tx * sh / 2.0),
				(float) (sh / 2.0 - ty * sh / 2.0)};
	}

	/**
	 * Draws one boss popup at the projected point. It pops in over 110 ms, rises and fades over
	 * the last 28% of its lifetime. Boss and kind-4 popups use their own label layouts and return
	 * early. All others draw the value, with size and colours chosen by mine, playerHit and hard.
	 */
	private static void drawPopup(GuiGraphicsExtractor g, Font font, Popup popup, long age,
			float baseX, float baseY) {
		// t reaches 1 at the same age at which render removes the popup.
		float t = (float) age / lifetime(popup);
		float pop = Mth.clamp(age / 110.0F, 0.0F, 1.0F);
		float popScale = 1.0F + (1.0F - pop) * 1.1F;
		float fade = Mth.clamp((t - 0.72F) / 0.28F, 0.0F, 1.0F);
		float alpha = pop * (1.0F - fade);
		if (alpha < 0.02F) return;

		float rise = 1.0F - (1.0F - t) * (1.0F - t); // eases out: fast peel, long settle
		boolean hard = popup.kind() == 1 || popup.kind() == 3;
		// Size is 2.0 for the local player's hits, 1.45 for other player hits and 1.30 otherwise,
		// times 1.25 for kinds 1 and 3. Example: an own kind-1 hit between pop-in and fade draws
		// at 2.5.
		float size = popup.mine() ? 2.0F : (popup.playerHit() ? 1.45F : 1.30F);
		if (hard) size *= 1.25F;
		size *= popScale * (1.0F - fade * 0.25F);

		int alphaByte = (int) (alpha * 255.0F);
		// This branch ignores mine, playerHit and the value.
		if (popup.kind() == BOSS_KIND) {
			float boss = 2.10F * popScale;
			float labelA = boss * 0.68F;
			float labelAstretch = labelA * 0.60F;
			float labelB = boss;
			// scale the upper text by the width ratio of the two labels
			float stretchA = labelB * HudType.width(g, HudType.Face.DISPLAY,
					bossLabelA(), labelA, labelAstretch) / Math.max(
					HudType.width(g, HudType.Face.DISPLAY, bossLabelB(), labelA, labelAstretch), 1.0F);
			// The max(…, 1) in stretchA keeps a zero-width measure from dividing by zero; boss
			// popups rise only 14 px.
			float x = Math.round(baseX), y = Math.round(baseY - rise * 14.0F);
			// gap is the mean cap height of the two text scales plus 2 px; the upper text sits
			// that far above the title and a fifth of it to the right.
			float gap = HudType.Face.DISPLAY.cap * 0.68F * (labelB + stretchA) * 0.5F + 2.0F;
			drawText(g, font, bossUpperText(), x + gap * 0.2F, y - gap, stretchA,
					0xFFFAF0, 0xF2F5F9, 0x0B0C10, alphaByte);
			drawText(g, font, bossTitle(), x, y, boss, 0xF2F5F9, 0xC6CCD6, 0x0B0C10, alphaByte);
			return;
		}
		// Kind 4 draws sparkLabel() at scale 1.30 with its jitter offsets and no stack shift,
		// rising 14 px.
		if (popup.kind() == 4) {
			float x = Math.round(baseX + popup.offsetX());
			float y = Math.round(baseY + popup.offsetY() + rise * -14.0F);
			drawText(g, font, sparkLabel(), x, y, 1.30F * popScale,
					0xF2F5F9, 0xC6CCD6, 0x0B0C10, alphaByte);
			return;
		}

		// The local player's hits take the brightest pair; other players' hits and hard hits take
		// gold, with a deeper lower colour when hard.
		int front, back;
		if (popup.mine()) {
			front = 0xFFFAF0; back = 0xFFF0B8;
		} else if (popup.playerHit() || hard) {
			front = 0xFFF0B8; back = hard ? 0xF0C860 : 0xD1A548;
		} else {
			front = 0xE4E8EE; back = 0xB4BAC6; // non-player hits stay muted grey
		}

		String text = Long.toString(popup.value());
		// The number rises 22 px over its life, on top of the stack shift.
		float x = Math.round(baseX + popup.offsetX() + popup.stack() * 9.0F);
		float y = Math.round(baseY + popup.offsetY() + popup.stack() * 11.0F - rise * 22.0F);

		drawText(g, font, text, x, y, size, front, back, 0x0B0C10, alphaByte);

		// Only the local player's hard hits get the mark. It sits half the text width right of x
		// because drawText centres the run on x.
		if (popup.mine() && hard) {
			// small accent mark at the number's upper right
			float tip = size * 0.68F;
			float cap = HudType.Face.DISPLAY.cap * tip;
			float w = HudType.width(g, HudType.Face.DISPLAY, text, tip, tip * 0.6F);
			II1II.glowRect(g, Math.round(x + w * 0.5F + cap * 0.2F) - 1.0F,
					Math.round(y - cap * 0.5F) - 1.0F, 2.0F, 2.0F, 0xFFF0B8, 0.5F * alpha);
		}
		// Kind 3 also draws popupTag() above the number, at the same spacing as the entity tag.
		if (popup.kind() == 3) {
			drawText(g, font, popupTag(), x, y - size * 9.0F - 1.0F, Math.max(1.0F, size * 0.55F),
					0xFFF0B8, 0xF0C860, 0x0B0C10, alphaByte);
		}
	}

	/** Ease-out-back curve on an input clamped to 0..1. */
	private static float easeOutBack(float t) {
		// Example: t = 0.8 gives shifted = -0.2 and 1 + 2.70158 × -0.008 + 1.70158 × 0.04 ≈ 1.046,
		// so the curve overshoots 1 before settling.
		float clamped = Math.max(0.0F, Math.min(1.0F, t));
		float overshoot = 1.70158F;
		float shifted = clamped - 1.0F;
		return 1.0F + (overshoot + 1.0F) * shifted * shifted * shifted + overshoot * shifted * shifted;
	}

	/** Right-aligned slate: easeOutBack slides in, spring counts the total, pulse swells it per hit. */
	private static void drawTotal(GuiGraphicsExtractor g, BossTotal total, long now,
			int sw, int sh, float alpha) {
		if (alpha < 0.02F) return;
		// slide follows the time since the BossTotal was created, not since the last hit, so each
		// entry slides in once. Overshoot above 1 pulls it briefly left of its rest x.
		float slide = easeOutBack((now - total.created) / 320.0F);
		float x = sw - 10f + Math.round((1.0F - slide) * 28.0F);
		// directly under the boss bar
		float y = Math.round(Math.max(BossBarRenderer.getHeight() + 16.0F, sh * 0.24F));
		// The spring is driven toward 1 while the last local hit is within totalPulseMillis() and
		// toward 0 after. step runs only on frames where this total is drawn.
		float pulse = total.pulseSpring.step(
				now - total.lastHitMillis < totalPulseMillis() ? 1.0F : 0.0F);

		String label = totalLabel();
		float labelW = Math.round(HudType.width(g, HudType.Face.LABEL, label, 0.78F, 1.20F));
		Illl.blitSoftEdge(g, x - labelW - 16.0F, y, labelW + 16.0F, 11.0F, 0, 8, 2.5F, 1.0F, alpha * 0.92F);
		Illl.drawEdgedText(g, HudType.Face.LABEL, label, x - 6.0F, y + 7.8F, 1.0F, 0.78F, 1.20F, 0xFFFAF0, alpha);
		// The returned float is used as the width that the rule below spans, measured leftward
		// from x; the value scale grows by 0.12 per unit of pulse.
		float value = total.damageSpring.draw(g, HudType.Face.DISPLAY, total.total,
				x - 2.0F, y + 32.0F, 1.55F + 0.12F * pulse,
				0xF0C860, alpha, 0xFF0B0C10, 1.0F);
		HudType.rule(g, x - value - 2.0F, x, y + 35.0F, 1.0F,
				Illl.withAlpha(0xD1A548, alpha * 0.9F));
	}

	/** Draws edged display text with a vertical gradient, sheared into an italic lean. */
	public static void drawText(GuiGraphicsExtractor g, Font font, String text,
			float x, float y, float scale, int argb, int bottom, int outline, int alphaByte) {
		// Alpha bytes below 4 are skipped outright.
		if (alphaByte < 4) return;
		HudType.Face face = HudType.Face.DISPLAY;
		// Scale 1 maps to font size 0.68 with tracking at 60% of that size, the same factors
		// drawPopup uses when it measures boss labels.
		float size = 0.68F * scale, track = size * 0.60F;
		var pose = g.pose();
		// Pushing and popping the pose keeps the translate and shear local to this call.
		pose.pushMatrix();
		pose.translate(x, y + face.cap * size * 0.5F); // x,y = run-centre, baseline below it
		pose.mul(new Matrix3x2f(1, 0, -0.20F, 1, 0, 0)); // x' = x - 0.20·y; cap leans right
		// Alignment 0.5 centres the run on x. 0xFF000000 is ORed into each colour so callers pass
		// plain RGB, while alphaByte supplies the opacity.
		HudType.drawEdged(g, face, text, 0, 0, 0.5F, size, track,
				HudType.Paint.down(0xFF000000 | argb, 0xFF000000 | bottom), alphaByte / 255.0F,
				0xFF000000 | outline, 1.0F);
		pose.popMatrix();
	}


// ---- encoded constants ----

	/** Bootstrap that decodes a constant from its scrambled form, keyed on class and constant name. */
	private static Object l(MethodHandles.Lookup lookup, String name, Class type, String data) {
		// The key mixes the lookup class name hash, the constant name hash and a mask; ^ binds
		// looser than +, so the mask applies to the whole sum.
		int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xb0a24063;
		char[] chars = data.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each char is XORed with the upper 16 bits of a linear congruential step, so a given
			// class, name and data always give the same result.
			key = key * 1103515245 + 12345;
			chars[i] ^= key >>> 16;
		}
		// A long is packed big-endian from the first four chars and an int from the first two; any
		// other type becomes an interned string.
		if (type == long.class) {
			return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
		}
		if (type == int.class) {
			return chars[0] << 16 | chars[1];
		}
		return new String(chars).intern();
	}

	/**
	 * The bootstrap handle is linked once into cell 1. A reflective failure is converted by
	 * failure() and stored, so every later call rethrows the same error.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(DamageNumbers.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Builds (Lookup, String, Class, String) → Object, the signature of l.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Each accessor below reads its own cell, links on first use through Linkage$.constant and
	 * caches either the value or the LinkageError. This cell is also read by the static
	 * initialiser of lastPopupMillis, so a failure here surfaces during class initialisation.
	 */
	private static long initialPopupMillis() {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Value stored in kind-4 popups.
	 */
	private static long sparkValue() {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Longest gap between boss popups that still stacks them.
	 */
	private static long popupComboWindowMillis() {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Starting timestamp for a new target's combo state, compared against now in addEntityHits.
	 */
	private static long initialComboMillis() {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long entityComboWindowMillis() {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Upper bound for an entity's combo level.
	 */
	private static long maxEntityCombo() {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * floorMod period for horizontal entity jitter, before the shift of 3.
	 */
	private static long jitterXPeriod() {
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(7,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(7, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long jitterYPeriod() {
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage$.keep(8,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(8, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Idle time after which an entity's combo state is pruned.
	 */
	private static long comboExpireMillis() {
		Linkage$ linked = Linkage$.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage$.keep(9,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(9, null, error);
			}
		}
		return (long) linked.get();
	}

	private static String entityTag() {
		Linkage$ linked = Linkage$.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage$.keep(10,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(10, null, error);
			}
		}
		return (String) linked.get();
	}

	private static long sparkFadeMillis() {
		Linkage$ linked = Linkage$.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage$.keep(11,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(11, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long bossPopupValue() {
		Linkage$ linked = Linkage$.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage$.keep(12,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(12, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Lifetime of BOSS_KIND popups, also used by drawPopup to normalise t.
	 */
	private static long bossLifetimeMillis() {
		Linkage$ linked = Linkage$.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage$.keep(13,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(13, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long popupLifetimeMillis() {
		Linkage$ linked = Linkage$.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage$.keep(14,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(14, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long entityHitLifetimeMillis() {
		Linkage$ linked = Linkage$.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage$.keep(15,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(15, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Window in which a boss total still counts as active and can be shown.
	 */
	private static long totalActiveMillis() {
		Linkage$ linked = Linkage$.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage$.keep(16,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(16, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long totalExpireMillis() {
		Linkage$ linked = Linkage$.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage$.keep(17,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(17, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long totalFadeMillis() {
		Linkage$ linked = Linkage$.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage$.keep(18,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(18, null, error);
			}
		}
		return (long) linked.get();
	}

	private static String bossLabelA() {
		Linkage$ linked = Linkage$.cells.get(19);
		if (linked == null) {
			try {
				linked = Linkage$.keep(19,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(19, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String bossLabelB() {
		Linkage$ linked = Linkage$.cells.get(20);
		if (linked == null) {
			try {
				linked = Linkage$.keep(20,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(20, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String bossUpperText() {
		Linkage$ linked = Linkage$.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage$.keep(21,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(21, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String bossTitle() {
		Linkage$ linked = Linkage$.cells.get(22);
		if (linked == null) {
			try {
				linked = Linkage$.keep(22,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(22, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String sparkLabel() {
		Linkage$ linked = Linkage$.cells.get(23);
		if (linked == null) {
			try {
				linked = Linkage$.keep(23,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(23, null, error);
			}
		}
		return (String) linked.get();
	}

	private static String popupTag() {
		Linkage$ linked = Linkage$.cells.get(24);
		if (linked == null) {
			try {
				linked = Linkage$.keep(24,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(24, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * How long after the local player's last hit the slate's pulse stays driven toward 1.
	 */
	private static long totalPulseMillis() {
		Linkage$ linked = Linkage$.cells.get(25);
		if (linked == null) {
			try {
				linked = Linkage$.keep(25,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(25, null, error);
			}
		}
		return (long) linked.get();
	}

	private static String totalLabel() {
		Linkage$ linked = Linkage$.cells.get(26);
		if (linked == null) {
			try {
				linked = Linkage$.keep(26,
						Linkage$.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(26, null, error);
			}
		}
		return (String) linked.get();
	}

	/**
	 * One boss popup: the value, world position and start time, plus the kind and whether the
	 * local player dealt it. It also records whether the attacker is a player, the combo stack
	 * level and the pixel jitter.
	 */
	private record Popup(long value, Vec3 pos, long startMillis, int kind, boolean mine, boolean playerHit,
						 int stack, float offsetX, float offsetY) {
	}

	/** Running damage total for one boss, with its HUD springs. */
	private static final class BossTotal {
		/**
		 * Sum of the local player's displayed values; it only ever grows, since each added value
		 * is at least 1.
		 */
		long total;
		long lastHitMillis;
		/**
		 * Set when the entry is made; drives drawTotal's slide-in.
		 */
		final long created = Util.getMillis();
		/**
		 * Starts at 0 and is set by addDamage right after creation.
		 */
		long lastSeen;
		final HudMotion.RollingDigits damageSpring = new HudMotion.RollingDigits(0.08F);
		final HudMotion.Spring pulseSpring = new HudMotion.Spring(0.07F);
	}

	/**
	 * value, target UUID and entity id are checked together in render, so a reused entity id does
	 * not move the popup onto another entity.
	 */
	private record EntityHit(long value, UUID uuid, int entityId, Vec3 fallbackPos, long startMillis,
							 int kind, int combo, float offsetX, float offsetY) {
	}

	/** Lazily linked constant cells; a link failure is kept and rethrown on every access. */
	private static final class Linkage$ {
		/**
		 * Twenty-seven cells, one per accessor index 0 to 26; once set, a cell is never replaced.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(27);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null lets the first stored result win; reading the cell back makes a
		 * losing racer use the winner's value.
		 */
		static Linkage$ keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is rethrown on each call, so a failed constant fails every draw that
		 * needs it instead of yielding a default.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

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
		 * Checks that the bootstrap takes a Lookup first and at least two parameters, then invokes
		 * it. The result passes through an identity handle of the requested type arguments[2]. A
		 * result of the wrong type fails that conversion, and non-Error failures are wrapped as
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
		 * Maps a reflective exception to a LinkageError. A LinkageError cause is returned
		 * unchanged. Otherwise the exception becomes an IllegalAccessError, NoSuchMethodError,
		 * NoSuchFieldError or IncompatibleClassChangeError, with the root cause attached.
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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
