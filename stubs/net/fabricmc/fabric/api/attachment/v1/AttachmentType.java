// Stand-in for Fabric API's AttachmentType: an id and the codec that persists it; each target
// (the Entity stand-in) keeps its own value for the type.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

public final class AttachmentType<A> {
    private final Identifier identifier;
    private final Codec<A> persistenceCodec;

    AttachmentType(Identifier identifier, Codec<A> persistenceCodec) {
        this.identifier = identifier;
        this.persistenceCodec = persistenceCodec;
    }
}
