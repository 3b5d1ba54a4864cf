package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.boss.IllI;
import cyou.rimuru.mrityu.boss.Illl;

import java.util.List;

import net.minecraft.client.Minecraft;

// Finds the bosses of the client's level, which the boss tracker (boss.IllI) keeps by level and id.
public final class II1ll {
    private II1ll() {
    }

    /** Every boss of the client's level. */
    public static List<II1l> do_(Minecraft minecraft) {
        return minecraft.level == null ? List.of() : IllI.if__4(minecraft.level);
    }

    /** What the id names in the client's level: a boss-tracker entity, else the level's entity, else null. */
    public static Object do__2(Minecraft minecraft, int id) {
        if (minecraft.level == null) {
            return null;
        }
        Illl tracked = IllI.do__12(minecraft.level, id);
        return tracked != null ? tracked : minecraft.level.getEntity(id);
    }

    /** The boss of this id, or null. */
    public static II1l do__3(Minecraft minecraft, int id) {
        return minecraft.level != null && IllI.do__12(minecraft.level, id) instanceof II1l boss ? boss : null;
    }
}
