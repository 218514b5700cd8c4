package com.callaria.route;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.config.WorldRules;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** A new city is seeded with roads to its nearest neighbours, up to max_route_connections, within route_max_length. */
class RouteSeedingTest {
    @TempDir
    Path game;

    @Test
    void seedsTheNearestWithinCapAndLength() throws Exception {
        WorldFiles.classicRules(game, WorldRules.defaults()
                .with("max_route_connections", 2).with("route_max_length", 400).with("spawn_in_city", false));
        // Far from spawn, so no town found there joins in. Only c is still to be seeded.
        BlockPos c = new BlockPos(20000, 70, 20000);
        // From c: n1 is 300 blocks, n2 350, n3 380 and n4 500.
        BlockPos n1 = new BlockPos(20300, 70, 20000);
        BlockPos n2 = new BlockPos(20000, 70, 20350);
        BlockPos n3 = new BlockPos(19620, 70, 20000);
        BlockPos n4 = new BlockPos(20000, 70, 19500);
        RouteData arranged = new RouteData();
        // Only c is added without city(), so it alone is not yet marked seeded.
        arranged.addCity(c, "C");
        WorldFiles.city(arranged, n1, "N1");
        WorldFiles.city(arranged, n2, "N2");
        WorldFiles.city(arranged, n3, "N3");
        WorldFiles.city(arranged, n4, "N4");
        WorldFiles.saveRoutes(game, arranged);

        GameRun.play(game, 42L, List.of(), true, "wait 2", "stop");

        RouteData saved = WorldFiles.loadRoutes(game);
        assertTrue(saved.isSeeded(c));
        assertTrue(saved.frontier(c, n1) != null || saved.isCompleted(c, n1));
        assertTrue(saved.frontier(c, n2) != null || saved.isCompleted(c, n2));
        // n3 is in reach but c is at its cap of two; n4 is beyond 400 blocks.
        assertFalse(saved.frontier(c, n3) != null || saved.isCompleted(c, n3));
        assertFalse(saved.frontier(c, n4) != null || saved.isCompleted(c, n4));
        // Seeding queues roads between towns, never walks.
        assertTrue(saved.walks().isEmpty());
    }
}
