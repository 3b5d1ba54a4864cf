package cyou.rimuru.mrityu.vault;

/** Whether the mod's own jar passed its integrity check ({@link III1#do_()}); checked once. */
final class IIlI {

    private static Boolean intact;

    private IIlI() {
    }

    static synchronized boolean int_() {
        if (intact == null) {
            try {
                III1.do_();
                intact = true;
            } catch (IllegalStateException failed) {
                intact = false;
            }
        }
        return intact;
    }
}
