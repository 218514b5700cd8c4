package com.callaria.route;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.config.WorldRules;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** /routes weave closes loops only while route_loop_closing is on, and only between towns already linked. */
class RouteWeaveTest {
    @TempDir
    Path game;

    @Test
    void weaveQueuesLoopClosingRoadsOnlyWhenOn() throws Exception {
        WorldFiles.classicRules(game, WorldRules.defaults().with("enable_route_generation", false));
        // a-b-c linked in a chain; a and c are in reach of each other. d is in reach of a but on no road.
        BlockPos a = new BlockPos(0, 70, 0);
        // A to C is about 566 blocks diagonally and D is 300 blocks from A; generation is off, so
        // only weave queues roads here.
        BlockPos b = new BlockPos(400, 70, 0);
        BlockPos c = new BlockPos(400, 70, 400);
        BlockPos d = new BlockPos(-300, 70, 0);
        RouteData arranged = new RouteData();
        WorldFiles.city(arranged, a, "A");
        WorldFiles.city(arranged, b, "B");
        WorldFiles.city(arranged, c, "C");
        WorldFiles.city(arranged, d, "D");
        arranged.markCompleted(a, b);
        arranged.markCompleted(b, c);
        WorldFiles.saveRoutes(game, arranged);

        // With loop closing off, the first weave finds no candidates; after it is turned on, the
        // second queues the A-C ring road.
        String out = GameRun.play(game, 42L, List.of(), true,
                "/routes config set route_loop_closing false", "/routes weave",
                "/routes config set route_loop_closing true", "/routes weave", "stop");

        assertTrue(out.contains("[Routes] No loop-closing candidates right now"), out);
        assertTrue(out.contains("[Routes] 1 ring road(s) queued"), out);
        RouteData saved = WorldFiles.loadRoutes(game);
        assertNotNull(saved.frontier(a, c));
        // D is in reach of A but on no road, so weave never links it.
        assertNull(saved.frontier(a, d));
    }
}
