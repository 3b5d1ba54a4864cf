package cyou.rimuru.mrityu.Il1lI;

// Start-up of the skills: registers the mod's hidden skill set before anything looks skills up.
public final class SkillStartup {
    private SkillStartup() {
    }

    public static void init() {
        HiddenSkills.init();
    }
}
