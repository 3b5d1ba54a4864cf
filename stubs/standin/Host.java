// Stand-in for the host (Fabric Loader starting Minecraft): does what Fabric does at start and no more.
// Reads fabric.mod.json from the classpath, records the mod, creates each entrypoint and calls
// onInitialize (main) then onInitializeClient (client), printing what happens to each.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Parses the mod's metadata and registers it, then creates and starts each main and then each
 * client entrypoint in turn, turning each outcome into one line.
 */
public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        List<String> outcomes = start();
        outcomes.forEach(System.out::println);
    }

    /** Starts every entrypoint named in fabric.mod.json; returns one line per entrypoint. */
    public static List<String> start() throws Exception {
        JsonObject mod;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("fabric.mod.json is not on the classpath");
            }
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        FabricLoader.getInstance().addMod(new ModContainer(new ModMetadata(
                mod.get("id").getAsString(), new Version(mod.get("version").getAsString()))));
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        List<String> outcomes = new ArrayList<>();
        for (String side : List.of("main", "client")) {
            if (entrypoints == null || !entrypoints.has(side)) {
                continue;
            }
            // Each entry is read as a plain class name; Fabric also accepts an object naming a
            // value and an adapter, which getAsString would reject here.
            for (JsonElement entry : entrypoints.getAsJsonArray(side)) {
                outcomes.add(side + " " + entry.getAsString() + ": " + run(side, entry.getAsString()));
            }
        }
        return outcomes;
    }

    private static String run(String side, String className) {
        Object entrypoint;
        try {
            entrypoint = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return "class not built";
        } catch (Throwable e) {
            return "could not be created: " + describe(e);
        }
        // Fabric halts start-up when an entrypoint throws, but here the failure becomes a line and
        // the next entrypoint still runs.
        try {
            if (side.equals("main")) {
                ((ModInitializer) entrypoint).onInitialize();
            } else {
                ((ClientModInitializer) entrypoint).onInitializeClient();
            }
            return "started";
        } catch (Throwable e) {
            return "threw " + describe(e);
        }
    }

    private static String describe(Throwable e) {
        StringBuilder text = new StringBuilder();
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause != e) {
                text.append(" <- caused by ");
            }
            text.append(cause);
            StackTraceElement[] trace = cause.getStackTrace();
            if (trace.length > 0) {
                text.append(" at ").append(trace[0]);
            }
            for (StackTraceElement frame : trace) {
                if (frame.getClassName().startsWith("cyou.rimuru.mrityu.")) {
                    text.append(", reached from ").append(frame);
                    break;
                }
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return text.toString();
    }
}
