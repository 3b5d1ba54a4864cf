// Stand-in for Minecraft's ClientLevel: the client's copy of a level, with its clock data, tick rate and
// environment attributes (no biome or weather sources: every attribute has its default value).
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final ClientLevelData clientLevelData;
    private final TickRateManager tickRateManager = new TickRateManager();
    private final EnvironmentAttributeReader environmentAttributes = new EnvironmentAttributeReader();

    public ClientLevel(ClientLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, levelData, true);
        this.clientLevelData = levelData;
    }

    public ClientLevelData getLevelData() {
        return clientLevelData;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public EnvironmentAttributeReader environmentAttributes() {
        return environmentAttributes;
    }

    /** The overworld's time of day, in ticks. */
    public long getOverworldClockTime() {
        return clientLevelData.getDayTime();
    }

    // The target of client.mixin.ClientLevelClockMixin; the game calls it.
    /** Advances the clock by one tick unless ticking is frozen. */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (tickRateManager.runsNormally()) {
            clientLevelData.setGameTime(clientLevelData.getGameTime() + 1);
            clientLevelData.setDayTime(clientLevelData.getDayTime() + 1);
        }
    }

    public static class ClientLevelData extends LevelData {
        private long dayTime;
        private final boolean flat;

        public ClientLevelData(boolean hardcore) {
            this(hardcore, false);
        }

        public ClientLevelData(boolean hardcore, boolean flat) {
            super(hardcore);
            this.flat = flat;
        }

        /** Whether the world is a flat world. */
        public boolean isFlat() {
            return flat;
        }

        public long getDayTime() {
            return dayTime;
        }

        public void setDayTime(long dayTime) {
            this.dayTime = dayTime;
        }
    }

    /** Whether the client's game runs or is frozen; the stand-in client is never frozen. */
    public static class TickRateManager {
        private final boolean frozen = false;

        public boolean runsNormally() {
            return !frozen;
        }
    }

    /** The level's environment values at a position: with no environment sources, each attribute's default. */
    public static class EnvironmentAttributeReader {
        public <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 pos) {
            return attribute.defaultValue();
        }
    }
}
