/*
 * Sends a client-to-server signal whose meaning is the payload type alone: write puts nothing in
 * the buffer and read consumes nothing, so only the type id crosses the wire.
 */
package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client to server payload type registered at start; it carries no values. */
public record I11l1() implements CustomPacketPayload {
    /**
     * The id mrityu:i11l1 must be registered identically on both sides for the signal to be
     * decoded.
     */
    public static final Type<I11l1> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "i11l1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, I11l1> CODEC = CustomPacketPayload.codec(
        I11l1::write,
        I11l1::read
    );

    private static I11l1 read(RegistryFriendlyByteBuf buf) {
        // Each decode yields a new empty record, and all such records are equal to one another.
        return new I11l1();
    }

    private void write(RegistryFriendlyByteBuf buf) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
