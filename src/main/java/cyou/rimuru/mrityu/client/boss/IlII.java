/*
 * Tracks client-side boss combat state and turns it into screen effects, sounds and hotbar limits.
 * tick picks the boss with the smallest do__2 value among those passing do__5 from BossRegistry,
 * keeps a vanished target for up to MAX_HOLD_TICKS unpaused calls, ramps intensity, clamps the
 * selected hotbar slot and feeds health drops to recordHit, which gets a direction from
 * relativeAngle. applyEffects reads that state, plus the pulse set by startPulse, to raise fields
 * of a ScreenFx. registerEvents hooks inventory screens so that, during combat, openScreenEffect
 * can shake one, draw a burst over it, block its input and then close it. Several timings and
 * start values come from the lazily filled Linkage$ cache and are read when the class initializes.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.EntityEventPayload;
import cyou.rimuru.mrityu.Il1lI.BossRegistry;
import cyou.rimuru.mrityu.Il1lI.lIIlI;
import cyou.rimuru.mrityu.Il1lI.lIlII;
import cyou.rimuru.rimulib.client.api.SoundApi;
import cyou.rimuru.rimulib.client.render.ScreenFx;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side boss interaction state: hotbar slot limit, damage hit
 * direction, recent combat event log and short-lived visual effects.
 */
public final class IlII {
	/**
	 * Hotbar size used when no boss is targeted; hotbarLimit also derives its per-tier limits from
	 * this value.
	 */
	public static final int DEFAULT_SLOTS = 4;

	/**
	 * openScreenEffect triggers only when the player's random nextFloat is below this, so about
	 * 40% of the inventory openings that reach the roll.
	 */
	private static final float TRIGGER_CHANCE = 0.40F;
	/**
	 * Event kind that selects SOUND_44 in recordEvent; kinds other than this and SPECIAL_EVENT
	 * play SOUND_36.
	 */
	private static final int CONTINUE_EVENT = 0x0A;
	private static final int SPECIAL_EVENT = 0x0C;
	/**
	 * Resolved through constant$0 while the class initializes, so a failed resolution surfaces as
	 * an error at that point.
	 */
	public static final long DEFAULT_TIME = constant$0();
	private static final int MAX_HOLD_TICKS = 100;
	/**
	 * Combat event log for any entity, oldest first; recordEvent trims it to four entries after
	 * each add.
	 */
	static final List<RecentEvent> recentEvents = new ArrayList<>();

	/**
	 * Boss currently tracked, or null; tick replaces or clears it on every call.
	 */
	static cyou.rimuru.mrityu.boss.II1l target;
	/**
	 * True while a target is set or BossFightState reports a fight, as recomputed by tick.
	 */
	static boolean active;
	/**
	 * Effect strength in 0..1; tick raises it while active and lowers it otherwise, and hasEffect
	 * needs it above zero.
	 */
	static float intensity;
	static long activatedAt = constant$2();
	/**
	 * Latest damage hits, oldest first, capped at eight by recordHit.
	 */
	static final List<IIII> damageHits = new ArrayList<>();
	static long lastHitTime = constant$3();
	/**
	 * Direction of the last positioned hit as a fraction of a full turn in [0, 1), from
	 * relativeAngle.
	 */
	static float hitDirection;
	static long flyStartTime = constant$4();
	static long slotChangeTime = constant$5();
	/**
	 * Starts at -1 so the first tick with a player always counts as a slot change and stamps
	 * slotChangeTime.
	 */
	private static int lastSlot = -1;
	/**
	 * -1 means no earlier health reading, which makes tick skip hit detection.
	 */
	private static float lastHealth = -1F;
	private static boolean wasFlying;

