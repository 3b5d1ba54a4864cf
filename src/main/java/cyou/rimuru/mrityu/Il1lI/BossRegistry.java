package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.client.boss.ClientBosses;

import java.util.List;

import net.minecraft.client.Minecraft;

// Finds the bosses of the client's level among the client's copies (client.boss.ClientBosses), by level and id.
public final class BossRegistry {
    private BossRegistry() {
    }

    /** Every boss of the client's level. */
    public static List<II1l> all(Minecraft minecraft) {
        return minecraft.level == null ? List.of()
                : ClientBosses.bosses().stream().filter(boss -> boss.getLevel() == minecraft.level && !boss.isRemoved()).toList();
    }

    /** What the id names in the client's level: a boss, else the level's entity, else null. */
    public static Object findAny(Minecraft minecraft, int id) {
        if (minecraft.level == null) {
            return null;
        }
        II1l boss = find(minecraft, id);
        return boss != null ? boss : minecraft.level.getEntity(id);
    }

    /** The boss of this id, or null. */
    public static II1l find(Minecraft minecraft, int id) {
        for (II1l boss : all(minecraft)) {
            if (boss.getId() == id) {
                return boss;
            }
        }
        return null;
    }
}
