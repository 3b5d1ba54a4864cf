/*
 * Drives a boss's layered audio on the client from its casts, synced events, spawn stages and its
 * byte_ effect. refresh turns each source into a Cue keyed by that source and moves its progress,
 * either from fresh reports or by extrapolating with game time. It then derives the cue's fade-in
 * and fade-out volumes, plus the two track levels and the blend that computeFade sets. do__9 runs
 * per frame: it builds the tracks on first use, mixes each live cue's row or master track and its
 * phase tracks through the shared SINK into the caller's pose, publishes display snapshots and
 * applies the ambient track. update runs per tick: it refreshes with partial tick 0 and then fires
 * one-shot sounds at the boss as cues cross their targets. Tracks are shared statically, while
 * per-boss cue state lives in STATES by entity id.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.AttackRuntime;
import cyou.rimuru.mrityu.Il1lI.IIIlI;
import cyou.rimuru.mrityu.Il1lI.IIlII;
import cyou.rimuru.mrityu.Il1lI.IlIl;
import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.boss.BossEventKind;
import cyou.rimuru.mrityu.boss.ll1I;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.rig.III1;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Boss audio: layered per-kind and per-phase tracks mixed into a rig sink for every cue the
 * boss is running, plus positional one-shot sounds fired as the cues cross their thresholds.
 * {@link #play} is the per-frame entry with the partial tick, gain and sink; {@link #update}
 * runs the cue state and the one-shots once per client tick.
 */
public final class BossAudio {

    /** Sound kind names; the track grid is built from these. */
    private static final String[] KINDS = {
        text0(), text1(), text2(), text3(), text4(), text5()
    };
    /** Phase track names per kind. */
    private static final String[] PHASES = {text6(), text7(), text8()};
    /** Order in which phase slots are handed out. */
    private static final int[] ORDER = {1, 2, 0};

    /** Cue kinds. */
    private static final int KIND_0 = 0;
    /**
     * Kind 0 (above) marks cast cues; kind 1 marks synced-event cues.
     */
    private static final int KIND_1 = 1;
    /**
     * Spawn-stage cues; like kind 0, they are stopped when their source stops being reported
     * before their last threshold.
     */
    private static final int KIND_2 = 2;
    /**
     * The byte_ effect cue; refresh creates and finds it with the literal 3.
     */
    private static final int KIND_3 = 3;
    /**
     * The case_ event cue: it plays MASTER_SOUND at volumeA, skips the phase tracks and the
     * per-row one-shots, ends at EDGE and uses its progress directly as levelA.
     */
    private static final int KIND_4 = 4;

    /** Move id with its own row and sound id. */
    private static final int SPECIAL_ID = 70;
    /** Maps move ids to kind rows. */
    private static final int[] EMPTY_INTS = {};
    /** Cue data {row, sound id, length} per synced event type. */
    private static final int[][] EVENT_DATA = new int[BossEventKind.values().length][];
    /** Cue data {row, sound id, length} for the other cue sources. */
    private static final int[] BYTE_DATA = {5, 22, 0};
    /**
     * Kind-4 data; its row of -1 is never used as an index, because kind-4 cues take the master
     * track and skip the phase loop and the per-row one-shots.
     */
    private static final int[] CASE_DATA = {-1, 17, 0};
    /**
     * Thresholds of the kind-4 cue. emitEvents leaves kind-4 cues after FLAG_A, so these only feed
     * the published position from elapsed.
     */
    private static final float[] DEFAULT_TIMES = {0f, 7f};
    /**
     * Spawn stage 3 data: row 4 and length 2, so progress starts at -2.
     */
    private static final int[] DATA_3 = {4, 24, 2};
    /**
     * Spawn stage 4 data; its length of 0 is replaced on each refresh by the duration computed
     * from the cast animation or from ll1I.
     */
    private static final int[] DATA_4 = {3, 25, 0};
    /**
     * Spawn stage 5 data, with a 322-tick lead before progress reaches 0.
     */
    private static final int[] DATA_5 = {0, 26, 322};

    /** Track positions the level curve is built from. */
    private static final float SWEEP_LOW = 24f, SWEEP_MID = 48f, SWEEP_BASE = 52f, SWEEP_PEAK = 64f, SWEEP_END = 96f;
    /**
     * SWEEP_HOLD is where the last level waits for a pinned limit; SWEEP_TOP minus SWEEP_BASE is
     * the 8-unit offset that cueLevel adds.
     */
    private static final float SWEEP_HOLD = 58f, SWEEP_TOP = 60f;

    /** Fade-in spans of the two volumes; LEAD_IN also leads each threshold. */
    private static final float LEAD_IN = 4f, LEAD_STEP = 6f;
    private static final int SLOT_COUNT_A = 3;
    /**
     * Span, in progress units, of the crossfade between successive threshold levels in
     * computeFade.
     */
    private static final float CLOSE_RANGE = 3f;
    /**
     * NEAR_RANGE times 3 is the 12-unit gap cueLevel treats as one cluster. GAP is the 8-unit span
     * of both fade-outs and of the stop timeout. HALF_SPAN is the minimum length for the FLAG_D
     * one-shot.
     */
    private static final float NEAR_RANGE = 4f, GAP = 8f, HOLD_STEP = 6f, HALF_SPAN = 28f;
    /**
     * On a class_ jump the ambient is placed TIMEOUT_TICKS minus class_ ticks into its track, e.g.
     * class_ 6 starts it 4 ticks in.
     */
    private static final int TIMEOUT_TICKS = 10;
    private static final int SLOT_COUNT_B = 3;
    /**
     * SPAN is the fixed range of every created sound event. WINDOW is how far past its target a
     * one-shot may still sound. EDGE is the end progress of kind-4 cues.
     */
    private static final float SPAN = 96f, WINDOW = 6f, EDGE = 28f;
    /** One-shot flags. */
    private static final int FLAG_A = 1, FLAG_B = 2, FLAG_C = 4, FLAG_D = 8, FLAG_E = 16;

    /** Sound events, created on first use. */
    private static final Map<String, SoundEvent> SOUND_EVENTS = new HashMap<>();

    /** Per-entity play state. */
    private static final Int2ObjectOpenHashMap<BossState> STATES = new Int2ObjectOpenHashMap<>();

