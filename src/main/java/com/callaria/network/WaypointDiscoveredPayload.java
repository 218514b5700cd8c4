/*
 * This payload announces a discovered waypoint: its name, block coordinates, a toast flag and a
 * category byte.
 */
package com.callaria.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A discovered waypoint: its name, position, whether to show a toast, and its category
 *  (one of the CATEGORY_ constants). */
public record WaypointDiscoveredPayload(String name,
                                        int x, int y, int z,
                                        boolean showToast,
                                        byte category) implements CustomPacketPayload {

    /**
     * These are the category codes. The codec sends the byte unchanged, so values outside these
     * three reach the receiver as they are.
     */
    public static final byte CATEGORY_CITY = 0;
    public static final byte CATEGORY_ROUTE = 1;
    public static final byte CATEGORY_ZONE = 2;

    public static final CustomPacketPayload.Type<WaypointDiscoveredPayload> ID =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("routes", "waypoint_discovered"));

    /**
     * Coordinates use fixed four-byte INT rather than var-int, so negative and large values cost
     * the same as small ones. Decoding reads the fields in the listed order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WaypointDiscoveredPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, WaypointDiscoveredPayload::name,
            ByteBufCodecs.INT, WaypointDiscoveredPayload::x,
            ByteBufCodecs.INT, WaypointDiscoveredPayload::y,
            ByteBufCodecs.INT, WaypointDiscoveredPayload::z,
            ByteBufCodecs.BOOL, WaypointDiscoveredPayload::showToast,
            ByteBufCodecs.BYTE, WaypointDiscoveredPayload::category,
            WaypointDiscoveredPayload::new);

    /**
     * The returned ID maps this payload to the routes:waypoint_discovered codec.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
