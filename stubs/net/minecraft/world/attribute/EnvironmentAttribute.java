// Stand-in for Minecraft's EnvironmentAttribute: a named environment value (sky colour, sun angle...) and its default.
package net.minecraft.world.attribute;

public record EnvironmentAttribute<T>(String name, T defaultValue) {
}
