// Stand-in for Minecraft's NbtIo: writes a compound to a gzip stream or file and reads it back.
// The binary form is this stand-in's own: each tag is a kind byte and its payload, strings are
// length-prefixed UTF-8, lists and compounds are an entry count and their entries.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Files written here and the game's NBT files cannot be read by each other, because the kind
 * numbers and framing differ; in the game's format, for example, 1 is a byte tag, 10 a compound,
 * and compounds end with an end tag.
 */
public final class NbtIo {
    private static final int SHORT = 1, INT = 2, LONG = 3, FLOAT = 4, DOUBLE = 5, BYTES = 6, STRING = 7, LIST = 8, COMPOUND = 9;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        GZIPOutputStream zipped = new GZIPOutputStream(stream);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(zipped));
        write(tag, out);
        out.flush();
        zipped.finish();
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    /**
     * The accounter is ignored here, whereas the game's NbtIo counts the bytes it reads against
     * it.
     */
    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        if (read(in) instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a compound");
    }

    private static void write(Tag tag, DataOutputStream out) throws IOException {
        switch (tag) {
            case ShortTag t -> { out.writeByte(SHORT); out.writeShort(t.value()); }
            case IntTag t -> { out.writeByte(INT); out.writeInt(t.value()); }
            case LongTag t -> { out.writeByte(LONG); out.writeLong(t.value()); }
            case FloatTag t -> { out.writeByte(FLOAT); out.writeFloat(t.value()); }
            case DoubleTag t -> { out.writeByte(DOUBLE); out.writeDouble(t.value()); }
            case ByteArrayTag t -> { out.writeByte(BYTES); writeBytes(t.getAsByteArray(), out); }
            case StringTag t -> { out.writeByte(STRING); writeBytes(t.value().getBytes(StandardCharsets.UTF_8), out); }
            case ListTag t -> {
                out.writeByte(LIST);
                out.writeInt(t.size());
                for (Tag entry : t) {
                    write(entry, out);
                }
            }
            case CompoundTag t -> {
                out.writeByte(COMPOUND);
                out.writeInt(t.keySet().size());
                for (String key : t.keySet()) {
                    writeBytes(key.getBytes(StandardCharsets.UTF_8), out);
                    write(t.get(key), out);
                }
            }
            default -> throw new IOException("Unknown tag kind " + tag.getClass().getName());
        }
    }

    private static Tag read(DataInputStream in) throws IOException {
        int kind = in.readByte();
        switch (kind) {
            case SHORT: return new ShortTag(in.readShort());
            case INT: return new IntTag(in.readInt());
            case LONG: return new LongTag(in.readLong());
            case FLOAT: return new FloatTag(in.readFloat());
            case DOUBLE: return new DoubleTag(in.readDouble());
            case BYTES: return new ByteArrayTag(readBytes(in));
            case STRING: return new StringTag(new String(readBytes(in), StandardCharsets.UTF_8));
            case LIST: {
                ListTag list = new ListTag();
                for (int count = in.readInt(); count > 0; count--) {
                    list.add(read(in));
                }
                return list;
            }
            case COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (int count = in.readInt(); count > 0; count--) {
                    String key = new String(readBytes(in), StandardCharsets.UTF_8);
                    compound.put(key, read(in));
                }
                return compound;
            }
            default: throw new IOException("Unknown tag kind " + kind);
        }
    }

    private static void writeBytes(byte[] bytes, DataOutputStream out) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }
}
