// Stand-in for rimulib's PostPass (the maker's library, not available): one post-processing pass, its program name and uniform setup.
package cyou.rimuru.rimulib.client.render;

import java.util.function.Consumer;

public record PostPass(String program, Consumer<Uniforms> setup) {
}
