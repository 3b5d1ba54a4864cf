package cyou.rimuru.mrityu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.client.MrityuDemoClient;
import cyou.rimuru.mrityu.client.boss.BossBarRenderer;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Host;

class StartTest {

    /** What the JVM says when a blank-named hidden-constant lookup of the class finds no method. */
    private static String blankLookup(Class<?> owner) {
        return "java.lang.NoSuchMethodError: 'java.lang.Object " + owner.getName()
                + ".(java.lang.invoke.MethodHandles$Lookup, java.lang.String, java.lang.Class, java.lang.String)'";
    }

    // Both entrypoints of fabric.mod.json are built and started; each stops at its first hidden constant.
    @Test
    void hostStartsEachEntrypointOfFabricModJsonUpToItsFirstHiddenConstant() throws Exception {
        List<String> outcomes = Host.start();
        assertEquals(2, outcomes.size());
        String main = outcomes.get(0);
        assertTrue(main.startsWith("main " + MrityuDemo.class.getName() + ": could not be created: "
                + blankLookup(MrityuDemo.class)), main);
        assertTrue(main.contains(", reached from " + MrityuDemo.class.getName() + ".bootstrapHandle("), main);
        String client = outcomes.get(1);
        assertTrue(client.startsWith("client " + MrityuDemoClient.class.getName() + ": threw "
                + blankLookup(BossBarRenderer.class)), client);
        assertTrue(client.contains(", reached from " + BossBarRenderer.class.getName() + "."), client);
    }
}
