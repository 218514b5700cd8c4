/*
 * Handles a waypoint discovery from the server. It shows the discovery popup when the payload asks
 * for one, then adds a Xaero minimap waypoint if that mod is loaded.
 */
package com.callaria.client;

import com.callaria.Routes;
import com.callaria.network.WaypointDiscoveredPayload;

import dev.architectury.platform.Platform;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Applies a server-pushed discovery: the optional discovery toast and, when
 * Xaero's Minimap is installed, a waypoint.
 */
public final class WaypointClient {

    private WaypointClient() {}

    public static void onDiscovered(Minecraft client, WaypointDiscoveredPayload payload) {
        if (payload.showToast()) {
            Notifications.show(client,
                    Component.translatable("toast.routes.waypoint").withStyle(ChatFormatting.AQUA),
                    Component.literal(payload.name()));
        }

        if (Platform.isModLoaded("xaerominimap")) {
            // Any Throwable from the waypoint call, including linkage errors, is logged as a
            // warning, so a failed waypoint never breaks the handler after the toast.
            try {
                XaeroWaypoints.add(payload.name(), payload.x(), payload.y(), payload.z(),
                        payload.category());
            } catch (Throwable t) {
                Routes.LOGGER.warn("[Routes] Could not add Xaero waypoint: {}", t.toString());
            }
        }
    }
}
