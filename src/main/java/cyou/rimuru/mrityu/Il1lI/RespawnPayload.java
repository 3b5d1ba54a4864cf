/*
 * Defines the empty respawn request sent from client to server: a type under the "mrityu"
 * namespace and a stream codec whose writer puts nothing on the buffer and whose reader builds a
 * new instance without reading.
 */
package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client to server: the dead player asks to respawn; it carries nothing. */
public record RespawnPayload() implements CustomPacketPayload {
    public static final Type<RespawnPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "respawn"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RespawnPayload> CODEC = CustomPacketPayload.codec(
        RespawnPayload::write,
        RespawnPayload::read
    );

    private static RespawnPayload read(RegistryFriendlyByteBuf buf) {
        // Nothing is read, so any field added later needs matching writes and reads in the same
        // order.
        return new RespawnPayload();
    }

    private void write(RegistryFriendlyByteBuf buf) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
