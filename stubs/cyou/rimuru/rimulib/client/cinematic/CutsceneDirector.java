// Stand-in for rimulib's CutsceneDirector (the maker's library, not available): keeps the running cutscene, advances its time each client tick, blends its field of view in.
package cyou.rimuru.rimulib.client.cinematic;

import cyou.rimuru.rimulib.client.CutsceneKeys;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class CutsceneDirector {
    private static Cutscene current;
    private static int ticks;
    private static float lastTime;
    private static boolean loaded;

    private CutsceneDirector() {}

    /** Hooks the director into the client tick. */
    public static void load() {
        if (loaded) return;
        loaded = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    static void tick() {
        if (current == null) return;
        ticks++;
        KeyMapping skip = CutsceneKeys.skip();
        while (skip != null && skip.consumeClick()) current.skipped = true;
        // A cutscene with its own clock is ended by its owner; one on the running count ends after its last cut.
        if (current.clock == null && ticks >= current.end()) current = null;
    }

    public static void play(Cutscene cutscene) {
        current = cutscene;
        ticks = 0;
        lastTime = 0f;
        cutscene.skipped = false;
    }

    public static void stop(Subject subject) {
        if (current != null && current.subject == subject) current = null;
    }

    public static void clear() {
        current = null;
    }

    public static boolean active() {
        return current != null;
    }

    /** Cutscene time in ticks of the subject's running cutscene, NaN when none runs. */
    public static float time(Subject subject, float partialTick) {
        if (current == null || current.subject != subject) return Float.NaN;
        return timeOf(current, partialTick);
    }

    /** Time of the running cutscene in seconds, NaN when none runs. */
    public static float seconds(float partialTick) {
        return current == null ? Float.NaN : timeOf(current, partialTick) / 20f;
    }

    public static boolean hideHud() {
        return current != null;
    }

    /** Draws the cutscene's overlay; nothing to draw without a renderer. */
    public static void renderHud(GuiGraphicsExtractor graphics, float partialTick) {
    }

    /** The field of view while a cutscene runs: the camera's, blended in over fadeIn ticks. */
    public static float fov(float base) {
        if (current == null) return base;
        float time = timeOf(current, 0f);
        CameraPose pose = current.pose(time, time - lastTime);
        lastTime = time;
        if (pose == null) return base;
        float blend = current.fadeIn > 0 ? Math.max(0f, Math.min(1f, time / current.fadeIn)) : 1f;
        return base + (pose.fov() - base) * blend;
    }

    private static float timeOf(Cutscene cutscene, float partialTick) {
        return cutscene.clock != null ? cutscene.clock.time(partialTick) : ticks + partialTick;
    }
}
