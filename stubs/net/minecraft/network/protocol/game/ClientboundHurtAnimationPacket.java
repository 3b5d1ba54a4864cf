// Stand-in for Minecraft's ClientboundHurtAnimationPacket: tells clients to play an entity's hurt animation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.LivingEntity;

public record ClientboundHurtAnimationPacket(int id) implements Packet {
    public ClientboundHurtAnimationPacket(LivingEntity entity) {
        this(entity.getId());
    }
}
