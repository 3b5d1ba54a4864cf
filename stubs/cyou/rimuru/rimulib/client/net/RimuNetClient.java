// Stand-in for rimulib's RimuNetClient (the maker's library, not available): the client end of RimuNet in this
// JVM; keeps the client's receivers, gets decoded server payloads from RimuNet and sends payloads to the server.
package cyou.rimuru.rimulib.client.net;

import cyou.rimuru.rimulib.net.RimuNet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class RimuNetClient {
    private static final Map<CustomPacketPayload.Type<?>, Receiver<?>> RECEIVERS = new ConcurrentHashMap<>();

    static {
        RimuNet.attachClient(new RimuNet.ClientSide() {
            @Override
            public UUID player() {
                LocalPlayer player = Minecraft.getInstance().player;
                return player == null ? null : player.getUUID();
            }

            @Override
            public boolean accepts(CustomPacketPayload.Type<?> type) {
                return RECEIVERS.containsKey(type);
            }

            @Override
            public void deliver(CustomPacketPayload payload) {
                @SuppressWarnings("unchecked")
                Receiver<CustomPacketPayload> receiver = (Receiver<CustomPacketPayload>) RECEIVERS.get(payload.type());
                if (receiver != null) {
                    receiver.receive(payload, Minecraft::getInstance);
                }
            }
        });
    }

    private RimuNetClient() {
    }

    /** Client-side context of a payload sent by the server. */
    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }

    @FunctionalInterface
    public interface Receiver<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Registers the client's receiver of a server-to-client payload type; registering the type again, as the
     * client does on each join, replaces the earlier receiver. */
    public static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type, Receiver<T> receiver) {
        RECEIVERS.put(type, receiver);
    }

    /** Sends a client-to-server payload through RimuNet. */
    public static void sendToServer(CustomPacketPayload payload) {
        RimuNet.fromClient(payload);
    }
}
