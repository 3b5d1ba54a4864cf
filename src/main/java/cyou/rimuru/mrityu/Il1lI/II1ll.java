package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.II1l;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

// Finds the bosses in the client's level.
public final class II1ll {
    private II1ll() {
    }

    /** Every boss of the client's level. */
    public static List<II1l> do_(Minecraft minecraft) {
        List<II1l> bosses = new ArrayList<>();
        if (minecraft.level != null) {
            for (Entity entity : minecraft.level.getAllEntities()) {
                if (entity instanceof II1l boss) {
                    bosses.add(boss);
                }
            }
        }
        return bosses;
    }

    /** The entity of this id in the client's level, or null. */
    public static Entity do__2(Minecraft minecraft, int id) {
        return minecraft.level == null ? null : minecraft.level.getEntity(id);
    }

    /** The boss of this entity id, or null. */
    public static II1l do__3(Minecraft minecraft, int id) {
        return do__2(minecraft, id) instanceof II1l boss ? boss : null;
    }
}
