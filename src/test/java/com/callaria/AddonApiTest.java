/*
 * Tests the add-on API end to end using a single game run. play registers config options, a
 * world-rules migration and summary, discovery listeners, a keep-out claim and waypoints, as an
 * add-on's init would. It also writes a stored world-rules file, then runs the game. Every test
 * only reads the output, the saved data files and the lists the listeners filled during that run,
 * so all of them depend on play.
 */
package com.callaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.config.ConfigOptions;
import com.callaria.config.WorldRules;
import com.callaria.config.WorldRulesData;
import com.callaria.config.WorldRulesSetup;
import com.callaria.gen2.Gen2MapState;
import com.callaria.gen2.Gen2Waypoints;
import com.callaria.gen2.RoadNetwork;
import com.callaria.gen2.RoadPositionQuery;
import com.callaria.gen2.RouteKeepOut;
import com.callaria.gen2.RoutePlanner;
import com.callaria.gen2.SettlementGraph;
import com.callaria.network.SubmitNuzlockeSetupPayload;
import com.callaria.route.RouteEvents;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.networking.NetworkManager;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.shedaniel.autoconfig.annotation.ConfigEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/**
 * Job 20: another mod's use of the add-on API, from its init and the game's events, in one game on
 * seed 42 (spawn in the town at 71, 103; a road runs through chunk -3, 6, west of it).
 */
class AddonApiTest {
    /** The add-on's own config, one option in a category of its own. */
    public static final class AddonConfig {
        /**
         * These annotations make the field an option; the run sets it to 7, inside the 0 to 9
         * bounds.
         */
        @ConfigEntry.Category("addon")
        @ConfigEntry.BoundedDiscrete(min = 0, max = 9)
        public int addon_level = 1;
    }

    @TempDir
    static Path game;
    /**
     * This is the live global value; configOptionIsAWorldRule expects it back at 1 after the world
     * stops, while the saved world rules keep 7.
     */
    static final AddonConfig live = new AddonConfig();
    /**
     * Copy-on-write lets listeners append while the route listener's anyMatch iterates the same
     * list.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Filled at server start with the same edge planned twice: index 0 before the keep-out claim,
     * index 1 after.
     */
    static final List<RoutePlanner.Plan> plans = new CopyOnWriteArrayList<>();
    /**
     * A straight edge along Z 0 whose midpoint, 240, 0, is where the keep-out is claimed.
     */
    static final SettlementGraph.Edge edge = new SettlementGraph.Edge(
            new SettlementGraph.Node(0, 0), new SettlementGraph.Node(480, 0));
    /**
     * The run's whole text output, searched for chat, toast and waypoint lines.
     */
    static String out;

    @BeforeAll
    static void play() throws Exception {
        // The add-on's init.
        ConfigOptions.register(new ConfigOptions.Source() {
            @Override public Class<?> type() { return AddonConfig.class; }
            @Override public Object live() { return live; }
            @Override public Object fresh() { return new AddonConfig(); }
        });
        // Raises addon_level by one, so from the default 1 the summary line reads "addon level 2".
        WorldRulesSetup.addMigration(server -> {
            WorldRulesData data = WorldRulesData.get(server);
            data.configureWorld(data.worldRules().with("addon_level", data.worldRules().intVal("addon_level") + 1));
        });
        WorldRulesSetup.addSummaryContributor(rules -> "addon level " + rules.intVal("addon_level"));
        RouteEvents.onCityDiscovered((world, x, z) -> {
            heard.add("city " + x + " " + z);
            // Marks the city's column paired with the column east of it, so a city at 71, 103 maps
            // to 72, 103 in the saved marks.
            Gen2MapState.get(world).markAddonCity("addon", RouteKeepOut.pack(x, z), RouteKeepOut.pack(x + 1, z));
        });
        RouteEvents.onRouteDiscovered((world, discovered) -> {
            heard.add("route");
            Gen2MapState.get(world).markAddonSlot("addon", discovered.key(), 3);
            BlockPos at = world.players().get(0).blockPosition();
            // Only the first route discovery runs the road-query sequence; later ones stop after
            // marking their slot.
            if (heard.stream().anyMatch(s -> s.startsWith("on road "))) return;
            heard.add("on road " + onRoad(world, at));
            // The plans are dropped, as the settlement commands do; asked while they warm, the
            // query answers from the plans it has, and again once they are made.
            RoutePlanner.clearCache();
            // The result is discarded; this call is made with the plan cache just emptied.
            onRoad(world, at);
            // Re-plans every edge touching the player's chunk, so the next count should equal the
            // first.
            for (SettlementGraph.Edge e : RoadNetwork.edgesTouching(world, at.getX() >> 4, at.getZ() >> 4)) RoutePlanner.plan(world, e);
            heard.add("on road, planned again " + onRoad(world, at));
        });
        LifecycleEvent.SERVER_STARTED.register(server -> {
            // The same edge is planned on each side of the claim around 240, 0, whose stored value
            // is 48.
            plans.add(RoutePlanner.plan(server.overworld(), edge));
            RouteKeepOut.claim(server.overworld(), "addon", 240, 0, 48);
            plans.add(RoutePlanner.plan(server.overworld(), edge));
        });
        PlayerEvent.PLAYER_JOIN.register(player -> {
            // The marked point should raise a discovery toast; the point sent to one player should
            // not, though it still appears in the waypoints listing.
            Gen2Waypoints.markAddonPoint(player.serverLevel(), "Addon Gym", 100, 100, (byte) 0);
            Gen2Waypoints.sendAddonPoint(player, player.serverLevel(), "Addon Camp", -100, 50, (byte) 2);
        });
        // Its client hands the rules its own screen chose to the server on join.
        ClientPlayerEvent.CLIENT_PLAYER_JOIN.register(player ->
                NetworkManager.sendToServer(SubmitNuzlockeSetupPayload.of(WorldRules.fromLiveConfig(), false)));

        WorldRulesData stored = WorldRulesData.type().constructor().get();
        // Written before the game starts so the world is created from these rules, with
        // spawn_pregen_chunks at 0.
        stored.configureWorld(WorldRules.defaults().with("spawn_pregen_chunks", 0));
        stored.save(game.resolve("world/data/" + WorldRulesData.KEY + ".dat"), null);

        // The teleport to -40, 104 puts the player in chunk -3, 6 (-40 >> 4 = -3, 104 >> 4 = 6),
        // where the road runs.
        out = GameRun.play(game, 42L, List.of("xaerominimap"), false,
                "wait 40", "/tp -40 90 104", "wait 40", "/routes config set addon_level 7", "waypoints", "stop");
    }

