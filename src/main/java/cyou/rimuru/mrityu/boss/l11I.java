package cyou.rimuru.mrityu.boss;

/**
 * Gates state changes by key: a change asked for from outside this mod is refused. The key names
 * the change in the record of the trespass.
 */
public final class l11I {

    private l11I() {
    }

    /** Whether the change named by the key is refused; a refusal is recorded as a trespass. */
    public static boolean do__7(String key) {
        Class<?> caller = cyou.rimuru.mrityu.tamper.II1l.do__4();
        if (caller == null) return false;
        TamperWatch.trespass(key + " asked by " + caller.getName());
        return true;
    }

    /** Whether the change named by the key is refused; nothing is recorded. */
    public static boolean if_(String key) {
        return cyou.rimuru.mrityu.tamper.II1l.do__4() != null;
    }
}
