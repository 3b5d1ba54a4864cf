// Stand-in for Minecraft's TagValueOutput: writes values, each through its codec, into a compound tag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput {
    private final ProblemReporter problemReporter;
    private final CompoundTag output = new CompoundTag();

    private TagValueOutput(ProblemReporter problemReporter) {
        this.problemReporter = problemReporter;
    }

    // The registries would let codecs name registry entries; the stand-in's codecs need none.
    public static TagValueOutput createWithContext(ProblemReporter problemReporter, RegistryAccess registries) {
        return new TagValueOutput(problemReporter);
    }

    // A value the codec cannot encode is reported and left out.
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> encoded = codec.encodeStart(NbtOps.INSTANCE, value);
        if (encoded.isError()) {
            problemReporter.report("Could not store " + key);
        } else {
            output.put(key, encoded.getOrThrow());
        }
    }

    public CompoundTag buildResult() {
        return output;
    }
}
