/*
 * Fills one frame of AttackStages with asks, reads each stage's strength raw and normalised, then
 * checks that beginning a frame advances the token by one and clears every ask.
 */
package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AttackStagesTest {

    @Test
    void eachStageKeepsItsStrongestAskAndItsShareAndAnEmitterOfAnAbsentBossAsksNothing() {
        AttackStages.beginFrame();
        AttackStages.request(TimingRow.if_, 0.5F, 1.0F);
        // The weaker 0.2 ask must not lower the 0.5 already kept for if_.
        AttackStages.request(TimingRow.if_, 0.2F, 1.0F);
        AttackStages.request(TimingRow.for_, 0.5F, 0.5F);
        // Emitter 12345 has no boss behind it, so this ask adds nothing and for_ stays at 0.25.
        AttackStages.requestFromEmitter(TimingRow.for_, 12345, Vec3.ZERO, 1.0F);
        assertEquals(0.5F, AttackStages.strength(TimingRow.if_, false));
        // Strength times share: 0.5 × 0.5 = 0.25.
        assertEquals(0.25F, AttackStages.strength(TimingRow.for_, false));
        // Normalised over the sum of both stages: 0.5 / (0.5 + 0.25).
        assertEquals(0.5F / 0.75F, AttackStages.strength(TimingRow.if_, true), 1.0E-6F);
        long frame = AttackStages.frameToken();
        AttackStages.beginFrame();
        assertEquals(frame + 1, AttackStages.frameToken());
        assertEquals(0.0F, AttackStages.strongest());
    }
}
