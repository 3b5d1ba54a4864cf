// Stand-in for rimulib's ErasePolicy (the maker's library, not available): how Erasure hits: the damage type
// of the hit, and the damage type of the death when the hit is lethal.
package cyou.rimuru.rimulib.erase;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public record ErasePolicy(ResourceKey<DamageType> damage, ResourceKey<DamageType> death) {
    /** A policy whose lethal hit unmakes the target: it dies and is taken out of the level. */
    public static ErasePolicy unmake(ResourceKey<DamageType> damage, ResourceKey<DamageType> death) {
        return new ErasePolicy(damage, death);
    }
}
