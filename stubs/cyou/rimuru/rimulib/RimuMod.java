// Stand-in for rimulib's RimuMod (the maker's library, not available): a mod registered with the library.
package cyou.rimuru.rimulib;

public record RimuMod(String name, Class<?> modClass) {
    /** A logger for this mod under the given name. */
    public ModLog log(String logName) {
        return new ModLog(logName);
    }
}
