package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client payload type registered at start; it carries no values. */
public record I11II() implements CustomPacketPayload {
    public static final Type<I11II> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "i11ii"));
    public static final StreamCodec<RegistryFriendlyByteBuf, I11II> CODEC = CustomPacketPayload.codec(
        I11II::write,
        I11II::read
    );

    private static I11II read(RegistryFriendlyByteBuf buf) {
        return new I11II();
    }

    private void write(RegistryFriendlyByteBuf buf) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
