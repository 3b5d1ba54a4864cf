package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BossRecordTest {

    private static I111 record() {
        I111 record = new I111(new UUID(7, 9));
        record.do__6 = new Vec3(1.5, 64.0, -3.25);
        record.do__7 = 90.0F;
        record.do__8 = 3;
        record.do__11 = 4L;
        record.if__2 = 1234.5F;
        record.for__2 = 99L;
        record.for__3 = 236;
        record.int_ = true;
        record.int__2 = 2;
        return record;
    }

    @Test
    void aRecordIsLaidOutFieldByFieldAndReadBackInThatOrder() {
        byte[] layout = ByteBuffer.allocate(87).putLong(7).putLong(9).putShort((short) 0).put((byte) 1)
                .putDouble(1.5).putDouble(64.0).putDouble(-3.25).putFloat(90.0F).putInt(3).put((byte) 0).putLong(4)
                .putFloat(1234.5F).put((byte) 0).putInt(0).putLong(99).putInt(236).put((byte) 0).put((byte) 1)
                .putInt(2).array();
        assertArrayEquals(layout, record().do_());
        I111 loaded = I111.decode(layout);
        assertEquals(new UUID(7, 9), loaded.do__4);
        assertNull(loaded.do__5);
        assertEquals(new Vec3(1.5, 64.0, -3.25), loaded.do__6);
        assertEquals(90.0F, loaded.do__7);
        assertEquals(3, loaded.do__8);
        assertEquals(4L, loaded.do__11);
        assertEquals(1234.5F, loaded.if__2);
        assertEquals(99L, loaded.for__2);
        assertEquals(236, loaded.for__3);
        assertTrue(loaded.int_);
        assertEquals(2, loaded.int__2);
    }

    @Test
    void bytesThatAreCutShortOrRunOnHoldNoRecord() {
        byte[] bytes = record().do_();
        assertNull(I111.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        assertNull(I111.decode(Arrays.copyOf(bytes, bytes.length + 1)));
    }
}
