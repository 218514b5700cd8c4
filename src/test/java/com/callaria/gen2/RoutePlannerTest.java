/*
 * Registers a server-started listener that plans the road for one fixed edge twice, clearing the
 * planner's cache between the two calls, then plays seed 42 so the listener runs inside a live
 * server. After the run, the first plan's packed cells are checked for single steps, and each end
 * is checked for lying 20 to 24 blocks from its town. The hashes of the two plans are then
 * compared.
 */
package com.callaria.gen2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.events.common.LifecycleEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** The planner's road between two villages of seed 42: an unbroken line of cells from town to town, the same every time. */
class RoutePlannerTest {
    @TempDir
    Path game;

    @Test
    void planIsUnbrokenEndsAtTheTownsAndRepeats() throws Exception {
        SettlementGraph.Edge edge = new SettlementGraph.Edge(new SettlementGraph.Node(71, 103), new SettlementGraph.Node(359, -137));
        List<RoutePlanner.Plan> plans = new ArrayList<>();
        LifecycleEvent.SERVER_STARTED.register(server -> {
            plans.add(RoutePlanner.plan(server.overworld(), edge));
            // Clearing the cache makes the second call plan again, so equal hashes show the result
            // repeats rather than being returned from cache.
            RoutePlanner.clearCache();
            plans.add(RoutePlanner.plan(server.overworld(), edge));
        });

        GameRun.play(game, 42L, List.of(), true, "stop");

        // Only the first plan's cells are checked for shape; the second plan is used only for its
        // hash.
        long[] cells = plans.get(0).cells();
        assertTrue(!plans.get(0).failed() && cells.length > 100);
        for (int i = 1; i < cells.length; i++) {
            // This is the larger of the x and z differences, so 1 means the next cell is one of
            // the eight neighbours. For example, (5,7) to (6,8) gives max(1,1)=1, while a repeated
            // cell gives 0 and a two-block jump gives 2, and both of those fail.
            int step = Math.max(Math.abs(RoutePlanner.unpackX(cells[i]) - RoutePlanner.unpackX(cells[i - 1])),
                    Math.abs(RoutePlanner.unpackZ(cells[i]) - RoutePlanner.unpackZ(cells[i - 1])));
            assertEquals(1, step, "gap at cell " + i);
        }
        // Each end stops short of its town by the planner's standoff of 20 blocks.
        assertTrue(standoff(cells[0], edge.a()) && standoff(cells[cells.length - 1], edge.b()));
        assertEquals(plans.get(0).hash(), plans.get(1).hash());
    }

    private static boolean standoff(long cell, SettlementGraph.Node town) {
        double d = Math.hypot(RoutePlanner.unpackX(cell) - town.x(), RoutePlanner.unpackZ(cell) - town.z());
        // A cell at offset (15, 16) from the town gives hypot ≈ 21.9, which is inside the window.
        return d >= 20 && d <= 24;
    }
}
