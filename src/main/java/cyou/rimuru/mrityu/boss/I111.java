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
 * ({@link #do_()}) are what the boss save (lIII) and the store (tamper.II11) hold.
 */
final class I111 {
    /** A record as its bytes. */
    static final Codec<I111> do__2 = Codec.BYTE_BUFFER.xmap(buffer -> {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return decode(bytes);
    }, record -> ByteBuffer.wrap(record.do_()));

    final UUID do__4;
    /** Dimension, position and yaw. */
    ResourceKey<Level> do__5;
    Vec3 do__6;
    float do__7;
    /** Tier. */
    int do__8;
    /** The bytes last made of this record; null once a field changed. */
    byte[] do__9;
    boolean do__10;
    /** Revision, raised at each save. */
    long do__11;
    /** Barrier. */
    float if__2;
    boolean if__3;
    int if__4;
    /** Tag the store checks with the revision. */
    long for__2;
    /** Defeat counter. */
    int for__3;
    boolean for__4;
    boolean int_;
    /** Hit mode. */
    int int__2;

    I111(UUID uuid) {
        this.do__4 = uuid;
    }

    /** The record's bytes. */
    byte[] do_() {
        if (do__9 == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeLong(do__4.getMostSignificantBits());
                out.writeLong(do__4.getLeastSignificantBits());
                out.writeUTF(do__5 == null ? "" : do__5.identifier().toString());
                out.writeBoolean(do__6 != null);
                if (do__6 != null) {
                    out.writeDouble(do__6.x);
                    out.writeDouble(do__6.y);
                    out.writeDouble(do__6.z);
                }
                out.writeFloat(do__7);
                out.writeInt(do__8);
                out.writeBoolean(do__10);
                out.writeLong(do__11);
                out.writeFloat(if__2);
                out.writeBoolean(if__3);
                out.writeInt(if__4);
                out.writeLong(for__2);
                out.writeInt(for__3);
                out.writeBoolean(for__4);
                out.writeBoolean(int_);
                out.writeInt(int__2);
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
            do__9 = bytes.toByteArray();
        }
        return do__9.clone();
    }

    /** The record these bytes hold, or null when they hold none. */
    static I111 decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            I111 record = new I111(new UUID(in.readLong(), in.readLong()));
            record.do__5 = dimension(in.readUTF());
            record.do__6 = in.readBoolean() ? new Vec3(in.readDouble(), in.readDouble(), in.readDouble()) : null;
            record.do__7 = in.readFloat();
            record.do__8 = in.readInt();
            record.do__10 = in.readBoolean();
            record.do__11 = in.readLong();
            record.if__2 = in.readFloat();
            record.if__3 = in.readBoolean();
            record.if__4 = in.readInt();
            record.for__2 = in.readLong();
            record.for__3 = in.readInt();
            record.for__4 = in.readBoolean();
            record.int_ = in.readBoolean();
            record.int__2 = in.readInt();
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
    void do__2(MinecraftServer server) {
        lIII.put(server, this);
    }

    /** Fills what the record lacks on this server: a level that exists and a position in it. */
    void if_(MinecraftServer server) {
        if (do__5 == null || server.getLevel(do__5) == null) {
            do__5 = Level.OVERWORLD;
            do__6 = null;
        }
        if (do__6 == null) {
            BlockPos spawn = server.getRespawnData().pos();
            do__6 = new Vec3(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
        }
        do__9 = null;
    }

    /** The level the record names. */
    Level do__5(MinecraftServer server) {
        ServerLevel level = do__5 == null ? null : server.getLevel(do__5);
        return level != null ? level : server.overworld();
    }
}
