/*
 * Round-trips a Shape through RecordCodec's int array: do_ encodes and do__2 decodes. A composite
 * of a circle, an expanding ring and a wall decodes back to a Composite, and re-encoding it gives
 * the same array. An array that starts with an unknown record index, 99, decodes to null.
 */
package cyou.rimuru.mrityu.boss.attack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RecordCodecTest {

    @Test
    void aShapeSurvivesTheTripThroughAnIntArray() {
        Shape shape = new Shape.Composite(new Shape[] {
            new Shape.Circle(1, 2.5),
            new Shape.Expanding(0, 5.0, 0.75, 256.0, 1.25, 4.0, 12.0, new double[] {0.0, 120.0, 240.0}, 22.0),
            new Shape.Wall(0, new Vec3[] {new Vec3(3.0, 0.0, -4.0)}, 2.5, true, 256.0)
        });
        int[] data = RecordCodec.do_(shape);
        Shape back = RecordCodec.do__2(data);
        assertInstanceOf(Shape.Composite.class, back);
        // Compares the re-encoded arrays, so every field of the nested shapes has to survive, not
        // just the outer type.
        assertArrayEquals(data, RecordCodec.do_(back));
    }

    @Test
    void anUnknownRecordIndexDecodesToNothing() {
        // A single element 99 is not a known record index, so nothing is decoded.
        assertNull(RecordCodec.do__2(new int[] {99}));
    }
}
