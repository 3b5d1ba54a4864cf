package cyou.rimuru.mrityu.client.boss;

import java.util.List;
import java.util.Map;

// The base animation layers of the boss model, played under its attack layers: do_ names the base
// clips (the first one is its main clip), if_ the clips that make up the rest pose with it. The
// clip names come with the model's animation file, which the mod does not name, so none is set.
final class Il1I {
    static final String[] do_ = {};
    static final List<String> if_ = List.of();

    private Il1I() {
    }

    /** Poses the base clips at the boss's age, each looping over its period. */
    static void do__2(int bossId, float ageInTicks, Map<String, cyou.rimuru.mrityu.boss.rig.III1> parts,
            cyou.rimuru.mrityu.boss.rig.IIlI pose) {
        for (String name : do_) {
            cyou.rimuru.mrityu.boss.rig.III1 clip = parts.get(name);
            if (clip != null) {
                clip.do__6(ageInTicks % Math.max(1, clip.int_), 1, pose);
            }
        }
    }

    /** How much of the base pose shows, 1 for all of it. */
    static double do__3(int bossId, float ageInTicks) {
        return 1.0;
    }

    /** Marks a limb as set by hand. */
    static void do_(int limb) {
    }
}
