package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

// One frame's render context handed to the client effects: the client, the partial tick and the camera.
public final class RenderContext {
    private final Minecraft minecraft;
    private final float partialTick;
    private final Vec3 camera;

    public RenderContext(Minecraft minecraft, float partialTick, Vec3 camera) {
        this.minecraft = minecraft;
        this.partialTick = partialTick;
        this.camera = camera;
    }

    /** A world position relative to the camera. */
    public Vec3 transform(Vec3 world) {
        return world.subtract(camera);
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public float partialTick() {
        return partialTick;
    }

    public Vec3 camera() {
        return camera;
    }
}
