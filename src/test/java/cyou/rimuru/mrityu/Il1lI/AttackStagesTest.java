package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cyou.rimuru.mrityu.boss.attack.III1.TimingRow;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AttackStagesTest {

    @Test
    void eachStageKeepsItsStrongestAskAndItsShareAndAnEmitterOfAnAbsentBossAsksNothing() {
        IIll1.beginFrame();
        IIll1.request(TimingRow.if_, 0.5F, 1.0F);
        IIll1.request(TimingRow.if_, 0.2F, 1.0F);
        IIll1.request(TimingRow.for_, 0.5F, 0.5F);
        IIll1.requestFromEmitter(TimingRow.for_, 12345, Vec3.ZERO, 1.0F);
        assertEquals(0.5F, IIll1.strength(TimingRow.if_, false));
        assertEquals(0.25F, IIll1.strength(TimingRow.for_, false));
        assertEquals(0.5F / 0.75F, IIll1.strength(TimingRow.if_, true), 1.0E-6F);
        long frame = IIll1.frameToken();
        IIll1.beginFrame();
        assertEquals(frame + 1, IIll1.frameToken());
        assertEquals(0.0F, IIll1.strongest());
    }
}
