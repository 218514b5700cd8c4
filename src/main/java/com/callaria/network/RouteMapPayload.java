/*
 * This payload carries city and route positions as two long arrays stored under "c" and "r".
 * Coordinate pairs are packed into single longs with pack and split again with unpackX and
 * unpackZ.
 */
package com.callaria.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RouteMapPayload(CompoundTag data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RouteMapPayload> ID =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("routes", "route_map"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RouteMapPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG, RouteMapPayload::data,
            RouteMapPayload::new);

    public static RouteMapPayload of(long[] cities, long[] routes) {
        CompoundTag n = new CompoundTag();
        n.putLongArray("c", cities);
        n.putLongArray("r", routes);
        return new RouteMapPayload(n);
    }

    public long[] cities() { return data.getLongArray("c"); }
    public long[] routes() { return data.getLongArray("r"); }

    /** Pack an (x, z) pair into one long, sign-preserving; unpackX/unpackZ reverse it. */
    public static long pack(int x, int z) {
        // Masking z stops sign extension from overwriting x. For example, pack(1, -1) gives
        // 0x00000001_00000000 | 0x00000000_FFFFFFFF = 0x00000001FFFFFFFF. An arithmetic right
        // shift then returns 1, and truncating to int returns -1.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
    public static int unpackX(long v) { return (int) (v >> 32); }
    public static int unpackZ(long v) { return (int) v; }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
