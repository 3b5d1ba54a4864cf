package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

class TokenTest {

    @Test
    void aPlayerIsBoundToTheFightWhileATokenIsAnywhereInTheInventory() {
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world")), Level.OVERWORLD, new LevelData(false));
        ServerPlayer player = new ServerPlayer(level, "bearer", new UUID(5, 6));
        player.getInventory().setItem(3, new ItemStack(new Item(new Item.Properties())));
        assertFalse(lIlI.do_(player));
        player.getInventory().setItem(Inventory.SLOT_OFFHAND, new ItemStack(new lIlI(new Item.Properties())));
        assertTrue(lIlI.do_(player));
        player.getInventory().setItem(Inventory.SLOT_OFFHAND, ItemStack.EMPTY);
        assertFalse(lIlI.do_(player));
    }
}
