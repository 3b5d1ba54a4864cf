// Stand-in for Minecraft's ByteArrayTag: an array of bytes, copied in and out.
package net.minecraft.nbt;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data.clone();
    }

    public byte[] getAsByteArray() {
        return data.clone();
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data);
    }
}
