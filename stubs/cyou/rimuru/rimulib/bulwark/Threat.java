// Stand-in for rimulib's Threat (the maker's library, not available): an incoming threat at a point: what caused
// it, its kind, its radius, the entity behind it (-1 for none), the ticks until it lands and how long it lasts.
package cyou.rimuru.rimulib.bulwark;

import net.minecraft.world.phys.Vec3;

public record Threat(String source, Kind kind, Vec3 at, double radius, int owner, int lead, int hold) {
    public enum Kind {
        BLAST
    }

    public static Threat at(String source, Kind kind, Vec3 at, double radius, int owner, int lead, int hold) {
        return new Threat(source, kind, at, radius, owner, lead, hold);
    }
}