    /**
     * Set only by init. isReady also checks that no track was lost since, so do__9 rebuilds when
     * either condition fails.
     */
    private static boolean READY;
    /** Per (kind, phase) tracks. */
    private static LayeredSound[][] SOUND_GRID = new LayeredSound[KINDS.length][PHASES.length];
    /** Per-kind full-mix tracks. */
    private static LayeredSound[] SOUND_ROW = new LayeredSound[KINDS.length];
    /** Loaded track count at init; fewer loaded tracks later means a rebuild is needed. */
    private static int READY_BASELINE;
    /**
     * Track for kind-4 cues, mixed at volumeA.
     */
    private static LayeredSound MASTER_SOUND;
    /**
     * Ambient track, applied after all cues for one period starting at the boss's ambientStart.
     */
    private static III1 AMBIENT;
    /** Reused sink each layer is mixed into before it is committed. */
    private static cyou.rimuru.mrityu.boss.rig.BonePose SINK;

    static {
        // Each entry is {row, sound id, length}. Event kinds left null get no kind-1 cue, and
        // case_ is handled on its own with CASE_DATA.
        EVENT_DATA[BossEventKind.else_.ordinal()] = new int[]{1, 18, 92};
        // enum_ cues also get a pinned limit of 230 minus this length, which is 203.
        EVENT_DATA[BossEventKind.enum_.ordinal()] = new int[]{5, 19, 27};
        EVENT_DATA[BossEventKind.long_.ordinal()] = new int[]{2, 20, 12};
        EVENT_DATA[BossEventKind.try_.ordinal()] = new int[]{2, 21, 6};
        // A char_ event also stops every running cue when its own cue is created.
        EVENT_DATA[BossEventKind.char_.ordinal()] = new int[]{2, 23, 24};
        EVENT_DATA[BossEventKind.int_.ordinal()] = new int[]{2, 27, 14};
        EVENT_DATA[BossEventKind.class_.ordinal()] = new int[]{2, 30, 20};
    }

    /**
     * Holds only static state and is never instantiated.
     */
    private BossAudio() {}

    /** Display cues for the boss, as published by the last {@link #do__9} call. */
    public static List<PlayedCue> activeCues(II1l boss) {
        // A state that has never played has lastPlay NaN, which fails the comparison and yields
        // the empty list. Otherwise the snapshot is offered only within 2 ticks of the last frame,
        // so it vanishes once do__9 stops being called for this boss.
        BossState state = STATES.get(boss.getId());
        return state != null
                && Math.abs(boss.getLevel().getGameTime() - state.lastPlay) <= 2.0
                ? state.published : List.of();
    }

    /** Playback factor for the given boss and phase, derived from its running cues. */
    public static float speedFactor(int bossId, int ownPhase) {
        BossState state = STATES.get(bossId);
        // Starts at full speed; each matching cue can only lower it.
        float factor = 1f;
        if (state == null) return factor;
        for (Cue cue : state.cues) {
            // A cue with phase -1 covers every slot; otherwise it counts only for slot ownPhase /
            // 2, so ownPhase 3 matches slot 1.
            if (cue.done || cue.kind == KIND_4 || cue.phase >= 0 && cue.phase != ownPhase / 2) continue;
            float elapsed = elapsed(cue);
            // Just after a threshold the factor drops to 0 and climbs by 1/20 per unit, e.g. 5
            // units past gives 0.25, capped at 0.999. Before the first threshold elapsed is -1 and
            // the cue is ignored.
            if (elapsed >= 0f) factor = Math.min(factor, Math.min(0.999f, elapsed / 20f));
        }
        return factor;
    }

    /** Builds the phase-track grid plus the per-kind, master and ambient tracks. */
    private static void init() {
        // Built into locals and assigned at the end, so the fields only ever hold completed
        // arrays. A missing track leaves a null slot, which playLayer skips.
        LayeredSound[][] grid = new LayeredSound[KINDS.length][PHASES.length];
        LayeredSound[] row = new LayeredSound[KINDS.length];
        for (int i = 0; i < KINDS.length; i++) {
            // One full-mix track per kind name.
            row[i] = loadSound(text10()
                    + KINDS[i] + text9());
            // One track per kind and phase name, 6 × 3 here.
            for (int a = 0; a < PHASES.length; a++)
                grid[i][a] = loadSound(text12()
                        + KINDS[i] + text11() + PHASES[a]);
        }
        SOUND_GRID = grid;
        SOUND_ROW = row;
        MASTER_SOUND = loadSound(text13());
        AMBIENT = I1II.getPart(text14());
        // SINK is sized from the rig's bone count and reused by every playLayer call.
        SINK = new cyou.rimuru.mrityu.boss.rig.BonePose(I1II.getRig().boneCount());
        // The baseline is taken after the fields are set; any later count below it makes isReady
        // false and triggers a rebuild.
        READY_BASELINE = readyCount();
        READY = true;
    }

    /** Whether the tracks are built and none were lost since. */
    public static boolean isReady() {
        // With 6 kinds and 3 phases, up to 25 tracks count. The -1 that readyCount returns for
        // malformed arrays always falls below the non-negative baseline init records.
        return READY && readyCount() >= READY_BASELINE;
    }

    private static int readyCount() {
        LayeredSound[][] grid = SOUND_GRID;
        LayeredSound[] row = SOUND_ROW;
        // Any null or wrongly sized array returns -1 instead of a count.
        if (grid == null || row == null || grid.length != KINDS.length || row.length != KINDS.length) return -1;
        // Counts the master track, each row track and each phase track that loaded.
        int count = MASTER_SOUND == null ? 0 : 1;
        for (int kind = 0; kind < KINDS.length; kind++) {
            if (grid[kind] == null || grid[kind].length != PHASES.length) return -1;
            count += row[kind] == null ? 0 : 1;
            for (LayeredSound phase : grid[kind]) count += phase == null ? 0 : 1;
        }
        return count;
    }

    /** Loads a LayeredSound, or null when the track is missing. */
    private static LayeredSound loadSound(String key) {
        III1 track = I1II.getPart(key);
        // The id split into plain and accent groups is done once here, at load.
        return track == null ? null : new LayeredSound(track);
    }

    /** The state object for an entity, created on first use. */
    private static BossState stateFor(int id) {
        BossState state = STATES.get(id);
        if (state == null) {
            // More than 32 tracked entities clears every state before the new one is added. Other
            // bosses then restart their cues and one-shots on their next refresh.
            if (STATES.size() > 32) STATES.clear();
            STATES.put(id, state = new BossState());
        }
        return state;
    }

    /** Client tick: refreshes the cues and fires their one-shot sounds. */
    public static void update(II1l boss) {
        // Tick path: uses the integer game time and partial tick 0. One-shots fire only from here,
        // after the refresh.
        BossState state = stateFor(boss.getId());
        refresh(boss, state, boss.getLevel().getGameTime(), 0F);
        emitEvents(boss, state);
    }

