package cyou.rimuru.mrityu.tamper;

/** Holds the pool store the game uses. */
public final class IIlI {

    /** The pool store. */
    public static final IIll do_ = new IIll();

    private IIlI() {
    }
}
