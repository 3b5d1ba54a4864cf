/*
 * Plays positional, non-spatial and looping sounds for an attack source of type IlIl on the
 * Minecraft client, building each sound identifier from the current attack key and a sound name
 * and caching the resulting SoundEvent in a static map keyed by identifier and whole-number range.
 * Most one-shot calls pass through playInternal or playNonSpatial to submit, which tracks at most
 * 64 instances and stops the oldest beyond that. Loops live in trackedSounds and fade themselves
 * each tick through LoopingSound. setSource supplies position, range, progress and silencing;
 * without a source, play() uses the world origin, and the progress-gated calls and startLoop do
 * nothing. Constant strings and numbers come from lazily filled Linkage$ slots, each produced once
 * by the decoder r.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

// The class name seeds the string decoder in r(), so it must stay as it is.
public final class II1l {

    /**
     * Indexed by the tier computed in playDistanceSound, so its three entries line up with tiers
     * 0, 1 and 2.
     */
    private static final String[] DISTANCE_SUFFIXES = {constant$0(), constant$1(), constant$2()};

    /**
     * Part of every event identifier and loop key; setSource replaces it with the source's
     * attackName, or with a constant when the source is null.
     */
    private String currentSoundKey = constant$4();
    private IlIl source;
    private final List<SoundInstance> activeSounds = new ArrayList<>();
    /**
     * Keyed by currentSoundKey, a separator and the sound name, so one name used under two attack
     * keys gets two independent loops.
     */
    private final Map<String, LoopingSound> trackedSounds = new HashMap<>();
    /**
     * Values are already clamped to at least 8 by setRange and take priority over rangeForSource.
     */
    private final Map<String, Float> rangeOverrides = new HashMap<>();
    /**
     * Shared by all instances; because the cache key truncates the range to an int, ranges such as
     * 96.2 and 96.8 share one event, built with whichever range arrived first.
     */
    private static final Map<String, SoundEvent> soundEventCache = new HashMap<>();

    private static final float DEFAULT_RANGE = 96.0f;

    private SoundInstance lastDistanceSound;
    private long lastPlayTick = constant$5();
    /**
     * Starting at -1 lets the first call pass the tier check at any tier from 0 to 2.
     */
    private int lastDistanceTier = -1;

    /**
     * The per-tick budget below is static, so every instance draws from the same count of six.
     */
    private static final int MAX_PER_TICK = 6;
    private static long lastCountTick = constant$3();
    private static int playedThisTick;

    II1l() {}

    /**
     * Tier comes from distance: 2.5 gives 0, 5 gives 1, 10 gives 2. Inside the window of
     * constant$6 ticks since the last fresh play, only a strictly higher tier plays and it stops
     * the previous distance sound; e.g. last tier 0 then dist 5 gives tier 1, which replaces it.
     * Once the window has passed any tier plays, the window restarts and the earlier sound is left
     * running. Silencing and the player budget are not applied here.
     */
    public void playDistanceSound(Vec3 pos, GroundKind type, float dist) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded the tick is 0, so the window is measured against that.
        long tick = mc.level != null ? mc.level.getGameTime() : 0;

        int tier = dist < 3f ? 0 : (dist < 8f ? 1 : 2);
        boolean interruptNormal = tick - lastPlayTick >= constant$6();
        if (!interruptNormal && tier <= lastDistanceTier) return;

        String soundId = constant$8() + type.name().toLowerCase(Locale.ROOT)
                + constant$7() + DISTANCE_SUFFIXES[tier];
        var loc = Identifier.fromNamespaceAndPath(constant$9(), soundId);
        // Returns before any state changes, so an unregistered identifier leaves the tier and
        // window untouched.
        if (mc.getSoundManager().getSoundEvent(loc) == null) return;

        if (!interruptNormal && lastDistanceSound != null) {
            mc.getSoundManager().stop(lastDistanceSound);
        }
        // Only a fresh play moves the window start; escalations inside the window do not extend
        // it.
        if (interruptNormal) lastPlayTick = tick;
        lastDistanceTier = tier;

        // Uses the same static cache as soundEventFor, always with the fixed 96 range.
        String key = soundId + constant$10() + (int) DEFAULT_RANGE;
        SoundEvent event = soundEventCache.computeIfAbsent(key,
                id -> SoundEvent.createFixedRangeEvent(loc, DEFAULT_RANGE));
        lastDistanceSound = new SimpleSoundInstance(event, SoundSource.HOSTILE, 1.0f, 1.0f,
                SoundInstance.createUnseededRandom(), pos.x, pos.y, pos.z);
        submit(lastDistanceSound);
    }

    void setSource(IlIl source) {
        this.source = source;
        // A null source also clears silencing and progress gating, since those checks all test
        // source first.
        this.currentSoundKey = source == null ? constant$11() : source.attackName();
    }

    /**
     * Returns 160 when the source's move reach class is for_, and 96 otherwise, including when no
     * source is set.
     */
    private float rangeForSource() {
        if (source == null) return DEFAULT_RANGE;
        return source.do_.reachClass() == cyou.rimuru.mrityu.boss.attack.MoveDefinition.ReachClass.for_
                ? 160.0f : DEFAULT_RANGE;
    }

    private float rangeFor(String name) {
        Float override = rangeOverrides.get(name);
        return override != null ? override : rangeForSource();
    }

    /**
     * Returns this so calls can be chained. A range below 8 is stored as 8, e.g. 3 becomes 8.
     * Overrides are keyed by name alone, so they persist across setSource calls.
     */
    public II1l setRange(String soundName, float range) {
        rangeOverrides.put(soundName, Math.max(8f, range));
        return this;
    }

    /**
     * Resolves the source's named frame position and maps it into world space through the source
     * transform.
     */
    private Vec3 sourcePosition() {
        return source == null ? Vec3.ZERO
                : source.transform.toWorld(source.resolver.framePosition(PositionResolver.NamedPosition.for_));
    }

    public void play(String name) {
        play(name, 1.0f, 1.0f);
    }

    public void play(String name, float volume, float pitch) {
        playInternal(name, volume, pitch, sourcePosition());
    }

    /**
     * Unlike playAt, pos is treated as local to the source and transformed to world space whenever
     * a source is set; with none it is used as given.
     */
    public void playAtPosition(String name, float volume, float pitch, Vec3 pos) {
        playInternal(name, volume, pitch, source == null ? pos : source.transform.toWorld(pos));
    }

    public void playAt(String name, float volume, float pitch, Vec3 pos) {
        playInternal(name, volume, pitch, pos);
    }

    /**
     * A silenced source drops this call entirely, with no quiet fallback. Attenuation NONE with
     * relative positioning at 0,0,0 plays at the listener at the same loudness regardless of
     * distance. Only the cached event's identifier is passed, so its range has no effect on this
     * instance.
     */
    public void playNonSpatial(String name, float volume, float pitch) {
        if (isSilenced()) return;
        submit(new SimpleSoundInstance(soundEventFor(currentSoundKey, name, rangeFor(name)).location(),
                SoundSource.HOSTILE, volume, pitch, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    /**
     * Silenced sources still play, but only within 48 blocks of the player and within the shared
     * per-tick budget.
     */
    private void playInternal(String name, float volume, float pitch, Vec3 pos) {
        float outVolume = volume;
        if (isSilenced()) {
            // Muted sources still play quietly near the player, within a per-tick budget
            if (!withinPlayerBudget(pos)) return;
            // A requested volume of 1.0 becomes 0.32.
            outVolume *= 0.32f;
        }
        SoundEvent event = soundEventFor(currentSoundKey, name, rangeFor(name));
        submit(new SimpleSoundInstance(event, SoundSource.HOSTILE, outVolume, pitch,
                SoundInstance.createUnseededRandom(), pos.x, pos.y, pos.z));
    }

    /**
     * With no source nothing is silenced; with one, sound is silenced until it reports the player
     * ready.
     */
    private boolean isSilenced() {
        return source != null && !source.isPlayerReady();
    }

    /**
     * Returns false when no level or player exists, or when pos is over 48 blocks from the player.
     */
    private static boolean withinPlayerBudget(Vec3 pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return false;
        if (mc.player.position().distanceTo(pos) > 48.0) return false;
        long tick = mc.level.getGameTime();
        // The counter resets on the first call of each new game tick.
        if (tick != lastCountTick) {
            lastCountTick = tick;
            playedThisTick = 0;
        }
        // The post-increment lets calls numbered 0 through 5 pass, so the seventh call in one tick
        // is refused.
        return playedThisTick++ < MAX_PER_TICK;
    }

    /**
     * Loops bypass this list; they are reached through trackedSounds instead.
     */
    private void submit(SoundInstance instance) {
        activeSounds.add(instance);
        // The 65th submission removes the oldest entry and stops it before the new sound plays.
        if (activeSounds.size() > 64) {
            Minecraft.getInstance().getSoundManager().stop(activeSounds.remove(0));
        }
        Minecraft.getInstance().getSoundManager().play(instance);
    }

    /**
     * Plays only when the source reports the mark in range and current progress is at most 6 past
     * it: with mark 10, current 15 plays and current 17 does not. The negated comparison also
     * rejects a NaN difference.
     */
    public void playAtProgress(float normalizedProgress, String name, float volume, float pitch) {
        if (source == null || !source.isInRange(normalizedProgress)) return;
        if (!(source.getCurrent() - normalizedProgress <= 6.0f)) return;
        play(name, volume, pitch);
    }

    public void playAtProgress(float normalizedProgress, String name) {
        playAtProgress(normalizedProgress, name, 1.0f, 1.0f);
    }

    /**
     * Same gating as playAtProgress, but plays at a world-space position through playAt.
     */
    public void playAtProgressAt(float normalizedProgress, String name, float volume, float pitch, Vec3 pos) {
        if (source == null || !source.isInRange(normalizedProgress)) return;
        if (!(source.getCurrent() - normalizedProgress <= 6.0f)) return;
        playAt(name, volume, pitch, pos);
    }

    /**
     * Same gating, then plays through playNonSpatial, which adds the silencing check.
     */
    public void playNonSpatialAtProgress(float normalizedProgress, String name, float volume, float pitch) {
        if (source == null || !source.isInRange(normalizedProgress)) return;
        if (!(source.getCurrent() - normalizedProgress <= 6.0f)) return;
        playNonSpatial(name, volume, pitch);
    }

    /**
     * Same gating, then treats pos as local to the source through playAtPosition.
     */
    public void playAtProgressAtPosition(float normalizedProgress, String name, float volume, float pitch, Vec3 pos) {
        if (source == null || !source.isInRange(normalizedProgress)) return;
        if (!(source.getCurrent() - normalizedProgress <= 6.0f)) return;
        playAtPosition(name, volume, pitch, pos);
    }

    public void startLoop(String name, float startNormalized, float endNormalized, float maxVolume) {
        startLoop(name, startNormalized, endNormalized, maxVolume, null);
    }

    /**
     * Starts a loop only while progress is within [startNormalized, endNormalized). A live loop
     * under the same key is left alone, while a stopped one is replaced. The loop is played
     * directly rather than through submit, so the 64-instance cap does not apply to it. A null
     * fixedPosition makes the loop follow the source.
     */
    public void startLoop(String name, float startNormalized, float endNormalized, float maxVolume, Vec3 fixedPosition) {
        if (isSilenced()) return;
        if (source == null) return;

        float progress = source.getCurrent();
        String loopKey = currentSoundKey + constant$12() + name;
        LoopingSound existing = trackedSounds.get(loopKey);

        if (progress >= startNormalized && progress < endNormalized) {
            if (existing == null || existing.isStopped()) {
                SoundEvent event = soundEventFor(currentSoundKey, name, rangeFor(name));
                LoopingSound loop = new LoopingSound(event, source, startNormalized, endNormalized, maxVolume, fixedPosition);
                trackedSounds.put(loopKey, loop);
                Minecraft.getInstance().getSoundManager().play(loop);
            }
        }
    }

    public void stopLoop(String name) {
        // Looks the loop up under the current key, so it must be called before setSource changes
        // that key.
        LoopingSound sound = trackedSounds.remove(currentSoundKey + constant$13() + name);
        if (sound != null) sound.end();
    }

    void stopAllLoops() {
        // Ends every tracked loop before clearing the map, so no loop is left playing untracked.
        for (LoopingSound s : trackedSounds.values()) s.end();
        trackedSounds.clear();
    }

    /**
     * Stops the tracked one-shot sounds first, then all loops.
     */
    void stopAll() {
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        for (SoundInstance i : activeSounds) sm.stop(i);
        activeSounds.clear();
        stopAllLoops();
    }

    /**
     * Builds the identifier from a prefix, the key, a separator and the name. The int-truncated
     * range is appended to form the cache key, so one identifier can hold several events with
     * different ranges.
     */
    static SoundEvent soundEventFor(String key, String name, float range) {
        String eventId = constant$15() + key + constant$14() + name;
        String cacheKey = eventId + constant$16() + (int) range;
        return soundEventCache.computeIfAbsent(cacheKey, k ->
                SoundEvent.createFixedRangeEvent(
                        Identifier.fromNamespaceAndPath(constant$17(), eventId), range));
    }

    // String decoder: a linear congruential stream seeded from the caller class and name
    private static Object r(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The + binds tighter than ^, so the class-name hash times 31 plus the name hash is XORed
        // with the constant. Each step then advances the seed as a linear congruential generator
        // and XORs a char with the seed's upper 16 bits.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x224b7bca;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        // Packs the first four decoded chars into a long, high bits first, so a long constant
        // needs at least four chars.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        // Packs two chars into an int, first char in the high half.
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Slot 0: reads the cell and, if it is empty, links the value through Linkage$.constant using
     * the decoder handle, then stores it with keep. A LinkageError is stored too, so every later
     * call rethrows the same error instead of retrying.
     */
    private static String constant$0() {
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

    /**
     * Slot 1 holds the decoder handle itself, which is why constant$k for k of 1 or more uses slot
     * k plus 1. Reflective exceptions are converted to matching LinkageErrors by failure before
     * being cached.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(II1l.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches r's signature: (Lookup, String, Class, String) returning Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2, filled with the same lazy pattern as constant$0.
     */
    private static String constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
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

    /**
     * Slot 4; the cast from Object unboxes the stored Long, which constant produced by converting
     * through identity(long.class).
     */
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

    /**
     * Slot 5, the initial value of currentSoundKey.
     */
    private static String constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (String) linked.get();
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

    /**
     * Slot 7, the tick window length compared in playDistanceSound.
     */
    private static long constant$6() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", long.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constant$7() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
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
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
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
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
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
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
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
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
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
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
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
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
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
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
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

    private static String constant$16() {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 18, the last of the 19 cells.
     */
    private static String constant$17() {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Follows the source's progress each tick: the volume ramps up over 4 units after startTime,
     * ramps down over 4 units after endTime, and the loop stops itself once the ramp-down ends.
     */
    static final class LoopingSound extends AbstractTickableSoundInstance {
        private final IlIl source;
        private final float startTime;
        private final float endTime;
        private final float maxVolume;
        private final Vec3 fixedPos;

        LoopingSound(SoundEvent event, IlIl source, float startTime, float endTime, float maxVolume, Vec3 fixedPos) {
            super(event, SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
            this.source = source;
            this.startTime = startTime;
            this.endTime = endTime;
            this.maxVolume = maxVolume;
            this.fixedPos = fixedPos;
            // Looping with no delay, starting at a nonzero floor volume so the first tick sets the
            // audible level.
            this.looping = true;
            this.delay = 0;
            this.volume = 0.001f;
            // Sets the position before the first play, since the sound manager may read it before
            // any tick runs.
            this.updatePosition();
        }

        void end() {
            stop();
        }

        private void updatePosition() {
            Vec3 pos = fixedPos != null ? fixedPos
                    : source.transform.toWorld(source.resolver.framePosition(PositionResolver.NamedPosition.for_));
            this.x = pos.x;
            this.y = pos.y;
            this.z = pos.z;
        }

        @Override
        public void tick() {
            // Stops at once when the source's new__2 flag is set.
            if (source.new__2) {
                stop();
                return;
            }
            float progress = source.getCurrent();
            // The 4-unit margin matches the fade-out length: fadeOut's argument is 1 at endTime
            // and reaches 0 at endTime plus 4.
            if (progress >= endTime + 4.0f) {
                stop();
                return;
            }
            updatePosition();
            // Fade in after the start and fade out past the end
            float fadeIn = Easing.smoothStep((progress - startTime) / 4.0f);
            // With start 10 and end 30, progress 12 gives fadeIn argument 0.5 and fadeOut argument
            // 5.5. Taking the min makes the sooner of the two ramps decide.
            float fadeOut = Easing.smoothStep((endTime - progress) / 4.0f + 1.0f);
            // The 0.001 floor keeps the volume above zero even when maxVolume or both fades are 0.
            this.volume = Math.max(0.001f, maxVolume * Math.min(fadeIn, fadeOut));
        }
    }

    // Caches each decoded constant (or its linkage failure) once per slot
    private static final class Linkage$ {
        /**
         * Nineteen cells: eighteen constants plus the decoder handle in cell 1.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored result win when threads race, and returning the
         * cell's content gives every caller that same result.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call, so a failed constant keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap, requires the result to be a CallSite whose target type equals
         * arguments[2], and wraps any non-Error throwable in BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through identity of the type in arguments[2]. That converts the value, for
         * example unboxing a Long for long.class; a mismatched value raises ClassCastException,
         * which is wrapped as BootstrapMethodError.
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
         * A LinkageError cause is returned as it is; otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default, and the cause is attached.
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
         * Rethrows any Throwable without declaring it, since the cast to T is erased at runtime;
         * the declared return type only lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