    /** Mixes this boss's tracks into {@code out} for the current frame. */
    static void do__9(II1l boss, float pt, float gain, cyou.rimuru.mrityu.boss.rig.BonePose out) {
        // Rebuilds the tracks on first use and whenever one was lost.
        if (!isReady()) init();
        BossState state = stateFor(boss.getId());
        long time = boss.getLevel().getGameTime();
        double now = time + pt;
        // Recorded before mixing so that activeCues can tell this boss rendered this frame.
        state.lastPlay = now;
        refresh(boss, state, now, pt);
        // First pass mixes each live cue's row track, or MASTER_SOUND for kind 4. Row tracks use
        // the slower volumeB fade-in, and the master track uses volumeA.
        for (Cue cue : state.cues)
            if (!cue.done)
                playLayer(cue.kind == KIND_4 ? MASTER_SOUND : SOUND_ROW[cue.row],
                        cue, cue.kind == KIND_4 ? cue.volumeA : cue.volumeB, gain, out);
        // The second pass runs after every row layer, so phase layers are blended over them.
        List<PlayedCue> published = null;
        // Kind-0 cues play only their slot's phase track; other non-master cues keep phase -1 and
        // play all three.
        for (Cue cue : state.cues) {
            if (cue.done) continue;
            for (int a = 0; a < PHASES.length && cue.kind != KIND_4; a++)
                if (cue.phase < 0 || cue.phase == a)
                    playLayer(SOUND_GRID[cue.row][a], cue, cue.volumeA, gain, out);
            // Allocated only when a live cue exists; otherwise the shared empty list is published.
            if (published == null) published = new ArrayList<>(4);
            published.add(new PlayedCue(
                    cue.soundId, cue.row, cue.phase, cue.progress, cue.length, elapsed(cue), cue.volumeA));
        }
        // Published as a read-only list for activeCues.
        state.published = published == null ? List.of() : Collections.unmodifiableList(published);
        int newClass = boss.class_;
        // A rise of more than 3 in class_ since the last frame restarts the ambient. A jump to 6
        // sets ambientStart to time - 4.
        if (newClass > state.lastClass + 3) state.ambientStart = time - (TIMEOUT_TICKS - newClass);
        state.lastClass = newClass;
        // A NaN ambientStart fails both comparisons, so nothing plays until a jump sets it. The
        // track stops after one AMBIENT.period.
        if (AMBIENT != null && now - state.ambientStart >= 0 && now - state.ambientStart < AMBIENT.period)
            AMBIENT.apply(now - state.ambientStart, 1.0, out);
    }

    /** Mixes one track at the cue's levels and commits it to {@code out} at the given volume. */
    private static void playLayer(LayeredSound sound, Cue cue, float volume, float gain, cyou.rimuru.mrityu.boss.rig.BonePose out) {
        // Tracks that did not load and silent cues add nothing.
        if (sound == null || volume <= 0F) return;
        // Clears only this track's ids in the reused SINK before applying it.
        SINK.clear(sound.plainIds);
        SINK.clear(sound.accentIds);
        // Applies levelA at weight 1 - blend, then levelB at weight blend when crossfading, so a
        // blend of 0.25 gives levelA three quarters.
        sound.track.apply(cue.levelA, 1.0 - cue.blend, SINK);
        if (cue.blend > 0F) sound.track.apply(cue.levelB, cue.blend, SINK);
        // Plain ids take weights 1 - volume and volume, e.g. 0.75 and 0.25 at volume 0.25.
        out.blend(SINK, sound.plainIds, 1.0 - volume, volume);
        // Accent ids keep more of out as gain rises: volume 0.5 with gain 0.5 gives weights 0.75
        // and 0.5, while gain 0 matches the plain weights.
        out.blend(SINK, sound.accentIds, 1.0 - volume * (1.0 - gain), volume);
    }