	private static long pulseStart = constant$6();
	private static long pulseRise;
	private static long pulseHold;
	private static double pulseStrength;
	private static boolean pulseRewind;
	/**
	 * Screen the effect is running on; screenProgress compares against it by identity, and null
	 * means no effect.
	 */
	private static net.minecraft.client.gui.screens.Screen openedScreen;
	private static long screenOpenTime = constant$7();
	/**
	 * Set when an effect starts; the next openScreenEffect call sees it, clears it and skips, so
	 * two inventory openings in a row never both trigger.
	 */
	private static boolean screenBusy;
	/**
	 * Ensures the closing spark sequence is queued at most once per effect.
	 */
	private static boolean screenCloseQueued;
	private static cyou.rimuru.mrityu.Il1lI.II1I1.Burst screenEffect;
	/**
	 * While the entry message plays, hasEffect returns false so no screen effects stack on it.
	 */
	private static boolean messageShowing;
	/**
	 * Limit seen on the previous active tick, used to notice when the limit shrinks.
	 */
	private static int hotbarSlots = DEFAULT_SLOTS;
	private static int holdTicks;
	/**
	 * Id of the last boss announced on entry; NO_UUID stands in when combat began without a boss
	 * target, and null means the next activation counts as a switch.
	 */
	private static java.util.UUID targetUuid;
	/**
	 * Placeholder compared with equals only; tick swaps it for the real target id once one
	 * appears.
	 */
	private static final java.util.UUID NO_UUID = new java.util.UUID(0L, 0L);
	private static int messageCount;
	private static boolean pulseEnabled = true;
	private static boolean suppressed;
	private static boolean gotoSoundPlayed;

	/**
	 * One damage hit as recordHit builds it: amount lost, time in milliseconds, whether the boss
	 * caused it, and the direct flag.
	 */
	record IIII(float do_, long do__2, boolean do__3, boolean if_) {}

	record RecentEvent(int entityId, int type, int value, long time) {}

	/**
	 * Logs every event, then plays a sound only for events about the local player: the special
	 * kind also stamps lastSpecialTime and plays SOUND_43, the continue kind plays SOUND_44, any
	 * other kind SOUND_36.
	 */
	public static void recordEvent(EntityEventPayload event) {
		recentEvents.add(new RecentEvent(event.getEntityId(), event.getKind(), event.getValue(), Util.getMillis()));
		while (recentEvents.size() > 4) {
			recentEvents.removeFirst();
		}
		net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
		// The log above is updated even when this returns early.
		if (minecraft.player == null || event.getEntityId() != minecraft.player.getId()) {
			return;
		}
		if (event.getKind() == SPECIAL_EVENT) {
			lastSpecialTime = Util.getMillis();
			minecraft.getSoundManager().play(SoundApi.effects(SimpleSoundInstance.forUI(
					lIlII.SOUND_43, 1F, 1F)));
		} else {
			minecraft.getSoundManager().play(SoundApi.effects(SimpleSoundInstance.forUI(
					event.getKind() == CONTINUE_EVENT ? lIlII.SOUND_44 : lIlII.SOUND_36, 1F, 1F)));
		}
	}

	static long lastSpecialTime = constant$1();

	/**
	 * Holds only static state, so no instances are made.
	 */
	private IlII() {}

