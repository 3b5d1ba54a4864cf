package cyou.rimuru.mrityu.Il1lI;

import java.util.List;

// A terrain edit that a boss action hands to IIll: the squares it covers and the kind it is, which the
// action's broadcast carries to the clients.
public sealed interface TerrainEdit {
    /** The squares the edit covers. */
    List<cyou.rimuru.mrityu.Il1lI.Grid.Cell> do_();

    /** The kind of edit. */
    int kind();

    /** Carves each square if_ blocks deep from its surface down and lays a new floor below. */
    record Carve(List<cyou.rimuru.mrityu.Il1lI.Grid.Cell> do_, int if_) implements TerrainEdit {
        @Override
        public int kind() {
            return 0;
        }
    }
}
