// Stand-in for Minecraft's DamageType: message id, difficulty scaling and food exhaustion of a kind of damage.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, DamageScaling scaling, float exhaustion) {
}