	/**
	 * Each call adds another AFTER_INIT listener, so calling it twice would roll the trigger
	 * chance twice per opening; it reacts only while combat is active and only to survival or
	 * creative inventory screens.
	 */
	public static void registerEvents() {
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
			if (active && (screen instanceof InventoryScreen
					|| screen instanceof CreativeModeInventoryScreen)) {
				openScreenEffect(client, screen);
			}
		});
	}

	/**
	 * Returns combat state to its defaults and calls II1I1.clear(); pulse timing, the event log,
	 * suppression and the timestamps are left as they are.
	 */
	public static void reset() {
		target = null;
		active = false;
		intensity = 0F;
		damageHits.clear();
		lastHealth = -1F;
		openedScreen = null;
		messageShowing = false;
		hotbarSlots = DEFAULT_SLOTS;
		holdTicks = 0;
		targetUuid = null;
		cyou.rimuru.mrityu.Il1lI.II1I1.clear();
	}

	public static void startPulse(double strength, int riseMillis, int holdMillis, boolean rewind) {
		// Leaves the tape rewind look enabled.
		startPulse(strength, riseMillis, holdMillis, rewind, true);
	}

	public static void startPulse(double strength, int riseMillis, int holdMillis, boolean rewind,
			boolean tapeEffect) {
		// Stamping the start here means a new call restarts any pulse already running; the raw
		// durations are scaled by resolved constants before being stored.
		pulseStart = Util.getMillis();
		pulseRise = riseMillis * constant$8();
		pulseHold = holdMillis * constant$9();
		pulseStrength = strength;
		pulseRewind = rewind;
		pulseEnabled = tapeEffect;
	}

	/**
	 * Suppresses recording of damage hits while set.
	 */
	public static void setSuppressed(boolean suppressed) {
		IlII.suppressed = suppressed;
	}

	static boolean isSuppressed() {
		return suppressed;
	}

	public static boolean isPulsing() {
		long age = Util.getMillis() - pulseStart;
		// Only rewind pulses count, and only from the start until the end of the hold; a start
		// time in the future gives a negative age and false.
		return pulseRewind && age >= 0 && age < pulseRise + pulseHold;
	}

	static float elapsedSeconds() {
		return (Util.getMillis() - pulseStart) / 1000F;
	}

	/**
	 * Returns -1 outside the pulse, 0 during the rise, then an eased value from 0 to pulseStrength
	 * over the hold; for example, halfway through the hold gives (1 - cos(π/2)) * 0.5 = 0.5 times
	 * the strength.
	 */
	static float rewindProgress() {
		long age = Util.getMillis() - pulseStart;
		if (age < 0 || age >= pulseRise + pulseHold) {
			return -1F;
		}
		if (age < pulseRise) {
			return 0F;
		}
		// Math.max keeps the divisor positive if the hold is zero.
		double value = (age - pulseRise) / (double) Math.max(pulseHold, 1);
		return (float) (pulseStrength * (1 - Math.cos(Math.PI * value)) * 0.5D);
	}

	/**
	 * Starts from BossEffects.applyScreenFx and then only raises fields through Math.max, so
	 * values set earlier are never lowered.
	 */
	public static void applyEffects(ScreenFx fx) {
		if (!hasEffect()) {
			return;
		}
		BossEffects.applyScreenFx(fx);

		fx.tape = Math.max(fx.tape, 1F);
		// A near-zero tape frequency is replaced with 12 Hz so the tape effect keeps moving.
		if (fx.tapeHz < 0.5F) {
			fx.tapeHz = 12F;
		}

		long age = Util.getMillis() - pulseStart;
		long riseMillis = pulseRise;
		long end = riseMillis + pulseHold;
		if (age >= 0 && age < end + constant$10()) {
			// Ramp is linear over the rise, 1 over the hold, then falls by 1 per 900 ms after the
			// end; for example, with a rise of 200 and an age of 100 the ramp is 0.5, giving
			// desaturate at least 0.5, contrast 0.175 and grain 0.11.
			float ramp = age < riseMillis ? age / (float) Math.max(riseMillis, 1)
					: age < end ? 1F : 1F - (age - end) / 900F;
			fx.desaturate = Math.max(fx.desaturate, ramp);
			fx.contrast = Math.max(fx.contrast, ramp * 0.35F);
			fx.grain = Math.max(fx.grain, ramp * 0.22F);

			// Rewind pulses drive the rewind fields, with rewindTear swinging between 0.02 and
			// 0.42; other pulses instead get a sine wave during the hold that peaks halfway and
			// lifts aberration to 0.6 and zoom blur to 0.12 at the peak.
			if (pulseRewind && age < end && pulseEnabled) {
				fx.rewind = rewindProgress();
				fx.rewindTear = 0.22F + 0.20F * (float) Math.sin((age / 1000D) * 9D);
				fx.tapeStyle = 0F;
				fx.tapeProgram = constant$11();
			} else if (age >= riseMillis && age < end) {
				float wave = (float) Math.sin(Math.PI * (age - riseMillis) / Math.max(1D, pulseHold));
				fx.aberration = Math.max(fx.aberration, 0.25F + 0.35F * wave);
				fx.zoomBlur = Math.max(fx.zoomBlur, 0.12F * wave);
				fx.grain = Math.max(fx.grain, 0.30F);
			}
			// Briefly after the pulse ends, aberration is held at 0.6 or more; the window length
			// is a resolved constant.
			if (age >= end && age < end + constant$12()) {
				fx.aberration = Math.max(fx.aberration, 0.6F);
			}
		}

		// The flash falls linearly from 0.6 toward 0 over 300 ms; for example, at 150 ms with a
		// remaining fraction of 0.5, aberration is at least 0.25 + 0.3 + 0.05 = 0.6.
		if (IlIl.isRunning()) {
			float ramp = IlIl.remainingFraction();
			long flashAge = IlIl.elapsedMillis();
			float flash = flashAge < constant$13()
					? 0.6F * (1F - flashAge / 300F) : 0F;
			fx.aberration = Math.max(fx.aberration, 0.25F + flash + 0.10F * ramp);
		}
	}

	public static boolean hasEffect() {
		return intensity > 0F && !messageShowing;
	}

	public static boolean isActive() {
		return active;
	}

	public static cyou.rimuru.mrityu.boss.II1l getTarget() {
		return target;
	}

	/** Hotbar slots usable right now. */
	public static int hotbarLimit() {
		cyou.rimuru.mrityu.boss.II1l boss = target;
		return boss == null ? DEFAULT_SLOTS : Mth.clamp(DEFAULT_SLOTS + 1 - boss.getTier(), 1, DEFAULT_SLOTS);
	}

	/** Clamps a hotbar slot to the current hotbar limit. */
	public static int clampSlot(int selected, int limit) {
		int hotbar = hotbarLimit();
		if (limit < hotbar) {
			return Math.min(selected, limit - 1);
		}
		return Math.min(selected, hotbar - 1);
	}

	public static void tick(net.minecraft.client.Minecraft client) {
		net.minecraft.client.player.LocalPlayer player = client.player;
		long now = Util.getMillis();

		cyou.rimuru.mrityu.boss.II1l found = null;
		boolean targetAlive = false;
		// With no player, no level, or a spectator, no boss is searched for and any held target is
		// dropped.
		boolean inactive = player == null || client.level == null || player.isSpectator();
		if (!inactive) {
			for (cyou.rimuru.mrityu.boss.II1l boss : BossRegistry.all(client)) {
				// Removed bosses neither count as the target still being present nor get chosen.
				if (boss.isRemoved()) {
					continue;
				}
				if (target != null && boss.getUuid().equals(target.getUuid())) {
					targetAlive = true;
				}
				// Forgetting the announced id here makes the next activation against this boss
				// count as a switch and announce again.
				if (boss.extraState > 0 && boss.getUuid().equals(targetUuid)) {
					targetUuid = null;
				}
				// Bosses at 240 or above still count as present for the current target but can't
				// be newly chosen.
				if (boss.extraState >= 240) {
					continue;
				}
				if (cyou.rimuru.mrityu.boss.IlII.do__5(boss, player)
						&& (found == null || cyou.rimuru.mrityu.boss.IlII.do__2(boss, player)
						< cyou.rimuru.mrityu.boss.IlII.do__2(found, player))) {
					found = boss;
				}
			}
		}

		boolean wasActive = active;
		if (found != null) {
			target = found;
			holdTicks = 0;
		} else if (wasActive && target != null && !targetAlive
				&& !inactive && holdTicks < MAX_HOLD_TICKS) {
			// Target briefly missing: keep tracking it for a bounded number of ticks.
			if (!client.isPaused()) {
				holdTicks++;
			}
		} else {
			target = null;
			holdTicks = 0;
		}
		// Runs after the hold logic, so a cutscene clears the target even if one was just found.
		if (cyou.rimuru.mrityu.Il1lI.DawnTracker.isCutscenePlaying()) {
			target = null;
		}

		BossFightState.tick(client, target != null);
		// Combat can be active without a boss target while BossFightState runs a fight.
		active = target != null || BossFightState.isActive();

		// Paused ticks freeze intensity; it takes 16 ticks to reach 1 and 10 ticks to fall back to
		// 0.
		if (!client.isPaused()) {
			intensity = IlII.active
					? Math.min(1F, intensity + 0.0625F) : Math.max(0F, intensity - 0.10F);
		}
		// Intensity and target still update without a player; everything below needs one.
		if (player == null) {
			return;
		}

		if (IlII.active && !wasActive) {
			activatedAt = now;
			hotbarSlots = hotbarLimit();
			// Never leave the player holding a slot beyond the limit.
			if (player.getInventory().getSelectedSlot() >= hotbarSlots) {
				player.getInventory().setSelectedSlot(0);
			}
			// Entering combat with a boss other than the last one recorded.
			boolean switched = targetUuid == null || target != null
					&& !targetUuid.equals(target.getUuid()) && !targetUuid.equals(NO_UUID);
			if (switched) {
				targetUuid = target != null ? target.getUuid() : NO_UUID;
				client.getSoundManager().play(SoundApi.effects(SimpleSoundInstance.forUI(
						lIlII.SOUND_41, 0.8F, 0.5F)));
				// 0.0626 passes only on the first step up from zero, so re-entering combat while
				// the effect is still fading shows no message; the spark box covers a centred
				// strip 184 wide and 41 tall at the bottom of the screen.
				if (intensity <= 0.0626F && !client.gui.hud.isHidden()) {
					int screenWidth = client.getWindow().getGuiScaledWidth();
					int screenHeight = client.getWindow().getGuiScaledHeight();
					messageShowing = true;
					messageCount++;
					cyou.rimuru.mrityu.Il1lI.II1I1.do_(
							List.of(new cyou.rimuru.mrityu.Il1lI.II1I1.SparkSpec(screenWidth / 2F - 92F,
									screenHeight - 41F, 184F, 41F, 12, 3)),
							screenWidth / 2F, screenHeight, 5,
							() -> messageShowing = false);
					client.getSoundManager().play(SoundApi.effects(SimpleSoundInstance.forUI(
							lIlII.SOUND_45, 0.85F, 0.8F)));
				}
			}
		}
		// Replace the placeholder id with the current target's.
		if (IlII.active && target != null && NO_UUID.equals(targetUuid)) {
			targetUuid = target.getUuid();
		}
		if (!IlII.active) {
			messageShowing = false;
		}

		if (IlII.active) {
			int limit = hotbarLimit();
			// When the limit shrinks, a selection past it moves to the last allowed slot; for
			// example, going from 4 to 3 with slot 3 selected moves it to slot 2.
			if (limit < hotbarSlots && player.getInventory().getSelectedSlot() >= limit) {
				player.getInventory().setSelectedSlot(limit - 1);
			}
			hotbarSlots = limit;
		}
		float health = player.getHealth();
		// A drop of more than 0.001 since the last reading counts as a hit, but only in active
		// combat that is not suppressed and not inside a BossFightState fight.
		if (lastHealth >= 0 && health < lastHealth - 0.001F && active && !suppressed
				&& !BossFightState.isActive()) {
			DamageSource source = player.getLastDamageSource();
			// The hit counts as the boss's when the damage matches either key or is a
			// BossDamageSource.
			boolean bossHit = source != null && (source.is(lIIlI.KEY_0)
					|| source.is(lIIlI.KEY_1)
					|| source instanceof cyou.rimuru.mrityu.boss.BossDamageSource);
			recordHit(lastHealth - health, bossHit, false,
					source != null ? source.getSourcePosition() : null);
		}
		// A dead player resets the reading, so the next tick makes no comparison.
		lastHealth = player.isAlive() ? health : -1F;

		// Flight ability outside creative mode; flyStartTime is stamped only on its rising edge
		// during combat.
		boolean flying = player.getAbilities().mayfly && !player.isCreative();
		if (flying && !wasFlying && IlII.active) {
			flyStartTime = now;
		}
		wasFlying = flying;

		int slot = player.getInventory().getSelectedSlot();
		if (slot != lastSlot) {
			slotChangeTime = now;
			lastSlot = slot;
		}

		// Fallback close once a resolved delay has passed; openedScreen is cleared either way,
		// which also stops screenProgress for that screen.
		if (openedScreen != null && now - screenOpenTime >= constant$14()) {
			if (client.gui.screen() == openedScreen) {
				player.closeContainer();
			}
			openedScreen = null;
		}
	}

	/**
	 * Drops the call without a player or while suppressed; the oldest hit is evicted past eight.
	 */
	static void recordHit(float amount, boolean byBoss, boolean direct, Vec3 source) {
		net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
		if (player == null || suppressed) {
			return;
		}
		long now = Util.getMillis();
		damageHits.add(new IIII(amount, now, byBoss, direct));
		if (damageHits.size() > 8) {
			damageHits.removeFirst();
		}
		// Without a given position the target's bounding-box centre is used, and with neither the
		// direction and lastHitTime stay unchanged.
		if (source == null && target != null) {
			source = target.makeBoundingBox().getCenter();
		}
		if (source != null) {
			lastHitTime = now;
			hitDirection = relativeAngle(player, source);
		}
	}

	/**
	 * Rotates the horizontal offset from the eyes into the player's yaw frame and returns its
	 * angle as a fraction of a turn in [0, 1); at yaw 0 a source straight along +z gives 0, and
	 * one along +x gives atan2(-1, 0) / 2π = -0.25, wrapped to 0.75.
	 */
	static float relativeAngle(net.minecraft.world.entity.Entity player, Vec3 source) {
		Vec3 delta = source.subtract(player.getEyePosition());
		double yaw = Math.toRadians(player.getYRot());
		double x = -Math.sin(yaw) * delta.x + Math.cos(yaw) * delta.z;
		double z = -Math.cos(yaw) * delta.x - Math.sin(yaw) * delta.z;
		double angle = Math.atan2(z, x) / (2 * Math.PI);
		return (float) (angle - Math.floor(angle));
	}

	/** {@code 0..1} progress of the screen effect, or {@code -1} for any other screen. */
	static float screenProgress(net.minecraft.client.gui.screens.Screen screen) {
		if (openedScreen == null || screen != openedScreen) {
			return -1F;
		}
		// Progress starts after a resolved delay and runs over 380 ms, clamped to 0..1.
		return Mth.clamp((Util.getMillis() - screenOpenTime - constant$15()) / 380F, 0F, 1F);
	}

	/**
	 * Effects begin only when the screen is not busy, a player exists and the roll passes; any
	 * other call clears the busy flag and returns.
	 */
	private static void openScreenEffect(net.minecraft.client.Minecraft minecraft,
			net.minecraft.client.gui.screens.Screen screen) {
		if (screenBusy || minecraft.player == null
				|| minecraft.player.getRandom().nextFloat() >= TRIGGER_CHANCE) {
			screenBusy = false;
			return;
		}
		screenBusy = true;
		openedScreen = screen;
		screenOpenTime = Util.getMillis();
		screenCloseQueued = false;

		float distant;
		float distantTop;
		float boxWidth;
		float boxHeight;
		// Container screens use their panel rectangle grown by 4 on each side, read through the
		// mixin accessor; other screens use their full size.
		if (screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> container) {
			cyou.rimuru.mrityu.client.mixin.ContainerScreenAccessor inventory =
					(cyou.rimuru.mrityu.client.mixin.ContainerScreenAccessor) container;
			distant = inventory.mrityu$leftPos() - 4F;
			distantTop = inventory.mrityu$topPos() - 4F;
			boxWidth = inventory.mrityu$imageWidth() + 8F;
			boxHeight = inventory.mrityu$imageHeight() + 8F;
		} else {
			distant = 0F;
			distantTop = 0F;
			boxWidth = screen.width;
			boxHeight = screen.height;
		}

		var window = minecraft.getWindow();
		// Converts window pixels to GUI-scaled coordinates; Math.max guards against a zero-sized
		// window.
		float mouseX = (float) (minecraft.mouseHandler.xpos()
				* window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth()));
		float mouseY = (float) (minecraft.mouseHandler.ypos()
				* window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight()));
		boolean insideBox = mouseX > distant && mouseX < distant + boxWidth
				&& mouseY > distantTop && mouseY < distantTop + boxHeight;
		// The burst centres on the mouse when it is inside the box, otherwise at the box's
		// horizontal middle and 45% down.
		float focusX = insideBox ? mouseX : distant + boxWidth * 0.5F;
		float focusY = insideBox ? mouseY : distantTop + boxHeight * 0.45F;

		screenEffect = cyou.rimuru.mrityu.Il1lI.II1I1.Burst.do_(
				focusX, focusY, distant, distantTop, boxWidth, boxHeight, (int) screenOpenTime);

		gotoSoundPlayed = false;

		// Copied into final locals so the lambdas below can capture them.
		float fixedDistant = distant;
		float fixedDistantTop = distantTop;
		float fixedBoxWidth = boxWidth;
		float fixedBoxHeight = boxHeight;
		// Pushes a jittered matrix before drawing; afterExtract pops it, and both listeners skip
		// on the same screenProgress check, so pushes and pops stay paired.
		ScreenEvents.beforeExtract(screen).register((currentScreen, graphics, mx, my, delta) -> {
			float progress = screenProgress(currentScreen);
			if (progress < 0F) {
				return;
			}
			// After a resolved delay the screen starts shaking and SOUND_11 plays once; the jitter
			// falls from 3 to 1.2 as progress goes from 0 to 1, with half as much vertically.
			boolean buzzing = Util.getMillis() - screenOpenTime >= constant$16();
			if (buzzing && !gotoSoundPlayed) {
				gotoSoundPlayed = true;
				minecraft.getSoundManager().play(SoundApi.effects(
						SimpleSoundInstance.forUI(lIlII.SOUND_11, 1.0F, 0.9F)));
			}
			float jitter = buzzing ? (1F - progress * 0.6F) * 3F : 0F;
			graphics.pose().pushMatrix();
			graphics.pose().translate((float) (Math.random() - 0.5) * jitter,
					(float) (Math.random() - 0.5) * jitter * 0.5F);
		});
		ScreenEvents.afterExtract(screen).register((currentScreen, graphics, mx, my, delta) -> {
			float progress = screenProgress(currentScreen);
			if (progress < 0F) {
				return;
			}
			// The inverse GUI scale is passed so the burst can draw at window-pixel scale.
			float guiScale = 1F / (float) Math.max(1, minecraft.getWindow().getGuiScale());
			screenEffect.render(graphics, progress, guiScale);
			graphics.pose().popMatrix();
			// When progress completes, sparks play once, then two sounds, then the screen is
			// closed on the client thread only if it is still the one showing.
			if (progress >= 1F && !screenCloseQueued) {
				screenCloseQueued = true;
				cyou.rimuru.mrityu.Il1lI.II1I1.do_(
						List.of(new cyou.rimuru.mrityu.Il1lI.II1I1.SparkSpec(fixedDistant, fixedDistantTop,
								fixedBoxWidth, fixedBoxHeight, 7, 6)),
						focusX, focusY, 4, () -> {
							minecraft.getSoundManager().play(SoundApi.effects(
									SimpleSoundInstance.forUI(lIlII.SOUND_42, 1F, 1F)));
							minecraft.getSoundManager().play(SoundApi.effects(
									SimpleSoundInstance.forUI(lIlII.SOUND_45, 0.95F, 0.8F)));
							minecraft.execute(() -> {
								if (minecraft.gui.screen() == currentScreen && minecraft.player != null) {
									minecraft.player.closeContainer();
								}
								openedScreen = null;
							});
						});
			}
		});

		// Returning false while this screen's effect runs blocks mouse clicks and key presses
		// until it ends.
		ScreenMouseEvents.allowMouseClick(screen).register(
				(currentScreen, event) -> screenProgress(currentScreen) < 0F);
		ScreenKeyboardEvents.allowKeyPress(screen).register(
				(currentScreen, event) -> screenProgress(currentScreen) < 0F);
	}

	/** Decodes an encoded constant; the key depends on this class's name. */
	private static Object jRJ(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
		// Builds a seed from the class name and the given name, then XORs each char with the high
		// bits of a linear congruential step; a long is taken from four chars, an int from two,
		// anything else becomes an interned String.
		int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xadb7e9e9;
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
	 * Fills cell 0 once with the resolved value or the linkage error it failed with; later calls
	 * reuse the cell and rethrow a cached error. The other constant$ methods work the same way,
	 * each with its own cell.
	 */
	private static long constant$0() {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Looks up a static method of this class with the type$0 signature and caches it in cell 1;
	 * reflective failures are turned into matching linkage errors.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(IlII.class, "", type$0()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Lookup, name, type and encoded text in, Object out, the same shape as jRJ's parameters.
	 */
	private static MethodType type$0() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static long constant$1() {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$2() {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$3() {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$4() {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$5() {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$6() {
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(7,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(7, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$7() {
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage$.keep(8,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(8, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$8() {
		Linkage$ linked = Linkage$.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage$.keep(9,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(9, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$9() {
		Linkage$ linked = Linkage$.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage$.keep(10,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(10, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$10() {
		Linkage$ linked = Linkage$.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage$.keep(11,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(11, null, error);
			}
		}
		return (long) linked.get();
	}

	private static String constant$11() {
		Linkage$ linked = Linkage$.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage$.keep(12,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(12, null, error);
			}
		}
		return (String) linked.get();
	}

	private static long constant$12() {
		Linkage$ linked = Linkage$.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage$.keep(13,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(13, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$13() {
		Linkage$ linked = Linkage$.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage$.keep(14,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(14, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$14() {
		Linkage$ linked = Linkage$.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage$.keep(15,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(15, null, error);
			}
		}
		return (long) linked.get();
	}

	private static long constant$15() {
		Linkage$ linked = Linkage$.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage$.keep(16,
						Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class,
						""), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(16, null, error);
			}
		}
		return (long) linked.get();
	}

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

	/** Caches each resolved constant or the linkage error it failed with. */
	private static final class Linkage$ {
		/**
		 * Eighteen cells: cell 1 for handle$0 and the rest for constant$0 through constant$16.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(18);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets the first stored result win when threads race, and every caller gets
		 * that stored result.
		 */
		static Linkage$ keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached failure is rethrown on every read, not only the first.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap handle and requires a CallSite whose target type equals
		 * arguments[2]; Errors pass through and other throwables are wrapped in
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
		 * Requires a handle taking at least two parameters with a Lookup first, then passes its
		 * result through identity for the class in arguments[2], which casts or unboxes it to that
		 * type.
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
		 * Maps a reflective exception to the matching LinkageError subtype, or reuses a
		 * LinkageError cause, keeping the original cause attached.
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
		 * The unchecked generic cast lets a checked throwable be rethrown without declaring it.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
