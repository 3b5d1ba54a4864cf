package cyou.rimuru.mrityu.Il1lI;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

// Packs the squares of a terrain edit into the int lists of an I1IlI broadcast (kind 5): five ints a square,
// its corner x and z, its side, the level it stands on and the ordinal of its ground kind (IIl1).
public final class IIlI {
    private IIlI() {
    }

    /** The squares with their levels and ground kinds, five ints each. */
    public static int[] do__2(List<Grid.Cell> squares, int[] levels, IIl1[] kinds) {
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

    /** The squares as do__2 packs them, each with its highest surface and its ground kind in this level. */
    public static int[] do_(ServerLevel level, List<Grid.Cell> squares) {
        int[] levels = new int[squares.size()];
        IIl1[] kinds = new IIl1[squares.size()];
        for (int i = 0; i < squares.size(); i++) {
            Grid.Cell square = squares.get(i);
            levels[i] = IIll.do__12(level, square);
            kinds[i] = II1I.do__3(level, square.getX(), square.getZ(), square.for_()).do__3();
        }
        return do__2(squares, levels, kinds);
    }

    /** The edit's own values: the depth a fill carves. */
    public static int[] do__3(IIIl edit) {
        return switch (edit) {
            case IIIl.IIII fill -> new int[] { fill.if_() };
        };
    }
}
