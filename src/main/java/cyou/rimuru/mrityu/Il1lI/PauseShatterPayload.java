/*
 * Sends a server-to-client signal carried entirely by its type: nothing is written or read, so
 * only the id crosses the wire.
 */
package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client payload type registered at start; it carries no values. */
public record PauseShatterPayload() implements CustomPacketPayload {
    /**
     * The wire id is mrityu:i11il rather than a name built from the class, and the client matches
     * the payload on that id.
     */
    public static final Type<PauseShatterPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "i11il"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PauseShatterPayload> CODEC = CustomPacketPayload.codec(
        PauseShatterPayload::write,
        PauseShatterPayload::read
    );

    private static PauseShatterPayload read(RegistryFriendlyByteBuf buf) {
        // Decoding ignores the buffer and returns a fresh empty record.
        return new PauseShatterPayload();
    }

    private void write(RegistryFriendlyByteBuf buf) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
