/*
 * Runs the client side of one boss event, where the event kind picks a fixed timeline of cues. The
 * constructor decodes the integer payload once into positions, ids and tick counts. The method
 * that receives the event tick then fires sounds, shakes and helper calls when the tick hits fixed
 * marks. Three render hooks read the same fields and the current tick: one appends shader post
 * passes, one raises shared screen effects, and one draws a title overlay for the beam kind. The
 * beam kind builds a world-space frame lazily, once, and its sound and pass code share it. Shader
 * names and text come from constants that are resolved on first use and cached by index.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.api.SoundApi;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;
import cyou.rimuru.rimulib.client.text.HudType;
import cyou.rimuru.rimulib.terrain.TimeTurn;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side render for one choreography event: post-processing passes pulled into the
 * {@link PostPass} collector, {@link ScreenFx} contributions, and HUD/sound cues.
 */
public final class IIIII extends IIlII {

    /**
     * Payload coordinates are fixed point in eighths of a block, so a stored 84 decodes to 10.5
     * and a stored -4 to -0.5.
     */
    private static final double POS_SCALE = 8.0;

    /**
     * Every switch in the class branches on this kind, taken from the base class's skill field;
     * kinds with no case fall to empty defaults.
     */
    private final cyou.rimuru.mrityu.boss.BossEventKind type;
    /**
     * Raw payload whose layout depends on the kind; reads go through dataAt, so a short array
     * yields zeros rather than an index error.
     */
    private final int[] data;
    /**
     * Tier sent to the generic shader pass; it is 1 when no arena is found at construction.
     */
    private final int tier;

    // Cached decodes of the event data.
    private final Vec3 startPos;
    /**
     * Landing point for new_; the landing sound, the tick-8 shake and the screen distortion all
     * centre here.
     */
    private final Vec3 endPos;
    /**
     * Duration in ticks for try_ and char_; helpers receive it in seconds, for example 60 ticks
     * becomes 3.0.
     */
    private final int durationTicks;
    /**
     * Length in ticks for try_ and char_; it stretches the try_ timeline and gates the char_ view
     * lock and warp that start at tick 24.
     */
    private final int lengthTicks;
    /**
     * Player ids that try_ treats as targets; only a local player in this set gets the timed warp
     * audio, and duplicate ids collapse.
     */
    private final java.util.Set<Integer> targetIds = new java.util.HashSet<>();
    /**
     * Looping sound held so that the timeline or setup can stop it; it is nulled after stopping,
     * so the same instance is never stopped twice.
     */
    private SoundInstance loopSound;
    /**
     * Entity id for byte_; it stays -1 for other kinds.
     */
    private final int actorId;
    /**
     * Tick at which the byte_ event lands; its later cues sit a few ticks before it, and the
     * kind's tick count runs 20 past it.
     */
    private final int eventTick;
    private final int labelIndexA, labelIndexB;
    /**
     * Ids for else_, copied from data[1] onward, with the count taken from data[0] and clamped to
     * 64 and to the entries present.
     */
    private final int[] extraIds;
    /**
     * Positions sampled at tick 12, index-aligned with extraIds; an entry stays null when that
     * entity was not loaded at that moment.
     */
    private final Vec3[] extraPositions;

    // Beam frame, computed once from the arena centre and the player's position.
    private Vec3 beamOrigin, beamAxisC, beamAxisB, beamAxisA;
    /**
     * The beam origin sits at absolute height 500 and 700 blocks horizontally past the arena
     * centre, with its axis tilted 45 degrees; see prepareBeam.
     */
    private static final double BEAM_HEIGHT = 500.0;
    private static final double BEAM_RADIUS = 700.0;
    private static final float BEAM_RANGE = 400.0F;
    private static final double BEAM_ANGLE = Math.toRadians(45.0);
    /**
     * Beam slots start 20 ticks apart from tick 24, so slots 0 to 6 fall at ticks 24 to 144, and
     * slotTime(7) = 164 marks the final cue.
     */
    private static final int SLOT_COUNT = 7;
    private static final float TICKS_PER_SECOND = 20.0F;
    /**
     * Over the full sweep the first beam angle turns 36 full turns and the second a twelfth as
     * many, which is 3 turns.
     */
    private static final float SPIN_TURNS = 36.0F;
    private static final float ANGLE_START = (float) (Math.PI / 3.0);
    private static final float ANGLE_OFFSET = 5.3232546F;
    /**
     * BAND_SCALE and RING_SCALE are ring growth rates in blocks per tick; SLOT_LENGTH and
     * PHASE_LENGTH are the ring lifetimes in ticks.
     */
    private static final float BAND_SCALE = 25.0F;
    private static final float SLOT_LENGTH = 52.0F;
    private static final float RING_SCALE = 32.0F;
    private static final float PHASE_LENGTH = 60.0F;
    /**
     * Last else_ event constructed; it is written only by the constructor.
     */
    private static IIIII CURRENT;

    /**
     * Decodes the payload exactly once, since every decoded field is final; the per-kind switch
     * fills locals first, and those are assigned to the fields afterwards.
     */
    IIIII(final I11lI spec) {
        super(spec);
        this.type = (cyou.rimuru.mrityu.boss.BossEventKind) this.skill;
        this.data = spec.do__8();
        // The arena is looked up once at construction, so a tier change later in the event is not
        // seen here.
        final cyou.rimuru.mrityu.boss.II1l arena = BossRegistry.find(Minecraft.getInstance(), spec.if_());
        this.tier = arena != null ? arena.getTier() : 1;
        // Positions default to the base position field and counters to zero, so kinds that set
        // none of them still assign every final field.
        Vec3 sp = this.do__3, ep = this.do__3;
        int dur = 0, len = 0, actor = -1, eventTick = 0, labelA = 0, labelB = 0;
        switch (this.type) {
            // new_ payload: data[0..2] hold the start point and data[3..5] the end point, both in
            // eighths of a block.
            case new_ -> {
                sp = vecAt(0);
                ep = vecAt(3);
            }
            // try_ payload: data[0] is the duration, data[1] the length, and every later entry is
            // a target player id.
            case try_ -> {
                dur = dataAt(0);
                len = dataAt(1);
                for (int i = 2; i < this.data.length; ++i)
                    this.targetIds.add(this.data[i]);
            }
            // byte_ payload: data[0] is the actor id and data[1] the landing tick; data[2..5] are
            // read only at tick 0 for the actor's telegraph.
            case byte_ -> {
                actor = dataAt(0);
                eventTick = dataAt(1);
            }
            // char_ payload: two label indexes, which are clamped to 0..4 when drawn, followed by
            // the duration and the length.
            case char_ -> {
                labelA = dataAt(0);
                labelB = dataAt(1);
                dur = dataAt(2);
                len = dataAt(3);
            }
            default -> {
            }
        }
        // For example, data {3, 11, 12, 13, 14} gives a count of 3 and ids {11, 12, 13}, while
        // data {9, 11, 12} is clamped to 2.
        int extraCount = this.type == cyou.rimuru.mrityu.boss.BossEventKind.else_
            ? Mth.clamp(dataAt(0), 0, Math.min(64, this.data.length - 1))
            : 0;
        this.extraIds = new int[extraCount];
        for (int i = 0; i < extraCount; ++i)
            this.extraIds[i] = this.data[i + 1];
        this.extraPositions = new Vec3[extraCount];
        this.labelIndexA = labelA;
        this.labelIndexB = labelB;
        this.startPos = sp;
        this.endPos = ep;
        this.durationTicks = dur;
        this.lengthTicks = len;
        this.actorId = actor;
        this.eventTick = eventTick;
        // Only else_ events register as CURRENT and push a summon list to the HUD; the list is
        // capped at the first 12 ids.
        if (this.type == cyou.rimuru.mrityu.boss.BossEventKind.else_) {
            CURRENT = this;
            cyou.rimuru.mrityu.Il1lI.SummonListHud.show(74, this.entityId(), this.do__4,
                Arrays.copyOf(this.extraIds, Math.min(12, this.extraIds.length)));
        }
    }

