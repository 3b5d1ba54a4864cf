// Stand-in for Minecraft's ServerLevel: a level on the server, with its server, players, chunk source and entity manager.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    public final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final SavedDataStorage dataStorage = new SavedDataStorage();
    private final PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>(entities);
    private final EntityTickList entityTickList = new EntityTickList();

    // The new level joins the server's levels under its dimension.
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelData levelData) {
        super(dimension, server.registryAccess(), levelData, false);
        this.server = server;
        server.levels.put(dimension, this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerTickRateManager tickRateManager() {
        return server.tickRateManager;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
        players.add(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.discard();
        players.remove(player);
    }

    // The entity manager keeps the level's entities (by id, UUID and section; a UUID it holds is refused) and the
    // tick list the ones it ticks; a removed entity leaves both.
    @Override
    protected boolean keep(Entity entity) {
        if (!entityManager.addNewEntity(entity)) {
            return false;
        }
        entityTickList.add(entity);
        return true;
    }

    @Override
    protected void release(Entity entity) {
        entityManager.removeEntity(entity);
        entityTickList.remove(entity);
    }

    public boolean addWithUUID(Entity entity) {
        return addFreshEntity(entity);
    }

    // The stand-in keeps no points of interest.
    public void updatePOIOnBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    // Entities load and tick with their chunk.
    public boolean areEntitiesLoaded(long chunkPos) {
        return hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return hasChunkAt(pos);
    }

    // The stand-in server allows players to fight each other.
    public boolean isPvpAllowed() {
        return true;
    }
}
