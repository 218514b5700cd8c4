/*
 * Client setup runs the shared client init and subscribes command registration to the game event
 * bus. It also supplies the AutoConfig screen for RoutesConfig as this mod's configuration screen.
 */
package com.callaria.neoforge;

import com.callaria.client.RoutesClient;
import com.callaria.config.RoutesConfig;

import me.shedaniel.autoconfig.AutoConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

final class RoutesNeoForgeClient {
    private RoutesNeoForgeClient() {}

    static void init(IEventBus modBus, ModContainer container) {
        RoutesClient.initClient();
        // This goes on NeoForge.EVENT_BUS rather than modBus because RegisterClientCommandsEvent
        // is posted on the game bus.
        NeoForge.EVENT_BUS.addListener(MapSettingsCommandNeoForge::register);
        container.registerExtensionPoint(IConfigScreenFactory.class, (c, parent) ->
                AutoConfig.getConfigScreen(RoutesConfig.class, parent).get());
    }
}
