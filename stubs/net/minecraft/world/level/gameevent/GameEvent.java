// Stand-in for Minecraft's GameEvent: a kind of in-world event that listeners (sculk and the like) may hear.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class GameEvent {
    private static final ResourceKey<Registry<GameEvent>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("game_event"));

    public static final Holder.Reference<GameEvent> ENTITY_DAMAGE = register("entity_damage");

    private static Holder.Reference<GameEvent> register(String name) {
        return new Holder.Reference<>(ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name)), new GameEvent());
    }
}
