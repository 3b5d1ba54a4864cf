// Stand-in for Minecraft's Stats: the custom statistics the mod awards.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public class Stats {
    public static final Identifier DAMAGE_TAKEN = Identifier.withDefaultNamespace("damage_taken");
}
