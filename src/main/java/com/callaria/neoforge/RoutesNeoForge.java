/*
 * This NeoForge entry point for the mod id "routes" runs common setup first. It registers the
 * waystone integration only when both the waystones and balm mods are loaded, and it runs client
 * setup only on the physical client.
 */
package com.callaria.neoforge;

import com.callaria.Routes;
import com.callaria.waypoint.WaystoneIntegration;

import dev.architectury.platform.Platform;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

@Mod("routes")
public final class RoutesNeoForge {
    public RoutesNeoForge(IEventBus modBus, ModContainer container) {
        // Common init
        Routes.init();

        // External integrations
        if (Platform.isModLoaded("waystones") && Platform.isModLoaded("balm")) {
            WaystoneIntegration.register();
        }

        // RoutesNeoForgeClient is referenced only inside this branch, so a dedicated server never
        // runs client setup.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            RoutesNeoForgeClient.init(modBus, container);
        }
    }
}
