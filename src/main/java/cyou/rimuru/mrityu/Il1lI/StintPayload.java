package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server to client: the player's stint as the client shows it (tamper.IIll.IIlI, in the same order): whether it is
 * active, the dose, the tick it is ready, the charges and their most, the lunge and hold ticks, the shown overflow and
 * its end tick, the stun end tick and the drain.
 */
public record StintPayload(boolean active, int dose, int readyAt, int charges, int maxCharges, int lungeAt, int holdUntil,
                    int overflow, int overflowUntil, int stunUntil, int drain) implements CustomPacketPayload {
    public static final Type<StintPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "stint"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StintPayload> CODEC = CustomPacketPayload.codec(
        StintPayload::write,
        StintPayload::read
    );

    private static StintPayload read(RegistryFriendlyByteBuf buf) {
        return new StintPayload(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.writeVarInt(dose);
        buf.writeVarInt(readyAt);
        buf.writeVarInt(charges);
        buf.writeVarInt(maxCharges);
        buf.writeVarInt(lungeAt);
        buf.writeVarInt(holdUntil);
        buf.writeVarInt(overflow);
        buf.writeVarInt(overflowUntil);
        buf.writeVarInt(stunUntil);
        buf.writeVarInt(drain);
    }

    public boolean isActive() { return active; }
    public int getDose() { return dose; }
    public int getReadyAt() { return readyAt; }
    public int getCharges() { return charges; }
    public int getLungeAt() { return lungeAt; }
    public int getOverflow() { return overflow; }
    public int getOverflowUntil() { return overflowUntil; }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
