// Stand-in for Minecraft's RenderTypes: makes the entity render types the mod uses.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType energySwirl(Identifier texture, float uOffset, float vOffset) {
        return new RenderType("energy_swirl", texture);
    }
}
