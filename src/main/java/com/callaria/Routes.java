/*
 * Boots the mod's shared side in a fixed order. First the config migration seed runs and
 * AutoConfig registers and loads the config. Config options are then registered from it, followed
 * by items, the server-only payload types and each feature's registration. A server post-tick
 * callback counts ticks in a static field and triggers the gen-2 progress heartbeat every tenth
 * tick. cfg() looks the config up through AutoConfig, so it works only after init has registered
 * the config class.
 */
package com.callaria;

import com.callaria.config.ConfigOptions;
import com.callaria.config.RoutesConfig;
import com.callaria.config.RoutesConfigMigration;
import com.callaria.config.WorldRulesSetup;
import com.callaria.gen2.Gen2Common;
import com.callaria.gen2.Gen2Progress;
import com.callaria.item.RoutesItems;
import com.callaria.network.ChunkLoadProgressPayload;
import com.callaria.network.Gen2MapPayload;
import com.callaria.network.RouteMapPayload;
import com.callaria.network.RouteToastPayload;
import com.callaria.network.WaypointDiscoveredPayload;
import com.callaria.route.RouteGenerator;
import com.callaria.route.RouteTracker;
import com.callaria.world.ChunkPregen;

import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared bootstrap: config, items, payload types, world rules, gen-2 arming, chunk pre-generation,
 * route generation and route tracking.
 */
public final class Routes {
    /**
     * Also names the logger below.
     */
    public static final String MOD_ID = "routes";

    /** Mod id of the optional Nuzlocke addon. */
    public static final String NUZLOCKE_ADDON_ID = "cobblemon_nuzlocke";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Holder returned by the config registration. */
    private static ConfigHolder<RoutesConfig> configHolder;

    /** Server tick counter for the gen-2 progress heartbeat. */
    private static int progressTick;

    private Routes() {}

    public static void init() {
        // Runs before the register call below, so the config that registration loads already
        // includes whatever this step wrote.
        RoutesConfigMigration.seedFromPreRenameConfig();

        // Both cfg() and configHolder() depend on this line; before it, configHolder() returns
        // null.
        configHolder = AutoConfig.register(RoutesConfig.class, GsonConfigSerializer::new);
        // Reads RoutesConfig.SOURCE after registration, when the config class is already known to
        // AutoConfig.
        ConfigOptions.register(RoutesConfig.SOURCE);

        RoutesItems.register();

        // Payload types are registered here only when running as a dedicated server.
        if (Platform.getEnvironment() == Env.SERVER) {
            NetworkManager.registerS2CPayloadType(WaypointDiscoveredPayload.ID, WaypointDiscoveredPayload.CODEC);
            NetworkManager.registerS2CPayloadType(RouteToastPayload.ID,          RouteToastPayload.CODEC);
            NetworkManager.registerS2CPayloadType(RouteMapPayload.ID,            RouteMapPayload.CODEC);
            NetworkManager.registerS2CPayloadType(Gen2MapPayload.ID,             Gen2MapPayload.CODEC);
            NetworkManager.registerS2CPayloadType(ChunkLoadProgressPayload.ID,   ChunkLoadProgressPayload.CODEC);
        }

        // The feature registrations run in this order, with gen-2 arming registered before chunk
        // pre-generation and the main gen-2 registration after route generation.
        WorldRulesSetup.register();
        Gen2Common.registerArming();
        ChunkPregen.register();
        RouteGenerator.register();
        Gen2Common.register();
        RouteTracker.register();

        // Gen-2 progress heartbeat every 10 server ticks.
        TickEvent.SERVER_POST.register(server -> {
            // The pre-increment means ticks 1 to 9 skip and tick 10 fires (10 % 10 == 0), then 20,
            // 30 and so on.
            if (++progressTick % 10 == 0) Gen2Progress.heartbeat(LOGGER);
        });

        // Logs two config flags through cfg(), which is valid here because registration has
        // already run.
        LOGGER.info("[Routes] Common init complete — route generation: {}, gen2: {}.",
                cfg().enable_route_generation, cfg().use_gen2);
    }

    public static RoutesConfig cfg() {
        // Looks the holder up by class on each call rather than reading the stored field, so the
        // config returned is the one the registered holder currently holds.
        return AutoConfig.getConfigHolder(RoutesConfig.class).getConfig();
    }

    /** The config holder stored at {@link #init}. */
    public static ConfigHolder<RoutesConfig> configHolder() {
        return configHolder;
    }
}
