package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class FightPayloadTest {

    private static <T> T trip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        codec.encode(buffer, payload);
        return codec.decode(buffer);
    }

    @Test
    void trackedEntitiesArriveWithTheirListsWhenThereIsNoTarget() {
        UUID first = new UUID(1L, 2L);
        UUID second = new UUID(3L, 4L);
        I1I11 got = trip(I1I11.do__7, new I1I11(7, 2, 1, null, -1, 0, 0, 0, new UUID[] {first, second},
                new int[] {11, 12}, new int[] {8, 16, 24, -8, -16, -24}, new byte[] {0, 1}));
        assertEquals(7, got.do__3());
        assertEquals(2, got.if_());
        assertEquals(1, got.for_());
        assertNull(got.do__4());
        assertEquals(-1, got.targetId());
        assertArrayEquals(new UUID[] {first, second}, got.do__5());
        assertArrayEquals(new int[] {11, 12}, got.do__6());
        assertArrayEquals(new int[] {8, 16, 24, -8, -16, -24}, got.if__2());
        assertArrayEquals(new byte[] {0, 1}, got.do__7());
    }

    @Test
    void theStintAndItsEffectsArriveInTheOrderTheClientReadsThem() {
        I1l11 stint = trip(I1l11.do__4, new I1l11(true, 9, 120, 2, 3, 40, 60, 1500, 130, 0, 25));
        assertTrue(stint.do__3());
        assertEquals(9, stint.do__4());
        assertEquals(120, stint.if_());
        assertEquals(2, stint.for_());
        assertEquals(40, stint.new_());
        assertEquals(1500, stint.byte_());
        assertEquals(130, stint.case_());
        I1l1l effect = trip(I1l1l.do__4, new I1l1l(42, 6, 800, 1.5F, 64.0F, -2.5F));
        assertEquals(42, effect.do__3());
        assertEquals(6, effect.if_());
        assertEquals(new I1l1l(42, 6, 800, 1.5F, 64.0F, -2.5F), effect);
    }

    @Test
    void aBossEntityLeavingAPlayerTravelsAsARemovalWithoutData() {
        I1I1I got = trip(I1I1I.do__7, I1I1I.do_(5, 2));
        assertEquals(5, got.id());
        assertEquals(2, got.kind());
        assertEquals(I1I1I.REMOVE, got.mode());
        assertEquals(0, got.data().length);
    }
}