    /**
     * Missing trailing entries read as 0, which is why a truncated payload decodes to zero
     * durations and origin positions.
     */
    private int dataAt(int index) {
        return index < this.data.length ? this.data[index] : 0;
    }

    /**
     * Reads three consecutive entries, so vecAt(3) uses data[3], data[4] and data[5].
     */
    private Vec3 vecAt(int index) {
        return new Vec3(dataAt(index) / POS_SCALE, dataAt(index + 1) / POS_SCALE,
            dataAt(index + 2) / POS_SCALE);
    }

    /**
     * Tick count per kind, set past the last cue of each timeline. try_ with length 40 gives 84,
     * after the loop stops at 47. char_ gives 218, after the screen window ends at 208. else_
     * gives 130, after the burst at tick 92.
     */
    @Override
    protected int do__3() {
        return switch (this.type) {
            case new_ -> 30;
            case try_ -> 6 + this.lengthTicks + 8 + 30;
            case byte_ -> this.eventTick + 20;
            case char_ -> 218;
            case else_ -> 130;
            default -> 22;
        };
    }

    /**
     * new_ reports its landing point; every other kind reports the base position field.
     */
    @Override
    public Vec3 do__5() {
        return this.type == cyou.rimuru.mrityu.boss.BossEventKind.new_ ? this.endPos : this.do__3;
    }

    /**
     * Fixed range of 1200, whatever the kind or payload.
     */
    @Override
    public double range() {
        return 1200.0;
    }

    /**
     * False when there is no local player, so actor-only cues are skipped.
     */
    private boolean isActor(final Minecraft minecraft) {
        return minecraft.player != null && minecraft.player.getId() == this.actorId;
    }

    /**
     * Linear scan over at most 64 ids; false without a local player.
     */
    private boolean isExtraPlayer(final Minecraft minecraft) {
        if (minecraft.player == null)
            return false;
        for (final int id : this.extraIds)
            if (id == minecraft.player.getId())
                return true;
        return false;
    }

