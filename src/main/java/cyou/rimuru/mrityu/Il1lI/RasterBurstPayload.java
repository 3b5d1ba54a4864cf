/*
 * Tells the client to start a raster burst. RasterBurst.start takes this payload and reads nothing
 * from it, and only resets the burst age to zero, so a second payload restarts the effect.
 */
package cyou.rimuru.mrityu.Il1lI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server to client payload type registered at start; it carries no values. */
public record RasterBurstPayload() implements CustomPacketPayload {
    /**
     * The id mrityu:i11ii must match on both sides; no bytes follow it.
     */
    public static final Type<RasterBurstPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mrityu", "i11ii"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RasterBurstPayload> CODEC = CustomPacketPayload.codec(
        RasterBurstPayload::write,
        RasterBurstPayload::read
    );

    private static RasterBurstPayload read(RegistryFriendlyByteBuf buf) {
        // Decoding consumes nothing and returns a fresh empty record.
        return new RasterBurstPayload();
    }

    private void write(RegistryFriendlyByteBuf buf) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
