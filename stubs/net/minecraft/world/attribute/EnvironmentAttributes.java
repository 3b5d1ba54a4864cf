// Stand-in for Minecraft's EnvironmentAttributes: the environment values the mod reads.
package net.minecraft.world.attribute;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor", 1.0F);
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0.0F);
    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("sky_color", new Vector3f());
    public static final EnvironmentAttribute<Float> CLOUD_HEIGHT = new EnvironmentAttribute<>("cloud_height", 192.33F);
}
