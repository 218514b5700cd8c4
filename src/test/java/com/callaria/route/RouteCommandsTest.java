/*
 * Arranges a classic world with generation off and two seeded, named towns 300 blocks apart. It
 * then runs /routes connect at spawn, again far away, and /routes addcity there. It checks the
 * chat replies and the reloaded ledger: a frontier for Foo–Bar, and Baz stored under its real
 * name.
 */
package com.callaria.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.config.WorldRules;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Job 14: /routes connect and addcity typed by the player, and connect with no town near. */
class RouteCommandsTest {
    @TempDir
    Path game;

    @Test
    void connectQueuesARoadAndAddcityRegistersATown() throws Exception {
        // Generation off: the commands still act, and no tick seeds or traces behind them.
        WorldFiles.classicRules(game, WorldRules.defaults().with("enable_route_generation", false));
        BlockPos foo = new BlockPos(8, 70, 8);
        BlockPos bar = new BlockPos(308, 70, 8);
        RouteData arranged = new RouteData();
        WorldFiles.city(arranged, foo, "Foo");
        WorldFiles.city(arranged, bar, "Bar");
        WorldFiles.saveRoutes(game, arranged);

        // The player joins at spawn, 8, 8.
        String out = GameRun.play(game, 42L, List.of(), false,
                "/routes connect", "/tp 5000 80 5000", "/routes connect", "/routes addcity Baz", "stop");

        // 300m is 308 − 8 on x, since both towns share z = 8.
        assertTrue(out.contains("[chat] [Routes] Road queued: Foo (8, 8) → Bar (308, 8), 300m."), out);
        // At 5000, 5000 the nearest town, Bar, is about 6850 blocks away, far past the 160-block
        // reach.
        assertTrue(out.contains("[chat] [Routes] No town within 160 blocks to connect from."), out);
        assertTrue(out.contains("[chat] [Routes] City registered: Baz at 5000, 5000"), out);
        RouteData saved = WorldFiles.loadRoutes(game);
        // A non-null frontier for the pair is the ledger's record that the queued road was saved.
        assertNotNull(saved.frontier(foo, bar));
        // Baz is found by x and z alone, leaving its y unchecked.
        BlockPos baz = saved.cities().stream().filter(c -> c.getX() == 5000 && c.getZ() == 5000).findFirst().orElseThrow();
        assertTrue(saved.hasRealName(baz));
        assertEquals("Baz", saved.nameOf(baz));
    }
}
