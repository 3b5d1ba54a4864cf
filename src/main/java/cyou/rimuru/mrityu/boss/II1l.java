/*
 * Runs a large boss entity, 9 blocks wide and 24 tall, whose barrier, tier, life flags, position
 * and several timers live in a shared store reached through II11.do__8 and keyed by the boss UUID.
 * Local fields mirror that store on the server and stand in for it on the client, where they are
 * filled from spawn data and do__51. restore builds an instance from a BossRecord. tick then
 * refreshes the state every server tick, drives the BossBrain helper, and runs the timed respawn
 * and defeat-and-loot countdowns. Damage runs from hurt to applyDamage and, from tier 4, to
 * handleBossDamage; each path writes the store, re-reads it and sends a hit payload to players.
 * Numeric and text constants are resolved lazily through the Linkage cells and AjR.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.I1I1l;
import cyou.rimuru.mrityu.Il1lI.lII1I;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.tamper.II11;
import cyou.rimuru.mrityu.tamper.IlII.IIII;
import cyou.rimuru.rimulib.net.RimuNet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class II1l extends BaseEntity {
  public static final float WIDTH = 9.0f;
  public static final float HEIGHT = 24.0f;
  public static final float EYE_HEIGHT = 18.11051f;
  public static final double RANGE = 2000.0d;
  /**
   * One sixtieth. applyDamage caps a single hit at base value times this, so a 2000 barrier takes
   * at most about 33.33 per hit and needs at least 60 full hits to empty.
   */
  public static final float TICK_STEP = 0.016666668f;
  public static final float HALF = 0.5f;
  public static final float QUARTER = 0.25f;
  /**
   * These constants, like the linked field initialisers further down, are resolved through Linkage
   * during class initialisation, so a resolution failure surfaces the first time the class is
   * initialised.
   */
  public static final int DEFAULT_TIER = linkedInt0();
  public static final double TWO = 2.0d;
  public static final long DEFAULT_TICK = linkedLong1();
  public static final int MAX_TIER = linkedInt2();
  /**
   * Base armour value in reduceDamage: effective armour starts here and drops by a quarter of the
   * incoming amount.
   */
  private static final float MAX_DAMAGE_CAP = 12.0f;
  private static final float ARMOR_SCALE = 8.0f;
  public static final int STAGE_COUNT = linkedInt3();
  /**
   * Offsets in the boss's own frame, built from the first three entries of each RestPoints array;
   * getDropPos turns FIRST_ANCHOR into a world position for dropped items and experience.
   */
  public static final Vec3 FIRST_ANCHOR = vecOf(cyou.rimuru.mrityu.boss.rig.RestPoints.CROWN_CENTRE);
  public static final Vec3 SECOND_ANCHOR = vecOf(cyou.rimuru.mrityu.boss.rig.RestPoints.BEAM_ANCHOR);
  public static final int FLAG_A = linkedInt4();
  public static final int FLAG_B = linkedInt5();
  public static final int FLAG_C = linkedInt6();
  public static final int FLAG_D = linkedInt7();
  public static final int FLAG_E = linkedInt8();
  public static final int FLAG_F = linkedInt9();
  public static final int FLAG_G = linkedInt10();
  static final int FLAG_H = linkedInt11();
  static final int FLAG_I = linkedInt12();
  static final int FLAG_J = linkedInt13();
  public static final int FLAG_K = linkedInt14();
  public static final float UNIT = 1.0f;
  public static final int FLAG_L = linkedInt15();
  public static final int FLAG_M = linkedInt16();
  /**
   * Client-side values or fallbacks. On the server applyTamperStats overwrites them from
   * tamperState before they are used or written to spawn data.
   */
  private float barrierMax = 2000.0f * UNIT;
  private float barrier = barrierMax;
  private int tier = 1;
  /**
   * -1 means no phase; getPhase passes it to BossEventKind.byOrdinal, and the spawn data writes it
   * shifted up by one.
   */
  private int phaseIndex = -1;
  /**
   * Game time of the last setPhase. restore moves it back by the defeat counter so that a reloaded
   * defeat resumes partway through.
   */
  private long lastPhaseTick;
  private int pendingPhase = -1;
  private int spawnStage;
  private int spawnStageTick;
  /**
   * Start tick used by isRecentlyHit and rageFactor; a negative value turns both off.
   */
  private long nextActionTick = linkedLong17();
  private int targetEntityId = -1;
  private long cooldownTick = linkedLong18();
  /**
   * Bit set: 2 invulnerable, 4 not pickable, 8 rage window, 16 charging mirror, 32 shielded, 64
   * enraged mirror. It is sent as one byte, so only the low eight bits reach clients.
   */
  private int flags;
  private int mode;
  /**
   * Life flags; stageOf maps them to stages 1 to 6.
   */
  private int stateFlags;
  private long storedTick;
  /**
   * Rage windows only start once game time reaches this tick; reset restores it to a linked
   * default.
   */
  private long nextRageTick = linkedLong19();
  /**
   * Set on deflected hits so that wasHitThisTick can report true for the rest of that tick.
   */
  private long lastHitTick = linkedLong20();
  /**
   * Four opaque longs, sent and received in spawn data and read through getExtraData.
   */
  private final long[] extraData = new long[4];
  /**
   * Shares this entity with the brain; tick, the damage paths and defeat handling all call into
   * it.
   */
  private final BossBrain helper = new BossBrain(this);
  private DamageSource deathSource;
  /**
   * Per-tick offset that applyPendingPush adds to the position and then shrinks by 20%.
   */
  private Vec3 pendingPush = Vec3.ZERO;
  private LivingEntity targetEntity;
  /**
   * Holds the catch_ value from when targetEntity was last set; getTargetEntity drops the target
   * 100 ticks later.
   */
  private int targetSetTick = linkedInt21();
  /**
   * Non-null only while tickDefeated is dropping loot, so dropItem can collect the spawned
   * entities for ItemHover.
   */
  private List<ItemEntity> droppedItems;
  private IIII tamperState;
  /**
   * Set by markRespawn and consumed by tick, which either runs respawnBoss or cancels it.
   */
  private boolean pendingRespawn;
  boolean do__21;
  boolean for__6;
  boolean if__8;
  private boolean finalDrop;
  private ServerPlayer respawnPlayer;
  ResourceKey<Level> dimension;
  long dimensionTick;

  /**
   * Needs at least three entries; extra entries are ignored, and a shorter array throws
   * ArrayIndexOutOfBoundsException.
   */
  private static Vec3 vecOf(double[] values) {
    return new Vec3(values[0], values[1], values[2]);
  }

  public II1l(Level level, UUID uuid, int tick) {
    super(level, uuid, tick);
  }

  /**
   * Passing a null level and position makes restore treat the record as a fresh load: an accepted
   * result goes to lIII.keepAccepted, and the record keeps its saved location.
   */
  static II1l create(MinecraftServer server, BossRecord save, int tick) {
    return restore(server, save, tick, (ServerLevel) null, (Vec3) null);
  }

  /**
   * Returns null when the store has no state for this UUID. Otherwise it checks the record,
   * adjusts it, places the boss and derives its mode from the record's hit mode.
   */
  static II1l restore(MinecraftServer server, BossRecord save, int tick, ServerLevel level, Vec3 position) {
    byte[] currentHash = save.toBytes();
    // Checks the record's UUID, revision, bytes and for__2 against the store; 0 is the accepted
    // result, and 2 is reported separately below.
    int result2 = II11.do__8.do__18(save.uuid, save.revision, currentHash, save.for__2);
    IIII state = II11.do__8.do__19(save.uuid);
    if (state == null) {
      return null;
    }
    boolean result = result2 == 0;
    if (result && level == null) {
      lIII.keepAccepted(save);
    }
    // A rejected record is reported, and it is written back to the server unless lIII says a
    // restore is in progress.
    if (!result) {
      TamperWatch.do__19(save.uuid, result2 == 2);
      if (!lIII.isRestoring()) {
        save.saveTo(server);
      }
    }
    // Only an accepted record restored into an explicit level takes that level's dimension and the
    // given position; a rejected one keeps its saved location.
    if (level != null && result) {
      save.dimension = level.dimension();
      save.position = position;
    }
    // Fills any gaps before levelOn and position are read from the record.
    save.fillMissing(server);
    II1l boss = new II1l(save.levelOn(server), save.uuid, tick);
    boss.setPos(save.position);
    boss.setYaw(save.yaw);
    boss.char__2 = save.yaw;
    boss.enum_ = save.yaw;
    boss.tamperState = state;
    // Pushes the starting world and coordinates to the store before any tier is forced.
    boss.syncTamperWorld();
    // A sanctum record whose state is not yet defeated is forced to tier 1. Otherwise a marked
    // tier is reapplied only if it lies between 1 and the state's current tier: marked 3 with
    // current 2 is ignored.
    if (result && save.inSanctum && !state.for_()) {
      II11.do__8.do__26(save.uuid, 1);
    } else if (result && save.markedTier > 0 && save.markedTier <= boss.tamperState.do__2()) {
      II11.do__8.do__26(save.uuid, save.markedTier);
    }
    // Must follow the tier writes above so the local fields and flag bits reflect them.
    boss.applyTamperStats();
    if (boss.isDefeated()) {
      // The counter is clamped to 0 to 240, the defeat window length, and lastPhaseTick is moved
      // back by the same amount. A saved 300 resumes at 240, with the phase started 240 ticks ago.
      boss.extraState = Mth.clamp(save.defeatCounter, 0, 240);
      boss.setPhase(BossEventKind.if_);
      boss.lastPhaseTick -= (long) boss.extraState;
    }
    if (boss.getTier() >= 2) {
      // From tier 2 the action clock sits at tick 0, so isRecentlyHit is long past and rageFactor
      // sits at its full 1.
      boss.nextActionTick = 0L;
    }
    boss.helper.restoreFlags(save.fightStarted, result && save.barrierBroken);
    // Any hit mode other than 1 or 2 becomes 0. Mode 1 survives only for an accepted record for
    // which II11.do__8.int_ still holds; otherwise it drops to 2.
    boss.mode = save.hitMode == 1 || save.hitMode == 2 ? save.hitMode : 0;
    if (boss.mode == 1 && (!result || !II11.do__8.int_(save.uuid))) {
      boss.mode = 2;
    }
    // Set here and whenever the mode changes.
    boss.do__21 = true;
    return boss;
  }

  /**
   * Copies barrier, maximum, tier and life flags from the state, and mirrors charging into bit 16
   * and enraged into bit 64, so the spawn data byte carries them to clients that have no state.
   * Does nothing when the state is null.
   */
  private void applyTamperStats() {
    IIII state = this.tamperState;
    if (state == null) {
      return;
    }
    this.barrierMax = state.if_();
    this.barrier = state.do_();
    this.tier = state.do__2();
    this.stateFlags = state.if__2();
    setFlag(16, state.do__3());
    setFlag(64, isEnraged());
  }

  private void refreshTamperState() {
    // The store may hand back a different state object. That swap is reported, and the local
    // fields are refreshed either way.
    IIII state = II11.do__8.do__19(getUuid());
    if (state != this.tamperState) {
      this.tamperState = state;
      TamperWatch.trespass(linkedString22());
    }
    applyTamperStats();
  }

  /**
   * Sends the current level and coordinates to the store; skipped with no state or outside a
   * server level.
   */
  private void syncTamperWorld() {
    if (this.tamperState == null || !(getLevel() instanceof ServerLevel)) {
      return;
    }
    II11.do__8.do__21(getUuid(), (ServerLevel) getLevel(), getX(), getY(), getZ());
  }

  /**
   * When the state's try_ is false, this only pushes the current location. When it is true, the
   * stored dimension and coordinates win: the entity is moved to them, and each correction is
   * reported.
   */
  void syncTamperDimension() {
    if (this.tamperState == null || !(getLevel() instanceof ServerLevel)) {
      return;
    }
    ServerLevel level = (ServerLevel) getLevel();
    if (!this.tamperState.try_()) {
      syncTamperWorld();
      return;
    }
    // The stored dimension is compared by reference, and the level is switched only if the server
    // can supply that level.
    if (this.tamperState.do__4() != null && this.tamperState.do__4() != level.dimension()) {
      ServerLevel target = level.getServer().getLevel(this.tamperState.do__4());
      if (target != null) {
        this.level = target;
        TamperWatch.trespass(linkedString23());
      }
    }
    // Moves through super.setPos so this class's override cannot re-sync, then also overwrites
    // for_, int_ and new_ and bumps false_.
    if (this.tamperState.do__5() != getX() || this.tamperState.if__4() != getY() || this.tamperState.for__2() != getZ()) {
      super.setPos(this.tamperState.do__5(), this.tamperState.if__4(), this.tamperState.for__2());
      this.for_ = this.tamperState.do__5();
      this.int_ = this.tamperState.if__4();
      this.new_ = this.tamperState.for__2();
      this.false_++;
      TamperWatch.trespass(linkedString24());
    }
  }

  /**
   * After every move the location goes to the store. If try_ then reports a different stored
   * location, the move is undone by snapping back to the stored coordinates.
   */
  @Override
  public void setPos(double x, double y, double z) {
    super.setPos(x, y, z);
    if (this.tamperState == null) {
      return;
    }
    syncTamperWorld();
    if (this.tamperState.try_() && (this.tamperState.do__5() != getX() || this.tamperState.if__4() != getY() || this.tamperState.for__2() != getZ())) {
      super.setPos(this.tamperState.do__5(), this.tamperState.if__4(), this.tamperState.for__2());
    }
  }

  /**
   * Compares the stored dimension key by reference and is false with no state.
   */
  boolean isInDimension(ResourceKey<Level> dimension) {
    return this.tamperState != null && this.tamperState.do__4() == dimension;
  }

  public boolean isTamperLocked() {
    return this.tamperState != null && this.tamperState.if__3();
  }

  boolean hasTamperRecord() {
    return II11.do__8.try_(getUuid());
  }

  boolean isTamperActive() {
    return this.tamperState != null && this.tamperState == II11.do__8.do__19(getUuid());
  }

  @Override
  public int getMaxLife() {
    return 0;
  }

  @Override
  public float getWidth() {
    return 9.0f;
  }

  @Override
  public float getHeight() {
    return 24.0f;
  }

  @Override
  public float getEyeHeight() {
    return 18.11051f;
  }

  @Override
  public boolean canBreakBlocks() {
    return true;
  }

  /**
   * Both checks go through this class's overrides, so a constrained boss stays alive after a
   * removal request, and a defeated one does not.
   */
  @Override
  public boolean isAlive() {
    return !isRemoved() && !isDefeated();
  }

  /**
   * While the store constrains this UUID, the entity reports itself as present even if the base
   * class marked it removed.
   */
  @Override
  public boolean isRemoved() {
    return super.isRemoved() && !isConstrained();
  }

  /**
   * A removal request on a constrained boss is reported through TamperWatch.do__3 instead of being
   * carried out.
   */
  @Override
  public void remove() {
    if (isConstrained()) {
      TamperWatch.do__3(this, linkedString25(), (Entity) null);
    } else {
      super.remove();
    }
  }

  private boolean isConstrained() {
    return this.tamperState != null && II11.do__8.new_(getUuid());
  }

  /**
   * With a state, defeat comes from the store alone. Without one, as on a client, it is a barrier
   * at or below zero.
   */
  public boolean isDefeated() {
    return this.tamperState != null ? this.tamperState.for_() : this.barrier <= 0.0f;
  }

  /**
   * Each stage's value minus its bonus, at least 1. With base 2000, stages 1 to 4 give 1000, 500,
   * 499 and 1.
   */
  public float getDelta(int stage) {
    return Math.max(UNIT, getStageValue(stage) - getStageBonus(stage));
  }

  /**
   * Rounds log2(delta × 1000) to the nearest integer, at least 1, and shifts 1 by it. Delta 1000
   * gives log2(1,000,000) ≈ 19.93, so 1 << 20 = 1,048,576; delta 1 gives 1 << 10 = 1024.
   */
  public long getRoundedPower(int stage) {
    return 1L << (int) Math.max(1L, Math.round(Math.log(getDelta(stage) * 1000.0d) / Math.log(TWO)));
  }

  /**
   * Rounded power over delta, about 1048.58 for delta 1000 and 1024 for delta 1.
   */
  public double getRatio(int stage) {
    return (double) getRoundedPower(stage) / getDelta(stage);
  }

  /**
   * These getters read the state when there is one and fall back to the local fields otherwise, so
   * on the server they stay correct even before applyTamperStats runs.
   */
  public float getBarrierMax() {
    return this.tamperState != null ? this.tamperState.if_() : this.barrierMax;
  }

  public float getBaseValue() {
    return getBarrierMax();
  }

  public float getBarrier() {
    return this.tamperState != null ? this.tamperState.do_() : this.barrier;
  }

  public int getTier() {
    return this.tamperState != null ? this.tamperState.do__2() : this.tier;
  }

  public long getCooldownTick() {
    return this.cooldownTick;
  }

  public boolean isShielded() {
    return (this.flags & 32) != 0;
  }

  /**
   * Without a state, bit 64 decides. With one, the boss is enraged only in mode 1 and while the
   * state's new_ holds.
   */
  public boolean isEnraged() {
    if (this.tamperState == null) {
      return (this.flags & 64) != 0;
    }
    return this.mode == 1 && this.tamperState.new_();
  }

  /**
   * 1 when enraged, 0 for mode 0, and 2 for everything else, including mode 1 while not enraged.
   */
  int getHitMode() {
    return isEnraged() ? 1 : (this.mode == 0) ? 0 : 2;
  }

  /**
   * Raises mode 0 to 1 when the store's int_ reports true, unless l11I.do__7 says otherwise; it
   * never leaves mode 2.
   */
  void updateModeFromState() {
    if (!l11I.do__7(linkedString26()) && this.mode == 0 && II11.do__8.int_(getUuid())) {
      this.mode = 1;
      this.do__21 = true;
    }
  }

  /**
   * One-way drop from mode 1 to 2, logged; applyDamage calls it whenever a player causes a barrier
   * loss.
   */
  void downgradeMode() {
    if (this.mode != 1) {
      return;
    }
    this.mode = 2;
    this.do__21 = true;
    TamperWatch.do_.info(linkedString27());
  }

  public boolean hasFlagFour() {
    return (this.flags & 4) != 0;
  }

  /**
   * Any of three sources blocks damage: bit 2, the window after a phase start, or defeat.
   */
  public boolean isInvulnerable() {
    return (this.flags & 2) != 0 || isRecentlyHit() || isDefeated();
  }

  /**
   * Valid indices are 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
   */
  public long getExtraData(int index) {
    return this.extraData[index];
  }

  /**
   * Stage 1 gives half the base value, stage 2 a quarter, stage 3 exactly 1, and every other stage
   * 0.
   */
  public float getStageBonus(int stage) {
    float value;
    switch (stage) {
      case 1:
        value = getBaseValue() * HALF;
        break;
      case 2:
        value = getBaseValue() * QUARTER;
        break;
      case 3:
        value = UNIT;
        break;
      default:
        value = 0.0f;
        break;
    }
    return value;
  }

  /**
   * Stage 1 or lower gives the full base value; any higher stage gives the previous stage's bonus,
   * so with base 2000 stages 2, 3 and 4 give 1000, 500 and 1.
   */
  public float getStageValue(int stage) {
    return stage <= 1 ? getBaseValue() : getStageBonus(stage - 1);
  }

  public BossEventKind getPhase() {
    return BossEventKind.byOrdinal(this.phaseIndex);
  }

  public long getLastPhaseTick() {
    return this.lastPhaseTick;
  }

  public int getPendingPhase() {
    return this.pendingPhase;
  }

  public int getSpawnStage() {
    return this.spawnStage;
  }

  public int getSpawnStageTick() {
    return this.spawnStageTick;
  }

  public long getNextActionTick() {
    return this.nextActionTick;
  }

  public int getTargetEntityId() {
    return this.targetEntityId;
  }

  /**
   * A null phase stores -1. The pending trigger is always cleared here, so callers must set it
   * afterwards.
   */
  void setPhase(BossEventKind next) {
    this.phaseIndex = next == null ? -1 : next.ordinal();
    this.lastPhaseTick = getLevel().getGameTime();
    this.pendingPhase = -1;
  }

  /**
   * The phase has to be set first, because setPhase clears pendingPhase.
   */
  void setPendingPhase(int triggerTick) {
    setPhase(BossEventKind.goto_);
    this.pendingPhase = triggerTick;
  }

  /** The spell the boss hits with (BossDamageHelper): the event it acts through gives its power. */
  BossDamageHelper.Spell getSpell() {
    return new BossDamageHelper.Spell(this);
  }

  /**
   * The game time is narrowed to int, which is also what the spawn data writes as a VarInt.
   */
  void setSpawnStage(int stage) {
    this.spawnStage = stage;
    this.spawnStageTick = (int) getLevel().getGameTime();
  }

  /**
   * A null target stores -1, the same no-entity sentinel that the spawn data shifts by one.
   */
  void setTargetEntity(Entity target) {
    this.targetEntityId = target == null ? -1 : target.getId();
  }

  /**
   * Fails with no change when the store's byte_ refuses. Otherwise it restarts the action clock,
   * which opens the isRecentlyHit window, and marks a pending respawn.
   */
  boolean startPhaseOne() {
    if (!II11.do__8.byte_(getUuid())) {
      return false;
    }
    applyTamperStats();
    this.nextActionTick = getLevel().getGameTime();
    this.cooldownTick = linkedLong28();
    IllI.markPendingRespawn(this);
    return true;
  }

  /**
   * Requested tiers are clamped to 1 to 4 before reaching the store. The spawn stage resets to 0,
   * and the record is synced.
   */
  void startPhaseTwo(int to) {
    II11.do__8.do__26(getUuid(), Mth.clamp(to, 1, 4));
    applyTamperStats();
    this.nextActionTick = getLevel().getGameTime();
    this.cooldownTick = linkedLong29();
    setSpawnStage(0);
    IllI.syncRecord(this);
  }

  /**
   * Stamps the current game time unless l11I.do__7 blocks it.
   */
  void touchCooldown() {
    if (l11I.do__7(linkedString30())) {
      return;
    }
    this.cooldownTick = getLevel().getGameTime();
  }

  /**
   * Sets or clears the given bits; the same guard pattern can block it, in which case
   * applyTamperStats's mirroring is skipped too.
   */
  void setFlag(int value, boolean on) {
    if (l11I.do__7(linkedString31())) {
      return;
    }
    this.flags = on ? (this.flags | value) : (this.flags & ~value);
  }

  public int getStateFlags() {
    return this.tamperState != null ? this.tamperState.if__2() : this.stateFlags;
  }

  /**
   * With a state the value comes from store slot 2, defaulting to 0; the local field is only the
   * fallback.
   */
  public long getStoredTick() {
    return this.tamperState != null ? II11.do__8.do__43(getUuid(), 2, 0L) : this.storedTick;
  }

  /**
   * Writes both the store slot and the local copy, so the fallback stays in step.
   */
  private void setStoredTick(long tick) {
    II11.do__8.do__44(getUuid(), 2, tick);
    this.storedTick = tick;
  }

  /**
   * Store slot 3 holds the tick of the last counted or deflected hit. applyDamage ignores hits
   * that arrive within a linked number of ticks after it.
   */
  private long getRageTick() {
    return II11.do__8.do__43(getUuid(), 3, linkedLong32());
  }

  private void setRageTick(long tick) {
    II11.do__8.do__44(getUuid(), 3, tick);
  }

  public boolean hasFlagEight() {
    return (this.flags & 8) != 0;
  }

  public boolean isCharging() {
    return this.tamperState != null ? this.tamperState.do__3() : (this.flags & 16) != 0;
  }

  public int getStage() {
    return stageOf(getStateFlags());
  }

  /**
   * Under 16 gives 1, under 32 gives 2, under 48 gives 3, under 60 gives 4, under 64 gives 5, and
   * 64 or more gives 6; for example 50 maps to 4.
   */
  public static int stageOf(int life) {
    if (life >= 64) {
      return 6;
    }
    return life < 16 ? 1 : (life < 32 ? 2 : (life < 48 ? 3 : (life < 60 ? 4 : 5)));
  }

  /**
   * Opens the next rage window only after the given delay from now.
   */
  void setNextRageTick(int delay) {
    if (l11I.if_(linkedString33())) {
      return;
    }
    this.nextRageTick = getLevel().getGameTime() + delay;
  }

  public boolean wasHitThisTick() {
    return this.lastHitTick == getLevel().getGameTime();
  }

  /**
   * Resets the store's record, then the stored tick, the rage window start and bit 8.
   */
  void reset() {
    if (l11I.if_(linkedString34())) {
      return;
    }
    II11.do__8.if__5(getUuid());
    applyTamperStats();
    setStoredTick(0L);
    this.nextRageTick = linkedLong35();
    setFlag(8, false);
  }

  /**
   * Damage path from tier 4. While charging, only decision 3 lands, as a fixed loss of 1.
   * Otherwise decision 4 drops the hit, 0 deflects it, and any other value counts it as a hit with
   * no barrier loss; 2 also ends rage.
   */
  private boolean handleBossDamage(ServerLevel level1, DamageSource source1, ServerPlayer player1, Vec3 direction1, long gameTime, boolean propagate, boolean superweapon) {
    if (SanctumDimension.isDamageImmune(this)) {
      return false;
    }
    Entity sourceEntity = source1.getEntity();
    if (isCharging()) {
      // The brain can refuse charge hits at this game time before the store is asked at all.
      if (this.helper.ignoresChargeHitsAt(gameTime)) {
        return false;
      }
      int result = decideHit(player1, propagate, superweapon);
      if (result != 3) {
        return false;
      }
      setRageTick(gameTime);
      playHit(level1, source1, UNIT, 3, direction1);
      this.helper.onChargeHit(player1);
      return true;
    }
    // No decision is asked for, and the hit is deflected, while game time is before the stored
    // tick, while the brain deflects, or when III1.onPlayerHurt claims the source. A counted hit
    // can push the stored tick ahead, so the hits after it deflect until that tick passes.
    int decision = (gameTime >= getStoredTick() && !this.helper.deflectsHitsAt(gameTime) && !III1.onPlayerHurt(this, source1)) ? decideHit(player1, propagate, superweapon) : 0;
    // Re-reads the state, because decideHit may have changed it.
    applyTamperStats();
    if (decision == 4) {
      return false;
    }
    // Decision 0 deflects the hit and knocks the attacker back.
    if (decision == 0) {
      setRageTick(gameTime);
      this.lastHitTick = gameTime;
      playHit(level1, source1, 0.0f, 4, direction1);
      knockbackSource(source1);
      this.helper.hitBook().onDeflected(sourceEntity, gameTime);
      return false;
    }
    setRageTick(gameTime);
    this.class_ = 10;
    if (sourceEntity instanceof LivingEntity) {
      this.targetEntity = (LivingEntity) sourceEntity;
      this.targetSetTick = this.catch_;
    }
    // Once game time reaches nextRageTick, the stored tick becomes now plus a linked delay plus 0
    // to 80 random ticks, and bit 8 turns on.
    if (gameTime >= this.nextRageTick) {
      setStoredTick(gameTime + linkedLong36() + getRandom().nextInt(81));
      setFlag(8, true);
    }
    playHit(level1, source1, 0.0f, 7, direction1);
    this.helper.onHitBy(sourceEntity);
    IIl1.onPlayerDamaged(this, sourceEntity, source1, false);
    // Decision 2 clears the window set just above, and bit 8, and tells the brain rage has ended.
    if (decision == 2) {
      setStoredTick(0L);
      setFlag(8, false);
      this.helper.onRageEnded();
    }
    IllI.syncRecord(this);
    return true;
  }

  /**
   * Normal hits ask the store for a decision. Hits on the superweapon path always return 4, which
   * handleBossDamage discards.
   */
  private int decideHit(ServerPlayer player, boolean propagate, boolean superweapon) {
    if (!superweapon) {
      return II11.do__8.do__24(getUuid(), player, propagate);
    }
    getStateFlags();
    isCharging();
    getUuid();
    return 4;
  }

  /**
   * Recomputed each tick: bit 8 is on only from tier 4, when not charging and before the stored
   * tick.
   */
  private void updateRageFlag(long gameTime) {
    setFlag(8, getTier() >= 4 && !isCharging() && gameTime < getStoredTick());
  }

  /**
   * Only a player who dealt the hit directly and is not a spectator is thrown. It applies within
   * 34 blocks horizontally, pushing straight away from the boss at speed 3.2 with an upward speed
   * of 1.
   */
  private void knockbackSource(DamageSource source) {
    if (!(source.getDirectEntity() instanceof Player)) {
      return;
    }
    Player player = (Player) source.getDirectEntity();
    if (source.getEntity() != player || player.isSpectator()) {
      return;
    }
    Vec3 playerPosition = player.position().subtract(position());
    if (playerPosition.horizontalDistance() > 34.0d * UNIT) {
      return;
    }
    Vec3 direction = new Vec3(playerPosition.x, 0.0d, playerPosition.z);
    // A player almost exactly above the centre, with squared distance under 0.0001, is thrown
    // along +X instead of being normalised from a near-zero vector.
    Vec3 unit = direction.lengthSqr() < 1.0E-4d * UNIT ? new Vec3(UNIT, 0.0d, 0.0d) : direction.normalize();
    player.setDeltaMovement(unit.x * 3.2d, UNIT, unit.z * 3.2d);
    player.syncVelocity = true;
    // The motion packet makes the client apply the throw at once.
    if (player instanceof ServerPlayer) {
      ((ServerPlayer) player).connection.send(new ClientboundSetEntityMotionPacket(player));
    }
    player.fallDistance = 0.0f;
    // Resets fall distance and gives 60 ticks of Slow Falling at level I, not ambient, with no
    // particles but with the icon, so the landing does no harm.
    player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
  }

  /**
   * True for a linked number of ticks after the action clock is set, as by startPhaseOne or
   * startPhaseTwo; a negative clock disables it.
   */
  public boolean isRecentlyHit() {
    long actionTick = getNextActionTick();
    return actionTick >= 0 && getLevel().getGameTime() - actionTick < linkedLong37();
  }

  public BossBrain getHelper() {
    return this.helper;
  }

  /**
   * Fetches the state using the current player factor, then pushes location and refreshes the
   * local fields, in that order.
   */
  void syncTamperState() {
    this.tamperState = II11.do__8.do__17(getUuid(), findPlayerFactor());
    syncTamperWorld();
    applyTamperStats();
  }

  @Override
  public void tick() {
    // Client instances stop after the base tick; everything below needs the store.
    super.tick();
    if (!(getLevel() instanceof ServerLevel)) {
      return;
    }
    ServerLevel level = (ServerLevel) getLevel();
    II11.do__8.do__22(getUuid());
    // A swapped state is reported, and a null one stops the tick.
    refreshTamperState();
    if (this.tamperState == null) {
      return;
    }
    // A pending respawn is cancelled and reported if the state's if__3 has gone false. Otherwise
    // it waits until the store's case_ allows respawnBoss.
    if (this.pendingRespawn) {
      if (!this.tamperState.if__3()) {
        ServerPlayer trigger = this.respawnPlayer;
        this.pendingRespawn = false;
        this.respawnPlayer = null;
        TamperWatch.trespass(linkedString38());
        TamperWatch.do__5(level.getServer(), this, linkedString39(), null, trigger);
      } else if (II11.do__8.case_(getUuid())) {
        respawnBoss(level, this.respawnPlayer);
      }
    }
    // A defeated boss only runs the defeat countdown, with no brain, rage or movement updates.
    if (isDefeated()) {
      tickDefeated(level);
      return;
    }
    // If the brain thinks the boss is defeated but the state's if__3 does not agree, the brain's
    // defeat is undone and reported.
    if (this.helper.isDefeated() && !this.tamperState.if__3()) {
      this.helper.undoDefeat();
      TamperWatch.trespass(linkedString40());
    }
    // Every 20 catch_ ticks, one second, the store receives the current player factor.
    if (this.catch_ % 20 == 0) {
      II11.do__8.if__6(getUuid(), findPlayerFactor());
    }
    this.helper.tick(level);
    updateRageFlag(level.getGameTime());
    applyPendingPush();
    // A boss more than 8 blocks below the world floor is lifted back onto the surface.
    if (getY() < getLevel().getMinY() - 8.0d) {
      resetToSafeSpot();
    }
  }

  @Override
  public void interpolateTick() {
    // Advances the defeat counter once per interpolation step while defeated.
    super.interpolateTick();
    if (isDefeated()) {
      this.extraState++;
    }
  }

  /**
   * Samples the 3 by 3 grid of columns at offsets -5, 0 and 5, since ceil(4.5) = 5, and takes the
   * highest motion-blocking, non-leaf height, never below the world floor. It adds 2, plus up to 6
   * from tier 2 scaled by rageFactor.
   */
  public double findSafeY(double x, double z) {
    int minY = getLevel().getMinY();
    int extent = Mth.ceil(4.5d);
    for (int dx = -extent; dx <= extent; dx += extent) {
      for (int dz = -extent; dz <= extent; dz += extent) {
        minY = Math.max(minY, getLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x) + dx, Mth.floor(z) + dz));
      }
    }
    return minY + TWO + (getTier() >= 2 ? 6.0d * rageFactor() : 0.0d);
  }

  /**
   * Ramps from 0 to 1 over 20 ticks, starting a linked delay after the action clock; a negative
   * clock gives 0.
   */
  private double rageFactor() {
    long actionTick = getNextActionTick();
    if (actionTick < 0) {
      return 0.0d;
    }
    return Mth.clamp((getLevel().getGameTime() - actionTick - linkedLong41()) / 20.0d, 0.0d, 1.0d);
  }

  /**
   * Moves by the push, then scales it by 0.8, so (1, 0, 0) moves 1, then 0.8, then 0.64. It is
   * never reset to zero here, so it stops only when set again.
   */
  private void applyPendingPush() {
    Vec3 push = this.pendingPush;
    if (push.lengthSqr() > 0.0d) {
      setPos(getX() + push.x, getY() + push.y, getZ() + push.z);
    }
    this.pendingPush = push.scale(0.8d);
  }

  /**
   * Replaces, not adds to, the pending push, unless l11I.do__7 blocks it.
   */
  void setPendingPush(Vec3 push) {
    if (l11I.do__7(linkedString42())) {
      return;
    }
    this.pendingPush = push;
  }

  /**
   * Clears the push after the move so leftover momentum cannot carry the boss past the target.
   */
  void knockbackTo(Vec3 target) {
    setPos(target);
    setPendingPush(Vec3.ZERO);
  }

  /**
   * The vector goes to teleportTo as given, not added to the current position, and the pending
   * push is then cleared.
   */
  public void pushBy(Vec3 delta) {
    teleportTo(delta);
    setPendingPush(Vec3.ZERO);
  }

  /**
   * Picking needs the boss alive, bits 4 and 32 clear, a ticking chunk, an acceptable tick rate
   * and no running defeat sequence in lIII.
   */
  @Override
  public boolean isPickable() {
    return isAlive() && !hasFlagFour() && !isShielded() && isSpaceClear() && isLightOk() && !lIII.isDefeatRunning();
  }

  private boolean isLightOk() {
    return IllI.isTickRateOk(getLevel());
  }

  /**
   * Non-server levels always pass.
   */
  private boolean isSpaceClear() {
    return !(getLevel() instanceof ServerLevel) || IllI.isChunkTicking((ServerLevel) getLevel(), blockPosition());
  }

  @Override
  public boolean hurt(ServerLevel level, DamageSource source1, float amount, Vec3 direction1) {
    return hurt(level, source1, amount, direction1, false);
  }

  /**
   * Both overloads land in applyDamage with superweapon false, unless l11I.do__7 blocks the hit.
   */
  @Override
  public boolean hurt(ServerLevel level1, DamageSource source1, float amount1, Vec3 direction1, boolean propagate) {
    if (l11I.do__7(linkedString43())) {
      return false;
    }
    return applyDamage(level1, source1, amount1, direction1, propagate, false);
  }

  /**
   * Order matters. Kill damage is reported and refused; NaN or non-positive amounts, and void
   * damage, are refused, the latter after a lift to safety. Invulnerable, removed or immune
   * states, and the per-hit cooldown, refuse next. Tier 4 and up branches to handleBossDamage;
   * below that, the amount is reduced, capped and sent to the store.
   */
  private boolean applyDamage(ServerLevel level1, DamageSource source1, float amount1, Vec3 direction1, boolean propagate1, boolean superweapon) {
    if (source1.is(DamageTypes.GENERIC_KILL)) {
      TamperWatch.do__3(this, linkedString44(), source1.getEntity());
      return false;
    }
    if (Float.isNaN(amount1) || amount1 <= 0.0f) {
      return false;
    }
    if (source1.is(DamageTypes.FELL_OUT_OF_WORLD)) {
      resetToSafeSpot();
      return false;
    }
    if (isInvulnerable() || isRemoved() || getHelper().isImmune()) {
      return false;
    }
    long gameTime = level1.getGameTime();
    // Hits within a linked number of ticks after the last stamped hit are ignored.
    if (gameTime - getRageTick() < linkedLong45()) {
      return false;
    }
    int currentStage = getTier();
    Entity sourceEntity = source1.getEntity();
    ServerPlayer player = sourceEntity instanceof ServerPlayer ? (ServerPlayer) sourceEntity : null;
    if (currentStage >= 4) {
      return handleBossDamage(level1, source1, player, direction1, gameTime, propagate1, superweapon);
    }
    // On the superweapon path, fire damage never lands below tier 4.
    if (superweapon && source1.is(DamageTypeTags.IS_FIRE)) {
      return false;
    }
    // A source claimed by III1 is deflected without knockback but still stamps the cooldown and
    // wasHitThisTick.
    if (III1.onPlayerHurt(this, source1)) {
      setRageTick(gameTime);
      this.lastHitTick = gameTime;
      playHit(level1, source1, 0.0f, 4, direction1);
      return false;
    }
    float damage = amount1;
    float reduced = reduceDamage(source1, damage, currentStage);
    // Caps the reduced amount at base value over 60. With base 2000, a raw 40 reduces to 36.16 and
    // is then capped to about 33.33.
    float incoming = Math.min(reduced, getBaseValue() * TICK_STEP);
    float before = getBarrier();
    if (superweapon) {
      getUuid();
    } else {
      II11.do__8.do__23(getUuid(), player, incoming, propagate1);
    }
    applyTamperStats();
    // The real loss is read back from the store, since it may apply less than requested; a failed
    // comparison also rejects NaN.
    float loss = before - getBarrier();
    if (!(loss > 0.0f)) {
      return false;
    }
    if (player != null) {
      downgradeMode();
    }
    // Whether the store's try_ holds after the hit selects kind 3 and later triggers the brain's
    // barrier-broken handling.
    boolean bossBroken = II11.do__8.try_(getUuid());
    playHitSound(level1, source1);
    setRageTick(gameTime);
    // Full means the loss reached the per-hit cap, within 0.001 for float error.
    boolean fullHit = loss >= getBaseValue() * TICK_STEP - 0.001f;
    int method = bossBroken ? 3 : (fullHit ? 1 : 0);
    playHit(level1, source1, loss, method, direction1);
    this.helper.onHitBy(source1.getEntity());
    IIl1.onPlayerDamaged(this, source1.getEntity(), source1, fullHit);
    if (bossBroken) {
      this.helper.onBarrierBroken(level1);
    }
    return true;
  }

  /**
   * Sends a hit payload to players. Zero-loss calls pass only for kinds 4 and 7, the deflect and
   * counted-without-loss cases; any positive loss is also recorded in the brain's hit book.
   */
  private void playHit(ServerLevel level1, DamageSource source1, float loss, int armor1, Vec3 direction) {
    if (loss <= 0.0f && armor1 != 4 && armor1 != 7) {
      return;
    }
    if (loss > 0.0f) {
      this.helper.hitBook().onBarrierHit(source1.getEntity(), loss);
    }
    AABB hitbox = makeBoundingBox();
    Vec3 source = source1.getSourcePosition();
    // A projectile-style source, whose direct entity differs from the owner, is aimed from the
    // projectile's box centre. Otherwise the owner's eyes are used, and the damage source position
    // is the last fallback.
    if (source1.getDirectEntity() != null && source1.getDirectEntity() != source1.getEntity()) {
      source = source1.getDirectEntity().getBoundingBox().getCenter();
    } else if (source1.getEntity() != null) {
      source = source1.getEntity().getEyePosition();
    }
    Vec3 center = hitbox.getCenter().add(0.0d, hitbox.getYsize() * 0.15d, 0.0d);
    // A given direction is moved 10% toward the centre. Otherwise the source point is clamped into
    // the hitbox, 2 above the bottom and 1 below the top, then moved 35% toward the centre. With
    // neither, the centre raised by 15% of the height, 3.6 for a 24-high box, is used.
    Vec3 anchor = direction != null ? direction.lerp(center, 0.1d) : source != null ? new Vec3(Mth.clamp(source.x, hitbox.minX, hitbox.maxX), Mth.clamp(source.y, hitbox.minY + 2.0d, hitbox.maxY - 1.0d), Mth.clamp(source.z, hitbox.minZ, hitbox.maxZ)).lerp(center, 0.35d) : center;
    int attacker = source1.getEntity() != null ? source1.getEntity().getId() : -1;
    I1I1l payload = new I1I1l(getId(), attacker, loss, (float) anchor.x, (float) anchor.y, (float) anchor.z, armor1);
    for (ServerPlayer target : level1.players()) {
      // IlII.do__5 decides per player which players receive the payload.
      if (IlII.do__5(this, target)) {
        RimuNet.send(target, payload);
      }
    }
  }

  /**
   * From tier 4, and for armour-bypassing damage other than player attacks, arrows and tridents,
   * the amount passes unchanged. Otherwise armour is 12 minus a quarter of the amount, clamped to
   * 2.4 to 20, and the amount is scaled by (1 − armour/25). A hit of 8 gives armour 10 and returns
   * 4.8; a hit of 40 gives armour 2.4 and returns 36.16.
   */
  public static float reduceDamage(DamageSource source, float amount, int currentStage) {
    boolean allowedArmor = source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.ARROW) || source.is(DamageTypes.TRIDENT);
    if (currentStage >= 4 || (source.is(DamageTypeTags.BYPASSES_ARMOR) && !allowedArmor)) {
      return amount;
    }
    float effectiveArmor = Mth.clamp(MAX_DAMAGE_CAP - amount / 4.0f, 2.4f, 20.0f);
    return amount * (UNIT - (effectiveArmor / 25.0f));
  }

  /**
   * Records the target and syncs the record before the sound lookup, so a null sound only skips
   * playback.
   */
  private void playHitSound(ServerLevel level1, DamageSource source1) {
    this.class_ = 10;
    if (source1.getEntity() instanceof LivingEntity) {
      this.targetEntity = (LivingEntity) source1.getEntity();
      this.targetSetTick = this.catch_;
    }
    IllI.syncRecord(this);
    SoundEvent sound = BossHurtSound.sound();
    if (sound == null) {
      return;
    }
    // Volume 10 with pitch 1 plus or minus 0.2, from the difference of two random floats.
    level1.playSound((Player) null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, 10.0f, (getRandom().nextFloat() - getRandom().nextFloat()) * 0.2f + UNIT);
  }

  /**
   * A target expires when it dies or when more than 100 catch_ ticks have passed since it was set.
   */
  public LivingEntity getTargetEntity() {
    if (this.targetEntity != null && (!this.targetEntity.isAlive() || this.catch_ - this.targetSetTick > 100)) {
      this.targetEntity = null;
    }
    return this.targetEntity;
  }

  /**
   * Requires the same level and an eye-to-eye distance of at most 128. Servers use LineOfSight;
   * other levels ray-trace against block colliders while ignoring fluids.
   */
  public boolean hasLineOfSight(Entity target) {
    if (target.level() != getLevel()) {
      return false;
    }
    Vec3 source = getEyePosition();
    Vec3 targetEye = target.getEyePosition();
    if (source.distanceTo(targetEye) > 128.0d) {
      return false;
    }
    return (getLevel() instanceof ServerLevel) ? LineOfSight.isClear((ServerLevel) getLevel(), source, targetEye) : getLevel().clip(new ClipContext(source, targetEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
  }

  /**
   * Keeps x and z and takes the higher of the safe height and 8 above the world floor, then
   * cancels any pending push.
   */
  private void resetToSafeSpot() {
    setPos(new Vec3(getX(), Math.max(findSafeY(getX(), getZ()), getLevel().getMinY() + 8.0d), getZ()));
    setPendingPush(Vec3.ZERO);
  }

  /**
   * Ignored when the boss is not alive or the guard blocks it. A respawn is only flagged while the
   * state's if__3 holds, but the player is stored either way.
   */
  void markRespawn(ServerPlayer player) {
    if (!isAlive() || l11I.do__7(linkedString46())) {
      return;
    }
    this.pendingRespawn = this.tamperState != null && this.tamperState.if__3();
    this.respawnPlayer = player;
  }

  /**
   * Clears the pending respawn and invulnerability bit 2, stamps the hit cooldown with a linked
   * tick and builds a player-attack or magic source. It sends a kind 3 hit of loss 1, with no
   * direction, and logs.
   */
  private void respawnBoss(ServerLevel level1, ServerPlayer trigger2) {
    this.pendingRespawn = false;
    this.respawnPlayer = null;
    applyTamperStats();
    setFlag(2, false);
    setRageTick(linkedLong47());
    DamageSource source = trigger2 != null ? level1.damageSources().playerAttack(trigger2) : level1.damageSources().magic();
    this.class_ = 10;
    IllI.syncRecord(this);
    // Only takes effect if the boss is defeated at this point.
    setDeathSource(source);
    playHit(level1, source, UNIT, 3, (Vec3) null);
    MrityuDemo.LOGGER.info(linkedString48());
  }

  public void do__50(int tier, float newBarrier, float newMax, int newFlags) {
    do__51(tier, newBarrier, newMax, newFlags, -1);
  }

  /**
   * Client-only update of the local fields. The maximum is kept at least 1, the tier is clamped to
   * 1 to 4 and the barrier kept at least 0; do__50's action tick of -1 disables isRecentlyHit and
   * rageFactor.
   */
  public void do__51(int tier1, float barrier1, float barrierMax1, int flags1, int actionTick) {
    if (!isClientSide()) {
      return;
    }
    this.barrierMax = Math.max(UNIT, barrierMax1);
    this.tier = Mth.clamp(tier1, 1, 4);
    this.flags = flags1;
    this.nextActionTick = actionTick;
    this.barrier = Math.max(0.0f, barrier1);
  }

  /**
   * Counts non-spectator players within 64 blocks, 4096 squared. 0 or 1 player gives 2000, 3 give
   * 4000, and 5 or more reach the cap of 6000.
   */
  private float findPlayerFactor() {
    int nearby = 0;
    for (Player player : getLevel().players()) {
      if (!player.isSpectator() && player.distanceToSqr(getX(), getY(), getZ()) <= 4096.0d) {
        nearby++;
      }
    }
    return (float) (2000.0d * Math.min(3.0d, 1.0d + 0.5d * Math.max(0, nearby - 1)));
  }

  /**
   * The store applies the amount; the local fields and the record are then refreshed in that
   * order.
   */
  void applyHeal(float amount) {
    II11.do__8.do__25(getUuid(), amount);
    applyTamperStats();
    IllI.syncRecord(this);
  }

  /**
   * Ignored unless the boss is already defeated. It resets the defeat counter to 0 and tells the
   * brain.
   */
  private void setDeathSource(DamageSource source) {
    if (!isDefeated()) {
      return;
    }
    this.deathSource = source;
    this.extraState = 0;
    this.helper.onDefeatBegun();
  }

  /**
   * The counter rises by one per tick up to 240 and is frozen while a drop is pending. From 236,
   * with hasLoot false and the store's char_ true, a drop is armed; it runs only once lIII reports
   * no defeat sequence.
   */
  private void tickDefeated(ServerLevel level) {
    this.extraState = this.finalDrop ? this.extraState : Math.min(this.extraState + 1, 240);
    if (this.extraState >= 236 && !hasLoot() && II11.do__8.char_(getUuid())) {
      this.finalDrop = true;
    }
    if (this.finalDrop) {
      IllI.markPendingRespawn(this);
    }
    // The drop list exists only during these calls, so every dropItem call made here is collected
    // for ItemHover; 500 experience spawns at the same rotated anchor.
    if (this.finalDrop && !lIII.isDefeatRunning()) {
      this.finalDrop = false;
      this.droppedItems = new ArrayList<>();
      dropItem(level, new ItemStack(lII1I.if__2));
      BossLoot.drop(level, this);
      ItemHover.spawn(level, this, this.droppedItems);
      ExperienceOrb.award(level, getDropPos(FIRST_ANCHOR), 500);
      this.droppedItems = null;
      IllI.markPendingSave(this);
      IllI.syncRecord(this);
    }
    // The boss is removed only at the full 240 ticks, after hasLoot reports true and with no drop
    // pending.
    if (this.extraState >= 240 && hasLoot() && !this.finalDrop && !isRemoved()) {
      finishDefeat(level);
    }
  }

  boolean hasLoot() {
    return this.tamperState != null && this.tamperState.int_();
  }

  /**
   * Spawns at the rotated FIRST_ANCHOR with the standard pickup delay, and records the item only
   * while a drop is in progress.
   */
  public ItemEntity dropItem(ServerLevel level1, ItemStack stack) {
    Vec3 spawn = getDropPos(FIRST_ANCHOR);
    ItemEntity entity = new ItemEntity(level1, spawn.x, spawn.y, spawn.z, stack);
    entity.setDefaultPickUpDelay();
    level1.addFreshEntity(entity);
    if (this.droppedItems != null) {
      this.droppedItems.add(entity);
    }
    return entity;
  }

  /**
   * Blocked by the guard or when the store's else_ refuses. Otherwise it notifies the brain, l111
   * and l1ll, saves the record and removes the entity, a removal that remove() can still turn
   * down.
   */
  private void finishDefeat(ServerLevel level) {
    if (l11I.do__7(linkedString49()) || !II11.do__8.else_(getUuid())) {
      return;
    }
    this.helper.onGone();
    l111.do__19(this);
    l1ll.restoreFromTamper(level.getServer(), getUuid());
    IllI.saveRecord(this);
    remove();
  }

  public DamageSource getDeathSource() {
    return this.deathSource;
  }

  /**
   * The write order must match readAdditional field for field.
   */
  @Override
  public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
    // Refreshes the fields from the state first, so the spawn data reflects the store, not stale
    // local copies.
    applyTamperStats();
    buffer.writeFloat(this.barrierMax);
    buffer.writeFloat(this.barrier);
    buffer.writeByte(this.tier);
    // Fields that can be -1 are written plus one, so the sentinel goes out as 0 rather than as a
    // negative VarInt or VarLong.
    buffer.writeVarInt(this.phaseIndex + 1);
    buffer.writeVarLong(this.lastPhaseTick);
    buffer.writeVarInt(this.pendingPhase + 1);
    buffer.writeByte(this.spawnStage);
    buffer.writeVarInt(this.spawnStageTick);
    buffer.writeVarLong(this.nextActionTick + 1);
    buffer.writeVarInt(this.targetEntityId + 1);
    buffer.writeVarLong(this.cooldownTick + 1);
    // These four values go out as single bytes and come back as signed bytes, so they have to fit
    // in 0 to 127 to survive unchanged.
    buffer.writeByte(this.flags);
    buffer.writeByte(this.stateFlags);
    // Goes out without an offset, unlike the tick fields around it.
    buffer.writeVarLong(getStoredTick());
    for (long data : this.extraData) {
      buffer.writeLong(data);
    }
  }

  /**
   * Reverses the plus-one shifts from writeSpawnData, so 0 on the wire becomes -1 again.
   */
  @Override
  protected void readAdditional(RegistryFriendlyByteBuf buffer) {
    this.barrierMax = buffer.readFloat();
    this.barrier = buffer.readFloat();
    this.tier = buffer.readByte();
    this.phaseIndex = buffer.readVarInt() - 1;
    this.lastPhaseTick = buffer.readVarLong();
    this.pendingPhase = buffer.readVarInt() - 1;
    this.spawnStage = buffer.readByte();
    this.spawnStageTick = buffer.readVarInt();
    this.nextActionTick = buffer.readVarLong() - 1;
    this.targetEntityId = buffer.readVarInt() - 1;
    this.cooldownTick = buffer.readVarLong() - 1;
    this.flags = buffer.readByte();
    this.stateFlags = buffer.readByte();
    this.storedTick = buffer.readVarLong();
    for (int i = 0; i < this.extraData.length; i++) {
      this.extraData[i] = buffer.readLong();
    }
  }

  /**
   * Rotates the offset by the entity's else_ angle around the current position.
   */
  public Vec3 getDropPos(Vec3 offset) {
    return rotateOffset(position(), this.else_, offset);
  }

  /**
   * Standard rotation in the x-z plane by yaw degrees, with y added unrotated. At yaw 90, cos is 0
   * and sin is 1, so offset (1, 0, 0) lands at (x, y, z + 1).
   */
  public static Vec3 rotateOffset(Vec3 origin, float yaw, Vec3 offset) {
    double rad = Math.toRadians(yaw);
    double cos = Math.cos(rad);
    double sin = Math.sin(rad);
    return new Vec3(origin.x + offset.x * cos - offset.z * sin, origin.y + offset.y, origin.z + offset.x * sin + offset.z * cos);
  }

  /**
   * The block position whose y is the column's motion-blocking, non-leaf height at x and z.
   */
  public BlockPos getSurfacePos(double x, double z) {
    return BlockPos.containing(x, getLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z)), z);
  }

  // Decodes an encoded constant; resolved reflectively by the linkage bootstrap.
  private static Object AjR(MethodHandles.Lookup lookup, String probe, Class kind, String encoded) {
    // The key is the class-name hash times 31 plus the probe hash, then XORed with a fixed mask.
    // Each char is XORed with the top 16 bits of a linear congruential step (multiplier
    // 1103515245, increment 12345) applied before each char.
    int seed = lookup.lookupClass().getName().hashCode() * 31 + probe.hashCode() ^ 0x9c9b2b43;
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      seed = (seed * 1103515245) + 12345;
      chars[index] = (char) (chars[index] ^ (seed >>> 16));
    }
    // A long is packed from the first four chars, 16 bits each, with the first char highest; an
    // int is packed from the first two. Shorter input throws ArrayIndexOutOfBoundsException.
    if (kind == Long.TYPE) {
      return Long.valueOf((((long) chars[0]) << 48) | (((long) chars[1]) << 32) | (((long) chars[2]) << 16) | ((long) chars[3]));
    }
    if (kind == Integer.TYPE) {
      return Integer.valueOf((chars[0] << 16) | chars[1]);
    }
    // Any other kind yields the whole decoded text as an interned string.
    return new String(chars).intern();
  }

  /**
   * Each linked accessor checks its own cell in Linkage.cells and fills it on first use. A
   * LinkageError is stored in the cell too, so every later call rethrows that same error instead
   * of retrying.
   */
  private static int linkedInt0() {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  /**
   * Cell 1 holds the method handle shared by all the accessors, found on this class with the type
   * from linkageType0. Reflection failures become a stored LinkageError through Linkage.failure.
   */
  private static MethodHandle linkageHandle0() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(II1l.class, "", linkageType0()), (LinkageError) null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches AjR's signature: (Lookup, String, Class, String) returning Object.
   */
  private static MethodType linkageType0() {
    Class<?>[] parameters = new Class[4];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = Class.class;
    parameters[3] = String.class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Long accessors box through the same path and unbox the Long; a cell holding another type fails
   * with ClassCastException.
   */
  private static long linkedLong1() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static int linkedInt2() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt3() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt4() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt5() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt6() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt7() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt8() {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt9() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt10() {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt11() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt12() {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt13() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt14() {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt15() {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  private static int linkedInt16() {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  /**
   * Cell numbers run one above the accessor suffix, because cell 1 holds the handle: this one uses
   * cell 18.
   */
  private static long linkedLong17() {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static long linkedLong18() {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static long linkedLong19() {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static long linkedLong20() {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static int linkedInt21() {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", int.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    return ((Integer) linked.get()).intValue();
  }

  /**
   * String accessors return the stored object cast to String.
   */
  private static String linkedString22() {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString23() {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString24() {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString25() {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(26, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString26() {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(27, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString27() {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(28, null, error);
      }
    }
    return (String) linked.get();
  }

  private static long linkedLong28() {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(29, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static long linkedLong29() {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(30, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static String linkedString30() {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(31, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString31() {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(32, null, error);
      }
    }
    return (String) linked.get();
  }

  private static long linkedLong32() {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(33, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static String linkedString33() {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(34, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString34() {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(35, null, error);
      }
    }
    return (String) linked.get();
  }

  private static long linkedLong35() {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(36, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static long linkedLong36() {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.keep(37, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(37, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static long linkedLong37() {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.keep(38, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(38, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static String linkedString38() {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(39, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString39() {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(40, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString40() {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.keep(41, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(41, null, error);
      }
    }
    return (String) linked.get();
  }

  private static long linkedLong41() {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage.keep(42, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(42, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static String linkedString42() {
    Linkage linked = Linkage.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage.keep(43, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(43, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString43() {
    Linkage linked = Linkage.cells.get(44);
    if (linked == null) {
      try {
        linked = Linkage.keep(44, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(44, null, error);
      }
    }
    return (String) linked.get();
  }

  private static String linkedString44() {
    Linkage linked = Linkage.cells.get(45);
    if (linked == null) {
      try {
        linked = Linkage.keep(45, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(45, null, error);
      }
    }
    return (String) linked.get();
  }

  private static long linkedLong45() {
    Linkage linked = Linkage.cells.get(46);
    if (linked == null) {
      try {
        linked = Linkage.keep(46, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(46, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static String linkedString46() {
    Linkage linked = Linkage.cells.get(47);
    if (linked == null) {
      try {
        linked = Linkage.keep(47, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(47, null, error);
      }
    }
    return (String) linked.get();
  }

  private static long linkedLong47() {
    Linkage linked = Linkage.cells.get(48);
    if (linked == null) {
      try {
        linked = Linkage.keep(48, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", long.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(48, null, error);
      }
    }
    return ((Long) linked.get()).longValue();
  }

  private static String linkedString48() {
    Linkage linked = Linkage.cells.get(49);
    if (linked == null) {
      try {
        linked = Linkage.keep(49, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(49, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * Uses cell 50, the last of the 51 cells.
   */
  private static String linkedString49() {
    Linkage linked = Linkage.cells.get(50);
    if (linked == null) {
      try {
        linked = Linkage.keep(50, Linkage.constant(linkageHandle0(), MethodHandles.lookup(), "", String.class, ""), (LinkageError) null);
      } catch (LinkageError error) {
        linked = Linkage.keep(50, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * An immutable pair of value and error stored in a shared cell, with at most one filled for each
   * cell in use.
   */
  private static final class Linkage {
    /**
     * 51 cells, indices 0 to 50, matching the accessors above; any other index throws.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(51);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first value stored in a cell wins. A thread that loses the race returns the stored
     * winner, so every caller sees the same value or error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Rethrows the stored error if there is one, otherwise returns the value.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Runs a bootstrap and requires a CallSite whose target type equals arguments[2], throwing
     * ClassCastException or WrongMethodTypeException otherwise. Errors pass through, and any other
     * throwable is wrapped in BootstrapMethodError.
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

    /**
     * Accepts only handles with at least two parameters and Lookup first. The result goes through
     * identity(kind), so a result of the wrong type fails there. Non-Error throwables become a
     * BootstrapMethodError, which the callers catch and store.
     */
    static Object constant(MethodHandle bootstrap, MethodHandles.Lookup lookup, String probe, Class kind, String marker) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity(kind).invoke(bootstrap.invokeWithArguments(lookup, probe, kind, marker));
        }
        throw new BootstrapMethodError();
      }
      catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the exception type picks
     * the error, with IncompatibleClassChangeError as the default, and the original cause, or the
     * exception itself, becomes its cause.
     */
    static LinkageError failure(ReflectiveOperationException source) {
      if (source.getCause() instanceof LinkageError) {
        return (LinkageError) source.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(source.getMessage());
      if (source instanceof IllegalAccessException) error = new IllegalAccessError(source.getMessage());
      if (source instanceof NoSuchMethodException) error = new NoSuchMethodError(source.getMessage());
      if (source instanceof NoSuchFieldException) error = new NoSuchFieldError(source.getMessage());
      error.initCause(source.getCause() == null ? source : source.getCause());
      return error;
    }

    /**
     * Rethrows any throwable without a checked-exception declaration, because the cast to T is
     * erased; it never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
  }
}
