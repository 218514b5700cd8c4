/*
 * Saves world rules with route_width 7 before the game starts, then checks that get reports 7
 * while the world runs. Once play returns, both the live config from Routes.cfg() and the global
 * file read 5 again.
 */
package com.callaria.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.Routes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Job 3: a world's own rules are the live config while it runs; the global config comes back at stop. */
class WorldRulesTest {
    @TempDir
    Path game;

    @Test
    void worldRulesAdoptedAtStartAndGlobalConfigRestoredAtStop() throws Exception {
        // A fresh rules object with only route_width changed from its defaults, written where the
        // world looks for it at start.
        WorldRulesData stored = WorldRulesData.type().constructor().get();
        stored.configureWorld(WorldRules.defaults().with("route_width", 7));
        stored.save(game.resolve("world/data/" + WorldRulesData.KEY + ".dat"), null);

        String out = GameRun.play(game, 42L, List.of(), true, "/routes config get route_width", "stop");

        assertTrue(out.contains("[chat]   route_width = 7"), out);
        // Read after play returns, when the stop has already put the global config back in place.
        assertEquals(5, Routes.cfg().route_width);
        String global = Files.readString(game.resolve("config/routes.json"));
        assertTrue(global.contains("\"route_width\": 5"), global);
    }
}
