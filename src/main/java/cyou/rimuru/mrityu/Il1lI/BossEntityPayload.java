package cyou.rimuru.mrityu.Il1lI;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server to client: one tracked boss entity. Mode 0 adds it, 1 updates it, 2 updates it after its
 * flag changed, REMOVE drops it; data holds the entity's own spawn and state bytes.
 */
public record BossEntityPayload(int id, int kind, int mode, UUID uuid, double x, double y, double z, float yaw, byte[] data)
        implements CustomPacketPayload {
    public static final int REMOVE = 3;
    public static final Type<BossEntityPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "boss_entity"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BossEntityPayload> CODEC = CustomPacketPayload.codec(
        BossEntityPayload::write,
        BossEntityPayload::read
    );

    /** The packet that removes entity {@code id} of {@code kind} from a client. */
    public static BossEntityPayload removal(int id, int kind) {
        return new BossEntityPayload(id, kind, REMOVE, new UUID(0L, 0L), 0.0, 0.0, 0.0, 0.0F, new byte[0]);
    }

    private static BossEntityPayload read(RegistryFriendlyByteBuf buf) {
        int id = buf.readVarInt();
        int kind = buf.readVarInt();
        int mode = buf.readByte();
        UUID uuid = buf.readUUID();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float yaw = buf.readFloat();
        byte[] data = new byte[buf.readVarInt()];
        buf.readBytes(data);
        return new BossEntityPayload(id, kind, mode, uuid, x, y, z, yaw, data);
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeVarInt(kind);
        buf.writeByte(mode);
        buf.writeUUID(uuid);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.writeVarInt(data.length);
        buf.writeBytes(data);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
