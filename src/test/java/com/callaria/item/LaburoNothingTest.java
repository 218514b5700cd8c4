/*
 * Scripts the wand in one session: two plain uses at opposite corners, two sneaking uses at one
 * corner, then both corners again. The chat log must show the box written as "nothing" and no
 * authored zones left.
 */
package com.callaria.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Issue 9: the wand's mode "nothing" deletes the zone under its box. */
class LaburoNothingTest {
    @TempDir
    Path game;

    @Test
    void nothingModeDeletesTheZoneUnderTheBox() throws Exception {
        String out = GameRun.play(game, 42L, List.of(), false,
                "hold routes:laburo", "use 400 70 400", "use 480 70 480",
                "sneak on", "use 400 70 400", "use 400 70 400", "sneak off",
                "use 400 70 400", "use 480 70 480", "/routes zone list", "stop");

        // The corners 400 and 480 fall in chunks 25 and 30 on each axis, six chunks a side, so 6 ×
        // 6 = 36.
        assertTrue(out.contains("laburo: Z2 is nothing (deletes the zone under it) — 36 chunk(s) written"), out);
        assertTrue(out.contains("zone list: no authored zones in this world"), out);
    }
}
