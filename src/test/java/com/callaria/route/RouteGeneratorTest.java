package com.callaria.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.Routes;
import com.callaria.client.RouteMapClient;
import com.callaria.config.RoutesConfig;
import com.callaria.config.WorldRules;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/**
 * Jobs 13 and 20: towns found from structure starts, a road traced between two, paved route_width
 * wide, completed, heard by a listener, named and sent to the map.
 */
class RouteGeneratorTest {
    @TempDir
    Path game;

    @Test
    void findsTownsAndTracesARoad() throws Exception {
        WorldFiles.classicRules(game, WorldRules.defaults().with("path_block_material", "minecraft:mossy_stone_bricks")
                .with("route_width", 7));
        // Each finished road's ends, and what lies at its end and 3 blocks off it each way, read as it completes.
        List<String> heard = new ArrayList<>();
        List<List<Block>> ends = new ArrayList<>();
        // Registered before the game runs, so it hears roads completed during the run.
        RouteEvents.onRouteCompleted((world, a, b) -> {
            heard.add(a.toShortString() + " to " + b.toShortString());
            List<Block> around = new ArrayList<>();
            // The centre and 3 blocks off it along x and z; a route_width of 7 is the centre plus
            // 3 on each side, so all five should be path material.
            for (int[] d : new int[][] {{0, 0}, {3, 0}, {-3, 0}, {0, 3}, {0, -3}}) {
                int x = b.getX() + d[0], z = b.getZ() + d[1];
                around.add(world.getBlockState(new BlockPos(x, RoutePathfinder.groundY(world, x, z), z)).getBlock());
            }
            ends.add(around);
        });

        // The player walks into the town at 78, 119: it is found as its chunks load, the others by the scan.
        String out = GameRun.play(game, 42L, List.of(), false,
                "/tp 78 80 119", "wait 3", "/routes scan 30", "wait 150", "stop");

        // Counts only nodes the scan adds; the town found on arrival is not among them.
        assertTrue(out.contains("[chat] [Routes] Scan r=30 chunks → +1 new node(s)"), out);
        RouteData saved = WorldFiles.loadRoutes(game);
        List<RouteData.NamedRoute> routes = saved.completedNamedRoutes();
        assertFalse(routes.isEmpty(), out);
        assertTrue(routes.get(0).name().matches("Route \\d+: Wilds"), routes.get(0).name());
        // The first road the listener heard is the first completed route in the ledger.
        assertEquals(routes.get(0).a().toShortString() + " to " + routes.get(0).b().toShortString(), heard.get(0));
        assertEquals(Collections.nCopies(5, Blocks.MOSSY_STONE_BRICKS), ends.get(0));
        // The client paints the road's middle in the route colour.
        RouteData.NamedRoute first = routes.get(0);
        // Midpoint of the straight line between the ends, turned into chunk coordinates by >> 4,
        // so x 150 falls in chunk 9.
        int midX = (first.a().getX() + first.b().getX()) / 2, midZ = (first.a().getZ() + first.b().getZ()) / 2;
        RoutesConfig cfg = Routes.cfg();
        // The opacity percent scaled to 0 to 255 fills the alpha byte: 50 gives 50 * 255 / 100 =
        // 127, so 0x7F000000, OR'd with the route RGB.
        assertEquals((cfg.chunk_paint_route_opacity * 255 / 100) << 24 | cfg.map_color_route.rgb,
                RouteMapClient.colorAt(midX >> 4, midZ >> 4));
    }
}
