/*
 * A single game run in @BeforeAll stores the whole chat log in a static field that both tests
 * read. The script withdraws a road, moves to a point on it and runs a debug step, then reconnects
 * the road, moves to a second point and steps again. Last, it captures the minimap before and
 * after a repaint.
 */
package com.callaria.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/**
 * Jobs 10 and 14 in a gen-2 world on seed 42: the player spawns in Lavaridge (71, 103), whose road
 * to -873, 247 runs past a fork through -265, 72 and -150, 106.
 */
class Gen2WorldCommandsTest {
    @TempDir
    static Path game;
    static String out;

    @BeforeAll
    static void play() throws Exception {
        // The order is what the assertions rely on: the first debug step runs while the road is
        // withdrawn, and the second runs after it is restored.
        out = GameRun.play(game, 42L, List.of("xaerominimap"), false,
                "/routes settlement disconnect -873 247", "/tp -265 90 72", "wait 20", "/routes debug step",
                "/tp 71 90 103", "/routes settlement reconnect -873 247", "/tp -150 90 106", "wait 20",
                "/routes debug step", "minimap a.png 4", "/routes repaint", "wait 5", "minimap b.png 4", "stop");
    }

    @Test
    void withdrawnRoadIsLeftOutOfNewChunksUntilReconnected() {
        assertTrue(out.contains("settlement: withdrew the generated road between 71,103 and -873,247"), out);
        assertTrue(out.contains("step: no road cell within 4 blocks of -265, 72"), out);
        assertTrue(out.contains("settlement: restored the withdrawn road"), out);
        assertTrue(out.contains("block actually at the built Y: minecraft:mossy_cobblestone"), out);
    }

    @Test
    void repaintLeavesTheGen2PaintAsItWas() {
        List<String> painted = out.lines().filter(l -> l.startsWith("[minimap] minimap:")).toList();
        // Exactly two minimap lines are expected, one before and one after the repaint; equal
        // lines mean the repaint changed nothing.
        assertEquals(2, painted.size(), out);
        assertTrue(painted.get(0).contains("#FF8000"), painted.get(0));
        assertEquals(painted.get(0), painted.get(1));
    }
}
