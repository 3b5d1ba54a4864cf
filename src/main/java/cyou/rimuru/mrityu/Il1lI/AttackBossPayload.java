/*
 * Carries a player's hit on a boss from client to server. The codec writes the entity id as a
 * VarInt and then the three float coordinates, and read takes them back in that same order.
 */
package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client to server: the player attacks the boss entity entityId at the point (x, y, z). */
public record AttackBossPayload(int entityId, float x, float y, float z) implements CustomPacketPayload {
    /**
     * Both sides must register this same type id, so the packet can be matched to this payload's
     * codec.
     */
    public static final Type<AttackBossPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "attack_boss"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AttackBossPayload> CODEC = CustomPacketPayload.codec(
        AttackBossPayload::write,
        AttackBossPayload::read
    );

    /**
     * The fields are read in exactly the order write puts them; swapping two reads would, for
     * example, take y for x.
     */
    private static AttackBossPayload read(RegistryFriendlyByteBuf buf) {
        return new AttackBossPayload(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
    }

    /**
     * These getters give the same values as the record's own accessors.
     */
    public int getEntityId() { return entityId; }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
