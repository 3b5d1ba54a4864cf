package cyou.rimuru.mrityu.Il1lI;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

// Meshes the baked region on the background thread: every face of a model block that borders a cell
// which does not hide it becomes one quad of three texels (4 ints each): position in the box and face;
// palette id, sample index, light of the cell in front and, with ambient occlusion, the count of solid
// cells around that face; and the quad's size. The palette data gives, per palette id, the block's
// light emission, light dampening, solidity and 1.
final class RegionMesher {
    private static final int[][] FACES = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    private final Ill1I region;
    private final boolean ambientOcclusion;
    private final IntArrayList quads = new IntArrayList();
    private boolean[] solid;
    private int[] result;
    private float[] palette;

    RegionMesher(Ill1I region, boolean ambientOcclusion) {
        this.region = region;
        this.ambientOcclusion = ambientOcclusion;
    }

    private boolean solidAt(int x, int y, int z) {
        List<BlockState> states = region.grid.palette;
        int id = region.grid.paletteIdAt(x, y, z);
        if (solid == null || solid.length < states.size()) {
            boolean[] flags = new boolean[states.size()];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = states.get(i).isSolidRender();
            }
            solid = flags;
        }
        return id < solid.length && solid[id];
    }

    /** Adds the visible faces of the model block at x, y, z. */
    void addBlock(int x, int y, int z, int paletteId, int sampleIndex) {
        BlockBoxSnapshot grid = region.grid;
        for (int face = 0; face < FACES.length; face++) {
            int nx = x + FACES[face][0];
            int ny = y + FACES[face][1];
            int nz = z + FACES[face][2];
            if (solidAt(nx, ny, nz)) {
                continue;
            }
            int occlusion = 0;
            if (ambientOcclusion) {
                for (int a = -1; a <= 1; a++) {
                    for (int b = -1; b <= 1; b++) {
                        if ((a != 0 || b != 0) && solidAt(nx + (FACES[face][0] == 0 ? a : 0),
                                ny + (FACES[face][1] == 0 ? (FACES[face][0] == 0 ? b : a) : 0),
                                nz + (FACES[face][2] == 0 ? b : 0))) {
                            occlusion++;
                        }
                    }
                }
            }
            quads.add(x - grid.minX);
            quads.add(y - grid.minY);
            quads.add(z - grid.minZ);
            quads.add(face);
            quads.add(paletteId);
            quads.add(sampleIndex);
            quads.add(grid.lightAt(nx, ny, nz));
            quads.add(occlusion);
            quads.add(1);
            quads.add(1);
            quads.add(0);
            quads.add(0);
        }
    }

    /** Ends the mesh and builds the palette data. */
    void finish() {
        result = quads.toIntArray();
        List<BlockState> states = region.grid.palette;
        palette = new float[Math.max(1, states.size()) * 4];
        for (int i = 0; i < states.size(); i++) {
            BlockState state = states.get(i);
            palette[i * 4] = state.getLightEmission() / 15F;
            palette[i * 4 + 1] = LightDampening.of(state) / 15F;
            palette[i * 4 + 2] = state.isSolidRender() ? 1F : 0F;
            palette[i * 4 + 3] = 1F;
        }
    }

    /** The quads, twelve ints each. */
    int[] getQuads() {
        return result;
    }

    /** Number of quads. */
    int getQuadCount() {
        return result.length / 12;
    }

    /** The palette data, four floats per palette id. */
    float[] getPaletteData() {
        return palette;
    }

    /** Number of palette entries. */
    int getPaletteSize() {
        return palette.length / 4;
    }
}
