/*
 * Carries one fight's target list from server to client as a custom payload. Encoding writes a
 * fixed header first, then the optional target as a presence flag plus UUID, then a
 * length-prefixed run of per-entity records. read and write must keep exactly the same field order
 * and widths, since nothing in the stream marks where one field ends. uuids, ids and kinds are
 * parallel arrays, and positions holds three ints per entry.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server to client: a fight's tracked entities near the player (nearest first, positions in eighths of a
 * block, kind 0 for players), how many it tracks, the player's flags and the current target (null, id -1 when none).
 */
public record FightTargetsPayload(int fightId, int count, int flags, UUID target, int targetId, int targetX, int targetY,
        int targetZ, UUID[] uuids, int[] ids, int[] positions, byte[] kinds) implements CustomPacketPayload {
    /**
     * The id mrityu:fight_targets is what both sides match the payload on, so the same TYPE must
     * be registered on client and server.
     */
    public static final Type<FightTargetsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "fight_targets"));
    /**
     * The codec is the only way in or out, because read and write are private.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FightTargetsPayload> CODEC = CustomPacketPayload.codec(
        FightTargetsPayload::write,
        FightTargetsPayload::read
    );

    private static FightTargetsPayload read(RegistryFriendlyByteBuf buf) {
        int fightId = buf.readVarInt();
        // count travels apart from the entry arrays, so it can differ from the number of entries
        // actually sent.
        int count = buf.readVarInt();
        int flags = buf.readVarInt();
        UUID target = buf.readBoolean() ? buf.readUUID() : null;
        // targetId and the three target coordinates are always present, even when the target UUID
        // is absent.
        int targetId = buf.readVarInt();
        int targetX = buf.readInt();
        int targetY = buf.readInt();
        int targetZ = buf.readInt();
        // size comes from the buffer and sets all four array lengths; positions gets size * 3
        // ints.
        int size = buf.readVarInt();
        UUID[] uuids = new UUID[size];
        int[] ids = new int[size];
        int[] positions = new int[size * 3];
        byte[] kinds = new byte[size];
        for (int i = 0; i < size; i++) {
            uuids[i] = buf.readUUID();
            ids[i] = buf.readVarInt();
            // Entry i keeps its x, y, z at i*3, i*3+1 and i*3+2, so entry 2 uses slots 6, 7 and 8.
            positions[i * 3] = buf.readInt();
            positions[i * 3 + 1] = buf.readInt();
            positions[i * 3 + 2] = buf.readInt();
            kinds[i] = buf.readByte();
        }
        return new FightTargetsPayload(fightId, count, flags, target, targetId, targetX, targetY, targetZ, uuids, ids, positions, kinds);
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(fightId);
        buf.writeVarInt(count);
        buf.writeVarInt(flags);
        buf.writeBoolean(target != null);
        if (target != null) {
            buf.writeUUID(target);
        }
        buf.writeVarInt(targetId);
        buf.writeInt(targetX);
        buf.writeInt(targetY);
        buf.writeInt(targetZ);
        // uuids.length sets how many entries are written, so ids and kinds need at least that many
        // elements and positions three times as many, or the loop throws.
        buf.writeVarInt(uuids.length);
        for (int i = 0; i < uuids.length; i++) {
            buf.writeUUID(uuids[i]);
            buf.writeVarInt(ids[i]);
            buf.writeInt(positions[i * 3]);
            buf.writeInt(positions[i * 3 + 1]);
            buf.writeInt(positions[i * 3 + 2]);
            buf.writeByte(kinds[i]);
        }
    }

    /**
     * The array getters hand back the record's own arrays, so a caller that changes them changes
     * this payload.
     */
    public int getFightId() { return fightId; }
    public int getCount() { return count; }
    public int getFlags() { return flags; }
    public UUID getTarget() { return target; }
    public UUID[] getUuids() { return uuids; }
    public int[] getIds() { return ids; }
    public int[] getPositions() { return positions; }
    public byte[] getKinds() { return kinds; }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
