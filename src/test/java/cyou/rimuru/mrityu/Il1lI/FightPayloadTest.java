package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
    void aBossEntityLeavingAPlayerTravelsAsARemovalWithoutData() {
        I1I1I got = trip(I1I1I.do__7, I1I1I.do_(5, 2));
        assertEquals(5, got.id());
        assertEquals(2, got.kind());
        assertEquals(I1I1I.REMOVE, got.mode());
        assertEquals(0, got.data().length);
    }
}
