// Stand-in for Minecraft's ResourceManager: serves assets/<namespace>/<path> from the classpath.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    private static final String ASSETS = "assets";

    private final ClassLoader loader = ResourceManager.class.getClassLoader();

    public Optional<Resource> getResource(Identifier id) {
        String name = ASSETS + "/" + id.getNamespace() + "/" + id.getPath();
        URL url = loader.getResource(name);
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    // Lists the files under assets/<namespace>/<root> in the classpath folders (jars are not searched).
    public Map<Identifier, Resource> listResources(String root, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(ASSETS);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path assets = Path.of(url.toURI());
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                        collect(namespace, namespace.resolve(root), filter, found);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void collect(Path namespace, Path dir, Predicate<Identifier> filter,
            Map<Identifier, Resource> found) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String path = namespace.relativize(file).toString().replace('\\', '/');
                Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString(), path);
                if (filter.test(id)) {
                    // When two classpath folders hold the same file, putIfAbsent keeps the first
                    // one found, as getResource does. The game instead resolves a duplicate by
                    // pack order, and the highest pack wins.
                    found.putIfAbsent(id, new Resource(() -> Files.newInputStream(file)));
                }
            }
        }
    }
}
