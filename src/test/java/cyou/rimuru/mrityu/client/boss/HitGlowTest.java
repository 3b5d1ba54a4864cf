/*
 * Tests BossModelRenderer's hit glow. hit stores where the blow landed in terms of the boss model,
 * so the glow stays on that spot after the boss moves and turns. hitGlow fills ticksSinceHit and
 * hitOrigin for the boss id, and sets ticksSinceHit to NaN once the glow has run out.
 */
package cyou.rimuru.mrityu.client.boss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class HitGlowTest {

    @Test
    void aHitLightsTheBossModelWhereItLandedOnTheModelUntilItsWaveHasPassed() {
        BossModelRenderer.hit(7, 100L, new Vec3(11.0, 20.0, 5.0), new Vec3(10.0, 20.0, 5.0), 90.0F);
        BossRenderState state = new BossRenderState();
        state.bossId = 7;
        // The boss has since moved and turned: the glow stays on the spot of the model that was struck.
        state.x = 30.0;
        state.y = 22.0;
        state.z = -4.0;
        state.yaw = 180.0F;
        // 103 - 100 + 0.5 partial tick gives 3.5 ticks since the hit.
        BossModelRenderer.hitGlow(state, 103L, 0.5F);
        assertEquals(3.5F, state.ticksSinceHit);
        assertArrayEquals(new double[] {0.0, -18.0, -1.0 / 0.06288371F}, state.hitOrigin, 1.0E-4);
        // 120 ticks after the hit, the glow has expired and ticksSinceHit is NaN.
        BossModelRenderer.hitGlow(state, 220L, 0.0F);
        assertTrue(Float.isNaN(state.ticksSinceHit));
    }
}
