/*
 * Round-trips fight payloads through their StreamCodecs and pins the exact bytes of two of them.
 * The helpers wrap a Netty buffer in a RegistryFriendlyByteBuf, encode into it, copy the bytes out
 * and decode from them. A change to field order or width in a codec fails these tests.
 */
package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class FightPayloadTest {

    /**
     * Uses a fresh unpooled buffer, so the returned bytes are exactly what the codec wrote.
     */
    private static <T> byte[] encode(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        ByteBuf raw = Unpooled.buffer();
        codec.encode(new RegistryFriendlyByteBuf(raw, new RegistryAccess()), payload);
        return ByteBufUtil.getBytes(raw);
    }

    private static <T> T decode(StreamCodec<RegistryFriendlyByteBuf, T> codec, byte[] bytes) {
        return codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), new RegistryAccess()));
    }

    /**
     * Encodes and then decodes, so a field the writer and reader handle differently comes back
     * changed.
     */
    private static <T> T trip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        return decode(codec, encode(codec, payload));
    }

    /**
     * Narrows each int to a byte, so layouts can be written as 0xDC and similar without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    void trackedEntitiesArriveWithTheirListsWhenThereIsNoTarget() {
        UUID first = new UUID(1L, 2L);
        UUID second = new UUID(3L, 4L);
        // A null target travels with id -1; the lists hold two entities, with six position ints
        // and one kind byte per entity.
        FightTargetsPayload got = trip(FightTargetsPayload.CODEC, new FightTargetsPayload(7, 2, 1, null, -1, 0, 0, 0, new UUID[] {first, second},
                new int[] {11, 12}, new int[] {8, 16, 24, -8, -16, -24}, new byte[] {0, 1}));
        assertEquals(7, got.getFightId());
        assertEquals(2, got.getCount());
        assertEquals(1, got.getFlags());
        assertNull(got.getTarget());
        assertEquals(-1, got.targetId());
        assertArrayEquals(new UUID[] {first, second}, got.getUuids());
        assertArrayEquals(new int[] {11, 12}, got.getIds());
        assertArrayEquals(new int[] {8, 16, 24, -8, -16, -24}, got.getPositions());
        assertArrayEquals(new byte[] {0, 1}, got.getKinds());
    }

    // Var-ints of seven bits a byte, low bits first; floats in four bytes, high byte first.
    @Test
    void theStintAndItsEffectTravelInTheOrderTheClientReadsThem() {
        StintPayload stint = new StintPayload(true, 9, 120, 2, 3, 40, 60, 1500, 130, 0, 25);
        // 1500 = 11 × 128 + 92, so the var-int is 92 | 0x80 = 0xDC, then 0x0B; 130 = 1 × 128 + 2
        // gives 0x82, 0x01; values below 128, such as 120, take one byte.
        byte[] stintLayout = bytes(1, 9, 120, 2, 3, 40, 60, 0xDC, 0x0B, 0x82, 0x01, 0, 25);
        assertArrayEquals(stintLayout, encode(StintPayload.CODEC, stint));
        assertEquals(stint, decode(StintPayload.CODEC, stintLayout));
        StintEffectPayload effect = new StintEffectPayload(42, 6, 800, 1.5F, 64.0F, -2.5F);
        // 800 = 6 × 128 + 32 gives 0xA0, 0x06; the IEEE 754 bits of 1.5F, 64.0F and -2.5F are
        // 0x3FC00000, 0x42800000 and 0xC0200000.
        byte[] effectLayout = bytes(42, 6, 0xA0, 0x06, 0x3F, 0xC0, 0, 0, 0x42, 0x80, 0, 0, 0xC0, 0x20, 0, 0);
        assertArrayEquals(effectLayout, encode(StintEffectPayload.CODEC, effect));
        assertEquals(effect, decode(StintEffectPayload.CODEC, effectLayout));
    }

    @Test
    void aBossEntityLeavingAPlayerTravelsAsARemovalWithoutData() {
        // A removal needs only the entity id and kind; the mode is REMOVE and the data array comes
        // back empty, not null.
        BossEntityPayload got = trip(BossEntityPayload.CODEC, BossEntityPayload.removal(5, 2));
        assertEquals(5, got.id());
        assertEquals(2, got.kind());
        assertEquals(BossEntityPayload.REMOVE, got.mode());
        assertEquals(0, got.data().length);
    }
}
