// Stand-in for Minecraft's AttackRange: how far an item reaches, for survival and creative players.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public record AttackRange(float minRange, float maxRange, float minCreativeRange, float maxCreativeRange,
        float hitboxMargin, float mobFactor) {

    private static boolean creative(LivingEntity entity) {
        return entity instanceof Player player && player.isCreative();
    }

    private double effectiveMinRange(LivingEntity entity) {
        return creative(entity) ? minCreativeRange : minRange;
    }

    public double effectiveMaxRange(LivingEntity entity) {
        return creative(entity) ? maxCreativeRange : maxRange;
    }

    /** Whether the box, grown by the hitbox margin, lies within reach of the entity's eyes. */
    public boolean isInRange(LivingEntity entity, AABB box, double baseMaxRange) {
        double distance = Math.sqrt(box.inflate(hitboxMargin).distanceToSqr(entity.getEyePosition()));
        return distance >= effectiveMinRange(entity) && distance <= Math.max(baseMaxRange, effectiveMaxRange(entity));
    }
}
