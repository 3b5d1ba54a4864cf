/*
 * Tests ModelRig. It reads geometry JSON in the "minecraft:geometry" layout from a stream and
 * builds 12 doubles of transform per bone from a BonePose; transformPoint then maps a bone-local
 * point through them. Skeleton.limbEnd follows a bone and its parent through those transforms. The
 * reader also unfolds box UVs and rejects unknown bone names. Each test parses the same three-bone
 * model afresh.
 */
package cyou.rimuru.mrityu.boss.rig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ModelTest {

    /**
     * Three bones: body with one 2×2×2 cube, arm as body's child pivoting at (0, 10, 0) with a
     * rest rotation of 90 about z, and crown as body's child pivoting at (0, 340, 37).
     */
    private static final String GEOMETRY = """
            {"format_version": "1.12.0", "minecraft:geometry": [{
              "description": {"identifier": "geometry.test", "texture_width": 64, "texture_height": 32},
              "bones": [
                {"name": "body", "pivot": [0, 0, 0], "cubes": [{"origin": [-1, 0, -1], "size": [2, 2, 2], "uv": [0, 0]}]},
                {"name": "arm", "parent": "body", "pivot": [0, 10, 0], "rotation": [0, 0, 90]},
                {"name": "crown", "parent": "body", "pivot": [0, 340, 37]}
              ]}]}
            """;

    private static ModelRig model() throws IOException {
        return ModelRig.read(new ByteArrayInputStream(GEOMETRY.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void bonesTurnAboutTheirPivotsFromTheRestPoseAndThePose() throws IOException {
        ModelRig model = model();
        int arm = model.boneIndex("arm");
        BonePose pose = new BonePose(model.boneCount());
        // Twelve doubles per bone, the size poseTransforms fills and transformPoint reads.
        double[] transforms = new double[model.boneCount() * 12];
        double[] point = new double[3];
        model.poseTransforms(pose, transforms);
        ModelRig.transformPoint(transforms, arm, 2, 10, 0, point);
        // (2, 10, 0) is 2 along x from the arm's pivot. The rest rotation of 90 about z turns that
        // offset onto y, giving (0, 12, 0).
        assertArrayEquals(new double[] {0, 12, 0}, point, 1e-9);
        // Index arm * 3 + 2 is the arm's z rotation. -90 cancels the rest rotation, so the point
        // stays at (2, 10, 0).
        pose.rotation[arm * 3 + 2] = -90;
        model.poseTransforms(pose, transforms);
        ModelRig.transformPoint(transforms, arm, 2, 10, 0, point);
        assertArrayEquals(new double[] {2, 10, 0}, point, 1e-9);
    }

    // The crown's pivot lies by the crown's beam sources, where the skeleton's limb ends rest.
    @Test
    void aLimbEndMovesWithTheBoneNearestToItAndWithThatBonesParent() throws IOException {
        ModelRig model = model();
        Skeleton skeleton = new Skeleton(model);
        int crown = model.boneIndex("crown");
        BonePose pose = new BonePose(model.boneCount());
        double[] transforms = new double[model.boneCount() * 12];
        model.poseTransforms(pose, transforms);
        double[] rest = new double[3];
        skeleton.limbEnd(transforms, 3, rest);

        // Raising the crown by 5 lifts the limb end by exactly 5, so the end follows that bone.
        pose.position[crown * 3 + 1] = 5;
        model.poseTransforms(pose, transforms);
        double[] lifted = new double[3];
        skeleton.limbEnd(transforms, 3, lifted);
        assertArrayEquals(new double[] {rest[0], rest[1] + 5, rest[2]}, lifted, 1e-6);

        pose.position[crown * 3 + 1] = 0;
        // Index 0 is the x offset of the first bone. The limb end shifts 3 along x with it,
        // because it follows the crown's parent.
        pose.position[0] = 3;
        model.poseTransforms(pose, transforms);
        double[] moved = new double[3];
        skeleton.limbEnd(transforms, 3, moved);
        assertArrayEquals(new double[] {rest[0] + 3, rest[1], rest[2]}, moved, 1e-6);
    }

    @Test
    void aBoxUvUnfoldsTheFacesAndUnknownBonesAreRefused() throws IOException {
        ModelRig model = model();
        assertEquals(64.0F, model.textureWidth);
        // The first face of the body's 2×2×2 cube gets these UVs from box unfolding.
        assertArrayEquals(new float[] {2, 2, 2, 2}, model.cubes[0][0].uvs[0]);
        // An unknown name throws instead of handing back an index.
        assertThrows(IllegalArgumentException.class, () -> model.boneIndex("tail"));
    }
}
