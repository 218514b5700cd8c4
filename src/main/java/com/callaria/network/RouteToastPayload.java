/*
 * This payload describes a toast to display: an integer category, a title and a body.
 */
package com.callaria.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A toast to show, with its category, title and body. */
public record RouteToastPayload(int category, String title, String body) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RouteToastPayload> ID =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("routes", "route_toast"));

    /**
     * The wire order is a var-int category, then a UTF-8 title, then a UTF-8 body, and decoding
     * reads in that same order. Reordering these entries breaks compatibility between the two
     * ends.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RouteToastPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RouteToastPayload::category,
            ByteBufCodecs.STRING_UTF8, RouteToastPayload::title,
            ByteBufCodecs.STRING_UTF8, RouteToastPayload::body,
            RouteToastPayload::new);

    /**
     * The returned ID selects the routes:route_toast codec when the payload is sent.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
