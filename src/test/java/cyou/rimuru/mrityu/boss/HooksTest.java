/*
 * Checks the calls the game hooks make: which health writes and damage EntityGuard inspects, that
 * BossForce keeps a forced mob's health at zero until it is released, and that EntityHolds pins
 * and moves a held player until it is let go, or while TamperState is active.
 */
package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** What the game hooks (mixin package) ask: the guard, the forced-down mobs and the carried players. */
class HooksTest {

    private final MinecraftServer server = new MinecraftServer(Path.of("world"));
    private final ServerLevel level = new ServerLevel(server, Level.OVERWORLD, new LevelData(false));

    /**
     * An empty anonymous subclass is used to get a Mob instance.
     */
    private Mob mob() {
        return new Mob(new EntityType<Mob>(0.6F, 1.95F), level) {
        };
    }

    @Test
    void theGuardLooksOnlyAtLethalHealthWritesAndKillingDamage() {
        Mob mob = mob();
        DamageSource magic = new DamageSource(() -> new DamageType("magic", null, 0.0F));
        // A non-lethal write of 5 and a hit of 4 are let through without the guard looking at
        // them.
        assertFalse(EntityGuard.checkHealth(mob, 5.0F));
        assertFalse(EntityGuard.checkDamage(mob, magic, 4.0F));
        // A lethal write and a killing blow are looked at: the guard first reads the hidden text of its record.
        String blankLookup = "java.lang.Object " + EntityGuard.class.getName() + ".(";
        assertTrue(assertThrows(NoSuchMethodError.class, () -> EntityGuard.checkHealth(mob, 0.0F))
                .getMessage().contains(blankLookup));
        assertTrue(assertThrows(NoSuchMethodError.class, () -> EntityGuard.checkDamage(mob, magic, 1.0E6F))
                .getMessage().contains(blankLookup));
    }

    @Test
    void aMobForcedDownKeepsZeroHealthWhateverIsWrittenUntilItIsReleased() {
        Mob mob = mob();
        BossForce.force(mob);
        assertTrue(BossForce.forcedCreature(mob));
        // A write of 12 to a forced mob is undone by zero.
        mob.setHealth(12.0F);
        BossForce.zero(mob);
        assertEquals(0.0F, mob.getHealth());
        BossForce.release(mob);
        assertFalse(BossForce.forcedCreature(mob));
        mob.setHealth(12.0F);
        BossForce.zero(mob);
        // Once released, zero leaves the health as written.
        assertEquals(12.0F, mob.getHealth());
        ServerPlayer player = new ServerPlayer(level, "player", new UUID(4, 1));
        // Forcing a player does not make it a forced creature, so only non-player mobs are held at
        // zero health.
        BossForce.force(player);
        assertFalse(BossForce.forcedCreature(player));
    }

    @Test
    void aHeldPlayerIsCarriedWhereTheBossPutsItAndIsPinnedThereUntilLetGo() {
        ServerPlayer player = new ServerPlayer(level, "held", new UUID(4, 2));
        Online.join(player);
        // The Hold turns gravity off and pins the player as soon as it is constructed.
        EntityHolds.Hold hold = new EntityHolds.Hold(player, Vec3.ZERO);
        assertTrue(player.isNoGravity());
        assertTrue(BossForce.pinned(player));
        hold.moveTo(new Vec3(3.0, 70.0, 4.0), 1);
        // moveTo sets the player's position to exactly the target.
        assertEquals(new Vec3(3.0, 70.0, 4.0), player.position());
        hold.release();
        // Release restores gravity and lifts the pin.
        assertFalse(player.isNoGravity());
        assertFalse(BossForce.pinned(player));
        // With TamperState active the player reads as pinned even though no Hold remains.
        TamperState.INSTANCE.setActive(5, new UUID(4, 3), false);
        try {
            assertTrue(BossForce.pinned(player));
        } finally {
            // TamperState.INSTANCE is shared across tests, so it is reset in finally even when the
            // assertion fails.
            TamperState.INSTANCE.setActive(0, null, false);
        }
    }
}
