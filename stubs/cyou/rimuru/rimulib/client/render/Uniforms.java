// Stand-in for rimulib's Uniforms (the maker's library, not available): the uniform setter handed to a pass setup.
package cyou.rimuru.rimulib.client.render;

import net.minecraft.world.phys.Vec3;

public interface Uniforms {
    void f1(String name, float value);

    void f2(String name, float a, float b);

    void f3(String name, float a, float b, float c);

    void f4(String name, float a, float b, float c, float d);

    void vec4s(String name, float[] values);

    /** Binds the named effect texture to a sampler field. */
    void texture(String field, String name);

    void glTexture(String field, int textureId);

    default void v3(String name, Vec3 value) {
        f3(name, (float) value.x, (float) value.y, (float) value.z);
    }
}
