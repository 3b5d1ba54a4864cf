package cyou.rimuru.mrityu.client;

// A client part set up once at start (MrityuDemoClient). The mod holds nothing else of it, and none
// of the first-commit parts that nothing calls is a set-up: the FPS throttle's start (lI1I.do_) begins
// a timed run whose label, length and seed no line ties to any payload, boss kind or cutscene; the
// depth slots 1 and 2 (IIIl.captureSlot1/2) are taken at points of the level's drawing that no line
// names; the rest are reads nothing asks for (IIlI.activeCues, BossBarRenderer.fullMask, I1II.poseAt,
// computeTransforms) or a setter nothing feeds (I1II.applyJoint). So there is nothing to set up.
final class IIII {

    private IIII() {
    }

    static void do_() {
    }
}
