/*
 * Arranges two seeded, named towns with a completed and named route between them, and saves the
 * ledger. It then runs /routes status and /routes list and checks their chat lines against those
 * counts and names.
 */
package com.callaria.route;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.config.WorldRules;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Job 15: /routes status and /routes list on a world with two towns and a finished road. */
class RouteStatusTest {
    @TempDir
    Path game;

    @Test
    void statusAndListReportTheLedger() throws Exception {
        // Generation off, so no town found near spawn joins the two arranged ones.
        WorldFiles.classicRules(game, WorldRules.defaults().with("enable_route_generation", false));
        BlockPos foo = new BlockPos(8, 70, 8);
        BlockPos bar = new BlockPos(308, 70, 8);
        RouteData arranged = new RouteData();
        WorldFiles.city(arranged, foo, "Foo");
        WorldFiles.city(arranged, bar, "Bar");
        arranged.markCompleted(foo, bar);
        // This assigned name is the one both commands print for the route.
        arranged.getOrAssignRouteName(foo, bar, null);
        WorldFiles.saveRoutes(game, arranged);

        String out = GameRun.play(game, 42L, List.of(), false, "/routes status", "/routes list", "stop");

        // Both towns count as named because WorldFiles.city marks them so. There is 1 completed
        // route from markCompleted, and 0 queued because no frontier was set.
        assertTrue(out.contains("[chat] [Routes] 2 towns (2 named), 0 structures found, 1 routes completed, 0 queued"), out);
        assertTrue(out.contains("[chat]   Route 1: Wilds: Foo ↔ Bar"), out);
        assertTrue(out.contains("[chat] [Routes] Towns (2):"), out);
        // 8, 8 is Foo's x and z; its y of 70 is not printed.
        assertTrue(out.contains("[chat]   Foo — 8, 8"), out);
        assertTrue(out.contains("[chat] [Routes] Routes (1):"), out);
        assertTrue(out.contains("[chat]   Route 1: Wilds — Foo ↔ Bar"), out);
    }
}
