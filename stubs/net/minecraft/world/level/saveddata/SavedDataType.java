// Stand-in for Minecraft's SavedDataType: how one kind of saved data is named, made fresh and encoded.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

// dataFixType names the data fixer for old saves; the stand-in has none, so callers pass null.
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
                                                  Object dataFixType) {
}
