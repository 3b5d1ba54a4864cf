package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.I1Ill;
import cyou.rimuru.rimulib.net.RimuNet;

/**
 * Start of the boss parts that the registry's start brings up: the push sphere and threat warnings
 * ({@link IlIl}) with their packet, and the skill cooldown packet that {@link III1} sends.
 */
final class BossPartsInit {
    private BossPartsInit() {
    }

    static void init() {
        IlIl.register();
        RimuNet.s2c(I1Ill.do__2, I1Ill.STREAM_CODEC);
    }
}
