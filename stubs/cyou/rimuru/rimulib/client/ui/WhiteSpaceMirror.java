// Stand-in for rimulib's WhiteSpaceMirror (the maker's library, not available): no renderer, so no mirror capture is available.
package cyou.rimuru.rimulib.client.ui;

public final class WhiteSpaceMirror {
    private WhiteSpaceMirror() {}

    public static boolean capture() {
        return false;
    }
}
