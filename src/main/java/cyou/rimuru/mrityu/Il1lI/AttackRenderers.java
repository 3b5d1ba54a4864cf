package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.ModLog;

import java.util.HashSet;
import java.util.Set;

// The client's attack renderers, by attack id: the registry is filled once, on first use, by every
// renderer's register method; an attack name that two renderers register keeps the first. A renderer that
// fails is reported once and left out from then on.
public final class AttackRenderers {
    public static final ModLog LOGGER = MrityuDemo.LOGGER;

    private static I1l1 registry;
    private static final Set<Integer> failed = new HashSet<>();

    private AttackRenderers() {
    }

    static synchronized I1l1 registry() {
        if (registry == null) {
            I1l1 renderers = new I1l1();
            SkillNetwork.register(renderers);
            SweepAttack.register(renderers);
            AttackParticles.register(renderers);
            BossAttackRenderer.register(renderers);
            lI1I.register(renderers);
            lI1l.do__5(renderers);
            lIll.do__5(renderers);
            ll11.do__5(renderers);
            ll1I.do__5(renderers);
            ll1l.do__5(renderers);
            llII.do__5(renderers);
            lll1.do__5(renderers);
            lllI.do__5(renderers);
            llll.do__5(renderers);
            StrikeTelegraph.register(renderers);
            l1II.register(renderers);
            registry = renderers;
        }
        return registry;
    }

    /** The renderer of the attack id, or null (none, or it failed before). */
    public static AttackRenderer rendererFor(int id) {
        return failed.contains(id) ? null : registry().handlers.get(id);
    }

    /** Reports a failure of the attack id's renderer once and stops using it. */
    public static void reportFailure(int id, RuntimeException error) {
        if (failed.add(id)) {
            LOGGER.error("Attack renderer {} failed and is disabled", id, error);
        }
    }
}
