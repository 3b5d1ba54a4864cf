// Stand-in for Minecraft's Hud: whether the in-game HUD is hidden, and the sprite ids of effect icons.
package net.minecraft.client.gui;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public class Hud {
    private final boolean hidden = false;

    public boolean isHidden() {
        return hidden;
    }

    /** The icon sprite of a registered effect: mob_effect/<its path>; the missing sprite for one with no key. */
    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        if (effect instanceof Holder.Reference<MobEffect> reference) {
            Identifier id = reference.key().identifier();
            return Identifier.fromNamespaceAndPath(id.getNamespace(), "mob_effect/" + id.getPath());
        }
        return Identifier.withDefaultNamespace("missingno");
    }
}
