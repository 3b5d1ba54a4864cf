package cyou.rimuru.mrityu.boss;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** The boss's token item; a player carrying one is bound to the boss's fight. */
public class BossTokenItem extends Item {
    public BossTokenItem(Item.Properties properties) {
        super(properties);
    }

    /** Whether the player carries a token anywhere in their inventory. */
    public static boolean carriesToken(Player player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).getItem() instanceof BossTokenItem) {
                return true;
            }
        }
        return false;
    }
}
