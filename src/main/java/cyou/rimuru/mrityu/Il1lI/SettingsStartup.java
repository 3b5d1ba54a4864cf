package cyou.rimuru.mrityu.Il1lI;

// Start-up of the settings: reads the feature settings file once, writing its defaults when it is missing.
public final class SettingsStartup {
    private SettingsStartup() {
    }

    public static void init() {
        FeatureConfig.isEnabled();
    }
}
