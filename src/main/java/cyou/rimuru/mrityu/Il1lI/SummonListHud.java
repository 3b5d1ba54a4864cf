package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.client.boss.Illl;
import cyou.rimuru.rimulib.client.text.HudType;
import cyou.rimuru.rimulib.client.text.Overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;

/**
 * HUD list of the entities a summoning skill calls in: from the cast's game time on, for the given number of
 * ticks, the names of the listed entities that are loaded, centred under the top of the screen and fading in
 * and out over 6 ticks.
 */
public final class SummonListHud {
    private static final float FADE_TICKS = 6.0F;
    private static int duration;
    private static long startTime;
    private static int[] ids = new int[0];

    private SummonListHud() {
    }

    /** Shows the list of {@code entityIds} for {@code ticks} ticks from game time {@code start}; casterId is the summoner. */
    public static void show(int ticks, int casterId, long start, int[] entityIds) {
        duration = ticks;
        startTime = start;
        ids = entityIds.clone();
    }

    public static void render(GuiGraphicsExtractor graphics, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (ids.length == 0 || minecraft.level == null) {
            return;
        }
        float age = minecraft.level.getGameTime() - startTime + partialTick;
        if (age > duration) {
            ids = new int[0];
            return;
        }
        if (age < 0.0F) {
            return;
        }
        float alpha = Math.min(1.0F, Math.min(age, duration - age) / FADE_TICKS);
        Overlay.begin(graphics);
        try {
            float x = Overlay.width(graphics) / 2.0F;
            float y = Overlay.height(graphics) * 0.12F;
            for (int id : ids) {
                Entity entity = minecraft.level.getEntity(id);
                if (entity == null) {
                    continue;
                }
                Illl.drawEdgedText(graphics, HudType.Face.LABEL, entity.getDisplayName().getString(), x, y, 0.5F, 1.0F,
                        0.8F, 0xF0C860, alpha);
                y += 12.0F;
            }
        } finally {
            Overlay.end(graphics);
        }
    }
}
