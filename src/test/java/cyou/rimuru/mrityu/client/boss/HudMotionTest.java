/*
 * Tests three client helpers. HudMotion.Spring snaps to its first target, then settles on later
 * targets without overshoot. IlIl's input remap keeps keys at rest and reverses turns. ViewLock
 * keeps the first held direction until it is released.
 */
package cyou.rimuru.mrityu.client.boss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class HudMotionTest {

    @Test
    void springSnapsFirstThenSettlesOnTheTargetWithoutOvershoot() {
        HudMotion.Spring spring = new HudMotion.Spring(0.08F);
        // The first step returns the target itself; there is no earlier value to ease from.
        assertEquals(0.5F, spring.step(0.5F, 0.016F));
        float last = spring.step(1.0F, 0.016F);
        // The first 16 ms toward 1 covers under half the way: (x0 + k x0 t) e^(-k t) with k = 1.6783 / 0.08.
        assertEquals(0.5226F, last, 1.0E-3F);
        // 120 more frames of 16 ms, about 1.9 s: each value never falls below the last and never
        // passes the target, and the last one lands exactly on 1.
        for (int frame = 0; frame < 120; frame++) {
            float value = spring.step(1.0F, 0.016F);
            assertTrue(value >= last && value <= 1.0F);
            last = value;
        }
        assertEquals(1.0F, last);
        // After clear, the next step snaps again, here straight to -3.
        spring.clear();
        assertEquals(-3.0F, spring.step(-3.0F, 0.016F));
    }

    @Test
    void controlShuffleAtRestKeepsKeysAndReversesTurns() {
        Input keys = new Input(true, false, true, false, true, false, false);
        // At rest the keys come back unchanged.
        assertEquals(keys, IlIl.remapInput(keys));
        Vec2 move = IlIl.movementVector(keys);
        // Both axes are sqrt(0.5), so the diagonal vector has length 1: 0.5 + 0.5 = 1.
        assertEquals(Math.sqrt(0.5), move.x, 1.0E-6);
        assertEquals(Math.sqrt(0.5), move.y, 1.0E-6);
        // Both components are negated: (2, -3) becomes (-2, 3).
        assertArrayEquals(new double[]{-2.0, 3.0}, IlIl.transform(2.0, -3.0));
    }

    @Test
    void lookHoldKeepsTheFirstDirectionUntilReleased() {
        ClientLevel level = new ClientLevel(new ClientLevel.ClientLevelData(false), Level.OVERWORLD, new RegistryAccess());
        LocalPlayer player = new LocalPlayer(level, "player");
        player.setYRot(90.0F);
        ViewLock.hold(player);
        player.setYRot(0.0F);
        // The second hold at yaw 0 doesn't replace the direction caught at yaw 90.
        ViewLock.hold(player);
        Vec3 held = ViewLock.heldDirection(1.0F);
        // Yaw 90 gives x = -sin(90°) = -1 and z = 0 under Minecraft's look-direction convention.
        assertEquals(-1.0, held.x, 1.0E-9);
        assertEquals(0.0, held.z, 1.0E-9);
        ViewLock.release();
        // Once released, there is no held direction.
        assertEquals(null, ViewLock.heldDirection(1.0F));
    }
}
