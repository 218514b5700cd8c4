/*
 * Two separate checks. On load, validation replaces a null waypoint grouping with ALL_IN_ONE. In a
 * game that has no world rules, a config set and a paint change leave the global routes.json at
 * its defaults of width 5 and paint false.
 */
package com.callaria.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Issue 9: a bad waypoint_grouping on load, and a world rule set by command kept out of the global file. */
class ConfigSlipsTest {
    @TempDir
    Path game;

    @Test
    void unknownWaypointGroupingFallsBackToItsDefault() {
        RoutesConfig cfg = new RoutesConfig();
        // A missing value is the case tested; validatePostLoad must replace it rather than leave
        // it null.
        cfg.waypoint_grouping = null;
        cfg.validatePostLoad();
        assertEquals(RoutesConfig.WaypointGrouping.ALL_IN_ONE, cfg.waypoint_grouping);
    }

    @Test
    void configSetOnAWorldWithoutRulesLeavesTheGlobalFileAlone() throws Exception {
        GameRun.play(game, 42L, List.of(), false, "/routes config set route_width 7", "/routesmap paint off", "stop");

        String global = Files.readString(game.resolve("config/routes.json"));
        // Still 5 although 7 was just set, so the command's change never reached the global file.
        assertTrue(global.contains("\"route_width\": 5"), global);
        assertTrue(global.contains("\"xaero_chunk_paint\": false"), global);
    }
}
