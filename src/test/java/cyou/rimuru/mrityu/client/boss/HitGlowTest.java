package cyou.rimuru.mrityu.client.boss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class HitGlowTest {

    @Test
    void aHitLightsTheBossModelFromWhereItLandedUntilItsWaveHasPassed() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(new ClientLevel.ClientLevelData(false), Level.OVERWORLD, new RegistryAccess());
        BossModelRenderer.hit(7, new Vec3(11.0, 20.0, 5.0));
        I1lI state = new I1lI();
        state.do__2 = 7;
        state.x = 10.0;
        state.y = 20.0;
        state.z = 5.0;
        state.do_ = 90.0F;
        BossModelRenderer.hitGlow(state, minecraft.level.getGameTime() + 3, 0.5F);
        assertEquals(3.5F, state.int_);
        assertArrayEquals(new double[] {0.0, -18.0, -1.0 / 0.06288371F}, state.for__2, 1.0E-4);
        BossModelRenderer.hitGlow(state, minecraft.level.getGameTime() + 120, 0.0F);
        assertTrue(Float.isNaN(state.int_));
        minecraft.level = null;
    }
}
