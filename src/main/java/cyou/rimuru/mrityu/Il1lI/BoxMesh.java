package cyou.rimuru.mrityu.Il1lI;

import org.joml.Vector3f;

// A box mesh for ShapeRenderer.addBox: quads of four vertices each, with per-vertex position, normal,
// texture coordinates, colour and light coverage, and the bounds of the positions.
public final class BoxMesh {
    /** Vertex count, four per quad. */
    public final int vertexCount;
    /** x, y, z per vertex. */
    public final float[] positions;
    /** Normal x, y, z per vertex. */
    public final float[] normals;
    /** u, v per vertex. */
    public final float[] uvs;
    /** ARGB per vertex. */
    public final int[] colors;
    /** Smallest and largest corner of the positions. */
    public final Vector3f minCorner = new Vector3f(Float.MAX_VALUE);
    public final Vector3f maxCorner = new Vector3f(-Float.MAX_VALUE);
    private final float[] coverage;

    public BoxMesh(float[] positions, float[] normals, float[] uvs, int[] colors, float[] coverage) {
        this.vertexCount = positions.length / 3;
        this.positions = positions;
        this.normals = normals;
        this.uvs = uvs;
        this.colors = colors;
        this.coverage = coverage;
        for (int i = 0; i < vertexCount; i++) {
            minCorner.min(new Vector3f(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]));
            maxCorner.max(new Vector3f(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]));
        }
    }

    /** Light coverage per vertex, 1 where nothing shades it. */
    public float[] coverage() {
        return coverage;
    }
}
