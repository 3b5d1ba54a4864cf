// Stand-in for rimulib's PostFx (the maker's library, not available): keeps the post-processing hook sets the mod registers.
package cyou.rimuru.rimulib.client.render;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Camera;
import org.joml.Matrix4f;

public final class PostFx {

    @FunctionalInterface
    public interface Matrices {
        void set(Matrix4f projection, Matrix4f view);
    }

    @FunctionalInterface
    public interface Render {
        void render(Camera camera, float partialTick);
    }

    private record Hooks(Matrices matrices, Render render, BooleanSupplier active) {
    }

    private static final Map<String, Hooks> HOOKS = new LinkedHashMap<>();

    private PostFx() {}

    public static void register(String id, Matrices matrices, Render render, BooleanSupplier active) {
        HOOKS.put(id, new Hooks(matrices, render, active));
    }
}
