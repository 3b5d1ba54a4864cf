package cyou.rimuru.mrityu.Il1lI;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// The arena template: a palette code for each cell (offset across the arena, layer above its floor,
// offset along it), 255 for air and 0 where the template plans nothing, and the heights of the marker
// rows on the side walls. Read once from the text resource "lI1l1.txt" beside this class: a line
// "heights h1 h2 ..." and one cell a line as "d layer z code"; without it the template plans nothing.
public final class lI1l1 {
    private static final Long2IntOpenHashMap cells = new Long2IntOpenHashMap();
    public static final int[] do__2 = load();

    private lI1l1() {
    }

    /** Palette code of the template cell. */
    public static int do_(int d, int layer, int z) {
        return cells.get(key(d, layer, z));
    }

    private static long key(int d, int layer, int z) {
        return ((long) (d & 0xFFFFF) << 40) | ((long) (layer & 0xFFFFF) << 20) | (z & 0xFFFFF);
    }

    private static int[] load() {
        try (InputStream in = lI1l1.class.getResourceAsStream("lI1l1.txt")) {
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
                    cells.put(key(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])),
                            Integer.parseInt(parts[3]));
                }
            }
            return heights;
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