    /** Creates, advances and retires the boss's cues for the given time. */
    private static void refresh(II1l boss, BossState state, double now, float pt) {
        int id = boss.getId();
        // If time moves back by more than 2 ticks, every cue and the ambient are dropped. A NaN
        // lastRefresh fails this check on the first call.
        if (now < state.lastRefresh - 2.0) {
            state.cues.clear();
            state.ambientStart = Double.NaN;
        }
        state.lastRefresh = now;
        // Both flags are cleared on each pass. setProgress or a present source sets them again,
        // and the retire loop reads what is left.
        for (Cue cue : state.cues) {
            cue.updated = false;
            cue.seen = false;
        }

        // Cues for the boss's active casts.
        for (IlIl cast : AttackRuntime.getAttacks()) {
            // Only unfinished casts of this boss make cues.
            if (cast.getId() != id || cast.isFinished()) continue;
            // Move 70 has its own row and sound id.
            int move = cast.attackValue() == SPECIAL_ID ? 1 : cast.attackValue() >= 1 && cast.attackValue() < EMPTY_INTS.length
                    ? EMPTY_INTS[cast.attackValue()] : -1;
            if (move < 0) continue;
            float progress = cast.getCurrent();
            // A cast cue is keyed by the cast object itself.
            Cue cue = findCue(state, KIND_0, cast);
            if (cue == null) {
                // The sound id is 2 for move 70 and the move id otherwise.
                cue = new Cue(cast, KIND_0, cast.attackValue() == SPECIAL_ID ? 2 : cast.attackValue(), move, now);
                // The slot is picked before the cue is added, so the new cue does not count itself
                // as busy.
                cue.phase = pickSlot(state, now);
                // length is the lead in ticks: progress runs from -length at the start up to 0 and
                // beyond, e.g. -12 for length 12.
                cue.length = cast.getAttackNew();
                // Without a progress report the cue starts at its spawn point.
                cue.setProgress(Float.isNaN(progress) ? -cue.length : progress, now);
                // Remembered so that a later identical report leaves the extrapolated progress
                // alone.
                cue.lastInput = progress;
                state.cues.add(cue);
            } else if (!Float.isNaN(progress) && progress != cue.lastInput) {
                // Only a changed, non-NaN report resets progress; a repeated value leaves updated
                // false, so the retire loop keeps extrapolating.
                cue.setProgress(progress, now);
                cue.lastInput = progress;
            }
            // Marks the cast as still present even without a new report, which keeps the retire
            // loop from stopping the cue.
            cue.seen = true;
            boolean loop = cast.isAirborne();
            // Thresholds are rebuilt only when missing or when the cast's airborne state flips,
            // because the attack plan is read with that state.
            if (cue.thresholds != null && cue.looping == loop) continue;
            cue.looping = loop;
            // The first threshold comes from gainFor, e.g. 0 for length 10 and 2 for length 2; the
            // plan's group starts follow it.
            cue.thresholds = buildTimes(cast.getAttack(), loop, gainFor(cue.length));
        }

        // Synced boss event cue, positioned by the event's age.
        BossEventKind type = boss.getPhase();
        // Only event kinds with data, plus case_, make a cue.
        if (type != null && (EVENT_DATA[type.ordinal()] != null || type == BossEventKind.case_)) {
            // The key packs the event ordinal into the high 32 bits with the phase tick masked by
            // a linked constant, so a new occurrence of the same kind gets a new key.
            long key = (long) type.ordinal() << 32 | boss.getLastPhaseTick() & BossAudio.long15();
            Cue cue = findCue(state, type == BossEventKind.case_ ? KIND_4 : KIND_1, key);
            // lastEventKey stops a cue for the same occurrence from being recreated after it was
            // retired.
            if (cue == null && key != state.lastEventKey) {
                state.lastEventKey = key;
                if (type == BossEventKind.case_) {
                    // A case_ event becomes a kind-4 master cue with the fixed DEFAULT_TIMES.
                    cue = addCue(state, key, KIND_4, CASE_DATA, now);
                    cue.thresholds = DEFAULT_TIMES;
                } else {
                    // A char_ event stops every running cue.
                    if (type == BossEventKind.char_)
                        for (Cue old : state.cues) markStart(old, now);
                    cue = addCue(state, key, KIND_1, EVENT_DATA[type.ordinal()], now);
                    // enum_ cues are pinned: with length 27 the limit is 203, and they end at 203
                    // + 36 = 239.
                    if (type == BossEventKind.enum_) cue.limit = 230f - cue.length;
                }
            }
            // Progress comes from the event's age. For else_ (length 92), 10 ticks after the event
            // gives -82, reaching 0 after 92 ticks.
            if (cue != null)
                cue.setProgress((float) (now - boss.getLastPhaseTick()) - cue.length, now);
        }

        // Cast cue; cast 4 takes its length from the animation or from ll1I.
        int cast = boss.getSpawnStage();
        // Only spawn stages 3, 4 and 5 have cues.
        int[] castData = cast == 3 ? DATA_3 : cast == 4 ? DATA_4 : cast == 5 ? DATA_5 : null;
        if (castData != null) {
            // Same key layout as events, with the stage tick masked by a second linked constant.
            long key = (long) cast << 32 | boss.getSpawnStageTick() & long16();
            Cue cue = findCue(state, KIND_2, key);
            if (cue == null && key != state.lastSpecialKey) {
                state.lastSpecialKey = key;
                cue = addCue(state, key, KIND_2, castData, now);
            }
            if (cue != null) {
                // The animation is used only when its move id matches the stage.
                BossCasts.Cast anim = BossCasts.castStartedAt(id, boss.getSpawnStageTick());
                boolean known = anim != null && anim.moveId == cast;
                float duration = castData[2];
                // For stage 4 the duration is the strike tick when the animation knows it, else
                // scaledBase, plus roundedPrimary. Any change resets length and the single
                // threshold.
                if (cast == 4)
                    duration = (known && anim.strikeTick >= 0 ? anim.strikeTick : ll1I.scaledBase(cast))
                            + ll1I.roundedPrimary(cast);
                if (duration != cue.length) {
                    cue.length = duration;
                    cue.thresholds = new float[]{gainFor(duration)};
                }
                // Uses animation time with the partial tick when the animation is known, else
                // ticks since the stage tick.
                float elapsed = known ? anim.ticksSinceStart(pt) : (float) (now - boss.getSpawnStageTick());
                cue.setProgress(elapsed - cue.length, now);
            }
        }

        // Cue for the boss's byte_ event.
        IIlII ambient = IIIlI.findEffect(BossEventKind.byte_);
        // Only an effect on this boss counts.
        if (ambient != null && ambient.entityId() == id) {
            Cue cue = findCue(state, 3, ambient);
            // lastAmbient compares by identity, so only a new effect object makes a new cue.
            if (cue == null && ambient != state.lastAmbient) {
                state.lastAmbient = ambient;
                cue = addCue(state, ambient, 3, BYTE_DATA, now);
            }
            // BYTE_DATA has length 0, so progress equals the effect's own progress and the single
            // threshold is 4.
            if (cue != null) cue.setProgress(ambient.progress(pt) - cue.length, now);
        }

        // Every cue stops while this holds.
        boolean stunned = boss.isDefeated()
                || type != null && type.isDefeatPhase();
        // Retire loop: extrapolates stale cues, then stops, ends and fades them.
        Iterator<Cue> it = state.cues.iterator();
        while (it.hasNext()) {
            Cue cue = it.next();
            if (!cue.updated) {
                // Without a fresh report, progress advances with time.
                cue.progress = (float) (now + cue.localOffset);
                // A cast or stage cue whose source vanished before its last threshold is stopped;
                // one already past that threshold plays out.
                if (!cue.seen && (cue.kind == KIND_0 || cue.kind == KIND_2)
                        && cue.progress < cue.thresholds[cue.thresholds.length - 1]) markStart(cue, now);
            }
            // Defeat stops every cue, and markStart keeps the first stop time.
            if (stunned) markStart(cue, now);
            // End progress is 28 for kind 4, the last threshold + 44 when the cue is open, and
            // limit + 36 when it is pinned.
            float spawn = cue.kind == KIND_4
                    ? EDGE
                    : Float.isNaN(cue.limit)
                    ? cue.thresholds[cue.thresholds.length - 1] + 96f - 52f
                    : cue.limit - 2f + 96f - 58f;
            // A cue is also done 8 ticks after being stopped; a NaN startedAt never meets this
            // condition.
            cue.done = cue.progress >= spawn || now - cue.startedAt >= GAP;
            if (cue.done) {
                // Seen move cues stay listed; all others are dropped.
                if (cue.kind != KIND_0 || !cue.seen) it.remove();
                continue;
            }
            // Fade out toward the end and after the cue was stopped.
            double fade = smoothstep((spawn - cue.progress) / GAP)
                    * (Double.isNaN(cue.startedAt) ? 1.0 : smoothstep(1.0 - (now - cue.startedAt) / GAP));
            // volumeA fades in over 4 ticks and volumeB over 6, both from creation, and both share
            // the end and stop fades; 2 ticks in, volumeA is smoothstep(0.5) = 0.5 before those
            // fades.
            cue.volumeA = (float) (smoothstep((now - cue.startTime) / LEAD_IN) * fade);
            cue.volumeB = (float) (smoothstep((now - cue.startTime) / LEAD_STEP) * fade);
            // Master cues read their track directly at the cue's progress.
            if (cue.kind == KIND_4) {
                cue.levelA = cue.progress;
                cue.blend = 0f;
                continue;
            }
            computeFade(cue);
        }
    }

