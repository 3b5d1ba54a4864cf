// Stand-in for rimulib's ShaderProgram (the maker's library, not available): keeps a program's path and source; nothing is compiled, so id is 0 and no uniform is found.
package cyou.rimuru.rimulib.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ShaderProgram {
    public final int id;
    public final String path;
    public final String source;

    private ShaderProgram(String path, String source) {
        this.id = 0;
        this.path = path;
        this.source = source;
    }

    public static ShaderProgram compile(String path, String source) {
        return new ShaderProgram(path, source);
    }

    /** Reads a shader source from the class path. */
    public static String readSource(String path) throws IOException {
        try (InputStream in = ShaderProgram.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path)) {
            if (in == null) throw new IOException("shader source not found: " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Uniform location; -1 as GL gives for a name it does not know. */
    public int location(String name) {
        return -1;
    }
}
