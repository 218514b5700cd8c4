/*
 * This network payload reports chunk loading as a done count out of a total, under the id
 * routes:chunk_load_progress.
 */
package com.callaria.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Chunk-load progress: how many chunks are done out of the total. */
public record ChunkLoadProgressPayload(int done, int total) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ChunkLoadProgressPayload> ID =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("routes", "chunk_load_progress"));
    /**
     * The codec writes done and then total as var-ints and reads them back in the same order, so
     * both ends depend on this field order. Small counts take fewer bytes, while negative values
     * take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChunkLoadProgressPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ChunkLoadProgressPayload::done,
            ByteBufCodecs.VAR_INT, ChunkLoadProgressPayload::total,
            ChunkLoadProgressPayload::new);

    /**
     * The network layer uses the returned ID to find the codec registered for this payload.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