    /** Fires the one-shot sounds of every running cue that has not been stopped. */
    private static void emitEvents(II1l boss, BossState state) {
        for (Cue cue : state.cues) {
            // Stopped or finished cues fire nothing, including later stage sounds.
            if (cue.done || !Double.isNaN(cue.startedAt)) continue;
            // spawn is the progress at cue creation, -length.
            float spawn = -cue.length;
            // FLAG_A fires at the cue's start for every kind, kind 4 included.
            if (tryFire(cue, FLAG_A, spawn)) playSound(boss, text17());
            if (cue.kind == KIND_4) continue;
            // thresholds[0] is the first threshold, despite the variable name.
            float last = cue.thresholds[0];
            boolean pinned = !Float.isNaN(cue.limit);
            // FLAG_B fires only when at least 2 units lie between the start and LEAD_IN before the
            // first threshold, e.g. length 10 with threshold 0 gives -4 + 10 = 6.
            if (last - LEAD_IN + cue.length >= 2f && tryFire(cue, FLAG_B, spawn))
                playSound(boss, text19()
                        + KINDS[cue.row] + text18());
            // FLAG_C fires LEAD_IN before the first threshold, and only for open, unpinned cues.
            if (!pinned && tryFire(cue, FLAG_C, last - LEAD_IN))
                playSound(boss, text21()
                        + KINDS[cue.row] + text20());
            // FLAG_D fires 24 units after the start, for cues at least 28 long.
            if (cue.length >= HALF_SPAN && tryFire(cue, FLAG_D, spawn + 24f))
                playSound(boss, text22());
            // Rows 2 and 5 share this one-shot at different times.
            if (cue.row == 2 && tryFire(cue, FLAG_E, last) || cue.row == 5 && tryFire(cue, FLAG_E, cueLevel(cue)))
                playSound(boss, text23());
            // Plays stage sounds for the thresholds after the first. The stage advances even when
            // it is too late, so a jump past several thresholds sounds only those within WINDOW
            // and never retries the rest.
            while (cue.stage < cue.thresholds.length && cue.progress >= cue.thresholds[cue.stage]) {
                if (cue.progress - cue.thresholds[cue.stage] <= WINDOW)
                    playSound(boss, text24());
                cue.stage++;
            }
        }
    }

    /** Progress at which the row-5 one-shot fires. */
    private static float cueLevel(Cue cue) {
        // Pinned cues fire at their limit.
        if (!Float.isNaN(cue.limit)) return cue.limit;
        float[] times = cue.thresholds;
        int k = 0;
        while (k + 1 < times.length && times[k + 1] - times[k] < NEAR_RANGE * 3f) k++;
        // Walks a cluster of thresholds less than 12 apart and adds 8: {0, 6, 20} stops at 6 and
        // returns 14.
        return times[k] + SWEEP_TOP - SWEEP_BASE;
    }

    /** Sets the flag once progress reaches the target; sounds only if it is at most
     *  {@link #WINDOW} past it. */
    private static boolean tryFire(Cue cue, int flag, float target) {
        // A flag that is already set never fires again.
        if ((cue.flags & flag) != 0 || cue.progress < target) return false;
        // The flag is set even when too late, so a cue first reported more than 6 past the target
        // stays silent for that flag.
        cue.flags |= flag;
        return cue.progress - target <= WINDOW;
    }

