// Stand-in for rimulib's MeshTarget (the maker's library, not available): an offscreen colour and distance target; it keeps its name and size and owns no GL objects.
package cyou.rimuru.rimulib.client.render;

public final class MeshTarget {

    /** Saved GL binding state; the stand-in has none to save. */
    public static final class Guard implements AutoCloseable {
        private Guard() {}

        public static Guard capture() {
            return new Guard();
        }

        public void restore() {
        }

        @Override
        public void close() {
            restore();
        }
    }

    public final String name;
    private int width;
    private int height;

    private MeshTarget(String name) {
        this.name = name;
    }

    public static MeshTarget world(String name) {
        return new MeshTarget(name);
    }

    public void fit(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Guard bind(int x, int y, int width, int height) {
        return Guard.capture();
    }

    public int colorId() {
        return 0;
    }

    public int distId() {
        return 0;
    }

    public void close() {
        width = height = 0;
    }
}
