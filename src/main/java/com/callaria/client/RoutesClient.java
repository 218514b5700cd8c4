/*
 * Wires up the client side once at startup. It registers the create-world catch-all tab, one
 * receiver per server-to-client payload, the keybinds, and the join, quit and tick hooks. Every
 * packet handler hands its work to ctx.queue, so route maps, toasts and waypoints are applied on
 * the client thread rather than the network thread. Rules parked during world creation are sent
 * after joining, and the Xaero hooks run only for the map mods found loaded at init.
 */
package com.callaria.client;

import com.callaria.Routes;
import com.callaria.network.ChunkLoadProgressPayload;
import com.callaria.network.Gen2MapPayload;
import com.callaria.network.RouteMapPayload;
import com.callaria.network.RouteToastPayload;
import com.callaria.network.SubmitNuzlockeSetupPayload;
import com.callaria.network.WaypointDiscoveredPayload;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;

import net.minecraft.client.Minecraft;

/**
 * Client-side init: the create-world tab, packet receivers, keybinds and the
 * Xaero map hooks.
 */
public final class RoutesClient {

    private RoutesClient() {}

    public static void initClient() {
        WorldCreationTabs.registerCatchAll(RoutesTab::new);
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, WaypointDiscoveredPayload.ID,
                WaypointDiscoveredPayload.CODEC,
                (packet, ctx) -> ctx.queue(() ->
                        WaypointClient.onDiscovered(Minecraft.getInstance(), packet)));
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, RouteToastPayload.ID,
                RouteToastPayload.CODEC,
                (packet, ctx) -> ctx.queue(() ->
                        RouteToastClient.show(Minecraft.getInstance(), packet)));
        // Zone map push.
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, RouteMapPayload.ID,
                RouteMapPayload.CODEC, (packet, ctx) -> ctx.queue(
                        () -> RouteMapClient.update(packet)));
        // Baked map push.
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, Gen2MapPayload.ID,
                Gen2MapPayload.CODEC, (packet, ctx) -> ctx.queue(
                        () -> Gen2MapClient.update(packet)));
        // World-gen chunk-load progress.
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, ChunkLoadProgressPayload.ID,
                ChunkLoadProgressPayload.CODEC, (packet, ctx) -> ctx.queue(
                        () -> ChunkLoadClient.update(packet)));
        RoutesKeybinds.register();
        // Let the Xaero waypoint integration know the world was left.
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.register(player -> {
            if (Platform.isModLoaded("xaerominimap")) {
                XaeroWaypoints.onDisconnect();
            }
        });

        // Parked creation-screen rules go out once the player is in the world.
        ClientPlayerEvent.CLIENT_PLAYER_JOIN.register(player -> {
            // The pending rules are taken on every join. The send is deferred to the client thread
            // and skipped when the server cannot receive the setup payload.
            SubmitNuzlockeSetupPayload pending = PendingWorldRules.take();
            if (pending != null) {
                Minecraft.getInstance().execute(() -> {
                    if (NetworkManager.canServerReceive(SubmitNuzlockeSetupPayload.ID)) {
                        NetworkManager.sendToServer(pending);
                    }
                });
            }
        });

        // Every 20 ticks, make sure the chunk-paint highlighters are registered with
        // the installed Xaero maps.
        boolean xaeroMinimap = Platform.isModLoaded("xaerominimap");
        boolean xaeroWorldmap = Platform.isModLoaded("xaeroworldmap");
        if (xaeroMinimap || xaeroWorldmap) {
            ClientTickEvent.CLIENT_POST.register(client -> {
                // Flush waypoints that are waiting to be added.
                if (xaeroMinimap) {
                    // Pending waypoints are flushed on every tick, while the registration checks
                    // below run only on every 20th tick, about once a second at 20 ticks per
                    // second.
                    XaeroWaypoints.flushPending();
                }
                if (++xaeroTick % 20 == 0) {
                    if (xaeroMinimap) {
                        XaeroChunkPaint.ensureRegistered();
                    }
                    if (xaeroWorldmap) {
                        WorldmapChunkPaint.ensureRegistered();
                    }
                }
            });
        }

        Routes.LOGGER.info("[Routes] Client init complete — config via the create-world tabs.");
    }

    /**
     * Tick counter used only by the tick handler above; it is only touched from that client-thread
     * callback.
     */
    private static int xaeroTick;
}