    /**
     * Plays a positional one-shot on the hostile channel with linear attenuation, no loop, no
     * delay and absolute world coordinates, so volume falls off with distance from pos.
     */
    private void playSoundAt(final SoundEvent sound, final Vec3 pos, final float volume,
                             final float pitch) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
            sound.location(),
            SoundSource.HOSTILE,
            volume,
            pitch,
            SoundInstance.createUnseededRandom(),
            false,
            0,
            SoundInstance.Attenuation.LINEAR,
            pos.x,
            pos.y,
            pos.z,
            false));
    }

    /**
     * UI sound at pitch 1.0 and the given volume, passed through SoundApi.effects; the instance is
     * returned so a caller can keep it and stop it later.
     */
    private static SoundInstance playUiSound(final SoundEvent sound, final float volume) {
        final SoundInstance instance =
            SoundApi.effects(SimpleSoundInstance.forUI(sound, 1.0F, volume));
        Minecraft.getInstance().getSoundManager().play(instance);
        return instance;
    }

    // ==== Sound ====

    @Override
    protected void do__6(final Minecraft minecraft, final ClientLevel level, final int tick) {
        // Each cue is matched with == against the passed tick, so a cue fires only on a call made
        // with exactly that tick value. Several kinds also call long-lived helpers that setup()
        // later undoes.
        switch (this.type) {
            case new_ -> {
                // The launch sound plays 8 blocks above the start at tick 0; the landing sound and
                // a 0.5 shake follow at tick 8, the same tick the post pass and the screen effects
                // treat as the impact.
                if (tick == 0)
                    playSoundAt(lIlII.SOUND_12, this.startPos.add(0.0, 8.0, 0.0), 6.0F,
                        1.0F);
                if (tick == 8) {
                    playSoundAt(lIlII.SOUND_13, this.endPos.add(0.0, 8.0, 0.0), 8.0F,
                        1.0F);
                    IIIlI.addShake(this.endPos, 0.5F, 50.0D);
                }
            }
            case try_ -> {
                final boolean target =
                    minecraft.player != null && this.targetIds.contains(minecraft.player.getId());
                // Durations are converted to seconds. With length 40 the loop starts at tick 6,
                // the closing cue plays at 45 and the loop is stopped at 47.
                if (tick == 0) {
                    cyou.rimuru.mrityu.client.boss.IlII.startPulse(this.durationTicks / 20.0D, 6, this.lengthTicks,
                        target);
                    if (target)
                        cyou.rimuru.mrityu.client.boss.TimeWarpAudio.startTimedWarp(this.durationTicks / 20.0D,
                            this.lengthTicks / 20.0D, 0.3D);
                    playUiSound(lIlII.SOUND_15, 0.9F);
                }
                if (tick == 6)
                    this.loopSound = playUiSound(lIlII.SOUND_16, 0.8F);
                if (tick == 6 + this.lengthTicks - 1)
                    playUiSound(lIlII.SOUND_17, 1.0F);
                // The null check skips the stop when no loop is held.
                if (tick == 6 + this.lengthTicks + 1 && this.loopSound != null) {
                    minecraft.getSoundManager().stop(this.loopSound);
                    this.loopSound = null;
                }
            }
            case byte_ -> {
                // Telegraph and UI cue for the actor; positional cue for everyone else.
                if (tick == 0)
                    if (isActor(minecraft)) {
                        // data[2] == 0 becomes a flag, data[3] and data[4] are passed as they are,
                        // and data[5] is in thousandths, so 1500 becomes 1.5.
                        cyou.rimuru.mrityu.client.boss.IlIl.start(this.eventTick, dataAt(2) == 0, dataAt(3),
                            dataAt(4), dataAt(5) / 1000.0D);
                        playUiSound(lIlII.SOUND_29, 1.0F);
                    } else if (level.getEntity(this.actorId) instanceof Entity actor) {
                        playSoundAt(lIlII.SOUND_29, actor.position(), 2.0F, 1.0F);
                    }
                if (tick == this.eventTick && isActor(minecraft))
                    playUiSound(lIlII.SOUND_30, 1.0F);
                // This voice cue plays at tick 14, and also at tick 10 when IlIl reports enabled;
                // the next pair mirrors it relative to the landing tick, for example 38 and 34
                // when eventTick is 40.
                if (isActor(minecraft)
                    && (tick == 14 || tick == 10 && cyou.rimuru.mrityu.client.boss.IlIl.isEnabled()))
                    IlIl1.play(text5(), 1.0F, 1.0F);
                if (isActor(minecraft)
                    && (tick == this.eventTick - 2
                        || tick == this.eventTick - 6 && cyou.rimuru.mrityu.client.boss.IlIl.isEnabled()))
                    IlIl1.play(text6(), 1.0F, 1.0F);
            }
            case char_ -> {
                // Suppression is reasserted on every call before tick 188; setup() turns it off
                // again.
                if (tick < 188)
                    cyou.rimuru.mrityu.client.boss.IlII.setSuppressed(true);
                // prepareBeam must run before playBeamSounds, which returns early while the beam
                // origin is still null.
                prepareBeam(minecraft);
                playBeamSounds(tick);
                if (tick == 0)
                    playUiSound(lIlII.SOUND_18, 1.0F);
                // Slots 0 to 6 fire at ticks 24, 44, ..., 144 and alternate between two sounds by
                // slot parity.
                for (int i = 0; i < SLOT_COUNT; ++i)
                    if (tick == Math.round(slotTime(i)))
                        playUiSound(i % 2 == 0 ? lIlII.SOUND_19 : lIlII.SOUND_20, 1.0F);
                // The time turn, pulse, warp and loop start only at tick 24, and only when the
                // payload gave a positive length.
                if (tick == 24 && this.lengthTicks > 0) {
                    final boolean target = minecraft.player != null
                        && !minecraft.player.isSpectator();
                    // The predicate keeps only this instance in IIIlI's collection.
                    IIIlI.removeIf(e -> e != this);
                    TimeTurn.turnClient();
                    cyou.rimuru.mrityu.client.boss.IlII.startPulse(this.durationTicks / 20.0D, 0,
                        this.lengthTicks, target, false);
                    if (target)
                        cyou.rimuru.mrityu.client.boss.TimeWarpAudio.startTimedWarp(this.durationTicks / 20.0D,
                            this.lengthTicks / 20.0D, 0.3D);
                    this.loopSound = playUiSound(lIlII.SOUND_21, 1.0F);
                }
                // The view is held from tick 25 through tick 24 + length, for example 25 to 84 for
                // length 60, and only for a non-spectator player; every other call releases it.
                if (this.lengthTicks > 0 && tick > 24 && tick <= 24 + this.lengthTicks
                    && minecraft.player != null && !minecraft.player.isSpectator())
                    cyou.rimuru.mrityu.client.boss.ViewLock.hold(minecraft.player);
                else
                    cyou.rimuru.mrityu.client.boss.ViewLock.release();
                // slotTime(SLOT_COUNT) = 164, the extra slot after the last beam slot.
                if (tick == Math.round(slotTime(SLOT_COUNT)))
                    playUiSound(lIlII.SOUND_22, 1.0F);
                // Tick 168 is the completion point that the tail envelope and the completion ring
                // also start from; the shake centres on the sky anchor with a radius of 120.
                if (tick == 168) {
                    playUiSound(lIlII.SOUND_23, 1.0F);
                    IIIlI.addShake(skyAnchor(level), 1.0F, 120.0D);
                }
            }
            case else_ -> {
                // True when the local player is one of the listed ids; that player gets the
                // countdown and the freeze effect.
                final boolean selected = isExtraPlayer(minecraft);
                if (tick == 0) {
                    if (selected) {
                        cyou.rimuru.mrityu.client.boss.IlI1.setCountdown(12);
                        playUiSound(lIlII.SOUND_37, 1.0F);
                    }
                    // Collects the loaded listed entities other than the local player, sorts them
                    // nearest first when a player exists, and sounds at no more than six of them,
                    // which limits overlapping sounds.
                    final java.util.List<Entity> summoned = new java.util.ArrayList<>();
                    for (final int id : this.extraIds)
                        if (level.getEntity(id) instanceof Entity entity
                            && (minecraft.player == null || id != minecraft.player.getId()))
                            summoned.add(entity);
                    if (minecraft.player != null)
                        summoned.sort(java.util.Comparator.comparingDouble(
                            e -> e.distanceToSqr(minecraft.player)));
                    for (int i = 0; i < Math.min(6, summoned.size()); ++i)
                        playSoundAt(lIlII.SOUND_37, summoned.get(i).position(),
                            3.0F, 1.0F);
                }
                // Positions are frozen at tick 12 so the tick-92 burst uses them even if an entity
                // moves or unloads; the 80-tick countdown started here ends at 12 + 80 = 92.
                if (tick == 12) {
                    for (int i = 0; i < this.extraIds.length; ++i)
                        this.extraPositions[i] =
                            level.getEntity(this.extraIds[i]) instanceof Entity entity
                            ? entity.position()
                            : null;
                    if (selected)
                        cyou.rimuru.mrityu.client.boss.IlI1.start(80);
                }
                // Each recorded position gets a loud sound and a 0.8 shake; null entries are
                // skipped.
                if (tick == 92) {
                    if (selected)
                        cyou.rimuru.mrityu.client.boss.IlI1.stop();
                    for (final Vec3 summon : this.extraPositions)
                        if (summon != null) {
                            playSoundAt(lIlII.SOUND_39, summon, 8.0F,
                                1.0F);
                            IIIlI.addShake(summon, 0.8F, 40.0D);
                        }
                }
            }
            // A single sound at the beam anchor on tick 0.
            case case_ -> {
                if (tick == 0) {
                    final Vec3 anchor = beamAnchor(level);
                    playSoundAt(lIlII.SOUND_28, anchor, 7.0F, 1.0F);
                }
            }
            case class_ -> {
                if (tick == 0)
                    playUiSound(lIlII.SOUND_24, 1.0F);
            }
            default -> {
            }
        }
    }

    /**
     * Uses the arena's first anchor plus 4 blocks up, or 9 blocks above the base position when
     * there is no level or no arena.
     */
    private Vec3 skyAnchor(final ClientLevel level) {
        final cyou.rimuru.mrityu.boss.II1l arena = level == null ? null : findBoss(level);
        return arena != null
            ? arena.getDropPos(cyou.rimuru.mrityu.boss.II1l.FIRST_ANCHOR)
                .add(0.0, 4.0, 0.0)
            : this.do__3.add(0.0, 9.0, 0.0);
    }

    /**
     * Without an arena the second anchor is added as an offset to the base position. With an
     * arena, a joint offset from BossAnchors is used first, and the second anchor only when that
     * joint gives null.
     */
    private Vec3 beamAnchor(final ClientLevel level) {
        final cyou.rimuru.mrityu.boss.II1l arena = level == null ? null : findBoss(level);
        if (arena == null)
            return this.do__3.add(cyou.rimuru.mrityu.boss.II1l.SECOND_ANCHOR);
        final Vec3 shared = cyou.rimuru.mrityu.client.boss.BossAnchors.jointOffset(this.entityId(),
            cyou.rimuru.mrityu.boss.rig.Skeleton.Joint.BEAM_ANCHOR);
        return arena.getDropPos(
            shared == null ? cyou.rimuru.mrityu.boss.II1l.SECOND_ANCHOR : shared);
    }

    @Override
    protected void setup() {
        // Undoes the global state the timelines set: char_ suppression and view lock, and the
        // else_ countdown. A loop sound still held is stopped as well.
        if (this.type == cyou.rimuru.mrityu.boss.BossEventKind.char_) {
            cyou.rimuru.mrityu.client.boss.IlII.setSuppressed(false);
            cyou.rimuru.mrityu.client.boss.ViewLock.release();
        }
        if (this.type == cyou.rimuru.mrityu.boss.BossEventKind.else_)
            cyou.rimuru.mrityu.client.boss.IlI1.stop();
        if (this.loopSound != null) {
            Minecraft.getInstance().getSoundManager().stop(this.loopSound);
            this.loopSound = null;
        }
    }

    // ==== Post-processing passes ====

    @Override
    public void do__9(final RenderContext ctx, final java.util.List<PostPass> passes) {
        // Builds at most one generic pass per call. positions holds 16 vec4 slots of xyz plus a
        // weight, filled with putVec; slots left untouched stay zero.
        final float time = tickAt(ctx);
        final Minecraft minecraft = ctx.minecraft();
        final float[] positions = new float[64];
        // anim carries the tick in [0]; the cases fill [1] and [2] with key ticks and [3] with a
        // count.
        final float[] anim = {time, 0.0F, 0.0F, 0.0F};
        final int shaderType;
        switch (this.type) {
            case new_ -> {
                // Two slots of weight 24 mark the start and landing points; 8 is the landing tick,
                // as in the sound cues.
                shaderType = 20;
                putVec(positions, 0, ctx.transform(this.startPos), 24.0F);
                putVec(positions, 1, ctx.transform(this.endPos), 24.0F);
                anim[1] = 8.0F;
                anim[2] = 20.0F;
            }
            case byte_ -> {
                // The actor has its own telegraph; this pass marks the actor for everyone else.
                final Entity actor;
                // No pass is added for the actor itself, or when the level or the actor entity is
                // missing.
                if (isActor(minecraft) || minecraft.level == null
                    || !(minecraft.level.getEntity(this.actorId) instanceof Entity entity))
                    return;
                else
                    actor = entity;
                shaderType = 22;
                // The slot centres at 60 percent of the actor's height, with that height as the
                // weight.
                putVec(positions, 0,
                    ctx.transform(actor.getPosition(ctx.partialTick())
                        .add(0.0, actor.getBbHeight() * 0.6, 0.0)),
                    actor.getBbHeight());
                anim[1] = this.eventTick;
            }
            // The beam kind adds its own two passes and bypasses the generic one.
            case char_ -> {
                addBeamPasses(ctx, time, passes);
                return;
            }
            case else_ -> {
                shaderType = 24;
                // Never more than 16 slots, since each takes four of the 64 floats.
                final int n = Math.min(this.extraIds.length, positions.length / 4);
                for (int i = 0; i < n; ++i) {
                    Vec3 pos = this.extraPositions[i];
                    // Before tick 12 the slot follows the live entity; after that it uses the
                    // snapshot, and a null snapshot leaves the slot at zero.
                    if (time < 12.0F && minecraft.level != null
                        && minecraft.level.getEntity(this.extraIds[i]) instanceof Entity entity)
                        pos = entity.getPosition(ctx.partialTick());
                    if (pos != null)
                        putVec(positions, i, ctx.transform(pos), 4.5F);
                }
                anim[1] = 12.0F;
                anim[2] = 92.0F;
                anim[3] = n;
            }
            case case_ -> {
                shaderType = 21;
                // beamAnchor accepts a null level and falls back to the base position.
                putVec(positions, 0, ctx.transform(beamAnchor(minecraft.level)), 0.0F);
                anim[1] = 7.0F;
                anim[2] = 16.0F;
            }
            default -> {
                return;
            }
        }
        // The pass gets time in seconds, for example tick 30 becomes 1.5, alongside speed, the
        // shader type number and the tier.
        final float seconds = time / TICKS_PER_SECOND;
        final float env = this.speed, typeF = shaderType, tierF = this.tier;
        // The lambda captures positions and anim by reference; both are fully written before the
        // pass is added.
        passes.add(new PostPass(text7(), u -> {
            u.vec4s(text8(), positions);
            u.f4(text9(), seconds, env, typeF, tierF);
            u.f4(text10(), anim[0], anim[1], anim[2], anim[3]);
            u.f4(text11(), 0.0F, 0.0F, 0.0F, 0.0F);
            u.f4(text12(), 0.0F, 0.0F, 0.0F, 0.0F);
        }));
    }

    // ==== Screen effects: freeze and proximity shake ====

    @Override
    public void do__10(final RenderContext ctx, final ScreenFx fx) {
        // Each effect raises shared fields with Math.max, so concurrent events keep the strongest
        // value instead of overwriting one another.
        final float t = tickAt(ctx);
        final Vec3 eye = ctx.camera();
        // Freeze applies only to a listed player while IlI1 reports sound muted.
        if (this.type == cyou.rimuru.mrityu.boss.BossEventKind.else_) {
            if (isExtraPlayer(ctx.minecraft()) && cyou.rimuru.mrityu.client.boss.IlI1.isSoundMuted())
                fx.freeze = 1.0F;
            // The 0.6-second window after tick 92 lasts 12 ticks.
            final float sinceSummon = (t - 92.0F) / TICKS_PER_SECOND;
            if (sinceSummon >= 0.0F && sinceSummon < 0.6F) {
                // Strongest near any of the recorded positions.
                float near = 0.0F;
                // near falls linearly to 0 at 40 blocks; at 20 blocks it is 0.5, which gives
                // aberration 0.4 and shake 0.25 at the burst tick.
                for (final Vec3 summon : this.extraPositions)
                    if (summon != null)
                        near = Math.max(near, (float) Mth.clamp(1.0 - eye.distanceTo(summon) / 40.0, 0.0, 1.0));
                fx.aberration = Math.max(fx.aberration,
                    (float) Math.exp(-sinceSummon * 7.0) * 0.8F * near);
                fx.shake = Math.max(fx.shake, (float) Math.exp(-sinceSummon * 5.0) * 0.5F * near);
            }
        }
        if (this.type == cyou.rimuru.mrityu.boss.BossEventKind.char_) {
            // The window rises over ticks 0 to 6 and falls over 188 to 208; flash is the post-168
            // tail.
            final float window = smoothWindow(t, 0.0F, 6.0F, 188.0F, 208.0F);
            final float flash = tailEnvelope(t);
            fx.bloom = Math.max(fx.bloom, 0.45F * window + 0.6F * flashEnvelope(t) + 0.8F * flash);
            fx.bloomRadius = Math.max(fx.bloomRadius, 1.3F);
            fx.priority = Math.max(fx.priority, 1.0F);
            // A tint is added only while the tail is above 0.02, roughly 23 ticks after tick 168,
            // since exp(-23.5 / 6) is about 0.02.
            if (flash > 0.02F)
                fx.addFlash(0xF2F5FF, 0.5F * flash);
        }
        if (this.type == cyou.rimuru.mrityu.boss.BossEventKind.new_) {
            // near falls to 0 at 60 blocks; at 30 blocks it is 0.5, so aberration 0.35 and shake
            // 0.2 at tick 8, decaying for 0.4 seconds, which is 8 ticks.
            final float near = (float) Mth.clamp(1.0 - eye.distanceTo(this.endPos) / 60.0, 0.0, 1.0);
            final float sinceLand = (t - 8.0F) / TICKS_PER_SECOND;
            if (sinceLand >= 0.0F && sinceLand < 0.4F) {
                fx.aberration = Math.max(fx.aberration,
                    (float) Math.exp(-sinceLand * 8.0) * 0.7F * near);
                fx.shake = Math.max(fx.shake, (float) Math.exp(-sinceLand * 6.0) * 0.4F * near);
            }
        }
    }

    // ==== HUD title and labels ====

    private static final String[] LABELS = {text0(), text1(),
        text2(), text3(), text4()};

    /**
     * Draws only for char_. The ring is added on every call, even before the fade check, and its
     * time counts from tick 2.
     */
    @Override
    public void do__11(final GuiGraphicsExtractor gui, final RenderContext ctx) {
        if (this.type != cyou.rimuru.mrityu.boss.BossEventKind.char_)
            return;
        final float t = tickAt(ctx);
        II1II.addRing((t - 2.0F) / TICKS_PER_SECOND, 0.15F, 0.8F, 0.5F);
        // The fade rises over ticks 2 to 10 and falls over 178 to 198; drawing stops below 0.02
        // alpha.
        final float fade = smoothWindow(t, 2.0F, 10.0F, 178.0F, 198.0F);
        if (fade <= 0.02F)
            return;
        final Font font = ctx.minecraft().font;
        final int screenWidth = gui.guiWidth();
        final int screenHeight = gui.guiHeight();
        // The centre and baseline are rounded to whole pixels, with the title placed at 62 percent
        // of the screen height.
        final float centerX = Math.round(screenWidth / 2.0F);
        final float y = Math.round(screenHeight * 0.62F);
        final float scale = 2.04F;
        // The glow box height and the half width come from the DISPLAY face metrics at a scale of
        // 2.04.
        final float h = HudType.Face.DISPLAY.cap * scale;
        final float half = HudType.width(gui, HudType.Face.DISPLAY, text13(), scale, scale * 0.6F) / 2.0F;
        cyou.rimuru.mrityu.client.boss.DamageNumbers.drawText(gui, font, text14(), centerX, y, 3.0F, 0xFFFAF0, 0xFFF0B8,
            0x0B0C10, (int) (fade * 255.0F));
        II1II.glowRect(gui, centerX - half, y - h / 2.0F, half * 2.0F, h,
            0xFFE3A0, 0.2F * fade);
        // Arrows flanking the title.
        final float arrowGap = 10.0F;
        // The arrow phase scrolls with time; at tick 20 it is -(1.0 × 3.75) / 10 = -0.375.
        final float arrowNorm = -(t / TICKS_PER_SECOND) * 3.75F / arrowGap;
        // Drops from 1 at tick 2 to 0 at tick 168; for example tick 85 gives 0.5.
        final float settled = 1.0F - Mth.clamp((t - 2.0F) / 166.0F, 0.0F, 1.0F);
        final float arrowTip = Math.round(half + arrowGap + 12.0F);
        cyou.rimuru.mrityu.client.boss.Illl.blitGlow(gui, centerX - arrowTip, y, arrowGap, arrowNorm,
            settled, 0, 0, fade);
        cyou.rimuru.mrityu.client.boss.Illl.blitGlow(gui, centerX + arrowTip, y, arrowGap, arrowNorm,
            settled, 0, 0, fade);
        // Indexes outside 0..4 clamp to the nearest label, so a bad payload still picks a valid
        // entry.
        final String a = text15() + LABELS[Mth.clamp(this.labelIndexA, 0, 4)];
        final String b = text16() + LABELS[Mth.clamp(this.labelIndexB, 0, 4)];
        final float gap = 16.0F;
        final float wa = HudType.width(gui, HudType.Face.LABEL, a, 0.85F, 0.8F);
        final float wb = HudType.width(gui, HudType.Face.LABEL, b, 0.85F, 0.8F);
        // Centres the two labels and the 16-pixel gap between them as one block.
        final float x = Math.round(centerX - (wa + gap + wb) / 2.0F);
        final float ty = Math.round(y + h / 2.0F + 16.0F);
        cyou.rimuru.mrityu.client.boss.Illl.drawEdgedText(gui, HudType.Face.LABEL, a, x, ty, 0.0F, 0.85F, 0.8F,
            0xF0C860, fade * 0.95F);
        cyou.rimuru.mrityu.client.boss.Illl.drawEdgedText(gui, HudType.Face.LABEL, b, Math.round(x + wa + gap), ty,
            0.0F, 0.85F, 0.8F, 0xF0C860, fade * 0.95F);
        // Double tick marks between the two labels.
        final float tapX = Math.round(x + wa + gap / 2.0F);
        final float tapY = Math.round(ty - HudType.Face.LABEL.cap * 0.85F / 2.0F);
        // Dark triangles of size 7 are drawn first and lighter ones of size 5 on top, so each mark
        // has a dark edge.
        HudType.tri(gui, tapX - 2.5F, tapY, 7.0F, 2,
            cyou.rimuru.mrityu.client.boss.Illl.withAlpha(0x0B0C10, fade));
        HudType.tri(gui, tapX + 2.5F, tapY, 7.0F, 2,
            cyou.rimuru.mrityu.client.boss.Illl.withAlpha(0x0B0C10, fade));
        HudType.tri(gui, tapX - 2.5F, tapY, 5.0F, 2,
            cyou.rimuru.mrityu.client.boss.Illl.withAlpha(0xF0C860, fade * 0.95F));
        HudType.tri(gui, tapX + 2.5F, tapY, 5.0F, 2,
            cyou.rimuru.mrityu.client.boss.Illl.withAlpha(0xF0C860, fade * 0.95F));
    }

    // ==== Shared beam mapping ====

    private void prepareBeam(final Minecraft minecraft) {
        // Built once per event; later calls return at once, so the frame stays fixed even if the
        // player moves.
        if (this.beamOrigin != null)
            return;
        final cyou.rimuru.mrityu.boss.II1l arena =
            minecraft.level == null ? null : findBoss(minecraft.level);
        final Vec3 center = arena != null ? arena.getPosition(1.0F) : this.do__3;
        final Vec3 camera = minecraft.player != null ? minecraft.player.position() : center;
        // Horizontal direction from the player to the arena centre, or from the centre to itself
        // when there is no player.
        Vec3 dir = new Vec3(center.x - camera.x, 0.0, center.z - camera.z);
        // Under 1 block apart, the direction comes from a yaw in degrees, using the (-sin, 0, cos)
        // look-vector convention.
        if (dir.lengthSqr() < 1.0) {
            final double yaw = Math.toRadians(this.do__2.do__6());
            dir = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        }
        final Vec3 d = dir.normalize();
        final double cos = Math.cos(BEAM_ANGLE), sin = Math.sin(BEAM_ANGLE);
        // The origin lies past the centre on the far side from the player, at an absolute height
        // of 500.
        this.beamOrigin = new Vec3(center.x + d.x * BEAM_RADIUS, BEAM_HEIGHT,
            center.z + d.z * BEAM_RADIUS);
        // Axis A points back toward the player and down at 45 degrees. Axis B is perpendicular to
        // A: their dot product is cos·sin·|d|² - sin·cos = 0 because d is a unit horizontal
        // vector.
        this.beamAxisA = new Vec3(-d.x * cos, -sin, -d.z * cos);
        this.beamAxisB = new Vec3(-d.x * sin, cos, -d.z * sin);
        // Cross product of the reversed A with B, which completes the orthogonal frame.
        this.beamAxisC = this.beamAxisA.scale(-1.0).cross(this.beamAxisB);
    }

    // Timeline envelopes; all times are in ticks.

    private static float smoothstep(final float a, final float b, final float x) {
        // Hermite ease between a and b, clamped at both ends; for example smoothstep(4, 24, 14) =
        // 0.5.
        final float t = Mth.clamp((x - a) / (b - a), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * slotTime(3) = 84, slotTime(7) = 164.
     */
    private static float slotTime(final int index) {
        return 24.0F + index * 20.0F;
    }

    /**
     * Cosine ease over ticks 24 to 164: 0 before, 0.5 at tick 94, and 1 after.
     */
    private static float sweepEase(final float ticks) {
        return 0.5F - 0.5F * Mth.cos(Mth.clamp((ticks - 24.0F) / 140.0F, 0.0F, 1.0F) * (float) Math.PI);
    }

    /**
     * Each slot already started adds a damped oscillation that settles to 1; with slot 7 at 164
     * included, the total reaches 8 late in the timeline.
     */
    private static float ringDecay(final float ticks) {
        float n = 0.0F;
        for (int i = 0; i <= SLOT_COUNT; ++i) {
            final float age = ticks - slotTime(i);
            if (age > 0.0F)
                n += 1.0F - (float) Math.exp(-age / 1.2F) * Mth.cos(age * 1.1F);
        }
        return n;
    }

    /**
     * Peaks at 1 on each slot start and decays with a 5-tick constant, for example about 0.37 five
     * ticks later; the tail envelope takes over from tick 168.
     */
    private static float flashEnvelope(final float ticks) {
        float v = 0.0F;
        for (int i = 0; i <= SLOT_COUNT; ++i) {
            final float age = ticks - slotTime(i);
            if (age >= 0.0F)
                v = Math.max(v, (float) Math.exp(-age / 5.0F));
        }
        return Math.max(v, tailEnvelope(ticks));
    }

    /**
     * Zero before tick 168; e^-1, about 0.37, at tick 174.
     */
    private static float tailEnvelope(final float ticks) {
        final float age = ticks - 168.0F;
        return age >= 0.0F ? (float) Math.exp(-age / 6.0F) : 0.0F;
    }

    /**
     * Fades in over ticks 4 to 24 and out over 168 to 188.
     */
    private static float bandEnvelope(final float ticks) {
        return smoothstep(4.0F, 24.0F, ticks) * (1.0F - smoothstep(168.0F, 188.0F, ticks));
    }

    /**
     * A strong attack that peaks at tick 6 and decays with a 9-tick constant, plus a steady 0.3
     * bed, plus weighted flash and tail terms.
     */
    private static float pulseEnvelope(final float ticks) {
        return smoothstep(0.0F, 6.0F, ticks) * (float) Math.exp(-Math.max(ticks - 6.0F, 0.0F) / 9.0F) * 1.6F
            + 0.3F * smoothstep(10.0F, 24.0F, ticks) * (1.0F - smoothstep(172.0F, 198.0F, ticks))
            + 0.9F * flashEnvelope(ticks) + 1.3F * tailEnvelope(ticks);
    }

    /**
     * Fills up to 4 rings of four floats each and returns the count. The completion ring goes in
     * first, during the 60 ticks after 168, growing 32 blocks per tick.
     */
    private static int fillRings(final float ticks, final float[] rings) {
        int n = 0;
        final float completion = ticks - 168.0F;
        if (completion >= 0.0F && completion < PHASE_LENGTH)
            n = writeRing(rings, n, completion * RING_SCALE, 70.0F, 1.0F,
                completion / PHASE_LENGTH, 1.0F);
        // Slots are scanned newest first, so when the cap is reached the oldest rings are the ones
        // dropped. With a 52-tick life and 20-tick spacing, at most three slot rings are alive at
        // once.
        for (int i = SLOT_COUNT - 1; i >= 0 && n < 4; --i) {
            final float age = ticks - slotTime(i);
            if (age >= 0.0F && age < SLOT_LENGTH)
                n = writeRing(rings, n, age * BAND_SCALE, 40.0F, i % 2 == 0 ? 0.8F : 0.65F,
                    age / SLOT_LENGTH, 0.25F);
        }
        return n;
    }

    /**
     * Width is 15 percent of the radius, at least 0.5 and at most maxWidth; for example radius 100
     * gives 15. Intensity fades in with radius and fades out over the last 30 percent of the
     * phase.
     */
    private static int writeRing(final float[] rings, final int n, final float radius, final float maxWidth,
                                 final float peak, final float phase, final float strength) {
        final float width = Math.min(maxWidth, Math.max(0.15F * radius, 0.5F));
        final float intensity = peak * smoothstep(0.0F, 0.6F * maxWidth, radius)
            * (1.0F - smoothstep(0.7F, 1.0F, phase));
        rings[n * 4] = radius;
        rings[n * 4 + 1] = width;
        rings[n * 4 + 2] = intensity;
        rings[n * 4 + 3] = strength * (float) Math.exp(-6.0 * phase) * intensity;
        return n + 1;
    }

    /**
     * Shakes the camera on the tick a ring's front passes the camera's distance from the beam
     * origin.
     */
    private void playBeamSounds(final int ticks) {
        if (this.beamOrigin == null)
            return;
        final double distance = this.beamOrigin.distanceTo(IIIlI.getCameraPos());
        for (int i = 0; i < SLOT_COUNT; ++i) {
            final float age = ticks - slotTime(i);
            // The previous tick's radius is below the distance and the current one reaches it; at
            // 600 blocks this is age 24, since 575 < 600 ≤ 600.
            if (age > 0.0F && age < SLOT_LENGTH && (age - 1.0F) * BAND_SCALE < distance
                && age * BAND_SCALE >= distance)
                IIIlI.addShake(IIIlI.getCameraPos(), 0.22F, 1.0D);
        }
        // The completion ring runs the same test at 32 blocks per tick, with a stronger 0.55
        // shake.
        final float completion = ticks - 168;
        if (completion > 0.0F && completion < PHASE_LENGTH
            && (completion - 1.0F) * RING_SCALE < distance
            && completion * RING_SCALE >= distance)
            IIIlI.addShake(IIIlI.getCameraPos(), 0.55F, 1.0D);
    }

    /**
     * Adds two passes, the beam body and the shockwave rings, which share the origin converted to
     * render space and the same envelopes.
     */
    private void addBeamPasses(final RenderContext ctx, final float ticks,
                               final java.util.List<PostPass> out) {
        final Minecraft minecraft = ctx.minecraft();
        prepareBeam(minecraft);
        final Vec3 origin = ctx.transform(this.beamOrigin);
        final float rotationRatio = sweepEase(ticks);
        // Over the sweep angleA loses 36 full turns and angleB loses 3; angleC combines 30 percent
        // of angleA's travel with half the roll.
        final float angleA = ANGLE_START - rotationRatio * SPIN_TURNS * Mth.TWO_PI;
        final float angleB = ANGLE_OFFSET - rotationRatio * SPIN_TURNS * Mth.TWO_PI / 12.0F;
        // The roll steps a twelfth of a turn for each slot, with the damped wobble from ringDecay.
        final float roll = -ringDecay(ticks) * Mth.TWO_PI / 12.0F;
        final float angleC = (angleA - ANGLE_START) * 0.3F + roll * 0.5F;
        final float band = bandEnvelope(ticks);
        final float flash = flashEnvelope(ticks);
        final float pulse = pulseEnvelope(ticks);
        final float tail = tailEnvelope(ticks);
        final float seconds = ticks / TICKS_PER_SECOND;
        final float[] sky = skyAndCloud(ctx);

        // Room for the 4 rings that fillRings can write.
        final float[] rings = new float[16];
        final int ringCount = fillRings(ticks, rings);
        // The axes are packed in the order C, B, A into the first, second and third vector
        // uniforms.
        final float ax = (float) this.beamAxisC.x, ay = (float) this.beamAxisC.y,
            az = (float) this.beamAxisC.z;
        final float bx = (float) this.beamAxisB.x, by = (float) this.beamAxisB.y,
            bz = (float) this.beamAxisB.z;
        final float cx = (float) this.beamAxisA.x, cy = (float) this.beamAxisA.y,
            cz = (float) this.beamAxisA.z;
        final float px = (float) origin.x, py = (float) origin.y, pz = (float) origin.z;

        // Beam body.
        out.add(new PostPass(text17(), u -> {
            // The origin goes out with the 400-block range; the axis vectors carry the cloud
            // height, the pulse and the tail in their w components.
            u.f4(text18(), px, py, pz, BEAM_RANGE);
            u.f4(text19(), ax, ay, az, sky[3]);
            u.f4(text20(), bx, by, bz, pulse);
            u.f4(text21(), cx, cy, cz, tail);
            u.f4(text22(), angleA, angleB, roll, angleC);
            u.f4(text23(), band, flash, seconds, 0.0F);
            u.f4(text24(), sky[0], sky[1], sky[2], 0.0F);
        }));
        // Shockwave rings at the origin.
        final float env = this.speed, ringsF = ringCount;
        // The rings pass sends the origin with 24, the envelopes with speed, the ring array, the
        // ring count and the relative cloud height.
        out.add(new PostPass(text25(), u -> {
            u.f4(text26(), px, py, pz, 24.0F);
            u.f4(text27(), pulse, flash, seconds, env);
            u.vec4s(text28(), rings);
            u.f1(text29(), ringsF);
            u.f1(text30(), sky[3]);
        }));
    }

    /** The current sky colour and the cloud height relative to the camera; a {@code -1e6} height
     *  is kept when no finite cloud height is available. {@code [skyR, skyG, skyB, relativeCloudHeight]}. */
    private static float[] skyAndCloud(final RenderContext ctx) {
        final net.minecraft.client.Camera camera =
            ctx.minecraft().gameRenderer.mainCamera();
        // Fallback sky colour used when the probe gives no value.
        final float[] out = {0.45F, 0.6F, 0.85F, -1.0e6F};
        final org.joml.Vector3fc sky = camera.attributeProbe()
            .getValue(net.minecraft.world.attribute.EnvironmentAttributes.SKY_COLOR, ctx.partialTick());
        if (sky != null) {
            out[0] = sky.x();
            out[1] = sky.y();
            out[2] = sky.z();
        }
        final Float cloudHeight = camera.attributeProbe()
            .getValue(net.minecraft.world.attribute.EnvironmentAttributes.CLOUD_HEIGHT,
                ctx.partialTick());
        // The height is made relative to the camera by subtracting the camera's y.
        if (cloudHeight != null && Float.isFinite(cloudHeight))
            out[3] = (float) (cloudHeight - ctx.camera().y);
        return out;
    }

    /**
     * Writes vec4 slot index into four consecutive floats starting at index × 4; slot 2 fills
     * entries 8 to 11.
     */
    private static void putVec(final float[] array, final int index, final Vec3 vec, final float w) {
        array[index * 4] = (float) vec.x;
        array[index * 4 + 1] = (float) vec.y;
        array[index * 4 + 2] = (float) vec.z;
        array[index * 4 + 3] = w;
    }

    // Lazily linked constants, one cell per constant.
    private static final class Linkage {
        /**
         * 32 cells: cell 1 holds the bootstrap handle, cell 0 and cells 2 to 31 hold the 31 text
         * values.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(32);
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps the first result stored; racing callers all receive the same cell
         * contents.
         */
        static Linkage store(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        /**
         * A failed resolution is cached, so every later call throws the same error again.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }
        /**
         * Checks that the bootstrap takes a Lookup first, calls it with all arguments, then
         * converts the result to the expected class in arguments[2] through an identity handle.
         */
        static Object constantValue(final java.lang.invoke.MethodHandle bootstrap,
                                    final Object... arguments) {
            try {
                // Fewer than two parameters, or a first parameter that is not Lookup, fails as a
                // bootstrap error.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object callSite(final java.lang.invoke.MethodHandle bootstrap,
                               final Object... arguments) {
            try {
                final var result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps each reflective exception to the matching LinkageError subclass, falling back to
         * IncompatibleClassChangeError, and keeps the original as the cause.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T) t;
        }
    }

    // Bootstrap that unmasks the constants; the key depends on this class's name.
    private static Object nlf(final java.lang.invoke.MethodHandles.Lookup lookup,
                              final String data, final Class<?> expected, final String masked) {
        // The seed mixes the hash of the lookup class's name with the hash of data, so renaming or
        // moving this class changes every value that this method produces.
        int key = (lookup.lookupClass().getName().hashCode() * 31 + data.hashCode()) ^ 0x9D76F282;
        final char[] chars = masked.toCharArray();
        for (int j = 0; j < chars.length; ++j) {
            // Linear congruential step that wraps on int overflow.
            key = key * 1103515245 + 12345;
            // Each char is XORed with bits 16 to 31 of the current state; the char cast keeps only
            // those 16 bits.
            chars[j] ^= (key >>> 16);
        }
        // Four chars are packed big-endian into a long, or two into an int; any other expected
        // type yields an interned string.
        if (expected == long.class)
            return ((long) chars[0] << 48) | ((long) chars[1] << 32)
                | ((long) chars[2] << 16) | chars[3];
        if (expected == int.class)
            return (chars[0] << 16) | chars[1];
        return new String(chars).intern();
    }

    /**
     * Matches the parameter list of nlf: Lookup, String, Class, String, returning Object.
     */
    private static java.lang.invoke.MethodType linkType() {
        java.lang.Class<?>[] parameters = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.Class.class,
            java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }
    /**
     * Resolves the bootstrap handle once and caches it in cell 1; reflective failures become
     * LinkageErrors, which get() then rethrows on every call.
     */
    private static java.lang.invoke.MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1, java.lang.invoke.MethodHandles.lookup().findStatic(
                    IIIII.class, "", linkType()), null);
            } catch (final ReflectiveOperationException e) {
                linked = Linkage.store(1, null, Linkage.toLinkageError(e));
            } catch (final LinkageError e) {
                linked = Linkage.store(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    /**
     * Resolved on first call and cached in cell 0; it passes the lookup, two string arguments and
     * String.class as the expected type. The LABELS initializer calls this and the next four
     * methods, so a resolution failure appears when the class initialises.
     */
    private static String text0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.store(0, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(0, null, e);
            }
        }
        return (String) linked.get();
    }
    /**
     * From this method on, textN uses cell N + 1, because cell 1 belongs to the bootstrap handle.
     */
    private static String text1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.store(2, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(2, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.store(3, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(3, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.store(4, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(4, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.store(5, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(5, null, e);
            }
        }
        return (String) linked.get();
    }
    /**
     * text5 and text6 are the voice cues that the byte_ timeline plays for the actor.
     */
    private static String text5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.store(6, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(6, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.store(7, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(7, null, e);
            }
        }
        return (String) linked.get();
    }
    /**
     * Name of the generic post pass that do__9 adds.
     */
    private static String text7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.store(8, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(8, null, e);
            }
        }
        return (String) linked.get();
    }
    /**
     * text8 to text12 name the uniforms of the generic pass, in the order they are set.
     */
    private static String text8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.store(9, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(9, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.store(10, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(10, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.store(11, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(11, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.store(12, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(12, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.store(13, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(13, null, e);
            }
        }
        return (String) linked.get();
    }
    /**
     * Its width sets the glow box and the arrow spacing, while text14 is the string actually
     * drawn.
     */
    private static String text13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.store(14, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(14, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text14() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.store(15, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(15, null, e);
            }
        }
        return (String) linked.get();
    }
    /**
     * text15 and text16 are the prefixes joined to the two labels.
     */
    private static String text15() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.store(16, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(16, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text16() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.store(17, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(17, null, e);
            }
        }
        return (String) linked.get();
    }
    /**
     * Name of the beam body pass; text18 to text24 name its seven uniforms.
     */
    private static String text17() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.store(18, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(18, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text18() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.store(19, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(19, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text19() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.store(20, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(20, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text20() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.store(21, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(21, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text21() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.store(22, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(22, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text22() {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.store(23, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(23, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text23() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.store(24, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(24, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text24() {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.store(25, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(25, null, e);
            }
        }
        return (String) linked.get();
    }
    /**
     * Name of the shockwave rings pass; text26 to text30 name its uniforms.
     */
    private static String text25() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.store(26, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(26, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text26() {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.store(27, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(27, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text27() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.store(28, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(28, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text28() {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.store(29, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(29, null, e);
            }
        }
        return (String) linked.get();
    }
    private static String text29() {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.store(30, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(30, null, e);
            }
        }
        return (String) linked.get();
    }
    /**
     * Uses cell 31, the last one in the 32-cell table.
     */
    private static String text30() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.store(31, Linkage.constantValue(linkHandle(),
                    java.lang.invoke.MethodHandles.lookup(), "",
                    String.class, ""),
                    null);
            } catch (final LinkageError e) {
                linked = Linkage.store(31, null, e);
            }
        }
        return (String) linked.get();
    }

}
