package cyou.rimuru.mrityu.boss;

import com.mojang.serialization.Codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The saved record of one boss: where it stands and the state it comes back with. Its bytes
 * ({@link #toBytes()}) are what the boss save (lIII) and the store (tamper.II11) hold.
 */
final class BossRecord {
    /** A record as its bytes. */
    static final Codec<BossRecord> CODEC = Codec.BYTE_BUFFER.xmap(buffer -> {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return decode(bytes);
    }, record -> ByteBuffer.wrap(record.toBytes()));

    final UUID uuid;
    /** Dimension, position and yaw. */
    ResourceKey<Level> dimension;
    Vec3 position;
    float yaw;
    /** Tier. */
    int tier;
    /** The bytes last made of this record; null once a field changed. */
    byte[] cachedBytes;
    boolean fightStarted;
    /** Revision, raised at each save. */
    long revision;
    /** Barrier. */
    float barrier;
    boolean barrierBroken;
    int markedTier;
    /** Tag the store checks with the revision. */
    long for__2;
    /** Defeat counter. */
    int defeatCounter;
    boolean hasLoot;
    boolean inSanctum;
    /** Hit mode. */
    int hitMode;

    BossRecord(UUID uuid) {
        this.uuid = uuid;
    }

    /** The record's bytes. */
    byte[] toBytes() {
        if (cachedBytes == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeLong(uuid.getMostSignificantBits());
                out.writeLong(uuid.getLeastSignificantBits());
                out.writeUTF(dimension == null ? "" : dimension.identifier().toString());
                out.writeBoolean(position != null);
                if (position != null) {
                    out.writeDouble(position.x);
                    out.writeDouble(position.y);
                    out.writeDouble(position.z);
                }
                out.writeFloat(yaw);
                out.writeInt(tier);
                out.writeBoolean(fightStarted);
                out.writeLong(revision);
                out.writeFloat(barrier);
                out.writeBoolean(barrierBroken);
                out.writeInt(markedTier);
                out.writeLong(for__2);
                out.writeInt(defeatCounter);
                out.writeBoolean(hasLoot);
                out.writeBoolean(inSanctum);
                out.writeInt(hitMode);
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
            cachedBytes = bytes.toByteArray();
        }
        return cachedBytes.clone();
    }

    /** The record these bytes hold, or null when they hold none. */
    static BossRecord decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            BossRecord record = new BossRecord(new UUID(in.readLong(), in.readLong()));
            record.dimension = dimension(in.readUTF());
            record.position = in.readBoolean() ? new Vec3(in.readDouble(), in.readDouble(), in.readDouble()) : null;
            record.yaw = in.readFloat();
            record.tier = in.readInt();
            record.fightStarted = in.readBoolean();
            record.revision = in.readLong();
            record.barrier = in.readFloat();
            record.barrierBroken = in.readBoolean();
            record.markedTier = in.readInt();
            record.for__2 = in.readLong();
            record.defeatCounter = in.readInt();
            record.hasLoot = in.readBoolean();
            record.inSanctum = in.readBoolean();
            record.hitMode = in.readInt();
            return in.available() == 0 ? record : null;
        } catch (IOException bad) {
            return null;
        }
    }

    /** The dimension of the bound server with this name, or null. */
    private static ResourceKey<Level> dimension(String name) {
        MinecraftServer server = lIII.server();
        if (server == null || name.isEmpty()) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(name)) {
                return level.dimension();
            }
        }
        return null;
    }

    /** Writes this record into the server's boss save. */
    void saveTo(MinecraftServer server) {
        lIII.put(server, this);
    }

    /** Fills what the record lacks on this server: a level that exists and a position in it. */
    void fillMissing(MinecraftServer server) {
        if (dimension == null || server.getLevel(dimension) == null) {
            dimension = Level.OVERWORLD;
            position = null;
        }
        if (position == null) {
            BlockPos spawn = server.getRespawnData().pos();
            position = new Vec3(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        }
        cachedBytes = null;
    }

    /** The level the record names. */
    Level levelOn(MinecraftServer server) {
        ServerLevel level = dimension == null ? null : server.getLevel(dimension);
        return level != null ? level : server.overworld();
    }
}
