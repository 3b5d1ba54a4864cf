// Stand-in for Minecraft's Level: a world's blocks (chunks of sections, air where nothing was set), its entities,
// its clock and its dimension key. No lighting, ticking, physics or world generation.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Level implements LevelReader {
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));
    // Encoded as the dimension's "namespace:path" text.
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = Codec.STRING.xmap(
            text -> ResourceKey.create(DIMENSION, text.indexOf(':') < 0 ? Identifier.withDefaultNamespace(text)
                    : Identifier.fromNamespaceAndPath(text.substring(0, text.indexOf(':')), text.substring(text.indexOf(':') + 1))),
            key -> key.identifier().toString());

    /**
     * Every dimension spans Y from -64 to 319 here, while in Minecraft the dimension type sets the
     * bottom and the height, so the Nether, for one, starts at 0.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    protected final LevelData levelData;
    private final boolean isClientSide;
    private final RandomSource random = RandomSource.create();
    private final GameRules gameRules = new GameRules();
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    protected final EntityLookup<Entity> entities = new EntityLookup<>();
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, LevelData levelData, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.levelData = levelData;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return levelData.getGameTime();
    }

    public Difficulty getDifficulty() {
        return levelData.getDifficulty();
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE));
        }
        return damageSources;
    }

    public RandomSource getRandom() {
        return random;
    }

    // Only a server level has a server.
    public MinecraftServer getServer() {
        return null;
    }

    // ---- blocks ----

    public int getMinY() {
        return MIN_Y;
    }

    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.pack(chunkX, chunkZ));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    // Loads the chunk, making it all air the first time.
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    // A loaded chunk counts as ticking.
    public boolean shouldTickBlocksAt(long chunkPos) {
        return chunks.containsKey(chunkPos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos));
        // A position in a chunk that was never loaded reads as air and loads nothing, while
        // Minecraft's server level loads or generates the chunk to answer.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    // False when the position is outside the world or already holds the state; the flags change nothing here.
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) {
            return false;
        }
        return getChunkAt(pos).setBlockState(pos, state) != null;
    }

    // No client is drawn from the stand-in, so nothing is sent.
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // The height above the column's top block, or the world's bottom where no chunk is loaded.
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return hasChunk(x >> 4, z >> 4) ? getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1 : getMinY();
    }

    // The stand-in computes no light.
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return 0;
    }

    // Whether the box touches no block's collision shape (entities are not obstacles here).
    public boolean noCollision(Entity entity, AABB box) {
        // Only the cells the box overlaps are read, so a collision shape that reaches out of its
        // own cell, such as a fence's, is missed from the next cell. The world border is not
        // checked either, unlike Minecraft's noCollision.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    for (AABB part : getBlockState(cursor.set(x, y, z)).getCollisionShape(this, cursor).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // Walks the blocks along the ray, one cell at a time, and stops at the first collision shape it enters.
    public HitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] across = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = delta[axis] > 0 ? 1 : delta[axis] < 0 ? -1 : 0;
            across[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / delta[axis]);
            double edge = step[axis] > 0 ? cell[axis] + 1 : cell[axis];
            next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : (edge - start[axis]) / delta[axis];
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while (true) {
            cursor.set(cell[0], cell[1], cell[2]);
            Vec3 nearest = null;
            for (AABB part : getBlockState(cursor).getCollisionShape(this, cursor).toAabbs()) {
                Vec3 hit = part.move(cell[0], cell[1], cell[2]).clip(from, to).orElse(null);
                if (hit != null && (nearest == null || hit.distanceToSqr(from) < nearest.distanceToSqr(from))) {
                    nearest = hit;
                }
            }
            if (nearest != null) {
                // A plain HitResult with only the type and point comes back, where Minecraft's
                // clip returns a BlockHitResult that also names the block position and the face
                // hit.
                return new HitResult(HitResult.Type.BLOCK, nearest);
            }
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[axis] > 1.0) {
                return new HitResult(HitResult.Type.MISS, to);
            }
            cell[axis] += step[axis];
            next[axis] += across[axis];
        }
    }

    // ---- entities ----

    // Adds the entity unless one with its UUID is already here; it leaves again when it is removed.
    public boolean addFreshEntity(Entity entity) {
        if (!keep(entity)) {
            return false;
        }
        // Moves are not reported anywhere: entities sit in one flat lookup rather than Minecraft's
        // position sections, so each area query below scans every entity.
        entity.setLevelCallback(new EntityInLevelCallback() {
            @Override
            public void onMove() {
            }

            @Override
            public void onRemove(Entity.RemovalReason reason) {
                release(entity);
            }
        });
        return true;
    }

    protected boolean keep(Entity entity) {
        return entities.add(entity);
    }

    protected void release(Entity entity) {
        entities.remove(entity);
    }

    public Entity getEntity(int id) {
        Entity entity = entities.getEntity(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entities.getEntity(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity entity : entities.getAllEntities()) {
            if (!entity.isRemoved()) {
                all.add(entity);
            }
        }
        return all;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Ender dragon parts are not added here, unlike Minecraft's getEntities, which also returns
     * the parts that touch the area.
     */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = getEntitiesOfClass(Entity.class, area, filter);
        found.remove(except);
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    // The entities of the type, not removed, whose boxes touch the area.
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area)
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    // ---- events for clients (no client is drawn or sent to from the stand-in) ----

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
                          float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume,
                               float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions options, boolean overrideLimiter, boolean alwaysShow, double x, double y,
                            double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }
}
