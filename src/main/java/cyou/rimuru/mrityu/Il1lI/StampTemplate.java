package cyou.rimuru.mrityu.Il1lI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

// A named structure template stamped into the arena: its blocks, each a palette code and an offset from
// the stamp point. Read once from the text resource of that name (beside this class unless the name is
// absolute), one block a line as "code x y z"; a name with no resource has no template.
public final class StampTemplate {
    private static final Map<String, Optional<StampTemplate>> cache = new ConcurrentHashMap<>();

    private final int[] codes;
    private final int[][] positions;

    private StampTemplate(int[] codes, int[][] positions) {
        this.codes = codes;
        this.positions = positions;
    }

    /** The template of this name, or null when there is none. */
    public static StampTemplate byName(String name) {
        return cache.computeIfAbsent(name, StampTemplate::load).orElse(null);
    }

    private static Optional<StampTemplate> load(String name) {
        try (InputStream in = StampTemplate.class.getResourceAsStream(name)) {
            if (in == null) {
                return Optional.empty();
            }
            List<int[]> blocks = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                blocks.add(new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3])});
            }
            int[] codes = new int[blocks.size()];
            int[][] positions = new int[blocks.size()][];
            for (int i = 0; i < codes.length; i++) {
                int[] block = blocks.get(i);
                codes[i] = block[0];
                positions[i] = new int[]{block[1], block[2], block[3]};
            }
            return Optional.of(new StampTemplate(codes, positions));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Number of blocks. */
    public int size() {
        return codes.length;
    }

    /** Palette code of block i (0 = none). */
    public int codeAt(int i) {
        return codes[i];
    }

    /** Offset {x, y, z} of block i. */
    public int[] offsetAt(int i) {
        return positions[i].clone();
    }
}
