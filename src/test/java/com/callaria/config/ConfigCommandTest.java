/*
 * Types config set commands in a running game and checks the replies. A value within range is
 * accepted; 10 is refused by the argument's upper bound of 9 before any handler runs, so get still
 * reports 7. Afterwards the world's rules file is read back from disk to confirm it holds 7 and is
 * marked configured.
 */
package com.callaria.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Job 2: {@code /routes config set} typed by the operator, through the game. */
class ConfigCommandTest {
    @TempDir
    Path game;

    @Test
    void configSetChangesLiveConfigAndWorldRulesAndRefusesOutOfRange() throws Exception {
        String out = GameRun.play(game, 42L, List.of(), true,
                "/routes config set route_width 7", "/routes config set route_width 10",
                "/routes config get route_width", "stop");

        assertTrue(out.contains("[chat] route_width set to 7"), out);
        assertTrue(out.contains("[chat] Integer must not be more than 9, found 10"), out);
        assertTrue(out.contains("[chat]   route_width = 7"), out);
        // The rules file is compressed NBT whose payload sits under the "data" compound, so that
        // compound is what fromNbt parses.
        WorldRulesData saved = WorldRulesData.fromNbt(NbtIo.readCompressed(game.resolve("world/data/"
                + WorldRulesData.KEY + ".dat"), NbtAccounter.unlimitedHeap()).getCompound("data"), null);
        assertTrue(saved.isWorldConfigured());
        assertEquals(7, saved.worldRules().intVal("route_width"));
        assertTrue(Files.exists(game.resolve("config/routes.json")));
    }
}
