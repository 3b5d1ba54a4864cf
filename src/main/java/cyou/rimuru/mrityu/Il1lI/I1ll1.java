package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client to server: the dead player asks to respawn; it carries nothing. */
public record I1ll1() implements CustomPacketPayload {
    public static final Type<I1ll1> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "respawn"));
    public static final StreamCodec<RegistryFriendlyByteBuf, I1ll1> CODEC = CustomPacketPayload.codec(
        I1ll1::write,
        I1ll1::read
    );

    private static I1ll1 read(RegistryFriendlyByteBuf buf) {
        return new I1ll1();
    }

    private void write(RegistryFriendlyByteBuf buf) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
