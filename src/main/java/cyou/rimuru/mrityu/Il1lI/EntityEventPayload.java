/*
 * Carries one entity event from the server to the client. Write puts four VarInts on the buffer
 * and read takes them back in the same order, so a change to one side needs the same change to the
 * other. CODEC pairs them, and TYPE names the channel. The getters expose three of the fields, and
 * sourceId is read through the record's own accessor.
 */
package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client: an event of some kind and value that befell the entity entityId, sent by sourceId. */
public record EntityEventPayload(int sourceId, int entityId, int kind, int value) implements CustomPacketPayload {
    public static final Type<EntityEventPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "entity_event"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EntityEventPayload> CODEC = CustomPacketPayload.codec(
        EntityEventPayload::write,
        EntityEventPayload::read
    );

    private static EntityEventPayload read(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the four reads fill sourceId, entityId, kind
        // and value in wire order.
        return new EntityEventPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(sourceId);
        buf.writeVarInt(entityId);
        buf.writeVarInt(kind);
        buf.writeVarInt(value);
    }

    public int getEntityId() { return entityId; }
    public int getKind() { return kind; }
    public int getValue() { return value; }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
