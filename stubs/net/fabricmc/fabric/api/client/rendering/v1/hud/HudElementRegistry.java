// Stand-in for Fabric API's HudElementRegistry: the HUD layers in drawing order. The game's own layers
// are present from the start with empty bodies (the host draws nothing); mods add and wrap layers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        for (Identifier id : List.of(VanillaHudElements.HOTBAR, VanillaHudElements.ARMOR_BAR,
                VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR,
                VanillaHudElements.MOUNT_HEALTH, VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL,
                VanillaHudElements.HELD_ITEM_TOOLTIP, VanillaHudElements.CROSSHAIR, VanillaHudElements.MOB_EFFECTS,
                VanillaHudElements.BOSS_BAR, VanillaHudElements.CHAT, VanillaHudElements.OVERLAY_MESSAGE,
                VanillaHudElements.TITLE_AND_SUBTITLE, VanillaHudElements.SCOREBOARD, VanillaHudElements.PLAYER_LIST,
                VanillaHudElements.SUBTITLES)) {
            ELEMENTS.put(id, (graphics, deltaTracker) -> {
            });
        }
    }

    private HudElementRegistry() {
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** Replaces the layer with what the replacer makes of it. */
    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        ELEMENTS.computeIfPresent(id, (key, current) -> replacer.apply(current));
    }
}
