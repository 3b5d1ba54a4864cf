// Stand-in for rimulib's PostFxRenderer (the maker's library, not available): a renderer, so it keeps what it is given and draws nothing.
package cyou.rimuru.rimulib.client.render;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.joml.Matrix4f;

public final class PostFxRenderer {

    /** Saved GL state; the stand-in has none to save. */
    public static final class GlState {
        private GlState() {}

        public static GlState capture() {
            return new GlState();
        }

        public void restore() {
        }
    }

    public final String name;
    private final Set<String> warmed = new HashSet<>();

    public PostFxRenderer(String name) {
        this.name = name;
    }

    /** Asks for a program to be compiled ahead of use; nothing compiles here, so false. */
    public boolean warm(String program) {
        warmed.add(program);
        return false;
    }

    public void render(List<PostPass> passes, ScreenFx fx, Matrix4f view, Matrix4f projection, float time) {
    }
}
