package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client: an effect of a player's stint, its kind and value, and the player it comes from and where. */
public record I1l1l(int entityId, int kind, int data, float x, float y, float z) implements CustomPacketPayload {
    public static final Type<I1l1l> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "stint_effect"));
    public static final StreamCodec<RegistryFriendlyByteBuf, I1l1l> CODEC = CustomPacketPayload.codec(
        I1l1l::write,
        I1l1l::read
    );

    private static I1l1l read(RegistryFriendlyByteBuf buf) {
        return new I1l1l(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readFloat(),
            buf.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeVarInt(kind);
        buf.writeVarInt(data);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
    }

    public int getEntityId() { return entityId; }
    public int getKind() { return kind; }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
