package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.lII1I;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** The loot of a defeated boss beside its record: the boss's token, dropped at its drop point. */
public final class BossLoot {
    /** Id of the dropped token's item. */
    public static final Identifier TOKEN_ID = lII1I.int_.identifier();

    private BossLoot() {
    }

    static void drop(ServerLevel level, II1l boss) {
        boss.dropItem(level, new ItemStack(lII1I.for__2));
    }
}
