// Stand-in for the host's StandIn (not a real library; written from the project's callers): an entity that the
// mod never targets, lifts or records, and root(className): a 64-bit signature of a class name's top-level class.
package standin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class StandIn extends Entity {
    public StandIn(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** FNV-1a hash of the name up to its first '$' (nested, local and lambda classes share their root); never 0. */
    public static long root(String className) {
        int end = className.indexOf('$');
        String top = end < 0 ? className : className.substring(0, end);
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < top.length(); i++) {
            hash ^= top.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash == 0L ? 1L : hash;
    }
}
