package com.callaria.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.gen2.Gen2MapState;
import com.callaria.gen2.Gen2NameLedger;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Job 18: a waystone placed in a town takes its name; activating it records the visit, anchored on the waystone. */
class WaystoneIntegrationTest {
    @TempDir
    Path game;

    @Test
    void townWaystoneTakesTheTownNameAndRecordsTheVisit() throws Exception {
        // Seed 42 spawns the player in the town at 71, 103.
        String out = GameRun.play(game, 42L, List.of("waystones", "balm"), true, "waystone 71 82 103", "wait 5", "stop");

        // Read from the saved file once the run has stopped.
        Gen2MapState state = Gen2MapState.fromNbt(NbtIo.readCompressed(game.resolve("world/data/" + Gen2MapState.KEY + ".dat"),
                NbtAccounter.unlimitedHeap()).getCompound("data"), null);
        // Towns are keyed by packed x and z.
        long town = Gen2NameLedger.pack(71, 103);
        // The name is taken from the ledger, so the test does not fix the town's name.
        assertTrue(out.contains("[waystone] activated: " + state.townNames().get(town) + " at 71 82 103"), out);
        assertTrue(state.visitedCities().contains(town));
        // The anchor is the waystone's own block, Y 82 included, not the town centre.
        assertEquals(new BlockPos(71, 82, 103), state.waystoneAnchor(town));
    }
}
