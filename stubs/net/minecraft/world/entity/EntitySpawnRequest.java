// Stand-in for Minecraft's EntitySpawnRequest: why an entity is created, passed to EntityType.create.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean flag) {
}
