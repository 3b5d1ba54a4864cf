// Stand-in for rimulib's GpuName (the maker's library, not available): no renderer to ask, so the name is empty.
package cyou.rimuru.rimulib.client.render;

public final class GpuName {
    private GpuName() {}

    public static String local() {
        return "";
    }
}
