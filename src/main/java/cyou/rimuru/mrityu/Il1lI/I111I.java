package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client: the signal effect's remaining ticks (0 ends it), the boss it belongs to, where it started and whether it stays silent. */
public record I111I(int state, int bossId, double x, double y, double z, boolean silent) implements CustomPacketPayload {
    public static final Type<I111I> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "signal"));
    public static final StreamCodec<RegistryFriendlyByteBuf, I111I> CODEC = CustomPacketPayload.codec(
        I111I::write,
        I111I::read
    );

    private static I111I read(RegistryFriendlyByteBuf buf) {
        return new I111I(buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(state);
        buf.writeVarInt(bossId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeBoolean(silent);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
