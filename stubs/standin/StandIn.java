// Stand-in for the host's StandIn (not a real library; written from the project's callers): an entity that the
// mod never targets, lifts or records, and root(className), a signature of a class name.
package standin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class StandIn extends Entity {
    public StandIn(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A signature of the class name: its hash. */
    public static long root(String className) {
        return className.hashCode();
    }
}
