/*
 * Works on an in-memory RouteData with no game run. One test names a walk, resets the roads, and
 * expects a new revision with route numbering starting again at 1. The other test completes and
 * names a Foo–Bar route, removes Bar, and expects no routes left to describe.
 */
package com.callaria.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Issue 9: what /routes reset and /routes delcity leave in the road ledger. */
class RouteLedgerTest {
    private final BlockPos foo = new BlockPos(8, 70, 8);
    private final BlockPos bar = new BlockPos(308, 70, 8);

    @Test
    void resetNumbersRoutesAfreshAndMovesTheRevision() {
        RouteData data = new RouteData();
        data.nameWalk("walk1", null);
        // Read before the reset so the change can be compared.
        int revision = data.revision();
        data.resetRoads();
        assertNotEquals(revision, data.revision());
        assertEquals("Route 1: Wilds", data.getOrAssignRouteName(foo, bar, null));
    }

    @Test
    void delcityTakesItsRouteNamesWithIt() {
        RouteData data = new RouteData();
        data.addCity(foo, "Foo");
        data.addCity(bar, "Bar");
        data.markCompleted(foo, bar);
        // The name assigned here gives removeCity a route name it must drop along with Bar.
        data.getOrAssignRouteName(foo, bar, null);
        data.removeCity(bar);
        assertTrue(data.describeRoutes().isEmpty(), data.describeRoutes().toString());
    }
}
