package cyou.rimuru.mrityu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.Il1lI.FeatureConfig;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Host;

class StartTest {

    // Both entrypoints of fabric.mod.json are built and started; each stops at its first hidden constant.
    @Test
    void hostStartsEachEntrypointOfFabricModJsonUpToItsFirstHiddenConstant() throws Exception {
        List<String> outcomes = Host.start();
        assertEquals(2, outcomes.size());
        assertTrue(outcomes.get(0).startsWith(
                "main cyou.rimuru.mrityu.MrityuDemo: could not be created: java.lang.NoSuchMethodError"), outcomes.get(0));
        assertTrue(outcomes.get(1).startsWith(
                "client cyou.rimuru.mrityu.client.MrityuDemoClient: threw java.lang.NoSuchMethodError"), outcomes.get(1));
    }

    @Test
    void featureToggleStopsAtItsHiddenConstant() {
        assertThrows(NoSuchMethodError.class, FeatureConfig::isEnabled);
    }
}
