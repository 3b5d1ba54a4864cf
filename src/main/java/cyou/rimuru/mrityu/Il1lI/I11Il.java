package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client payload type registered at start; it carries no values. */
public record I11Il() implements CustomPacketPayload {
    public static final Type<I11Il> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "i11il"));
    public static final StreamCodec<RegistryFriendlyByteBuf, I11Il> CODEC = CustomPacketPayload.codec(
        I11Il::write,
        I11Il::read
    );

    private static I11Il read(RegistryFriendlyByteBuf buf) {
        return new I11Il();
    }

    private void write(RegistryFriendlyByteBuf buf) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
