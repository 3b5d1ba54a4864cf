package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.rimulib.client.render.ScreenFx;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class RasterBurstTest {

    @Test
    void aBurstFromTheServerShakesTheScreenAndEndsWithTheLevel() {
        II1l1.do_(new I11II());
        assertTrue(II1l1.if_());
        ScreenFx fx = new ScreenFx();
        II1l1.do__5(fx, 0F);
        assertTrue(fx.aberration > 0F && fx.shake > 0F);
        Minecraft.getInstance().level = null;
        II1l1.do__2(Minecraft.getInstance());
        assertFalse(II1l1.if_());
    }
}
