package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client to server: the player attacks the boss entity entityId at the point (x, y, z). */
public record I1lIl(int entityId, float x, float y, float z) implements CustomPacketPayload {
    public static final Type<I1lIl> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "attack_boss"));
    public static final StreamCodec<RegistryFriendlyByteBuf, I1lIl> CODEC = CustomPacketPayload.codec(
        I1lIl::write,
        I1lIl::read
    );

    private static I1lIl read(RegistryFriendlyByteBuf buf) {
        return new I1lIl(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
    }

    public int getEntityId() { return entityId; }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
