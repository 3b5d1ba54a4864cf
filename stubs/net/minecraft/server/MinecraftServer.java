// Stand-in for Minecraft's MinecraftServer: keeps its levels, player list, tick count, tick rate and a task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    public final PlayerList playerList = new PlayerList();
    public int tickCount;
    public final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private final Path worldPath;

    // The thread that creates the server is its server thread.
    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    // The stand-in world sets no spawn point.
    public LevelData.RespawnData getRespawnData() {
        return null;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    // On the server thread a task runs at once; from any other thread it waits for the next tick.
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    // The target of mixin.MinecraftServerTurnMixin; the game calls it.
    // One server tick: the tick rate manager decides whether game elements run, the tasks handed in from other
    // threads run, and the tick count advances; the stand-in does not ask whether time is left.
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickRateManager.tick();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        tickCount++;
    }

    // Nothing stops the stand-in server.
    public boolean isStopped() {
        return false;
    }
}