    private static void playSound(II1l boss, String key) {
        // One SoundEvent per key, created once and cached, with the fixed range SPAN.
        SoundEvent event = SOUND_EVENTS.computeIfAbsent(key, k ->
                SoundEvent.createFixedRangeEvent(Identifier.fromNamespaceAndPath(text25(),
                        text26() + k), SPAN));
        // Sounds play at the boss's first anchor, in the hostile category, at volume and pitch 1.
        Vec3 pos = boss.getDropPos(II1l.FIRST_ANCHOR);
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(event,
                SoundSource.HOSTILE, 1.0F, 1.0F, SoundInstance.createUnseededRandom(), pos.x, pos.y, pos.z));
    }

    private static Cue findCue(BossState state, int kind, Object key) {
        // Linear scan matching kind and key by equals. Event and stage keys are boxed longs, so
        // equal values match across refreshes.
        for (Cue cue : state.cues) if (cue.kind == kind && cue.key.equals(key)) return cue;
        return null;
    }

    /** Adds a cue from {row, sound id, length} data. */
    private static Cue addCue(BossState state, Object key, int kind, int[] data, double now) {
        // Takes the row from data[0], the sound id from data[1] and the length from data[2]. The
        // single threshold follows from gainFor, e.g. length 92 gives 0 and length 0 gives 4.
        Cue cue = new Cue(key, kind, data[1], data[0], now);
        cue.length = data[2];
        cue.thresholds = new float[]{gainFor(cue.length)};
        state.cues.add(cue);
        return cue;
    }

    /** Records the time the cue was stopped, once. */
    private static void markStart(Cue cue, double now) {
        // Only the first stop counts, so the 8-tick fade-out and the timeout are not restarted.
        if (Double.isNaN(cue.startedAt)) cue.startedAt = now;
    }

    /** The first phase slot not held by a running move cue. When every slot is taken, the
     *  most overdue move cue is stopped and its slot reused. */
    private static int pickSlot(BossState state, double now) {
        // Slots are tried in ORDER: 1, then 2, then 0.
        for (int slot : ORDER) {
            boolean busy = false;
            for (Cue cue : state.cues)
                busy |= cue.kind == KIND_0 && !cue.done && Double.isNaN(cue.startedAt) && cue.phase == slot;
            if (!busy) return slot;
        }
        Cue oldest = null;
        float worst = 0f;
        for (Cue cue : state.cues) {
            if (cue.kind != KIND_0 || cue.done || !Double.isNaN(cue.startedAt)) continue;
            float last = cue.thresholds[cue.thresholds.length - 1];
            float overdue = cue.progress - last;
            // The first candidate is always taken; a later one replaces it only if it is more
            // overdue and past its last threshold.
            if (oldest == null || overdue > Math.max(0f, worst)) { oldest = cue; worst = overdue; }
        }
        if (oldest == null) return ORDER[0];
        // The displaced cue is stopped and fades out over 8 ticks while the new cue takes its
        // slot.
        markStart(oldest, now);
        return oldest.phase;
    }

    /** First threshold of a cue: {@link #LEAD_IN} minus its length, at least zero. */
    private static float gainFor(float length) {
        // For example, length 10 gives 0 and length 1 gives 3, so short cues place their first
        // threshold later.
        return Math.max(0f, LEAD_IN - length);
    }

    /** Threshold times: the given tip, then each attack phase start at least
     *  {@link #LEAD_STEP} after the previous kept time. */
    private static float[] buildTimes(MoveDefinition plan, boolean looping, float tip) {
        // Sized for every group plus the tip; unused cells are cut off at the end.
        float[] times = new float[plan.groupCount(looping) + 1];
        times[0] = tip;
        int n = 1;
        for (int k = 0; k < plan.groupCount(looping); k++) {
            float start = plan.group(looping, k).do_();
            // Starts closer than 6 to the last kept time are dropped, so the result ascends: tip 0
            // with starts 3, 8 and 20 gives {0, 8, 20}.
            if (start >= times[n - 1] + LEAD_STEP) times[n++] = start;
        }
        return Arrays.copyOf(times, n);
    }

    /** Time since the last crossed threshold, -1 before the first. */
    private static float elapsed(Cue cue) {
        float last = -1f;
        for (float threshold : cue.thresholds)
            if (cue.progress >= threshold) last = cue.progress - threshold;
        return last;
    }

    /**
     * Sets the cue's track levels and blend from its progress: a ramp up to the first
     * threshold, then a level per threshold, crossfaded over three units after each one.
     */
    private static void computeFade(Cue cue) {
        float progress = cue.progress;
        float[] thresholds = cue.thresholds;
        // tip lies LEAD_IN before the first threshold; for length 40 it is -4.
        float tip = thresholds[0] - LEAD_IN;
        cue.blend = 0f;
        if (progress < thresholds[0]) {
            // handoff is tip's distance from the start (36 for length 40), and limit is the time
            // since the start.
            float handoff = tip + cue.length;
            float rampEnd = Math.min(SWEEP_LOW, handoff);
            float limit = Math.max(0f, progress + cue.length);
            // Within LEAD_IN of the first threshold, the level climbs from 48 to 52.
            if (progress >= tip) {
                cue.levelA = SWEEP_MID + progress - tip;
                if (handoff >= 2f && handoff <= SWEEP_LOW && progress - tip < 3f) {
                    // Short lead: crossfade from SWEEP_LOW into the lead level.
                    cue.levelB = cue.levelA;
                    cue.levelA = SWEEP_LOW;
                    cue.blend = (float) smoothstep((progress - tip) / CLOSE_RANGE);
                }
            } else if (handoff < 2f) {
                cue.levelA = SWEEP_MID;
            } else if (limit < rampEnd) {
                cue.levelA = SWEEP_LOW * limit / rampEnd;
            } else {
                // Then the level rises from 24 to 48 between rampEnd and handoff: progress -10
                // gives 24 + 24 × 6 / 12 = 36. When the two points coincide, it jumps straight to
                // 48.
                cue.levelA = handoff - rampEnd < 0.001f
                        ? SWEEP_MID
                        : SWEEP_LOW + SWEEP_LOW * (limit - rampEnd) / (handoff - rampEnd);
            }
            return;
        }

        // k becomes the last threshold whose lead point (threshold - 4) has been reached.
        int k = 0;
        while (k + 1 < thresholds.length && progress >= thresholds[k + 1] - LEAD_IN) k++;
        // Crossfades over 3 units from each lead point. Thresholds {0, 8, 20} at progress 5 give k
        // 1, eased 1/3, levels 57 and 49, and blend 7/27 ≈ 0.26.
        float eased = k == 0 ? 1f : (progress - (thresholds[k] - LEAD_IN)) / CLOSE_RANGE;
        if (eased < 1f) {
            cue.levelA = clampLevel(cue, k - 1, progress);
            cue.levelB = clampLevel(cue, k, progress);
            cue.blend = (float) smoothstep(eased);
        } else cue.levelA = clampLevel(cue, k, progress);
    }

    /** Track level for threshold {@code k}: clamped to the peak range before the last
     *  threshold; after the last one held at {@link #SWEEP_HOLD} until shortly before the
     *  limit, and capped at {@link #SWEEP_END}. */
    private static float clampLevel(Cue cue, int k, float progress) {
        // The level is 52 at the threshold and 48 at its lead point.
        float level = SWEEP_BASE + progress - cue.thresholds[k];
        // Thresholds before the last are clamped to [48, 64].
        if (k < cue.thresholds.length - 1) return Math.max(SWEEP_MID, Math.min(SWEEP_PEAK, level));
        // Open cues, and levels at or below 58, run free up to 96.
        if (Float.isNaN(cue.limit) || !(level > SWEEP_HOLD)) return Math.min(SWEEP_END, level);
        float end = cue.limit - 2f;
        // A pinned cue holds 58 until 2 before the limit, then rises by one per unit up to 96.
        return Math.min(SWEEP_END, progress < end ? SWEEP_HOLD : SWEEP_HOLD + progress - end);
    }

    /** Smoothstep {@code 3t² - 2t³} on {@code x} clamped to {@code [0, 1]}. */
    private static double smoothstep(double x) {
        // For example, 0.25 gives 0.15625; inputs outside [0, 1] give 0 or 1.
        double v = Math.max(0.0, Math.min(1.0, x));
        return v * v * (3.0 - 2.0 * v);
    }

    /** Decodes a linked constant. */
    private static Object decode(MethodHandles.Lookup site, String name, Class<?> type, String value) {
        // The seed is built from the lookup class name hash, the constant name hash and a fixed
        // mask.
        int x = site.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x180dc843;
        char[] data = value.toCharArray();
        for (int i = 0; i < data.length; i++) {
            // Each char is XORed with the upper bits of a linear congruential step, so the same
            // inputs always give the same output.
            x = x * 1103515245 + 12345;
            data[i] ^= x >>> 16;
        }
        // A long packs the first four chars as 16-bit pieces and an int the first two; any other
        // type becomes an interned string.
        if (type == long.class) return (long) data[0] << 48 | (long) data[1] << 32
                | (long) data[2] << 16 | data[3];
        if (type == int.class) return data[0] << 16 | data[1];
        return new String(data).intern();
    }

    /**
     * Resolves its constant once. The first call runs the bootstrap and caches either the value or
     * the LinkageError in cell 0; later calls return that value or rethrow the same error.
     */
    private static String text0() {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) try {
            // The requested type, String.class here, is what Linkage.constant converts the
            // bootstrap result to.
            cell = Linkage.keep(0, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(0, null, e); }
        return (String) cell.get();
    }

    /**
     * Looks up a static method of BossAudio with bootstrapType0's type and caches the handle in
     * cell 1. A reflective failure is stored as the matching linkage error.
     */
    private static MethodHandle bootstrap0() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) try {
            cell = Linkage.keep(1, MethodHandles.lookup().findStatic(BossAudio.class, "", bootstrapType0()),
                    null);
        } catch (ReflectiveOperationException e) { cell = Linkage.keep(1, null, Linkage.failure(e)); }
        catch (LinkageError e) { cell = Linkage.keep(1, null, e); }
        return (MethodHandle) cell.get();
    }

    /**
     * The type is (Lookup, String, Class, String) returning Object, the same shape as decode.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class,
                String.class, Class.class, String.class });
    }

    /**
     * Same pattern as text0; from text1 on, each textN uses cell N + 1, so this one uses cell 2.
     */
    private static String text1() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) try {
            cell = Linkage.keep(2, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(2, null, e); }
        return (String) cell.get();
    }

    private static String text2() {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) try {
            cell = Linkage.keep(3, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(3, null, e); }
        return (String) cell.get();
    }

    private static String text3() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) try {
            cell = Linkage.keep(4, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(4, null, e); }
        return (String) cell.get();
    }

    private static String text4() {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) try {
            cell = Linkage.keep(5, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(5, null, e); }
        return (String) cell.get();
    }

    private static String text5() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) try {
            cell = Linkage.keep(6, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(6, null, e); }
        return (String) cell.get();
    }

    private static String text6() {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) try {
            cell = Linkage.keep(7, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(7, null, e); }
        return (String) cell.get();
    }

    private static String text7() {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) try {
            cell = Linkage.keep(8, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(8, null, e); }
        return (String) cell.get();
    }

    private static String text8() {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) try {
            cell = Linkage.keep(9, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(9, null, e); }
        return (String) cell.get();
    }

    private static String text9() {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) try {
            cell = Linkage.keep(10, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(10, null, e); }
        return (String) cell.get();
    }

    private static String text10() {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) try {
            cell = Linkage.keep(11, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(11, null, e); }
        return (String) cell.get();
    }

    private static String text11() {
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) try {
            cell = Linkage.keep(12, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(12, null, e); }
        return (String) cell.get();
    }

    private static String text12() {
        Linkage cell = Linkage.cells.get(13);
        if (cell == null) try {
            cell = Linkage.keep(13, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(13, null, e); }
        return (String) cell.get();
    }

    private static String text13() {
        Linkage cell = Linkage.cells.get(14);
        if (cell == null) try {
            cell = Linkage.keep(14, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(14, null, e); }
        return (String) cell.get();
    }

    private static String text14() {
        Linkage cell = Linkage.cells.get(15);
        if (cell == null) try {
            cell = Linkage.keep(15, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(15, null, e); }
        return (String) cell.get();
    }

    /**
     * A long constant kept in cell 16; the cached Object is unboxed. refresh uses it to mask the
     * event tick in its key.
     */
    private static long long15() {
        Linkage cell = Linkage.cells.get(16);
        if (cell == null) try {
            cell = Linkage.keep(16, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", long.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(16, null, e); }
        return (long) cell.get();
    }

    /**
     * Masks the spawn-stage tick in refresh's key; kept in cell 17.
     */
    private static long long16() {
        Linkage cell = Linkage.cells.get(17);
        if (cell == null) try {
            cell = Linkage.keep(17, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", long.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(17, null, e); }
        return (long) cell.get();
    }

    /**
     * text17 through text26 use cells 18 to 27. They give the one-shot sound keys, the sound event
     * namespace and the path prefix.
     */
    private static String text17() {
        Linkage cell = Linkage.cells.get(18);
        if (cell == null) try {
            cell = Linkage.keep(18, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(18, null, e); }
        return (String) cell.get();
    }

    private static String text18() {
        Linkage cell = Linkage.cells.get(19);
        if (cell == null) try {
            cell = Linkage.keep(19, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(19, null, e); }
        return (String) cell.get();
    }

    private static String text19() {
        Linkage cell = Linkage.cells.get(20);
        if (cell == null) try {
            cell = Linkage.keep(20, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(20, null, e); }
        return (String) cell.get();
    }

    private static String text20() {
        Linkage cell = Linkage.cells.get(21);
        if (cell == null) try {
            cell = Linkage.keep(21, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(21, null, e); }
        return (String) cell.get();
    }

    private static String text21() {
        Linkage cell = Linkage.cells.get(22);
        if (cell == null) try {
            cell = Linkage.keep(22, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(22, null, e); }
        return (String) cell.get();
    }

    private static String text22() {
        Linkage cell = Linkage.cells.get(23);
        if (cell == null) try {
            cell = Linkage.keep(23, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(23, null, e); }
        return (String) cell.get();
    }

    private static String text23() {
        Linkage cell = Linkage.cells.get(24);
        if (cell == null) try {
            cell = Linkage.keep(24, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(24, null, e); }
        return (String) cell.get();
    }

    private static String text24() {
        Linkage cell = Linkage.cells.get(25);
        if (cell == null) try {
            cell = Linkage.keep(25, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(25, null, e); }
        return (String) cell.get();
    }

    /**
     * Namespace of every one-shot sound event.
     */
    private static String text25() {
        Linkage cell = Linkage.cells.get(26);
        if (cell == null) try {
            cell = Linkage.keep(26, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(26, null, e); }
        return (String) cell.get();
    }

    /**
     * Prefix placed before each one-shot key in the event's path.
     */
    private static String text26() {
        Linkage cell = Linkage.cells.get(27);
        if (cell == null) try {
            cell = Linkage.keep(27, Linkage.constant(bootstrap0(),
                    MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError e) { cell = Linkage.keep(27, null, e); }
        return (String) cell.get();
    }

    /** A loaded track with its ids split into plain and accent ids. */
    private static final class LayeredSound {
        /**
         * The shared track; each cue's levels are applied to it in turn.
         */
        final III1 track;
        final int[] plainIds;
        final int[] accentIds;

        LayeredSound(III1 track) {
            this.track = track;
            // Ids for which do__2 is false; playLayer blends these at the plain weights.
            plainIds = Arrays.stream(track.do_())
                    .filter(i -> !cyou.rimuru.mrityu.client.boss.III1.do__2(i)).toArray();
            // The remaining ids, blended at the gain-dependent accent weights; each id lands in
            // exactly one of the two arrays.
            accentIds = Arrays.stream(track.do_())
                    .filter(cyou.rimuru.mrityu.client.boss.III1::do__2).toArray();
        }
    }

    /** One running cue: its trigger state plus the mixer levels derived from it. */
    private static final class Cue {
        /** Source object the cue was created for. */
        final Object key;
        /**
         * kind selects how the cue's source is handled. soundId is published for display. row
         * indexes KINDS, SOUND_ROW and SOUND_GRID.
         */
        final int kind, soundId, row;
        /** Time the cue was created; both fade-ins start here. */
        final double startTime;
        /** Phase track slot (-1 plays all of them) and the next threshold to sound. */
        int phase = -1, stage = 1;
        /**
         * Ticks from creation until progress reaches 0.
         */
        float length;
        /**
         * Ascending progress points: the first comes from gainFor, and later ones mark level steps
         * and stage sounds.
         */
        float[] thresholds;
        /**
         * The airborne state the cast thresholds were built for.
         */
        boolean looping;
        /** End point of the cue, NaN when open. */
        float limit = Float.NaN;
        /**
         * Negative during the lead and 0 once length has run out.
         */
        float progress;
        /** Progress minus time at the last report, used to advance progress between reports. */
        double localOffset;
        /**
         * During a refresh, updated means a report arrived and seen means the source was present;
         * both are cleared when the refresh starts.
         */
        boolean updated, seen;
        /** The last progress report. */
        float lastInput = Float.NaN;
        /**
         * Bits FLAG_A to FLAG_E, one per one-shot already handled.
         */
        int flags;
        /**
         * Time the cue was stopped; NaN while it runs.
         */
        double startedAt = Double.NaN;
        /**
         * Set by refresh; mixing and the one-shot pass skip done cues.
         */
        boolean done;
        /**
         * Each volume is a fade-in times the fade-out: volumeA uses the 4-tick fade-in and volumeB
         * the 6-tick one.
         */
        float volumeA, volumeB;
        /**
         * Track positions that playLayer applies.
         */
        float levelA, levelB;
        /** Weight of levelB against levelA. */
        float blend;

        Cue(Object key, int kind, int soundId, int row, double startTime) {
            this.key = key;
            this.kind = kind;
            this.soundId = soundId;
            this.row = row;
            this.startTime = startTime;
        }

        /**
         * Stores the offset so that refresh can extrapolate progress as now + localOffset, and
         * marks the cue both updated and seen.
         */
        void setProgress(float currentProgress, double frameTime) {
            progress = currentProgress;
            localOffset = currentProgress - frameTime;
            updated = true;
            seen = true;
        }
    }

    /** Per-entity play state: the running cues plus the keys of the last created cues. */
    private static final class BossState {
        /**
         * Cues in creation order; the mixing and one-shot passes run in this order.
         */
        final List<Cue> cues = new ArrayList<>();
        List<PlayedCue> published = List.of();
        /**
         * NaN until first use; NaN comparisons keep activeCues, the refresh rewind check and the
         * ambient off.
         */
        double lastPlay = Double.NaN, lastRefresh = Double.NaN, ambientStart = Double.NaN;
        /**
         * Keys of the last created event and spawn-stage cues, starting from linked constants.
         */
        long lastEventKey = long27(), lastSpecialKey = long28();
        /**
         * The last byte_ effect that made a cue, compared by identity.
         */
        Object lastAmbient;
        /**
         * class_ as seen on the previous frame, used for the jump check in do__9.
         */
        int lastClass;

        /** Decodes a linked constant of this class. */
        private static Object decodeNested(MethodHandles.Lookup site, String name, Class<?> type,
                String value) {
            // Same scheme as decode, with its own fixed mask.
            int x = site.lookupClass().getName().hashCode() * 31 + name.hashCode()
                    ^ 0xa1002e67;
            char[] data = value.toCharArray();
            for (int i = 0; i < data.length; i++) {
                x = x * 1103515245 + 12345;
                data[i] ^= x >>> 16;
            }
            if (type == long.class) return (long) data[0] << 48 | (long) data[1] << 32
                    | (long) data[2] << 16 | data[3];
            if (type == int.class) return data[0] << 16 | data[1];
            return new String(data).intern();
        }

        /**
         * Kept in cell 28, resolved through BossState's own bootstrap.
         */
        private static long long27() {
            Linkage cell = Linkage.cells.get(28);
            if (cell == null) try {
                cell = Linkage.keep(28, Linkage.constant(bootstrap1(),
                        MethodHandles.lookup(), "", long.class, "")
                        , null);
            } catch (LinkageError e) { cell = Linkage.keep(28, null, e); }
            return (long) cell.get();
        }

        /**
         * Looks up a static method of BossState with the same bootstrap type; kept in cell 29.
         */
        private static MethodHandle bootstrap1() {
            Linkage cell = Linkage.cells.get(29);
            if (cell == null) try {
                cell = Linkage.keep(29, MethodHandles.lookup().findStatic(BossState.class, "", bootstrapType1()),
                        null);
            } catch (ReflectiveOperationException e) { cell = Linkage.keep(29, null, Linkage.failure(e)); }
            catch (LinkageError e) { cell = Linkage.keep(29, null, e); }
            return (MethodHandle) cell.get();
        }

        private static MethodType bootstrapType1() {
            return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class,
                    String.class, Class.class, String.class });
        }

        /**
         * Kept in cell 30, the last of the 31 cells.
         */
        private static long long28() {
            Linkage cell = Linkage.cells.get(30);
            if (cell == null) try {
                cell = Linkage.keep(30, Linkage.constant(bootstrap1(),
                        MethodHandles.lookup(), "", long.class, "")
                        , null);
            } catch (LinkageError e) { cell = Linkage.keep(30, null, e); }
            return (long) cell.get();
        }

    }

    /** A one-frame snapshot of a cue for display. */
    public record PlayedCue(int soundId, int row, int phase, float progress, float length,
            float position, float volume) {}

    /** Cache of linked values or the errors their linkage raised. */
    private static final class Linkage {
        /**
         * 31 cells: 0 to 27 hold BossAudio's constants and its bootstrap, and 28 to 30 hold
         * BossState's.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(31);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell and the cell is read back, so racing
         * callers all get the first stored result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /** Invokes a call-site bootstrap and checks the returned site's type. */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // Rejects a site whose target type differs from the type argument at index 2.
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                // Errors pass through unchanged.
                throw e;
            } catch (Throwable t) {
                // Any other throwable is wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        /** Invokes a constant bootstrap whose first parameter is a lookup and converts the
         *  result to the requested type. */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // identity(type).invoke adapts the Object result to the requested class, so a
                // boxed long is unboxed, and a mismatched value throws and is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /** Turns a reflective lookup failure into the matching linkage error. */
        static LinkageError failure(ReflectiveOperationException e) {
            // A linkage error already present as the cause is returned as is.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            // Defaults to IncompatibleClassChangeError; access, method and field failures map to
            // their own errors.
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                out = new NoSuchFieldError(e.getMessage());
            // Keeps the underlying cause, or the exception itself when it has none.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        /** Rethrows any throwable without declaring it. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so t is thrown unchanged without a checked-exception
            // declaration.
            throw (T) t;
        }

    }
}
