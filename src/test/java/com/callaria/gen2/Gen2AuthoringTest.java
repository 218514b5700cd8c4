/*
 * Drives zone, settlement, wand and enclosed-area commands in one game, then checks that every
 * expected reply is somewhere in the log. Later steps rely on earlier ones: delete uses the name
 * given by rename, the override checks rely on the huge city zone being refused so that the
 * player's chunk 4, 6 is still city, and remove and restore act on the town at spawn. Chunk counts
 * come from block corners shifted right by four.
 */
package com.callaria.gen2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Jobs 9, 10 and 11, and 7's enclosed areas, on seed 42, whose spawn is in the village at 71, 103 (chunk 4, 6). */
class Gen2AuthoringTest {
    @TempDir
    Path game;

    @Test
    void zonesSettlementsAndTheWand() throws Exception {
        // 200..260 spans chunks 12..16, so the zone is 5 x 5 = 25 chunks. Expanding to 260..300
        // adds chunks 16..18, or 15, but chunk column 16 is already road, so 10 are written for a
        // total of 35. Reducing 280..300 gives back chunks 17..18, which is 10.
        String out = GameRun.play(game, 42L, List.of(), false, "wait 40",
                // 9: zones, and the one-chunk override rule: painted ground needs force, authored wins, clear gives it back.
                "/routes zone create road 200 200 260 260 MyRoad",
                "/routes zone expand MyRoad 260 200 300 260",
                "/routes zone reduce MyRoad 280 200 300 260",
                "/routes zone rename MyRoad Mainline",
                "/routes zone list",
                "/routes zone delete Mainline",
                "/routes zone create city 0 0 3000 3000 Huge",
                "/routes zone override road",
                "/routes zone override road force",
                "/routes zone info",
                "/routes zone clear",
                // 10: the town the player stands in, then declared settlements.
                "/routes remove",
                "/routes settlement restore",
                "/tp 600 90 600", "/routes settlement add Foo",
                "/tp 800 90 600", "/routes settlement add Bar",
                "/routes settlement connect 600 600",
                "/routes settlement list",
                "/routes settlement disconnect 600 600",
                "/routes settlement remove",
                // 11: the wand paints a box, sneaking cycles its mode, a box over the limit is refused.
                "hold routes:laburo", "use 600 70 600", "use 680 70 680",
                "sneak on", "use 600 70 600", "sneak off",
                "use 0 70 0", "use 1000 70 1000",
                // 7: four road zones ring in an area; walking into it finds it.
                "/routes zone create road 960 960 1135 975 N", "/routes zone create road 960 1120 1135 1135 S",
                "/routes zone create road 960 976 975 1119 W", "/routes zone create road 1120 976 1135 1119 E",
                "/tp 1050 100 1050", "wait 40",
                "stop");

        for (String answer : List.of(
                "zone create: MyRoad is road — 25 chunk(s) written",
                "zone expand: MyRoad (road) — 10 chunk(s) written, 5 already read that way. Now 35 chunk(s)",
                "zone reduce: MyRoad — 10 chunk(s) handed back to the generator, 25 left",
                "zone rename: MyRoad is now Mainline",
                "Mainline  road  25 chunk(s)  by Player",
                "zone delete: Mainline is gone — 25 chunk(s) handed back",
                "zone create: that box is 188 x 188 = 35344 chunks; the limit is 1024",
                "zone override: REFUSED — chunk 4, 6 is city",
                "zone override: chunk 4, 6 is now road, was city",
                "effective  road",
                "zone clear: chunk 4, 6 goes back to city",
                "settlement: removed the GENERATED town at 71, 103",
                "settlement: restored the generated town at 71, 103",
                "settlement: declared \"Foo\" at 600, 600",
                "settlement: connected 800,600 <-> 600,600",
                "link 800,600 <-> 600,600",
                "settlement: disconnected 800,600 <-> 600,600",
                "settlement: removed the one at 800, 600",
                "laburo: corner set at 600, 600",
                "laburo: Z1 is town — 36 chunk(s) written",
                "laburo: mode is now road",
                "laburo: that box is 63 x 63 = 3969 chunks; the limit is 1024",
                "1 new area(s) closed by this",
                "[toast] Area 1")) {
            // The failure message carries the missing reply followed by the whole log.
            assertTrue(out.contains(answer), answer + "\n" + out);
        }
    }
}
