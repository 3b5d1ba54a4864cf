package cyou.rimuru.mrityu.boss.attack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RecordCodecTest {

    @Test
    void aShapeSurvivesTheTripThroughAnIntArray() {
        II1l shape = new II1l.IlI1(new II1l[] {
            new II1l.IIl1(1, 2.5),
            new II1l.IlII(0, 5.0, 0.75, 256.0, 1.25, 4.0, 12.0, new double[] {0.0, 120.0, 240.0}, 22.0),
            new II1l.II1I(0, new Vec3[] {new Vec3(3.0, 0.0, -4.0)}, 2.5, true, 256.0)
        });
        int[] data = II11.do_(shape);
        II1l back = II11.do__2(data);
        assertInstanceOf(II1l.IlI1.class, back);
        assertArrayEquals(data, II11.do_(back));
    }

    @Test
    void anUnknownRecordIndexDecodesToNothing() {
        assertNull(II11.do__2(new int[] {99}));
    }
}
