// Stand-in for rimulib's RimuNet (the maker's library, not available): payload types with their codecs, and
// delivery between the running server and the client stand-in of this JVM (whose player is the one with the
// client's UUID), each payload encoded into a buffer through its registered codec and decoded on the other
// side before its receiver is called.
package cyou.rimuru.rimulib.net;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RimuNet {
    private static final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> S2C =
            new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> C2S =
            new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Receiver<?>> RECEIVERS = new ConcurrentHashMap<>();

    private static volatile ClientSide client;
    private static volatile MinecraftServer server;

    static {
        ServerLifecycleEvents.SERVER_STARTED.register(started -> server = started);
        ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> server = null);
    }

    private RimuNet() {
    }

    /** Server-side context of a payload sent by a client. */
    public interface Context {
        ServerPlayer player();
    }

    @FunctionalInterface
    public interface Receiver<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The client end (RimuNetClient): its player's UUID (null without one), the types it receives, delivery. */
    public interface ClientSide {
        UUID player();

        boolean accepts(CustomPacketPayload.Type<?> type);

        void deliver(CustomPacketPayload payload);
    }

    /** Registers a server-to-client payload type with its codec. */
    public static <T extends CustomPacketPayload> void s2c(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        register(S2C, type, codec);
    }

    /** Registers a client-to-server payload type with its codec. */
    public static <T extends CustomPacketPayload> void c2s(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        register(C2S, type, codec);
    }

    /** Registers the server's receiver of a client-to-server payload type. */
    public static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type, Receiver<T> receiver) {
        if (RECEIVERS.putIfAbsent(type, receiver) != null) {
            throw new IllegalStateException("receiver already registered: " + type);
        }
    }

    /** Whether the player's client is connected and receives payloads of this type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        ClientSide side = client;
        return side != null && player.getUUID().equals(side.player()) && S2C.containsKey(type) && side.accepts(type);
    }

    /** Sends a payload to the player's client; dropped when that client is not the one in this JVM. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = codec(S2C, payload.type());
        ClientSide side = client;
        if (side == null || !player.getUUID().equals(side.player())) {
            return;
        }
        CustomPacketPayload received = transfer(codec, payload, player);
        if (side.accepts(received.type())) {
            side.deliver(received);
        }
    }

    /** For RimuNetClient: the client end that receives server-to-client payloads. */
    public static void attachClient(ClientSide side) {
        client = side;
    }

    /** For RimuNetClient: sends a payload from the client to the server's receiver of its type, as its player. */
    public static void fromClient(CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = codec(C2S, payload.type());
        MinecraftServer host = server;
        ClientSide side = client;
        UUID id = side == null ? null : side.player();
        ServerPlayer player = host == null || id == null ? null : host.getPlayerList().getPlayer(id);
        if (player == null) {
            return;
        }
        CustomPacketPayload received = transfer(codec, payload, player);
        @SuppressWarnings("unchecked")
        Receiver<CustomPacketPayload> receiver = (Receiver<CustomPacketPayload>) RECEIVERS.get(received.type());
        if (receiver != null) {
            receiver.receive(received, () -> player);
        }
    }

    private static void register(Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> map,
            CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec) {
        if (map.putIfAbsent(type, codec) != null) {
            throw new IllegalStateException("payload type already registered: " + type);
        }
    }

    private static StreamCodec<? super RegistryFriendlyByteBuf, ?> codec(
            Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> map,
            CustomPacketPayload.Type<?> type) {
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = map.get(type);
        if (codec == null) {
            throw new IllegalArgumentException("payload type not registered for this direction: " + type);
        }
        return codec;
    }

    // Writes the payload through the codec into a fresh buffer and reads a new payload back from it.
    @SuppressWarnings("unchecked")
    private static CustomPacketPayload transfer(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            CustomPacketPayload payload, ServerPlayer player) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> typed =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                player.level().registryAccess());
        try {
            typed.encode(buffer, payload);
            return typed.decode(buffer);
        } finally {
            buffer.release();
        }
    }
}
