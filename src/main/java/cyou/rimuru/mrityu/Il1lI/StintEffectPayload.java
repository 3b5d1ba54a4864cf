/*
 * Carries one stint effect from server to client: the source entity id, a kind, a value and a
 * position. The codec writes the three ints as variable-length ints and the three coordinates as
 * floats, and the reader takes them back in that same order.
 */
package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client: an effect of a player's stint, its kind and value, and the player it comes from and where. */
public record StintEffectPayload(int entityId, int kind, int data, float x, float y, float z) implements CustomPacketPayload {
    public static final Type<StintEffectPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "stint_effect"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StintEffectPayload> CODEC = CustomPacketPayload.codec(
        StintEffectPayload::write,
        StintEffectPayload::read
    );

    private static StintEffectPayload read(RegistryFriendlyByteBuf buf) {
        // Arguments follow write's order, entity id, kind, data, then x, y, z; swapping two fields
        // of the same type would misassign them with no error.
        return new StintEffectPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readFloat(),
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
