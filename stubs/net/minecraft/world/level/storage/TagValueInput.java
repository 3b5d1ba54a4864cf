// Stand-in for Minecraft's TagValueInput: reads values out of a compound tag.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput {
    private final ProblemReporter problemReporter;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problemReporter, CompoundTag input) {
        this.problemReporter = problemReporter;
        this.input = input;
    }

    // The registries would let codecs resolve registry entries; the stand-in's codecs need none.
    public static TagValueInput create(ProblemReporter problemReporter, RegistryAccess registries, CompoundTag input) {
        return new TagValueInput(problemReporter, input);
    }
}
