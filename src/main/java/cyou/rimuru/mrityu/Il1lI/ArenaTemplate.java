package cyou.rimuru.mrityu.Il1lI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The arena template: a palette code for each cell (offset across the arena, layer above its floor,
// offset along it), 255 for air and 0 where the template plans nothing, and the heights of the marker
// rows on the side walls. Read once from the text resource "lI1l1.txt" beside this class: a line
// "heights h1 h2 ..." and boxes of cells, one a line as "d1 d2 layer1 layer2 z1 z2 code" (inclusive
// ranges), a later box winning over an earlier one; without it the template plans nothing.
public final class ArenaTemplate {
    private static final List<int[]> boxes = new ArrayList<>();
    public static final int[] MARKER_HEIGHTS = load();

    private ArenaTemplate() {
    }

    /** Palette code of the template cell. */
    public static int codeAt(int d, int layer, int z) {
        for (int i = boxes.size() - 1; i >= 0; i--) {
            int[] box = boxes.get(i);
            if (d >= box[0] && d <= box[1] && layer >= box[2] && layer <= box[3] && z >= box[4] && z <= box[5]) {
                return box[6];
            }
        }
        return 0;
    }

    private static int[] load() {
        try (InputStream in = ArenaTemplate.class.getResourceAsStream("lI1l1.txt")) {
            if (in == null) {
                return new int[0];
            }
            int[] heights = new int[0];
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    continue;
                }
                if (parts[0].equals("heights")) {
                    heights = Arrays.stream(parts, 1, parts.length).mapToInt(Integer::parseInt).toArray();
                } else {
                    boxes.add(Arrays.stream(parts).mapToInt(Integer::parseInt).toArray());
                }
            }
            return heights;
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
