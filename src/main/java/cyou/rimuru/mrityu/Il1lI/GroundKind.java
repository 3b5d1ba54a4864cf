package cyou.rimuru.mrityu.Il1lI;

// The kind of ground a point of an attack stands on: do_ plain ground, if_ sand, for_ snow, int_ water.
// Sounds and dust of that point are chosen by it.
public enum GroundKind {
    do_, if_, for_, int_
}
