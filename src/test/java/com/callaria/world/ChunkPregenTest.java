/*
 * Saves world rules with spawn_pregen_chunks set to 36 into a temporary game folder. It then runs
 * the game on seed 42 with the console lines wait 100 and stop. It expects action-bar output
 * showing chunk loading at 0 / 36 and finished at 36 chunks.
 */
package com.callaria.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaria.config.WorldRules;
import com.callaria.config.WorldRulesData;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Job 17: a world whose rules ask for spawn pregeneration loads those chunks on join, with progress. */
class ChunkPregenTest {
    @TempDir
    Path game;

    @Test
    void spawnChunksPregeneratedWithProgress() throws Exception {
        WorldRulesData stored = WorldRulesData.type().constructor().get();
        stored.configureWorld(WorldRules.defaults().with("spawn_pregen_chunks", 36));
        stored.save(game.resolve("world/data/" + WorldRulesData.KEY + ".dat"), null);

        String out = GameRun.play(game, 42L, List.of(), false, "wait 100", "stop");

        assertTrue(out.contains("[actionbar] Loading chunks: 0 / 36 (0%)"), out);
        assertTrue(out.contains("[actionbar] Chunk loading done: 36 chunks"), out);
    }
}
