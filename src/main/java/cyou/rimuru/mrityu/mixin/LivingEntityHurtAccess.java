package cyou.rimuru.mrityu.mixin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reaches the parts of a living entity's damage handling that the pools (boss.l1ll, boss.BossHealth)
 * replay when they take a hit in place of health.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityHurtAccess {
    @Accessor("dead")
    boolean mrityu$dead();

    @Invoker("playHurtSound")
    void mrityu$playHurtSound(DamageSource source);

    @Invoker("resolveMobResponsibleForDamage")
    void mrityu$resolveMob(DamageSource source);

    @Invoker("resolvePlayerResponsibleForDamage")
    Player mrityu$resolvePlayer(DamageSource source);

    @Accessor("lastDamageSource")
    void mrityu$setLastDamageSource(DamageSource source);

    @Accessor("lastDamageStamp")
    void mrityu$setLastDamageStamp(long stamp);

    @Invoker("getDeathSound")
    SoundEvent mrityu$deathSound();
}
