package com.callaria.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;
import standin.Main;

/** Job 24: choices made in the create-world Routes tab are parked and become the new world's rules. */
class CreateWorldTabTest {
    @TempDir
    Path game;

    @Test
    void tabChoicesBecomeTheNewWorldsRules() throws Exception {
        // Each click and scroll is a screen position, so any change to the tab's layout breaks
        // these steps.
        String out = GameRun.play(game, new Main.Options(42L, game.resolve("world"), List.of(), false, true, null),
                "click 350 10", // the Routes tab
                "click 140 110", // Connect All Structures: ON
                "scroll 200 150 -32", "click 300 158", // the path material: Dirt Path
                "scroll 200 150 32", "click 200 182", // the city structure checklist, expanded
                "scroll 200 150 -12", "click 100 86", // Village Desert: Landmark
                "click 200 222", // Create New World
                "/routes config get connect_all_structures", "/routes config get path_block_material",
                "/routes config get route_city_structure_tags", "/routes config get route_landmark_structure_tags",
                "stop");

        assertTrue(out.contains("[chat]   connect_all_structures = true"), out);
        assertTrue(out.contains("[chat]   path_block_material = minecraft:dirt_path"), out);
        // Marking Village Desert as a Landmark lists it under the landmark tags and also adds a
        // negated entry to the city tags. It therefore counts only as a landmark.
        assertTrue(out.contains("[chat]   route_city_structure_tags = minecraft:village, bca:villages,"
                + " -minecraft:village_desert"), out);
        assertTrue(out.contains("[chat]   route_landmark_structure_tags = minecraft:village_desert"), out);
    }
}
