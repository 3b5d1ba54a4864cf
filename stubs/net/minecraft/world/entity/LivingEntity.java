// Stand-in for Minecraft's LivingEntity: health (in the synched data), effects, hurt timers, held and used items, combat record.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public static final EntityDataAccessor<Float> DATA_HEALTH_ID = new EntityDataAccessor<>(9);

    private final List<MobEffectInstance> activeEffects = new ArrayList<>();
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float maxHealth = 20.0F;
    private float absorptionAmount;
    private boolean dead;
    private boolean fallFlying;
    protected ItemStack mainHandItem = ItemStack.EMPTY;
    protected ItemStack offhandItem = ItemStack.EMPTY;
    protected ItemStack useItem = ItemStack.EMPTY;

    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    /** Ticks during which further damage is ignored. */
    public int damageCooldownTime;
    public float yBodyRot;
    public float yHeadRot;
    protected DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        entityData.define(DATA_HEALTH_ID, maxHealth);
    }

    // ---- health ----

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth())));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float absorptionAmount) {
        this.absorptionAmount = Math.max(0.0F, absorptionAmount);
    }

    /** No attribute raises the absorption cap in the stand-in. */
    public float getMaxAbsorption() {
        return 0.0F;
    }

    /** No armour or modifiers in the stand-in: the value is the attribute's default. */
    public double getAttributeValue(Attribute attribute) {
        return attribute.getDefaultValue();
    }

    public int getArmorValue() {
        return 0;
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        lastDamageSource = source;
    }

    // The target of mixin.LivingEntityHooksMixin; the game calls it.
    /** Damage on the server: no armour, effects or cooldown in the stand-in; the health drops and the entity dies at zero. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || amount <= 0.0F) return false;
        lastDamageSource = source;
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    /** Pushes the entity away from (x, z) by the given strength. */
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        double length = Math.sqrt(x * x + z * z);
        if (strength <= 0.0 || length < 1.0E-5) return;
        double dx = x / length * strength;
        double dz = z / length * strength;
        setDeltaMovement(getDeltaMovement().x / 2.0 - dx, getDeltaMovement().y, getDeltaMovement().z / 2.0 - dz);
    }

    /** Shows the hurt direction on the client; the stand-in has no client view. */
    public void indicateDamage(double x, double z) {
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void stopFallFlying() {
        fallFlying = false;
    }

    /** The stand-in has no blocks to climb. */
    public boolean onClimbable() {
        return false;
    }

    // ---- effects ----

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects;
    }

    private MobEffectInstance findEffect(Holder<MobEffect> effect) {
        for (MobEffectInstance instance : activeEffects) {
            if (instance.getEffect().value() == effect.value()) return instance;
        }
        return null;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return findEffect(effect) != null;
    }

    public boolean addEffect(MobEffectInstance instance) {
        removeEffect(instance.getEffect());
        return activeEffects.add(instance);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(findEffect(effect));
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    // ---- held and used items ----

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }

    public ItemStack getOffhandItem() {
        return offhandItem;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getMainHandItem();
    }

    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    /** The item being used, or else the one in the main hand. */
    public ItemStack getActiveItem() {
        return isUsingItem() ? useItem : getMainHandItem();
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public void startUsingItem(InteractionHand hand) {
        useItem = getItemInHand(hand);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
    }

    // The stand-in draws no swing.
    public void swing(InteractionHand hand) {
    }
}
