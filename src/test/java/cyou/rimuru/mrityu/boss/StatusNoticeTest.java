/*
 * Checks that a status sent with III1l.onStatus reaches the client as network payloads. The test
 * registers both server-to-client payload types, puts in a client player whose UUID the server
 * player copies, and logs every payload the client handlers get, in the order they arrive. The
 * first status yields a StintEffectPayload for the player's entity (kind 3, data 1500, the same
 * value as the status's last argument) and then a StintPayload. The second status yields the
 * StintPayload alone. The original client player is put back in finally, so later tests see the
 * shared Minecraft instance unchanged.
 */
package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import cyou.rimuru.mrityu.Il1lI.StintPayload;
import cyou.rimuru.mrityu.Il1lI.StintEffectPayload;
import cyou.rimuru.mrityu.tamper.IIll;
import cyou.rimuru.rimulib.client.net.RimuNetClient;
import cyou.rimuru.rimulib.net.RimuNet;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

class StatusNoticeTest {

    @Test
    void aPoolOutcomeIsShownAroundThePlayerAndThePlayerAlwaysGetsItsStatus() {
        // Registering a type twice throws IllegalStateException. Catching it lets this test run
        // whether or not something else has already registered the types.
        try {
            RimuNet.s2c(StintPayload.TYPE, StintPayload.CODEC);
            RimuNet.s2c(StintEffectPayload.TYPE, StintEffectPayload.CODEC);
        } catch (IllegalStateException alreadyRegistered) {
            // The start registers the signals once per run.
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer before = minecraft.player;
        minecraft.player = new LocalPlayer(
                new ClientLevel(new ClientLevel.ClientLevelData(false), Level.OVERWORLD, new RegistryAccess()), "hexed");
        List<CustomPacketPayload> got = new ArrayList<>();
        // Both handlers append to one list, so list order is arrival order; the index checks below
        // depend on the effect arriving before the status.
        RimuNetClient.receive(StintEffectPayload.TYPE, (payload, context) -> got.add(payload));
        RimuNetClient.receive(StintPayload.TYPE, (payload, context) -> got.add(payload));
        try {
            MinecraftServer server = new MinecraftServer(Path.of("world"));
            ServerLevel level = new ServerLevel(server, Level.OVERWORLD, new LevelData(false));
            // The server player takes the client player's UUID, which ties the payloads sent for
            // it to the client side set up above.
            ServerPlayer player = new ServerPlayer(level, "hexed", minecraft.player.getUUID());
            Online.join(player);

            III1l.onStatus(player, new IIll.IIIl(4000F, 2500F, false, true, true, true, 1500));
            assertEquals(2, got.size());
            StintEffectPayload effect = assertInstanceOf(StintEffectPayload.class, got.get(0));
            assertEquals(player.getId(), effect.getEntityId());
            assertEquals(3, effect.getKind());
            assertEquals(1500, effect.data());
            assertInstanceOf(StintPayload.class, got.get(1));

            // Emptied so the count below covers only the second onStatus call.
            got.clear();
            III1l.onStatus(player, new IIll.IIIl(2500F, 2400F, false, false, true, false, 0));
            assertEquals(1, got.size());
            assertInstanceOf(StintPayload.class, got.get(0));
        } finally {
            // Restores the client player saved before the swap, even when an assertion fails.
            minecraft.player = before;
        }
    }
}
