// Stand-in for Fabric API's LevelRenderEvents: the points of level rendering after the entities and after solid features.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(listeners -> context -> {
        for (AfterEntities listener : listeners) {
            listener.afterEntities(context);
        }
    });

    public static final Event<AfterSolidFeatures> AFTER_SOLID_FEATURES = new Event<>(listeners -> context -> {
        for (AfterSolidFeatures listener : listeners) {
            listener.afterSolidFeatures(context);
        }
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface AfterSolidFeatures {
        void afterSolidFeatures(LevelRenderContext context);
    }
}
