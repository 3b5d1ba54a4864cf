/*
 * Sends a single request code from the client to the server. Write and read agree on one VarInt,
 * and CODEC pairs them under the TYPE identifier.
 */
package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client to server: a request code from the player's client (the server acts on code 1 only). */
public record ClientRequestPayload(int code) implements CustomPacketPayload {
    public static final Type<ClientRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "client_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientRequestPayload> CODEC = CustomPacketPayload.codec(
        ClientRequestPayload::write,
        ClientRequestPayload::read
    );

    private static ClientRequestPayload read(RegistryFriendlyByteBuf buf) {
        return new ClientRequestPayload(buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // A VarInt takes one byte for codes 0 to 127, so code 1 goes out as a single byte.
        buf.writeVarInt(code);
    }

    public int getCode() { return code; }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
