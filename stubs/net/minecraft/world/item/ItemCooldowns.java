// Stand-in for Minecraft's ItemCooldowns: item use cooldowns, none of which the stand-in starts.
package net.minecraft.world.item;

public class ItemCooldowns {
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        return 0.0F;
    }
}
