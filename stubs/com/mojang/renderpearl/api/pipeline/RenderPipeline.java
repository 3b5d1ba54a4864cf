// Stand-in for the renderer's RenderPipeline: keeps its location, shaders and cull flag; compiles nothing.
package com.mojang.renderpearl.api.pipeline;

import java.util.List;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final List<Snippet> snippets;
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final boolean cull;

    private RenderPipeline(List<Snippet> snippets, Identifier location, Identifier vertexShader,
            Identifier fragmentShader, boolean cull) {
        this.snippets = snippets;
        this.location = location;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.cull = cull;
    }

    public static Builder builder(Snippet... snippets) {
        // Snippets are only stored; Minecraft's builder copies each snippet's settings into
        // itself.
        return new Builder(List.of(snippets));
    }

    /** A named part that pipelines are built from. */
    public record Snippet(String name) {
    }

    public static final class Builder {
        private final List<Snippet> snippets;
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private boolean cull = true;

        private Builder(List<Snippet> snippets) {
            this.snippets = snippets;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier vertexShader) {
            this.vertexShader = vertexShader;
            return this;
        }

        public Builder withFragmentShader(Identifier fragmentShader) {
            this.fragmentShader = fragmentShader;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        /**
         * A missing location or shader passes through as null, whereas Minecraft's build() throws
         * IllegalStateException for it.
         */
        public RenderPipeline build() {
            return new RenderPipeline(snippets, location, vertexShader, fragmentShader, cull);
        }
    }
}
