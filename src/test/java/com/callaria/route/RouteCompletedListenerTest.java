package com.callaria.route;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callaria.config.WorldRules;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Job 20: an add-on's route-completed listener, registered at its init, hears the road the classic generator finishes. */
class RouteCompletedListenerTest {
    @TempDir
    Path game;

    @Test
    void listenerHearsTheFinishedRoad() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        RouteEvents.onRouteCompleted((world, a, b) -> heard.add(a.toShortString() + " to " + b.toShortString()));
        WorldFiles.classicRules(game, WorldRules.defaults().with("spawn_in_city", false));
        RouteData arranged = new RouteData();
        WorldFiles.city(arranged, new BlockPos(20000, 70, 20000), "A");
        WorldFiles.city(arranged, new BlockPos(20060, 70, 20000), "B");
        arranged.setFrontier(new BlockPos(20000, 70, 20000), new BlockPos(20060, 70, 20000), new BlockPos(20000, 70, 20000));
        WorldFiles.saveRoutes(game, arranged);

        GameRun.play(game, 42L, List.of(), true, "wait 5", "stop");

        assertEquals(List.of("20000, 70, 20000 to 20060, 70, 20000"), heard);
    }
}
