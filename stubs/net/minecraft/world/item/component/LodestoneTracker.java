// Stand-in for Minecraft's LodestoneTracker: where a compass points, and whether a lodestone is tracked.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.core.GlobalPos;

public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) {
}
