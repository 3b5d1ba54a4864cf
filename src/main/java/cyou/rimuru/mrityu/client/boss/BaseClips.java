package cyou.rimuru.mrityu.client.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// The base animation layers of the boss model, played under its attack layers: baseClips names the base
// clips (the first one is its main clip), restClips the clips that make up the rest pose with it. They are
// taken by load from the clip map I1II loads: the clips that loop, in the map's order, since the
// attack clips play once.
final class BaseClips {
    static String[] baseClips = {};
    static List<String> restClips = List.of();

    private BaseClips() {
    }

    /** Takes the base clips from the loaded clip map. */
    static void load(Map<String, cyou.rimuru.mrityu.boss.rig.III1> parts) {
        List<String> base = new ArrayList<>();
        parts.forEach((name, clip) -> {
            if (clip.wrap) {
                base.add(name);
            }
        });
        baseClips = base.toArray(String[]::new);
        restClips = base.isEmpty() ? List.of() : List.copyOf(base.subList(1, base.size()));
    }

    /** Poses the base clips at the boss's age, each looping over its period. */
    static void poseBase(int bossId, float ageInTicks, Map<String, cyou.rimuru.mrityu.boss.rig.III1> parts,
            cyou.rimuru.mrityu.boss.rig.BonePose pose) {
        for (String name : baseClips) {
            cyou.rimuru.mrityu.boss.rig.III1 clip = parts.get(name);
            if (clip != null) {
                clip.apply(ageInTicks % Math.max(1, clip.period), 1, pose);
            }
        }
    }

    // How much of the posed layers shows over the base pose alone: all of it.
    static double blendWeight(int bossId, float ageInTicks) {
        return 1.0;
    }

    // Stands for marking a limb as set by hand; no mark is kept.
    static void markLimbSet(int limb) {
    }
}
