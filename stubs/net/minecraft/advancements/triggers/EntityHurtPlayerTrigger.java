// Stand-in for Minecraft's EntityHurtPlayerTrigger: fired when a player is hurt; the stand-in has no advancements to grant.
package net.minecraft.advancements.triggers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public class EntityHurtPlayerTrigger {
    public void trigger(ServerPlayer player, DamageSource source, float dealt, float taken, boolean blocked) {
    }
}
