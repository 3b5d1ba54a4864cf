package cyou.rimuru.mrityu.Il1lI;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

// Packs the squares of a terrain edit into the int lists of an I1IlI broadcast (kind 5): five ints a square,
// its corner x and z, its side, the level it stands on and the ordinal of its ground kind (GroundKind).
public final class SquarePacker {
    private SquarePacker() {
    }

    /** The squares with their levels and ground kinds, five ints each. */
    public static int[] pack(List<Grid.Cell> squares, int[] levels, GroundKind[] kinds) {
        int[] out = new int[squares.size() * 5];
        for (int i = 0; i < squares.size(); i++) {
            Grid.Cell square = squares.get(i);
            out[i * 5] = square.getX();
            out[i * 5 + 1] = square.getZ();
            out[i * 5 + 2] = square.for_();
            out[i * 5 + 3] = levels[i];
            out[i * 5 + 4] = kinds[i].ordinal();
        }
        return out;
    }

    /** The squares as pack packs them, each with its highest surface and its ground kind in this level. */
    public static int[] packFromLevel(ServerLevel level, List<Grid.Cell> squares) {
        int[] levels = new int[squares.size()];
        GroundKind[] kinds = new GroundKind[squares.size()];
        for (int i = 0; i < squares.size(); i++) {
            Grid.Cell square = squares.get(i);
            levels[i] = IIll.do__12(level, square);
            kinds[i] = GroundSample.ofSquare(level, square.getX(), square.getZ(), square.for_()).kind();
        }
        return pack(squares, levels, kinds);
    }

    /** The edit's own values: the depth a fill carves. */
    public static int[] editValues(TerrainEdit edit) {
        return switch (edit) {
            case TerrainEdit.Carve fill -> new int[] { fill.if_() };
        };
    }
}
