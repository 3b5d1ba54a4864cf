package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
    void aRecordComesBackFromItsBytes() {
        I111 saved = record();
        I111 loaded = I111.decode(saved.do_());
        assertEquals(saved.do__4, loaded.do__4);
        assertEquals(saved.do__6, loaded.do__6);
        assertEquals(saved.do__7, loaded.do__7);
        assertEquals(saved.do__8, loaded.do__8);
        assertEquals(saved.do__11, loaded.do__11);
        assertEquals(saved.if__2, loaded.if__2);
        assertEquals(saved.for__2, loaded.for__2);
        assertEquals(saved.for__3, loaded.for__3);
        assertEquals(saved.int_, loaded.int_);
        assertEquals(saved.int__2, loaded.int__2);
        assertArrayEquals(saved.do_(), loaded.do_());
    }

    @Test
    void bytesThatAreCutShortOrRunOnHoldNoRecord() {
        byte[] bytes = record().do_();
        assertNull(I111.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        assertNull(I111.decode(Arrays.copyOf(bytes, bytes.length + 1)));
    }
}
