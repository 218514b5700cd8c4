package com.callaria.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameRun;

/** Job 1: the loader constructs the mod, which writes its config, registers its item and listens. */
class StartTest {
    @TempDir
    Path game;

    @Test
    void loaderConstructsTheMod() throws Exception {
        String out = GameRun.play(game, 42L, List.of(), false, "/routes config get route_width", "stop");

        // The temp folder starts empty, so this file exists only if the mod wrote it while
        // starting.
        assertTrue(Files.exists(game.resolve("config/routes.json")));
        // The item lives under the "routes" namespace, not the package name.
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("routes", "laburo")));
        // The /routes tree exists only through the mod's CommandRegistrationEvent listener.
        assertTrue(out.contains("[chat]   route_width = 5"), out);
    }
}
