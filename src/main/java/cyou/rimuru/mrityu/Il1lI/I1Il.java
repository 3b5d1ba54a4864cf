package cyou.rimuru.mrityu.Il1lI;

import org.joml.Vector3f;

// A box mesh for ShapeRenderer.addBox: quads of four vertices each, with per-vertex position, normal,
// texture coordinates, colour and light coverage, and the bounds of the positions.
public final class I1Il {
    /** Vertex count, four per quad. */
    public final int do__4;
    /** x, y, z per vertex. */
    public final float[] do__2;
    /** Normal x, y, z per vertex. */
    public final float[] if_;
    /** u, v per vertex. */
    public final float[] for_;
    /** ARGB per vertex. */
    public final int[] do__3;
    /** Smallest and largest corner of the positions. */
    public final Vector3f do__5 = new Vector3f(Float.MAX_VALUE);
    public final Vector3f if__2 = new Vector3f(-Float.MAX_VALUE);
    private final float[] coverage;

    public I1Il(float[] positions, float[] normals, float[] uvs, int[] colors, float[] coverage) {
        this.do__4 = positions.length / 3;
        this.do__2 = positions;
        this.if_ = normals;
        this.for_ = uvs;
        this.do__3 = colors;
        this.coverage = coverage;
        for (int i = 0; i < do__4; i++) {
            do__5.min(new Vector3f(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]));
            if__2.max(new Vector3f(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]));
        }
    }

    /** Light coverage per vertex, 1 where nothing shades it. */
    public float[] do__3() {
        return coverage;
    }
}
