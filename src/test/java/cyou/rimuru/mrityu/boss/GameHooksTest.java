/*
 * Checks what the game hooks hand on: that a player is treated as carried only while a Hold is
 * active, that RestoreManager leaves alone entities loaded while it is suppressed, and that
 * fabric.mod.json lists two mixin configs whose packages match and whose lists name every
 * top-level class in their package.
 */
package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** What the game hooks of the mixin packages hand on, and the configs that name them. */
class GameHooksTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server and level.
     */
    private final MinecraftServer server = new MinecraftServer(Path.of("world"));
    private final ServerLevel level = new ServerLevel(server, Level.OVERWORLD, new LevelData(false));

    @Test
    void aCarriedPlayersPacketsAndHotbarAreHeldOnlyWhileTheBossCarriesIt() {
        ServerPlayer player = new ServerPlayer(level, "carried", new UUID(14, 1));
        Online.join(player);
        ServerPlayer other = new ServerPlayer(level, "free", new UUID(14, 2));
        Online.join(other);
        // Creating the Hold is what makes the player count as carried.
        EntityHolds.Hold hold = new EntityHolds.Hold(player, Vec3.ZERO);
        assertTrue(BossForce.carriedListener(player.connection));
        assertTrue(BossForce.carriedInventory(player.getInventory()));
        // The other player is online too, so the check tells the players apart and does not just
        // test whether one is online.
        assertFalse(BossForce.carriedListener(other.connection));
        assertFalse(BossForce.carriedInventory(other.getInventory()));
        // After release both checks turn false for the same player.
        hold.release();
        assertFalse(BossForce.carriedListener(player.connection));
        assertFalse(BossForce.carriedInventory(player.getInventory()));
    }

    // While an entity is being removed, entities that load are not taken up by the restore manager.
    @Test
    void anEntityLoadedDuringARemovalIsLeftAloneByTheRestoreManager() {
        Mob marked = new Mob(new EntityType<Mob>(0.6F, 1.95F), level) {
        };
        RestoreManager.register();
        // The mob is marked for discard before suppression begins, so only the load timing decides
        // whether it is discarded.
        RestoreManager.markDiscard(marked.getUUID());
        RestoreManager.suppress();
        // This load happens while suppressed, so the restore manager must not take it up.
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(marked, level);
        RestoreManager.endSuppress(marked, false);
        // The tick after the suppressed load leaves the mob in place.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        assertFalse(marked.isRemoved());
        // A load after endSuppress is taken up, and the following tick discards the mob.
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(marked, level);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        assertTrue(marked.isRemoved());
    }

    // Mixin takes a config's package for mixin classes alone: each mixin package has its own config naming its classes.
    @Test
    void eachMixinPackageHasItsOwnConfigThatNamesEveryClassInIt() throws Exception {
        JsonObject mod = read("fabric.mod.json");
        assertEquals(2, mod.getAsJsonArray("mixins").size());
        checkConfig(read(mod.getAsJsonArray("mixins").get(0).getAsString()), "cyou.rimuru.mrityu.mixin");
        checkConfig(read(mod.getAsJsonArray("mixins").get(1).getAsString()), "cyou.rimuru.mrityu.client.mixin");
    }

    /**
     * The listed names are the JSON text of the mixins and client arrays, so quoted class names
     * can be found by substring; a missing array reads as "null". Each .class file in the
     * package's directory without '$' must appear there, so nested and anonymous classes are
     * skipped.
     */
    private static void checkConfig(JsonObject config, String pkg) throws URISyntaxException {
        assertEquals(pkg, config.get("package").getAsString());
        String listed = String.valueOf(config.get("mixins")) + config.get("client");
        // Resolving the package through the class loader as a File requires the classes to sit in
        // a directory on disk, not inside a jar.
        File dir = new File(GameHooksTest.class.getClassLoader().getResource(pkg.replace('.', '/')).toURI());
        for (String file : dir.list()) {
            if (file.endsWith(".class") && !file.contains("$")) {
                // Drops the 6 characters of ".class" and wraps the name in quotes so one class
                // name cannot match inside a longer one.
                assertTrue(listed.contains('"' + file.substring(0, file.length() - 6) + '"'), pkg + ": " + file);
            }
        }
    }

    /**
     * Reads a classpath resource as UTF-8 JSON; try-with-resources closes the reader even when
     * parsing fails.
     */
    private static JsonObject read(String resource) throws Exception {
        try (InputStreamReader in = new InputStreamReader(
                GameHooksTest.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
