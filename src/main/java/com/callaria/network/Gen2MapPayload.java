/*
 * This payload ships chunk kinds inside one CompoundTag, and the codec writes that tag as NBT. The
 * of method flattens a chunk-to-kind map into parallel arrays, plus an optional second map of
 * overrides, and the accessors read the keys back. A key that is absent reads as an empty array or
 * false.
 */
package com.callaria.network;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record Gen2MapPayload(CompoundTag data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Gen2MapPayload> ID =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("routes", "gen2_map"));

    public static final StreamCodec<RegistryFriendlyByteBuf, Gen2MapPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG, Gen2MapPayload::data,
            Gen2MapPayload::new);

    /** Build from chunk kinds (packedChunk -> kind byte) as "c"/"k" and the full flag as "f".
     *  Optional overrides (packedChunk -> kind) travel as "oc"/"ok" plus a "o" flag. */
    public static Gen2MapPayload of(Map<Long, Byte> chunks, boolean full, Map<Long, Byte> overrides) {
        // Both arrays are filled in one pass over entrySet, so c[i] and k[i] always come from the
        // same entry and follow the map's iteration order. A null key or value throws
        // NullPointerException when it is unboxed.
        long[] c = new long[chunks.size()];
        byte[] k = new byte[chunks.size()];
        int i = 0;
        for (Map.Entry<Long, Byte> e : chunks.entrySet()) {
            c[i] = e.getKey();
            k[i] = e.getValue();
            i++;
        }
        CompoundTag n = new CompoundTag();
        n.putLongArray("c", c);
        n.putByteArray("k", k);
        n.putBoolean("f", full);
        // A null overrides map leaves out "oc", "ok" and "o" entirely. An empty map still sets "o"
        // to true with zero-length arrays, so hasOverrides tells null apart from empty.
        if (overrides != null) {
            long[] oc = new long[overrides.size()];
            byte[] ok = new byte[overrides.size()];
            int j = 0;
            for (Map.Entry<Long, Byte> e : overrides.entrySet()) {
                oc[j] = e.getKey();
                ok[j] = e.getValue();
                j++;
            }
            n.putLongArray("oc", oc);
            n.putByteArray("ok", ok);
            n.putBoolean("o", true);
        }
        return new Gen2MapPayload(n);
    }

    /**
     * Receivers pair chunks()[i] with kinds()[i], and the two lengths match whenever the tag was
     * built by of.
     */
    public long[] chunks() { return data.getLongArray("c"); }
    public byte[] kinds() { return data.getByteArray("k"); }
    /** Whether the sender marked this transfer as full. */
    public boolean full() { return data.getBoolean("f"); }
    /** True when the override arrays are present. */
    public boolean hasOverrides() { return data.getBoolean("o"); }
    /**
     * These arrays carry data only when hasOverrides is true; otherwise they read back empty.
     */
    public long[] overrideChunks() { return data.getLongArray("oc"); }
    public byte[] overrideKinds() { return data.getByteArray("ok"); }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
