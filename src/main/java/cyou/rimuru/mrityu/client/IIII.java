package cyou.rimuru.mrityu.client;

// A client part set up at start (MrityuDemoClient). The mod holds nothing else of it, and none of its
// parts that nothing starts is set up once at start (the FPS throttle, lI1I.do_, needs a label, a length
// and a seed; the depth slots 1 and 2 of IIIl a point in the level's drawing that no line names), so
// there is nothing to set up.
final class IIII {

    private IIII() {
    }

    static void do_() {
    }
}
