/*
 * Carries one signal-effect update from the server to the client as a custom payload. Write puts
 * the six fields on the buffer in a fixed order, and read takes them back in that same order, so
 * the two must change together. CODEC joins the pair, and TYPE names the channel.
 */
package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client: the signal effect's remaining ticks (0 ends it), the boss it belongs to, where it started and whether it stays silent. */
public record BossPacket(int state, int bossId, double x, double y, double z, boolean silent) implements CustomPacketPayload {
    public static final Type<BossPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "signal"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BossPacket> CODEC = CustomPacketPayload.codec(
        BossPacket::write,
        BossPacket::read
    );

    private static BossPacket read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads run in the order write
        // wrote them: state, bossId, x, y, z, silent.
        return new BossPacket(buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // A VarInt keeps small values short: a state of 20 takes one byte, while each coordinate
        // below always takes eight.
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
