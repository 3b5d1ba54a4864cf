// Stand-in for rimulib's Erasure (the maker's library, not available): one hit per target, past every guard
// of the target; a lethal one kills the target and takes it out of the level. The target stays held (not hit
// again) until let go.
package cyou.rimuru.rimulib.erase;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class Erasure {
    private static final Set<LivingEntity> HELD = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private Erasure() {
    }

    /** Hits the target for the amount with the policy's damage type; attacker may be null. */
    public static void hit(ErasePolicy policy, ServerLevel level, LivingEntity target, Entity attacker, float amount) {
        if (!HELD.add(target)) {
            return;
        }
        Registry<DamageType> types = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        DamageSource hit = new DamageSource(types.getOrThrow(policy.damage()), attacker, attacker);
        target.getCombatTracker().recordDamage(hit, amount);
        float health = target.getHealth() - amount;
        if (health > 0F) {
            target.setHealth(health);
            return;
        }
        target.setHealth(0F);
        target.die(new DamageSource(types.getOrThrow(policy.death()), attacker, attacker));
        target.discard();
    }

    /** Drops the hold on the target, so that it can be hit again. */
    public static void letGo(LivingEntity target) {
        HELD.remove(target);
    }
}
