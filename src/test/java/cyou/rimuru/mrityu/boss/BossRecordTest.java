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

/**
 * Checks the byte layout of BossRecord.toBytes field by field, that decode reads the same bytes
 * back in that order, and that decode accepts only input of exactly the record's length.
 */
class BossRecordTest {

    /**
     * Sets every field the layout writes, with distinct values so that swapped fields show up.
     */
    private static BossRecord record() {
        BossRecord record = new BossRecord(new UUID(7, 9));
        record.position = new Vec3(1.5, 64.0, -3.25);
        record.yaw = 90.0F;
        record.tier = 3;
        record.revision = 4L;
        record.barrier = 1234.5F;
        record.for__2 = 99L;
        record.defeatCounter = 236;
        record.inSanctum = true;
        record.hitMode = 2;
        return record;
    }

    @Test
    void aRecordIsLaidOutFieldByFieldAndReadBackInThatOrder() {
        // ByteBuffer writes big-endian by default; the widths add up to 87 bytes: the uuid's two
        // longs, then the short and byte written for the null dimension, position, yaw, tier,
        // revision, barrier, for__2, defeatCounter, inSanctum and hitMode.
        byte[] layout = ByteBuffer.allocate(87).putLong(7).putLong(9).putShort((short) 0).put((byte) 1)
                .putDouble(1.5).putDouble(64.0).putDouble(-3.25).putFloat(90.0F).putInt(3).put((byte) 0).putLong(4)
                .putFloat(1234.5F).put((byte) 0).putInt(0).putLong(99).putInt(236).put((byte) 0).put((byte) 1)
                .putInt(2).array();
        assertArrayEquals(layout, record().toBytes());
        BossRecord loaded = BossRecord.decode(layout);
        assertEquals(new UUID(7, 9), loaded.uuid);
        // A null dimension survives the round trip as null.
        assertNull(loaded.dimension);
        assertEquals(new Vec3(1.5, 64.0, -3.25), loaded.position);
        assertEquals(90.0F, loaded.yaw);
        assertEquals(3, loaded.tier);
        assertEquals(4L, loaded.revision);
        assertEquals(1234.5F, loaded.barrier);
        assertEquals(99L, loaded.for__2);
        assertEquals(236, loaded.defeatCounter);
        assertTrue(loaded.inSanctum);
        assertEquals(2, loaded.hitMode);
    }

    @Test
    void bytesThatAreCutShortOrRunOnHoldNoRecord() {
        byte[] bytes = record().toBytes();
        // One byte short and one byte over both give null, so decode requires the exact length and
        // not just enough bytes.
        assertNull(BossRecord.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        assertNull(BossRecord.decode(Arrays.copyOf(bytes, bytes.length + 1)));
    }
}
