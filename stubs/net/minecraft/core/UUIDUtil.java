// Stand-in for Minecraft's UUIDUtil: codecs for UUIDs, as four ints or as their string form.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.UUID;

public final class UUIDUtil {
    /**
     * Bad input (a list that is not exactly 4 ints, or a malformed string) throws here, while
     * Minecraft's codecs return a decode error.
     */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().xmap(UUIDUtil::fromInts, UUIDUtil::toInts);
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private UUIDUtil() {
    }

    private static UUID fromInts(List<Integer> ints) {
        if (ints.size() != 4) {
            throw new IllegalArgumentException("A UUID needs 4 ints, got " + ints.size());
        }
        return new UUID((long) ints.get(0) << 32 | ints.get(1) & 0xFFFFFFFFL,
                (long) ints.get(2) << 32 | ints.get(3) & 0xFFFFFFFFL);
    }

    private static List<Integer> toInts(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return List.of((int) (most >> 32), (int) most, (int) (least >> 32), (int) least);
    }
}
