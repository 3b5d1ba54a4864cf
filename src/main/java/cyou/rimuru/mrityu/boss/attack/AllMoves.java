/*
 * Hands one AttackRegistry to each move group's static registration method in turn, so every group
 * adds its moves to the same shared registry. The class keeps no state of its own, and its private
 * constructor means it is used only through registerAll.
 */
package cyou.rimuru.mrityu.boss.attack;

import cyou.rimuru.mrityu.boss.attack.moves.BossMoveBuilder;
import cyou.rimuru.mrityu.boss.attack.moves.BossMoves;
import cyou.rimuru.mrityu.boss.attack.moves.RingAttack;

/** Fills the move registry with every move: ids 1-15, 70 and 72-75. */
public final class AllMoves {

    private AllMoves() {
    }

    /**
     * The calls run in the order written, and each gets the same registry instance. Nothing is
     * returned, so the registry alone holds the result.
     */
    public static void registerAll(AttackRegistry registry) {
        cyou.rimuru.mrityu.boss.attack.moves.IlII.do_(registry);
        BossMoveBuilder.build(registry);
        cyou.rimuru.mrityu.boss.attack.moves.II1l.build(registry);
        cyou.rimuru.mrityu.boss.attack.moves.IIlI.build(registry);
        cyou.rimuru.mrityu.boss.attack.moves.BossAttackMove.build(registry);
        cyou.rimuru.mrityu.boss.attack.moves.IlIl.do_(registry);
        cyou.rimuru.mrityu.boss.attack.moves.AttackPattern.build(registry);
        cyou.rimuru.mrityu.boss.attack.moves.IIIl.do_(registry);
        cyou.rimuru.mrityu.boss.attack.moves.Ill1.create(registry);
        cyou.rimuru.mrityu.boss.attack.moves.WaveAttack.perform(registry);
        BossMoves.build(registry);
        RingAttack.register(registry);
        cyou.rimuru.mrityu.boss.attack.moves.IlI1.apply(registry);
        cyou.rimuru.mrityu.boss.attack.moves.IIl1.do_(registry);
        cyou.rimuru.mrityu.boss.attack.moves.RingBarrage.attack(registry);
        // BossAttacks sits in this package, unlike the other groups, and runs last.
        BossAttacks.addAttacks(registry);
    }
}
