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

/** A road left half traced by an earlier session goes on from its saved frontier. */
class RouteResumeTest {
    @TempDir
    Path game;

    @Test
    void tracingResumesFromTheSavedFrontier() throws Exception {
        WorldFiles.classicRules(game, WorldRules.defaults().with("spawn_in_city", false));
        // B is 1500 blocks east of A, and the saved frontier is two thirds of the way along.
        BlockPos a = new BlockPos(20000, 70, 20000);
        BlockPos b = new BlockPos(21500, 70, 20000);
        BlockPos frontier = new BlockPos(21000, 70, 20000);
        RouteData arranged = new RouteData();
        WorldFiles.city(arranged, a, "A");
        WorldFiles.city(arranged, b, "B");
        arranged.setFrontier(a, b, frontier);
        WorldFiles.saveRoutes(game, arranged);

        // The run is short, so the road is not expected to finish.
        GameRun.play(game, 42L, List.of(), true, "wait 5", "stop");

        RouteData saved = WorldFiles.loadRoutes(game);
        assertFalse(saved.isCompleted(a, b));
        // From a it would have reached about 20000 + 5 * 32; from the frontier it is past 21000.
        assertTrue(saved.frontier(a, b).getX() > frontier.getX(), "went on to " + saved.frontier(a, b));
    }
}
