// Stand-in for rimulib's Cutscene (the maker's library, not available): a subject, its cuts, and the rig and clock that shape them.
package cyou.rimuru.rimulib.client.cinematic;

import java.util.List;

public final class Cutscene {

    /** The camera of one cut; age is the cutscene time since the cut began, in ticks. */
    @FunctionalInterface
    public interface Shot {
        CameraPose pose(Subject subject, float age, float dt);
    }

    /** A shot that runs from tick start (inclusive) to tick end (exclusive). */
    public record Cut(int start, int end, Shot shot) {
    }

    /** Reshapes every pose of the cutscene. */
    @FunctionalInterface
    public interface Rig {
        CameraPose apply(Cutscene scene, CameraPose pose, float time, float dt);
    }

    /** Cutscene time in ticks for a partial tick, in place of the director's running count. */
    @FunctionalInterface
    public interface Clock {
        float time(float partialTick);
    }

    public final Subject subject;
    public final String name;
    public final String title;
    public final int color;
    public final List<Cut> cuts;
    /** Ticks of cutscene time over which the camera blends in. */
    public int fadeIn;
    public boolean skipped;
    Rig rig;
    Clock clock;

    public Cutscene(Subject subject, String name, String title, int color, List<Cut> cuts) {
        this.subject = subject;
        this.name = name;
        this.title = title;
        this.color = color;
        this.cuts = List.copyOf(cuts);
    }

    public Cutscene rig(Rig rig) {
        this.rig = rig;
        return this;
    }

    public Cutscene clock(Clock clock) {
        this.clock = clock;
        return this;
    }

    /** Tick at which the last cut ends. */
    int end() {
        int end = 0;
        for (Cut cut : cuts) end = Math.max(end, cut.end());
        return end;
    }

    /** The rigged camera at the given cutscene time, or null where no cut covers it. */
    CameraPose pose(float time, float dt) {
        for (Cut cut : cuts) {
            if (time >= cut.start() && time < cut.end()) {
                CameraPose pose = cut.shot().pose(subject, time - cut.start(), dt);
                return rig == null || pose == null ? pose : rig.apply(this, pose, time, dt);
            }
        }
        return null;
    }
}
