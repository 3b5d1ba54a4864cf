package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.BossEventKind;

// Creates the client effect of a boss skill from its start snapshot; the effects add themselves to
// IIIlI or are handed to it here. Kinds with no effect of their own get BossFx's event card.
final class SkillEffectFactory {
    private SkillEffectFactory() {
    }

    static void create(BossEventKind skill, I11lI snapshot) {
        switch (skill) {
            case goto_ -> AttackStarter.start(snapshot);
            case catch_ -> Il1Il.do__19(snapshot);
            case long_ -> l1ll.register(snapshot);
            case break_ -> IIIlI.add(new III11(snapshot));
            case true_ -> IIIlI.add(new IIlIl(snapshot));
            case const_ -> IIIlI.add(new IIIll(snapshot));
            case new_, try_, byte_, char_, else_, case_, class_ -> IIIlI.add(new IIIII(snapshot));
            default -> BossFx.create(snapshot);
        }
    }
}
