/*
 * Runs one scripted client game before any test, with both map mods loaded and world rules already
 * written to disk, and keeps the game's printed log in out. Each test then searches that shared
 * log for the lines its feature should print, so none of them starts a game of its own. A stopping
 * hook copies the global config file into savedBeforeStop, which lets a test see what the settings
 * screen saved before the world's rules are dropped. The checks depend on the script's order:
 * settings are changed before the steps whose output they shape.
 */
package com.callaria.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.config.WorldRules;
import com.callaria.config.WorldRulesData;

import dev.architectury.event.events.common.LifecycleEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/**
 * Jobs 16, 21-23, 25, 26, 28: the client half in one game on seed 42 with both Xaero maps. The
 * player spawns in the town Lavaridge (71, 103); Route 1 leaves it westward through 20, 104.
 */
class ClientJobsTest {
    @TempDir
    static Path game;
    /**
     * Holds the whole transcript: each scripted step echoed after "> ", followed by tagged lines
     * such as [chat], [toast] or [actionbar].
     */
    static String out;
    /**
     * Stays null if the game never reaches its stopping stage, and the paint-and-notification test
     * would then fail on it.
     */
    static String savedBeforeStop;

    @BeforeAll
    static void play() throws Exception {
        // Built from its type's own constructor supplier, so it starts as a fresh, unconfigured
        // rules object before the two overrides are applied.
        WorldRulesData rules = WorldRulesData.type().constructor().get();
        // The 30 pre-generated spawn chunks produce the "0 / 30" and "30 chunks" notices, and
        // PER_CATEGORY produces both "waypoints per_category" and the waypoint lists split into
        // Settlements and Routes.
        rules.configureWorld(WorldRules.defaults().with("spawn_pregen_chunks", 30)
                .with("waypoint_grouping", "PER_CATEGORY"));
        // Saved under world/data with the rules' key before the game starts, so the world already
        // has these rules when it loads.
        rules.save(game.resolve("world/data/" + WorldRulesData.KEY + ".dat"), null);
        // The world's rules give way to the global config once it has stopped, so the file is read before.
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            // The listener lambda cannot throw a checked exception, so a failed read is rethrown
            // unchecked.
            try {
                savedBeforeStop = Files.readString(game.resolve("config/routes.json"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        // Notifications are set to ANNOUNCEMENT before the teleport onto Route 1, which is why the
        // route entry later appears as a title and subtitle. The toggle key turns paint on before
        // the settings screen opens, and its three clicks edit two entries and save, which the two
        // config get lines then report.
        out = GameRun.play(game, 42L, List.of("xaerominimap", "xaeroworldmap"), false,
                "wait 60", "minimap map.png 6", "waypoints",
                "/routes config set zone_notification ANNOUNCEMENT", "/tp 20 80 104", "wait 60",
                "/routesmap", "click 100 80", "/routesmap opacity city 150", "/routesmap colour route teal",
                "/routesmap list", "esc", "key key.routes.toggle_paint", "wait 1",
                "modlist config", "screen", "click 285 70", "click 285 58", "click 200 220",
                "/routes config get xaero_chunk_paint", "/routes config get zone_notification", "stop");
    }

    @Test
    void zoneEntryShowsOnTheChosenSurface() {
        // The town entry at spawn happens before the notification setting changes, so it still
        // arrives as a toast.
        assertTrue(out.contains("[toast] Lavaridge — Entering town"), out);
        assertTrue(out.contains("[title] Route 1\n[subtitle] Lilycove ↔ Lavaridge"), out);
    }

    @Test
    void routesmapScreenAndSubcommands() {
        assertTrue(out.contains("[screen] Routes Map Settings"), out);
        // Chunk Paint still reads OFF on the map settings screen because the toggle key is pressed
        // only after this screen is closed.
        assertTrue(out.contains("[click] CycleButton 61 70 150x20 Chunk Paint: OFF"), out);
        // Brigadier refuses an opacity over 100 before the handler runs.
        assertTrue(out.contains("[chat] Integer must not be more than 100, found 150"), out);
        assertTrue(out.contains("[chat] Map display — paint off; opacity city 13%, route 13%, area 13%; "
                + "colour city magenta, route teal, area teal; waypoints per_category"), out);
    }

    @Test
    void togglePaintKeyFlipsThePaint() {
        // Matching the steps as one block proves the action-bar notice appears within the single
        // tick waited after the key press.
        assertTrue(out.contains("> key key.routes.toggle_paint\n[controls] Toggle Map Chunk Paint bound to key 295\n"
                + "> wait 1\n[actionbar] Map chunk paint on"), out);
    }

    @Test
    void modListConfigScreenEditsAndSaves() throws Exception {
        assertTrue(out.contains("> modlist config\n[screen] Routes Settings"), out);
        assertTrue(out.contains(" Zone Notifications = ANNOUNCEMENT\n"), out);
        assertTrue(out.contains("[click] Button 280 68 131x12 Map Chunk Paint = false"), out);
        // The key had turned paint on, so reading false here, together with CHAT instead of
        // ANNOUNCEMENT, shows the screen's edits took effect; the saved file shows they reached
        // disk before stop.
        assertTrue(out.contains("[chat]   xaero_chunk_paint = false\n"), out);
        assertTrue(out.contains("[chat]   zone_notification = CHAT\n"), out);
        assertTrue(savedBeforeStop.contains("\"xaero_chunk_paint\": false"), savedBeforeStop);
        assertTrue(savedBeforeStop.contains("\"zone_notification\": \"CHAT\""), savedBeforeStop);
    }

    @Test
    void xaeroMapsPaintTownAndRoadChunks() {
        for (String map : List.of("minimap", "worldmap")) {
            // Falling back to the whole log makes a missing highlighter line fail with the full
            // transcript as its message.
            String line = out.lines().filter(l -> l.startsWith("[minimap] " + map + ": 1 highlighter(s)"))
                    .findFirst().orElse(out);
            // Both colours carry the 13% opacity also reported by the map settings list.
            assertTrue(line.contains("#FF00FF@13% x") && line.contains("#FF8000@13% x"), line);
        }
        assertTrue(Files.exists(game.resolve("map.png")));
    }

    @Test
    void xaeroWaypointsFiledPerCategory() {
        assertTrue(out.contains("[waypoints] Settlements (current): 1\n[waypoints]   L Lavaridge at 71 "), out);
        assertTrue(out.contains("[waypoints] Routes: 4\n[waypoints]   R Route 1 at "), out);
    }

    @Test
    void clientNoticesForDiscoveriesAndPregen() {
        assertTrue(out.contains("[toast] Waypoint discovered — Lavaridge"), out);
        assertTrue(out.contains("[actionbar] Loading chunks: 0 / 30 (0%)"), out);
        assertTrue(out.contains("[actionbar] Chunk loading done: 30 chunks"), out);
    }
}
