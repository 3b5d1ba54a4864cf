// Stand-in for Minecraft's CombatTracker: the damage a mob has taken, for its death message.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private final List<DamageSource> entries = new ArrayList<>();

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    /**
     * The damage amount is dropped here, while Minecraft's tracker stores it with each entry.
     */
    public void recordDamage(DamageSource source, float damage) {
        entries.add(source);
    }

    public Component getDeathMessage() {
        if (entries.isEmpty()) return Component.translatable("death.attack.generic", mob.getDisplayName());
        return entries.getLast().getLocalizedDeathMessage(mob);
    }
}