    private static CompoundTag saved(String key) throws Exception {
        // Reads the saved file as compressed NBT and returns its data compound.
        return NbtIo.readCompressed(game.resolve("world/data/" + key + ".dat"), NbtAccounter.unlimitedHeap()).getCompound("data");
    }

    @Test
    void routeEventsHearDiscoveries() {
        assertTrue(heard.contains("city 71 103"), heard.toString());
        assertTrue(heard.contains("route"), heard.toString());
    }

    @Test
    void configOptionIsAWorldRule() throws Exception {
        assertTrue(out.contains("[chat] addon_level set to 7"), out);
        assertEquals(7, WorldRulesData.fromNbt(saved(WorldRulesData.KEY), null).worldRules().intVal("addon_level"));
        assertEquals(1, live.addon_level); // the global value is back after the world stopped
    }

    @Test
    void migrationRunsBeforeAdoptionAndSummaryIsShown() {
        assertTrue(out.contains("[chat] [Routes] World setup: addon level 2"), out);
    }

    @Test
    void keepOutBendsPlannedRoadsAndIsSaved() throws Exception {
        // The claimed plan must pass more than 10 blocks farther from 240, 0 than the unclaimed
        // plan.
        assertTrue(closest(plans.get(1)) > closest(plans.get(0)) + 10, closest(plans.get(0)) + " -> " + closest(plans.get(1)));
        assertEquals(48, Gen2MapState.fromNbt(saved(Gen2MapState.KEY), null).keepOuts().get(RouteKeepOut.pack(240, 0)));
    }

    @Test
    void addonPointsReachTheClient() {
        assertTrue(out.contains("[toast] Waypoint discovered — Addon Gym"), out);
        assertFalse(out.contains("[toast] Waypoint discovered — Addon Camp"), out);
        assertTrue(out.contains(" Addon Camp at -100 "), out);
    }

    @Test
    void addonMarksAreSaved() throws Exception {
        Gen2MapState state = Gen2MapState.fromNbt(saved(Gen2MapState.KEY), null);
        assertEquals(RouteKeepOut.pack(72, 103), state.addonCityMarks("addon").get(RouteKeepOut.pack(71, 103)));
        assertTrue(state.visitedRoutes().keySet().stream().anyMatch(key -> state.addonSlots("addon", key) == 8));
    }

    @Test
    void roadQueryFindsTheRoadUnderThePlayer() {
        // A missing line falls back to 0, which fails the range check; substring(8) drops the
        // 8-character prefix "on road ".
        String count = heard.stream().filter(s -> s.startsWith("on road ")).findFirst().orElse("on road 0");
        int onRoad = Integer.parseInt(count.substring(8));
        // Between 1 and 255 means the chunk is partly road, neither empty nor fully covered.
        assertTrue(onRoad > 0 && onRoad < 256, count);
        assertTrue(heard.contains("on road, planned again " + onRoad), heard.toString());
    }

    /** How many columns of the chunk at {@code at} are on a road. */
    private static int onRoad(ServerLevel world, BlockPos at) {
        int onRoad = 0;
        for (int i = 0; i < 256; i++) {
            // Masking off the low four bits gives the chunk's corner, for example -40 & ~15 = -48.
            // Then i / 16 steps X and i % 16 steps Z, so i = 17 checks offset 1, 1, always at Y
            // 64.
            if (RoadPositionQuery.isOnRoad(world, new BlockPos((at.getX() & ~15) + i / 16, 64, (at.getZ() & ~15) + i % 16))) onRoad++;
        }
        return onRoad;
    }

    /** The plan's closest approach to the claimed centre, 240, 0. */
    private static double closest(RoutePlanner.Plan plan) {
        double best = Double.MAX_VALUE;
        // The Z term needs no offset because the claimed centre lies at Z 0.
        for (long cell : plan.cells()) best = Math.min(best, Math.hypot(RoutePlanner.unpackX(cell) - 240, RoutePlanner.unpackZ(cell)));
        return best;
    }
}
