package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cyou.rimuru.mrityu.boss.attack.III1.III1_2;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AttackStagesTest {

    @Test
    void eachStageKeepsItsStrongestAskAndItsShareAndAnEmitterOfAnAbsentBossAsksNothing() {
        IIll1.do_();
        IIll1.do__4(III1_2.if_, 0.5F, 1.0F);
        IIll1.do__4(III1_2.if_, 0.2F, 1.0F);
        IIll1.do__4(III1_2.for_, 0.5F, 0.5F);
        IIll1.do__5(III1_2.for_, 12345, Vec3.ZERO, 1.0F);
        assertEquals(0.5F, IIll1.do__3(III1_2.if_, false));
        assertEquals(0.25F, IIll1.do__3(III1_2.for_, false));
        assertEquals(0.5F / 0.75F, IIll1.do__3(III1_2.if_, true), 1.0E-6F);
        long frame = IIll1.do__2();
        IIll1.do_();
        assertEquals(frame + 1, IIll1.do__2());
        assertEquals(0.0F, IIll1.do__6());
    }
}
