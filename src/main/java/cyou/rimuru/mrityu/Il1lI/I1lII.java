package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client: an event of some kind and value that befell the entity entityId, sent by sourceId. */
public record I1lII(int sourceId, int entityId, int kind, int value) implements CustomPacketPayload {
    public static final Type<I1lII> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "entity_event"));
    public static final StreamCodec<RegistryFriendlyByteBuf, I1lII> CODEC = CustomPacketPayload.codec(
        I1lII::write,
        I1lII::read
    );

    private static I1lII read(RegistryFriendlyByteBuf buf) {
        return new I1lII(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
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
