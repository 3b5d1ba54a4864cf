package cyou.rimuru.mrityu.boss.rig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class SkeletonTest {

    /** A body at the feet and a crown bone whose pivot lies by the crown's beam sources. */
    private static final String GEOMETRY = """
            {"format_version": "1.12.0", "minecraft:geometry": [{
              "description": {"identifier": "geometry.test"},
              "bones": [
                {"name": "body", "pivot": [0, 0, 0]},
                {"name": "crown", "parent": "body", "pivot": [0, 340, 37]}
              ]}]}
            """;

    @Test
    void aLimbEndMovesWithTheBoneNearestToItAndWithThatBonesParent() throws IOException {
        IIIl model = IIIl.do__4(new ByteArrayInputStream(GEOMETRY.getBytes(StandardCharsets.UTF_8)));
        IIll skeleton = new IIll(model);
        int crown = model.do__3("crown");
        IIlI pose = new IIlI(model.do__2());
        double[] transforms = new double[model.do__2() * 12];
        model.do__11(pose, transforms);
        double[] rest = new double[3];
        skeleton.do__3(transforms, 3, rest);

        pose.if_[crown * 3 + 1] = 5;
        model.do__11(pose, transforms);
        double[] lifted = new double[3];
        skeleton.do__3(transforms, 3, lifted);
        assertArrayEquals(new double[] {rest[0], rest[1] + 5, rest[2]}, lifted, 1e-6);

        pose.if_[crown * 3 + 1] = 0;
        pose.if_[0] = 3;
        model.do__11(pose, transforms);
        double[] moved = new double[3];
        skeleton.do__3(transforms, 3, moved);
        assertArrayEquals(new double[] {rest[0] + 3, rest[1], rest[2]}, moved, 1e-6);
    }
}
