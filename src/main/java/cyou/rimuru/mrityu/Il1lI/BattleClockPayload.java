/*
 * Sends a boss fight's clock from server to client. The six scalars are written as VarInts in
 * declaration order, followed by the players and extra arrays, each as a length and then its
 * elements; read mirrors write field for field.
 */
package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server to client: the battle clock of one boss fight (its variant, boss id, start tick, the server tick now,
 * the fight tick or -1, the phase), the entity ids of its living players and the variant's extra values.
 */
public record BattleClockPayload(int variant, int bossId, int startTick, int now, int fightTick, int phase, int[] players,
        int[] extra) implements CustomPacketPayload {
    public static final Type<BattleClockPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "battle_clock"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BattleClockPayload> CODEC = CustomPacketPayload.codec(
        BattleClockPayload::write,
        BattleClockPayload::read
    );

    /**
     * The reads follow write's order: six VarInts, then players, then extra.
     */
    private static BattleClockPayload read(RegistryFriendlyByteBuf buf) {
        return new BattleClockPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
            buf.readVarInt(), readInts(buf), readInts(buf));
    }

    /**
     * The length prefix sets the array size, so a stream written as 2, 5, 9 yields {5, 9}.
     */
    private static int[] readInts(RegistryFriendlyByteBuf buf) {
        int[] values = new int[buf.readVarInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = buf.readVarInt();
        }
        return values;
    }

    /**
     * Both players and extra must be non-null, since values.length is read before anything is
     * written.
     */
    private static void writeInts(RegistryFriendlyByteBuf buf, int[] values) {
        buf.writeVarInt(values.length);
        for (int value : values) {
            buf.writeVarInt(value);
        }
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(variant);
        buf.writeVarInt(bossId);
        buf.writeVarInt(startTick);
        buf.writeVarInt(now);
        // A fightTick of -1 still round-trips, because VarInt encodes a negative int in five
        // bytes.
        buf.writeVarInt(fightTick);
        buf.writeVarInt(phase);
        writeInts(buf, players);
        writeInts(buf, extra);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
