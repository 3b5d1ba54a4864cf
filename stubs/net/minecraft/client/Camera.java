// Stand-in for Minecraft's Camera: a position and view vectors (looking along +Z) that follow nothing, and an
// environment-attribute probe at that position.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private final Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private final Quaternionf rotation = new Quaternionf();
    private final AttributeProbe attributeProbe = new AttributeProbe();

    public Vec3 position() {
        return position;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    /** The turn from the view axes to the world's; none, as the view vectors say. */
    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3fc upVector() {
        return up;
    }

    public Vector3fc leftVector() {
        return left;
    }

    public AttributeProbe attributeProbe() {
        return attributeProbe;
    }

    /** Reads environment attributes of the client's level at the camera; defaults when there is no level. */
    public final class AttributeProbe {
        public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) {
            ClientLevel level = Minecraft.getInstance().level;
            return level == null ? attribute.defaultValue() : level.environmentAttributes().getValue(attribute, position);
        }
    }
}
